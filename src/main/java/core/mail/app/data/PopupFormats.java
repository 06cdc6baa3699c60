/*
 * Names the popup_formats table's content URI and maps each popup style's stored number to the
 * string resource that labels it. Each inner format class holds a label array indexed by the
 * stored value: format gives the label for a value, and count gives how many values exist.
 */
package core.mail.app.data;

import android.net.Uri;

import core.mail.app.Strings;
import core.mail.app.provider.AliasStore;

/**
 * The popup's styles: rows of the popup_formats table.
 */
public final class PopupFormats {
    /**
     * This URI is built under the same authority as AliasStore, so the same provider serves these
     * rows.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AliasStore.AUTHORITY + "/popup_formats");

    private PopupFormats() {
    }

    /**
     * The names of a style's choices: each format gives the string resource of a stored value,
     * and count is how many values there are, 0 to count - 1.
     */
    public static final class Labels {

        private Labels() {
        }

        /** Text sizes 0 to 3, which the popup draws at 12, 16, 20 and 24 sp. */
        public static final class SizeFormat {
            private static final int[] LABELS = {Strings.size_small, Strings.size_medium,
                    Strings.size_large, Strings.size_extra_large};

            private SizeFormat() {
            }

            public static int format(int value) {
                // format(2) returns Strings.size_large, for example; a value below 0 or at least
                // count() throws ArrayIndexOutOfBoundsException.
                return LABELS[value];
            }

            public static int count() {
                // Four labels, so the valid values run from 0 to 3.
                return LABELS.length;
            }
        }

        /** Button rows: 0 side by side, 1 stacked. */
        public static final class RowStyleFormat {
            private static final int[] LABELS = {Strings.row_style_side_by_side, Strings.row_style_stacked};

            private RowStyleFormat() {
            }

            public static int format(int value) {
                // Only 0 and 1 are valid; any other value throws ArrayIndexOutOfBoundsException.
                return LABELS[value];
            }

            public static int count() {
                return LABELS.length;
            }
        }

        /** Buttons: 0 filled, 1 coloured text, 2 coloured text without the left command. */
        public static final class ButtonStyleFormat {
            private static final int[] LABELS = {Strings.button_style_filled, Strings.button_style_text,
                    Strings.button_style_no_left};

            private ButtonStyleFormat() {
            }

            public static int format(int value) {
                // The index follows the order in LABELS: 0 gives button_style_filled, 1
                // button_style_text and 2 button_style_no_left.
                return LABELS[value];
            }

            public static int count() {
                // Three labels, so the valid values run from 0 to 2.
                return LABELS.length;
            }
        }
    }
}
