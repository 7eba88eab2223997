/*
 * Base for native screen capture engines that decides whether a device reports rotation off by a
 * fixed turn, and shifts raw rotation values to compensate. initializeScreenEngine drives the
 * subclass hooks in a fixed order: setupScreenEngine, then calibrateRotation, then the screen and
 * rotation listeners. The correction direction comes first from settings, then from a built-in
 * device table, then from a second table checked only below API 23. getCorrectedRotation shifts
 * values only after a subclass has passed the detection result to setRotationCorrectionRequired.
 */
package net.quaritor.mobicontrol.remotecontrol;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import net.quaritor.mobicontrol.device.DeviceInfo;
import net.quaritor.mobicontrol.remotecontrol.exception.RemoteControlException;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.settings.SettingsStorage;

import org.jetbrains.annotations.NotNull;

public abstract class BaseNativeScreenEngine {

    /**
     * Direction strings used in the tables and in settings values; applyRotation matches them
     * ignoring case, stringToRotation matches them exactly.
     */
    public static final String DIRECTION_CLOCKWISE = "CW";
    public static final String DIRECTION_COUNTER_CLOCKWISE = "CCW";
    public static final String DIRECTION_NONE = "NONE";
    public static final String DIRECTION_UPSIDEDOWN = "UPSIDEDOWN";
    /**
     * Joins manufacturer and model into the settings key, so brand "B1" and model "M1" give
     * "B1_M1".
     */
    public static final String KEY_NAME_DELIMITER = "_";

    /**
     * Column indexes into every row of the two device tables.
     */
    private final static int EXCEPTION_MANUFACTURER = 0;
    private final static int EXCEPTION_MODEL = 1;
    private final static int EXCEPTION_ROTATION = 2;

    // Values match the Surface rotation constants:
    // 0: Rotation of 0 degrees
    // 1: Rotation of 90 degrees
    // 2: Rotation of 180 degrees
    // 3: Rotation of 270 degrees

    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    /**
     * Rows are manufacturer, model and direction; both names must match in full, ignoring case.
     */
    private final static String[][] ROTATION_EXCEPTIONS_LIST = {
            {"HTC", "PG41200", DIRECTION_COUNTER_CLOCKWISE},
            {"samsung", "SCH-I800", DIRECTION_CLOCKWISE},
            {"PANASONIC", "FZ-A1B", DIRECTION_CLOCKWISE},
            {"rockchip", "Filla Sapphire 7", DIRECTION_COUNTER_CLOCKWISE},
            {"Shanghai Pekon Co., Ltd.", "WITPOS4", DIRECTION_COUNTER_CLOCKWISE},
            {"LENOVO", "A2107A-H", DIRECTION_CLOCKWISE}};

    /**
     * Manufacturer must match with case, but the upper-cased model only has to contain the entry,
     * so an entry followed by a suffix letter still matches.
     */
    private final static String[][] TAB_S2_ROTATION_EXCEPTIONS_LIST = {
            {"samsung", "SM-T815", DIRECTION_COUNTER_CLOCKWISE},
            {"samsung", "SM-T810", DIRECTION_COUNTER_CLOCKWISE},
            {"samsung", "SM-T817", DIRECTION_COUNTER_CLOCKWISE},
            {"samsung", "SM-T710", DIRECTION_COUNTER_CLOCKWISE},
            {"samsung", "SM-T715", DIRECTION_COUNTER_CLOCKWISE}};

    /**
     * Null until setSettingsStorage is called; while null, the settings override is skipped.
     */
    private SettingsStorage settingsStorage;
    /**
     * Only the Context constructor creates it; after the no-argument constructor
     * getSotiScreenManager returns null.
     */
    private SotiScreenManager sotiScreenManager;

    /**
     * Gate read by getCorrectedRotation; set only through setRotationCorrectionRequired,
     * separately from the direction.
     */
    private boolean rotationCorrectionRequired;

    /**
     * Written by isRotationCorrectionRequired; while still null, getCorrectedRotation matches no
     * branch and returns the input unchanged.
     */
    private RotationCorrection rotationCorrectionDirection;

    protected BaseNativeScreenEngine(@NotNull Context context) {
        sotiScreenManager = new SotiScreenCaptureUnified(context);
    }

