package core.mail.app;

/** The app's id resources under the names the code calls. */
public final class Ids {
    public static final int wbv = R.id.wbv;
    public static final int txt = R.id.txt;
    public static final int txt_hint = R.id.txt_hint;
    public static final int txt_preview = R.id.txt_preview;
    public static final int chk = R.id.chk;
    public static final int lyt_preview = R.id.lyt_preview;
    public static final int fragment_container = R.id.fragment_container;
    public static final int edt = R.id.edt;
    public static final int edt_level = R.id.edt_level;
    public static final int edt_name = R.id.edt_name;
    public static final int btn_save = R.id.btn_save;
    public static final int icon = R.id.icon;
    public static final int txt_name = R.id.txt_name;
    public static final int txt_sound = R.id.txt_sound;
    public static final int menu_add = R.id.menu_add;
    public static final int menu_delete = R.id.menu_delete;
    public static final int menu_save = R.id.menu_save;

    private Ids() {
    }
}
