package core.mail.app;

/** The app's id resources under the names the code calls. */
public final class Ids {
    public static final int wbv = R.id.wbv;
    public static final int txt = R.id.txt;
    public static final int txt_hint = R.id.txt_hint;
    public static final int txt_preview = R.id.txt_preview;
    public static final int chk = R.id.chk;
    public static final int lyt_preview = R.id.lyt_preview;

    private Ids() {
    }
}
