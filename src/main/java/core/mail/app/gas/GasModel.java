/*
 * Keeps the gas count, the weekly refill size and the last refill time in the default
 * SharedPreferences under "gas", "doze_amount" and "gas_refill_time". Every derived figure is
 * worked out from these on each call. refill() adds gas and records the new refill size and time
 * together in one edit.
 */
package core.mail.app.gas;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The free edition's gas tank: each stored mail uses one unit, and a refill comes once a week.
 * The tank holds a year's refills.
 */
public class GasModel {
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
    private final SharedPreferences prefs;

    public GasModel(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getGas() {
        return prefs.getInt("gas", 0);
    }

    public void setGas(int gas) {
        prefs.edit().putInt("gas", gas).apply();
    }

    public void addGas(int amount) {
        setGas(getGas() + amount);
    }

    /** Takes the unit one stored mail uses. */
    public synchronized void useGas() {
        // A read followed by a write; synchronized keeps two calls on this instance from both
        // reading the same count.
        setGas(getGas() - 1);
    }

    /** The weekly refill. */
    public int getDozeAmount() {
        // Defaults to 20 until refill() stores another amount, which makes the year target 20 × 52
        // = 1040 and the month target 20 × 4 = 80.
        return prefs.getInt("doze_amount", 20);
    }

    public int getYearTarget() {
        return getDozeAmount() * 52;
    }

    public int getMonthTarget() {
        return getDozeAmount() * 4;
    }

    /** The tank holds a year's refills. */
    public int getCapacity() {
        return getYearTarget();
    }

    public boolean isLow() {
        return getGas() < getDozeAmount();
    }

    public boolean isRefillDue() {
        // With no refill recorded the stored time reads as 0, so the first check finds a refill
        // due.
        return System.currentTimeMillis() - prefs.getLong("gas_refill_time", 0) >= WEEK;
    }

    public void refill(int amount) {
        prefs.edit().putInt("gas", getGas() + amount).putInt("doze_amount", amount)
                .putLong("gas_refill_time", System.currentTimeMillis()).apply();
    }

    public boolean needsReset() {
        return getGas() > getCapacity();
    }

    public void reset() {
        setGas(getCapacity());
    }
}