    protected BaseNativeScreenEngine() {
    }

    public void setSettingsStorage(SettingsStorage storage) {
        this.settingsStorage = storage;
    }

    protected SotiScreenManager getSotiScreenManager() {
        return sotiScreenManager;
    }

    protected void setRotationCorrectionRequired(boolean required) {
        rotationCorrectionRequired = required;
    }

    /**
     * A false result from setupScreenEngine throws before calibration, so no listener is
     * registered for an engine without geometry.
     */
    protected void initializeScreenEngine() throws RemoteControlException {
        Log.d("soti", "[BaseNativeScreenEngine][initializeScreenEngine] - begin");

        if (!setupScreenEngine()) { throw new RemoteControlException("Failed to set up screen engine!", null); }

        calibrateRotation();
        registerScreenChangeObserver();
        registerRotationListener();

        Log.d("soti", "[BaseNativeScreenEngine][initializeScreenEngine] - end");
    }

    /**
     * Exact, case-sensitive match; any other text, including DIRECTION_NONE or "cw", yields
     * NOT_REQUIRED.
     */
    private static RotationCorrection stringToRotation(String inString) {

        return inString.equals(DIRECTION_CLOCKWISE)
                ? RotationCorrection.REQUIRED_CLOCKWISE
                : inString.equals(DIRECTION_COUNTER_CLOCKWISE) ? RotationCorrection.REQUIRED_COUNTER_CLOCKWISE : inString
                .equals(DIRECTION_UPSIDEDOWN) ? RotationCorrection.REQUIRED_UPSIDEDOWN : RotationCorrection.NOT_REQUIRED;
    }


    /**
     * Takes one quarter turn away modulo four: 0 becomes 3 and 1 becomes 0; values outside 0 to 3
     * pass through unchanged.
     */
    private static int applyCounterClockwiseRotationCorrection(int iCurrentRotation) {

        int rotationCorrected = iCurrentRotation;
        if (iCurrentRotation == ROTATION_0) {
            rotationCorrected = ROTATION_270;
        } else if (iCurrentRotation == ROTATION_90) {
            rotationCorrected = ROTATION_0;
        } else if (iCurrentRotation == ROTATION_180) {
            rotationCorrected = ROTATION_90;
        } else if (iCurrentRotation == ROTATION_270) {
            rotationCorrected = ROTATION_180;
        }

        return rotationCorrected;
    }

    /**
     * Adds one quarter turn modulo four: 2 becomes 3 and 3 wraps to 0; other values pass through.
     */
    private static int applyClockwiseRotationCorrection(int iCurrentRotation) {

        int rotationCorrected = iCurrentRotation;
        if (iCurrentRotation == ROTATION_0) {
            rotationCorrected = ROTATION_90;
        } else if (iCurrentRotation == ROTATION_90) {
            rotationCorrected = ROTATION_180;
        } else if (iCurrentRotation == ROTATION_180) {
            rotationCorrected = ROTATION_270;
        } else if (iCurrentRotation == ROTATION_270) {
            rotationCorrected = ROTATION_0;
        }

        return rotationCorrected;
    }

    /**
     * Adds two quarter turns, so 0 and 2 swap, as do 1 and 3; applying it twice restores the
     * input.
     */
    private static int applyUpsideDownRotationCorrection(int iCurrentRotation) {

        int rotationCorrected = iCurrentRotation;
        if (iCurrentRotation == ROTATION_0) {
            rotationCorrected = ROTATION_180;
        } else if (iCurrentRotation == ROTATION_90) {
            rotationCorrected = ROTATION_270;
        } else if (iCurrentRotation == ROTATION_180) {
            rotationCorrected = ROTATION_0;
        } else if (iCurrentRotation == ROTATION_270) {
            rotationCorrected = ROTATION_90;
        }

        return rotationCorrected;
    }

    public static enum RotationCorrection {
        NOT_REQUIRED, REQUIRED_COUNTER_CLOCKWISE, REQUIRED_CLOCKWISE, REQUIRED_UPSIDEDOWN
    }

