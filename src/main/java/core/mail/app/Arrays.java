/*
 * Gives the R.array ids short static names; each field is the same int R holds for that array.
 */
package core.mail.app;

/** The app's array resources under the names the code calls. */
public final class Arrays {
    public static final int videos = R.array.videos;
    public static final int legal = R.array.legal;
    public static final int watches = R.array.watches;
    public static final int tts_fields = R.array.tts_fields;

    private Arrays() {
    }
}
