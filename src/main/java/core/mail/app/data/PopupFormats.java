package core.mail.app.data;

import android.net.Uri;

import core.mail.app.provider.AliasStore;

/**
 * The popup's styles: rows of the popup_formats table.
 */
public final class PopupFormats {
    public static final Uri CONTENT_URI = Uri.parse("content://" + AliasStore.AUTHORITY + "/popup_formats");

    private PopupFormats() {
    }
}