    /**
     * Returns true when any source names a correction, storing its direction as a side effect; the
     * caller still has to pass the result to setRotationCorrectionRequired. The settings entry
     * wins over the tables, and the first matching row wins within a table.
     */
    boolean isRotationCorrectionRequired() {
        String brand = DeviceInfo.getManufacturer();
        String model = DeviceInfo.getModel();

        // If rotation is defined in settings, use it
        if (isRotationCorrectionRequiredCustom(brand, model)) {
            // True even for an unrecognized settings value; the direction is then NOT_REQUIRED, so
            // rotations stay unchanged.
            return true;
        }

        // Check hardcoded list of devices
        for (String[] exception : ROTATION_EXCEPTIONS_LIST) {
            if (exception[EXCEPTION_MANUFACTURER].equalsIgnoreCase(brand)
                    && exception[EXCEPTION_MODEL].equalsIgnoreCase(model)) {

                applyRotation(exception[EXCEPTION_ROTATION]);
                return true;
            }
        }

        // Additional check for Samsung Galaxy Tab S2 models below API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            for (String[] exception : TAB_S2_ROTATION_EXCEPTIONS_LIST) {
                if (exception[EXCEPTION_MANUFACTURER].equals(brand)
                        && model.toUpperCase().contains(exception[EXCEPTION_MODEL])) {

                    applyRotation(exception[EXCEPTION_ROTATION]);
                    return true;
                }
            }

        // Clears any direction left by an earlier run so a device with no match gets no shift.
        rotationCorrectionDirection = RotationCorrection.NOT_REQUIRED;
        return false;
    }

    /**
     * Text matching no direction, such as DIRECTION_NONE, leaves the previous direction in place.
     */
    private void applyRotation(String direction) {
        if (direction.equalsIgnoreCase(DIRECTION_COUNTER_CLOCKWISE)) {
            rotationCorrectionDirection = RotationCorrection.REQUIRED_COUNTER_CLOCKWISE;
        } else if (direction.equalsIgnoreCase(DIRECTION_CLOCKWISE)) {
            rotationCorrectionDirection = RotationCorrection.REQUIRED_CLOCKWISE;
        } else if (direction.equalsIgnoreCase(DIRECTION_UPSIDEDOWN)) {
            rotationCorrectionDirection = RotationCorrection.REQUIRED_UPSIDEDOWN;
        }
    }

    private boolean isRotationCorrectionRequiredCustom(String brand, String model) {
        if (settingsStorage != null) {
            // Section "RcOrientationFix" keyed by brand and model; any non-empty value counts as
            // an override, and a value with no string form falls back to DIRECTION_NONE.
            SectionName sectionName = SectionName.of("RcOrientationFix", brand + KEY_NAME_DELIMITER + model);

            SettingValue value = settingsStorage.getValue(sectionName);
            if (!value.isEmpty()) {
                rotationCorrectionDirection = stringToRotation(value.getString().or(DIRECTION_NONE));
                return true;
            }
        }

        return false;
    }

    /**
     * Return rotation corrected for screen orientation fix (if required)
     *
     * @param iCurrentRotation - Current rotation value to be corrected
     */
    int getCorrectedRotation(int iCurrentRotation) {

        // With counter-clockwise correction a raw 1 becomes 0; with clockwise a raw 3 becomes 0;
        // upside-down turns 1 into 3.
        if (rotationCorrectionRequired) {
            if (rotationCorrectionDirection == RotationCorrection.REQUIRED_COUNTER_CLOCKWISE) {
                iCurrentRotation = applyCounterClockwiseRotationCorrection(iCurrentRotation);
            } else if (rotationCorrectionDirection == RotationCorrection.REQUIRED_CLOCKWISE) {
                iCurrentRotation = applyClockwiseRotationCorrection(iCurrentRotation);
            } else if (rotationCorrectionDirection == RotationCorrection.REQUIRED_UPSIDEDOWN) {
                iCurrentRotation = applyUpsideDownRotationCorrection(iCurrentRotation);
            }
        }
        return iCurrentRotation;
    }

    /**
     * Returning false makes initializeScreenEngine throw; the register hooks may throw too, while
     * the unregister hooks cannot.
     */
    public abstract boolean setupScreenEngine() throws RemoteControlException;

    protected abstract void registerScreenChangeObserver() throws RemoteControlException;

    protected abstract void unregisterScreenChangeObserver();

    protected abstract void calibrateRotation();

    protected abstract void registerRotationListener();

    protected abstract void unregisterRotationListener();
}
