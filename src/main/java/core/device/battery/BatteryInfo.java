/*
 * Turns the level and scale extras of a battery-changed intent into a whole percentage, or -1 when
 * the level is missing.
 */
package core.device.battery;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * Reads a battery-changed broadcast.
 */
public final class BatteryInfo {

    private BatteryInfo() {
    }

    /** The charge in percent, from the broadcast's level and scale. */
    public static int getLevel(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division rounds down: level 37 on scale 40 gives 3700 / 40 = 92. A missing level
        // or a scale of 0 gives -1.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }
}
