/*
 * Stores the settings of one automated voice-call test in the key-value store inherited from
 * BaseConfig: whether the device dials out (MO) or answers (MT), a duration and number(s) per
 * direction, a mute flag and a battery threshold. Getters return defaults for keys that were never
 * set. fromJson copies only the keys present in a JSON object onto the stored values, and toJson
 * writes every value back under the same keys with the same encodings. addToReport condenses the
 * active direction's settings into a compact report entry.
 */
package com.tm.autotest;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tm.json.JsonMessage;
import com.tm.monitoring.Monitor;
import com.tm.storage.BaseConfig;
import com.tm.storage.ByteEncoder;

import java.util.Arrays;

public class CallConfig extends BaseConfig
{
    static final String KEY_TYPE = "core.call.gen";
    public static final String KEY_MO_DUR = "core.call.mo.dur";
    public static final String KEY_MO_NUM = "core.call.mo.num";
    public static final String KEY_MT_DUR = "core.call.mt.dur";
    public static final String KEY_MT_NUM = "core.call.mt.num";
    public static final String KEY_MUTE = "core.call.mute";
    static final String KEY_BATTERY_LIMIT = "core.call.battlimit";


    /**
     * Default incoming-number list, used when none is stored or when parsing fails; it holds one
     * empty entry rather than none.
     */
    public static final String[] EMPTY_NUMBERS = new String[] { "" };

    public enum CallType
    {
        MO_CALL, MT_CALL
    }

    /**
     * Calls default to outgoing. The type is stored as its enum ordinal, so reordering CallType
     * changes the meaning of stored and received values.
     */
    public static final int DEFAULT_TYPE_ORDINAL = CallType.MO_CALL.ordinal();

    public void setCallType(CallType type)
    {
        setValue(KEY_TYPE, type.ordinal());
    }

    public CallType getCallType()
    {
        int ordinal = getInt(KEY_TYPE, DEFAULT_TYPE_ORDINAL);
        // An ordinal outside 0..1 makes this index throw ArrayIndexOutOfBoundsException; nothing
        // here clamps it.
        return CallType.values()[ordinal];
    }

    public void setMoDuration(long duration)
    {
        setValue(KEY_MO_DUR, duration);
    }

    public long getMoDuration()
    {
        // Durations are in seconds (CallGenerator multiplies them by 1000 for its alarms) and are
        // 0 when unset.
        return getLong(KEY_MO_DUR, 0);
    }

    public void setMoNumber(String number)
    {
        setValue(KEY_MO_NUM, number);
    }

    public String getMoNumber()
    {
        return getString(KEY_MO_NUM, "");
    }

    public void setMtNumbers(String[] numbers)
    {
        setValue(KEY_MT_NUM, numbers);
    }

    public String[] getMtNumbers()
    {
        return getStringArray(KEY_MT_NUM, EMPTY_NUMBERS);
    }

    public void setMtDuration(long duration)
    {
        setValue(KEY_MT_DUR, duration);
    }

    public long getMtDuration()
    {
        return getLong(KEY_MT_DUR, 0);
    }

    public void setMute(boolean mute)
    {

        setValue(KEY_MUTE, mute);
    }

    public boolean isMute()
    {
        return getBoolean(KEY_MUTE, false);
    }

    public int getBatteryLimit()
    {
        // -1 means no threshold, and CallGenerator then skips the battery check.
        return getInt(KEY_BATTERY_LIMIT, -1);
    }

    public void setBatteryLimit(int batteryLimit)
    {
        setValue(KEY_BATTERY_LIMIT, batteryLimit);
    }

    public void fromJson(JSONObject obj)
    {
        try
        {
            // A null or empty object leaves every stored value as it was. Each key below is
            // applied only if present, so a partial object updates just those settings.
            if (obj != null && obj.length() > 0)
            {
                if (obj.has(KEY_TYPE))
                {
                    // An out-of-range ordinal throws here; the outer catch logs it, and the keys
                    // after this one are not applied.
                    setCallType(CallType.values()[obj.optInt(KEY_TYPE, DEFAULT_TYPE_ORDINAL)]);
                }
                if (obj.has(KEY_MO_DUR))
                {
                    setMoDuration(obj.optLong(KEY_MO_DUR, 0));
                }
                if (obj.has(KEY_MO_NUM))
                {
                    setMoNumber(obj.optString(KEY_MO_NUM, ""));
                }
                if (obj.has(KEY_MT_DUR))
                {
                    setMtDuration(obj.optLong(KEY_MT_DUR, 0));
                }
                if (obj.has(KEY_MT_NUM))
                {
                    // The numbers get their own try, so a malformed list resets to EMPTY_NUMBERS
                    // instead of aborting the remaining keys.
                    try
                    {
                        setMtNumbers(ByteEncoder.getStringArray(obj, KEY_MT_NUM, EMPTY_NUMBERS));
                    }
                    catch (Exception e)
                    {
                        setMtNumbers(EMPTY_NUMBERS);
                    }
                }
                if (obj.has(KEY_MUTE))
                {
                    // Mute travels as 1/0; anything optInt does not read as 1 means not muted.
                    setMute(obj.optInt(KEY_MUTE) == 1);
                }
                if (obj.has(KEY_BATTERY_LIMIT))
                {
                    setBatteryLimit(obj.optInt(KEY_BATTERY_LIMIT, -1));
                }
            }
        }
        catch (Exception e)
        {
            Monitor.logException(e);
        }
    }

    public JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put(KEY_TYPE, getCallType().ordinal());
            obj.put(KEY_MO_DUR, getMoDuration());
            obj.put(KEY_MO_NUM, getMoNumber());
            obj.put(KEY_MT_DUR, getMtDuration());
            // The numbers go out as a JSON array and mute as 1/0, matching what fromJson reads.
            obj.put(KEY_MT_NUM, new JSONArray(Arrays.asList(getMtNumbers())));
            obj.put(KEY_MUTE, isMute() ? 1 : 0);
            obj.put(KEY_BATTERY_LIMIT, getBatteryLimit());
        }
        catch (Exception e)
        {
            // On failure the partly filled object is still returned.
            Monitor.logException(e);
        }
        return obj;
    }

    public void addToReport(JsonMessage args)
    {
        JsonMessage call = new JsonMessage();
        call.put("ct", getCallType().ordinal());
        call.put("mute", isMute());
        call.put("bl", getBatteryLimit());
        long dur;
        String msisdn;
        // Only the active direction's duration and number are reported. For incoming calls the
        // list is joined with "|", e.g. {"111","222"} becomes "111|222".
        if (getCallType() == CallConfig.CallType.MO_CALL)
        {
            dur = getMoDuration();
            msisdn = getMoNumber();
        }
        else
        {
            dur = getMtDuration();
            msisdn = TextUtils.join("|", getMtNumbers());
        }

        call.put("dur", dur);
        call.put("msisdn", msisdn);

        args.put("callCfg", call);
    }

}
