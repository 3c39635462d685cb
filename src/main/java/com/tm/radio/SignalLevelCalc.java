/*
 * Turns Android signal strength data into an LTE level in dBm, with NOT_DETERMINED standing for
 * any value outside the accepted range. getLteDbm(SignalStrength) chooses its path by SDK level.
 * From API 29 it takes the object's LTE strengths and range-checks the first one through
 * getLteDbm(CellSignalStrengthLte). Earlier, parseDbm scans the object's toString text for the
 * first number in the LTE range. No state is kept, and every method is static.
 */
package com.tm.radio;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;

import com.tm.device2.DeviceInfo;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signal levels in dBm; 99 when a level cannot be determined.
 */
public class SignalLevelCalc {

    /**
     * Positive, so it lies outside the LTE range and can't be mistaken for a level in it.
     */
    public static final int NOT_DETERMINED = 99;
    /**
     * The range of an LTE RSRP, 3GPP TS 36.133.
     */
    public static final int LTE_DBM_MAX = -44;
    public static final int LTE_DBM_MIN = -140;

    /**
     * An optional minus sign followed by digits, so in "10-20" the matches are 10 and then -20.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+");

    /**
     * The first number in the text that lies within [lower, upper], e.g. -85 in "rssi=-85 ber=0"
     * for -40 and -113.
     */
    public static int parseDbm(String text, int upper, int lower) {
        if (text != null) {
            // find() walks the matches from left to right, so the first number in range wins even
            // if a later one also fits.
            final Matcher matcher = NUMBER.matcher(text);
            while (matcher.find()) {
                try {
                    final int value = Integer.parseInt(matcher.group());
                    // Both bounds are inclusive and upper comes first among the arguments, so for
                    // the LTE range -44 and -140 both pass.
                    if (value >= lower && value <= upper) {
                        return value;
                    }
                } catch (NumberFormatException e) {
                    // too long for an int, not a level
                }
            }
        }
        return NOT_DETERMINED;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getLteDbm(CellSignalStrengthLte strength) {
        final int dbm = strength.getDbm();
        // For example -95 passes, while anything above -44, such as the platform's unavailable
        // marker Integer.MAX_VALUE, becomes 99.
        return dbm >= LTE_DBM_MIN && dbm <= LTE_DBM_MAX ? dbm : NOT_DETERMINED;
    }

    /**
     * From API 29 the first LTE strength the object holds; before, the text holds no names, so the
     * first number in the LTE range is taken.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static int getLteDbm(SignalStrength strength) {
        // The run-time check guards getCellSignalStrengths, which exists only from API 29;
        // @TargetApi only silences lint and checks nothing at run time.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q) {
            final List<CellSignalStrengthLte> lte = strength.getCellSignalStrengths(CellSignalStrengthLte.class);
            // An empty list (no LTE strength) yields 99 and does not fall back to parsing the
            // text.
            return lte.isEmpty() ? NOT_DETERMINED : getLteDbm(lte.get(0));
        }
        // With the range -140..-44, text such as "5 -105" skips 5 and returns -105, and an
        // in-range number from any field that comes earlier in the text is taken first.
        return parseDbm(strength.toString(), LTE_DBM_MAX, LTE_DBM_MIN);
    }
}
