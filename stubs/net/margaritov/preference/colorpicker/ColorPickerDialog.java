/*
 * Stand-in for a colour picker library that no registry serves: a dialog showing the colour it
 * opens with above a palette of swatches. Tapping a swatch, or the opening colour, hands that
 * colour to the listener's onColorChanged(color) and closes the dialog. Each swatch's content
 * description is its colour as #AARRGGBB.
 */
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Locale;

public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Only these sixteen opaque colours and the opening one can be picked, unlike the library's
     * dialog, which offers a full hue, saturation and value picker.
     */
    private static final int[] PALETTE = {
            0xFFFFFFFF, 0xFFE0E0E0, 0xFF888888, 0xFF000000,
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF1565C0, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50,
            0xFFCDDC39, 0xFFFFEB3B, 0xFFFF9800, 0xFF795548};
    private static final int COLUMNS = 4;

    private OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.addView(swatch(initialColor), new LinearLayout.LayoutParams(size * COLUMNS, size));
        LinearLayout row = null;
        for (int i = 0; i < PALETTE.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                grid.addView(row);
            }
            row.addView(swatch(PALETTE[i]), new LinearLayout.LayoutParams(size, size));
        }
        setContentView(grid);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    private View swatch(int color) {
        View view = new View(getContext());
        view.setBackgroundColor(color);
        view.setContentDescription(String.format(Locale.ROOT, "#%08X", color));
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onColorChanged(color);
            }
            dismiss();
        });
        return view;
    }
}
