/*
 * Forces the screen into manual brightness mode and sets the level from a 0-100 percent, keeping
 * the user's previous mode and level in a state file so they can be put back. apply reads that
 * file first and only captures the current settings when it is absent, so repeated applies never
 * record the forced level as the original. restore writes the saved pair back and deletes the
 * file, which lets the next apply capture afresh. Both public methods are synchronized, so they do
 * not interleave on the shared file.
 */
package com.obdevel;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Forces manual screen brightness and restores the user's original setting afterwards. */
final class BrightnessController {
    private static final String TAG = "KSO-Bright";
    /**
     * Settings key for the float brightness, written next to the integer level only when a float
     * conversion is available.
     */
    private static final String KEY_FLOAT = "screen_brightness_float";
    private static final int MODE_MANUAL = 0;
    /**
     * Holds two ASCII lines, mode then level; while it exists, the brightness counts as
     * overridden.
     */
    private static final File STATE_FILE = new File("/data/system/kso_brightness_original");

    private final Context context;
    /**
     * Latches on the first apply failure so later applies return at once; restore does not check
     * it.
     */
    private boolean unavailable;

    BrightnessController(Context context) { this.context = context; }

    synchronized void apply(int percent) {
        if (unavailable) return;
        try {
            ContentResolver cr = context.getContentResolver();
            // Reading before capturing matters: after a first apply the live settings already hold
            // the forced values, so capturing again would lose the user's originals.
            int[] original = readOriginal();
            if (original == null) original = captureOriginal(cr);
            // If the originals cannot even be read from Settings, nothing is changed.
            if (original == null) return;
            if (Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, MODE_MANUAL) != MODE_MANUAL) {
                Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, MODE_MANUAL);
            }
            // For example, 50 percent becomes 1 + 254 * 50 / 100 = 128.
            writeBrightness(cr, toBrightness(percent));
        } catch (Throwable t) {
            unavailable = true;
            log("Brightness apply failed: " + t);
        }
    }

    synchronized void restore() {
        // No state file means nothing was overridden or it was already restored.
        if (!STATE_FILE.isFile()) return;
        int[] original = readOriginal();
        if (original == null) return;
        try {
            ContentResolver cr = context.getContentResolver();
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, original[0]);
            writeBrightness(cr, original[1]);
            // Removing the file marks the override as ended, so the next apply records the
            // then-current settings.
            if (STATE_FILE.exists() && !STATE_FILE.delete()) log("Unable to delete " + STATE_FILE);
            log("Brightness restored: mode=" + original[0] + " value=" + original[1]);
        } catch (Throwable t) { log("Brightness restore failed: " + t); }
    }

    private int[] captureOriginal(ContentResolver cr) {
        try {
            // Missing settings fall back to manual mode and level 128.
            int[] value = new int[] {
                Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, MODE_MANUAL),
                Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 128),
            };
            // A save failure is only logged; the captured values are still returned and used for
            // this apply.
            writeOriginal(value[0], value[1]);
            return value;
        } catch (Throwable t) {
            log("Brightness capture failed: " + t);
            return null;
        }
    }

    private void writeBrightness(ContentResolver cr, int value) {
        // Writes only on change, avoiding redundant Settings updates when apply is called
        // repeatedly with the same level.
        if (Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1) != value) {
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, value);
        }
        Float floatBrightness = toFloatBrightness(value);
        if (floatBrightness != null) {
            try {
                float current = Settings.System.getFloat(cr, KEY_FLOAT, Float.NaN);
                // NaN means the key is absent; the 0.001 tolerance keeps float rounding from
                // causing a write each time.
                if (Float.isNaN(current) || Math.abs(current - floatBrightness) > 0.001f) {
                    Settings.System.putFloat(cr, KEY_FLOAT, floatBrightness);
                }
            } catch (Throwable ignored) {
                // the float setting is best-effort
            }
        }
    }

    private static Float toFloatBrightness(int value) {
        try {
            // Converted by reflection; if the class or method cannot be loaded or invoked, null is
            // returned and only the integer setting is written.
            Class<?> synchronizer = Class.forName("com.android.internal.display.BrightnessSynchronizer");
            return (Float) synchronizer.getMethod("brightnessIntToFloat", int.class).invoke(null, value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int toBrightness(int percent) {
        // Maps 0-100% linearly onto the brightness range 1-255.
        float clamped = Math.max(0, Math.min(100, percent));
        // Out-of-range input is clamped first: 0 gives 1, 100 gives 255, 150 is treated as 100 and
        // also gives 255.
        return Math.round(1f + 254f * clamped / 100f);
    }

    private void writeOriginal(int mode, int brightness) {
        try {
            String value = mode + "\n" + brightness + "\n";
            // Writing to a temporary file, syncing it, then renaming means the state file is never
            // seen partly written.
            File temp = new File(STATE_FILE.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(value.getBytes(StandardCharsets.US_ASCII));
                out.getFD().sync();
            }
            if (STATE_FILE.exists() && !STATE_FILE.delete()) throw new IOException("Cannot replace " + STATE_FILE);
            if (!temp.renameTo(STATE_FILE)) throw new IOException("Cannot rename " + temp);
        } catch (Throwable t) { log("Brightness state save failed: " + t); }
    }

    private int[] readOriginal() {
        if (!STATE_FILE.isFile()) return null;
        try {
            // One read of up to 256 bytes is enough for two decimal integers and their newlines.
            byte[] buffer = new byte[256];
            int count;
            try (FileInputStream in = new FileInputStream(STATE_FILE)) { count = in.read(buffer); }
            if (count <= 0) return null;
            // Trimming and splitting on any whitespace accepts the saved newline format as well as
            // spaces or CRLF.
            String[] parts = new String(buffer, 0, count, StandardCharsets.US_ASCII).trim().split("\\s+");
            if (parts.length < 2) return null;
            // A non-numeric entry throws here and is reported as null by the catch below.
            return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
        } catch (Throwable t) {
            log("Brightness state read failed: " + t);
            return null;
        }
    }

    private static void log(String message) { Log.i(TAG, message); }
}
