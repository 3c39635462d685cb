/*
 * Holds one operator's identity. It is filled either field by field through the setters, or from
 * JSON that serialize wrote and parse reads back. -1 and the empty string mark values that were
 * never known, and the setters keep those defaults rather than storing nulls.
 */
package com.tm.device;

import org.json.JSONObject;

/**
 * An operator: MCC, MNC, name and country, as read from the network or the SIM.
 */
public class OperatorInfo {

    public enum Source {
        NETWORK,
        SIM
    }

    public final Source source;
    public int mcc = -1;
    public int mnc = -1;
    public String name = "";
    public String countryIso = "";

    public OperatorInfo(Source source) {
        this.source = source;
    }

    /**
     * Takes MCC and MNC from an operator code such as "26201": three digits, then the rest.
     */
    public void setOperator(String operator) {
        // Needs more than three characters, else nothing changes. "26201" gives MCC 262 and MNC 1,
        // as parseInt drops the leading zero. A non-digit, as in "262ab", resets both to -1.
        if (operator != null && operator.length() > 3) {
            try {
                mcc = Integer.parseInt(operator.substring(0, 3));
                mnc = Integer.parseInt(operator.substring(3));
            } catch (NumberFormatException e) {
                mcc = -1;
                mnc = -1;
            }
        }
    }

    public void setOperatorName(String name) {
        this.name = name != null ? name : "";
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso != null ? countryIso : "";
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public String getName() {
        return name;
    }

    public JSONObject serialize() {
        final JSONObject json = new JSONObject();
        try {
            json.put("src", source.name()).put("mcc", mcc).put("mnc", mnc).put("name", name).put("iso", countryIso);
        } catch (Exception ignore) {
            // only non-null keys and plain values are put
        }
        return json;
    }

    /**
     * Reads what serialize wrote; other text gives an empty SIM operator.
     */
    public static OperatorInfo parse(String serialized) {
        JSONObject json;
        try {
            json = new JSONObject(serialized);
        } catch (Exception e) {
            json = new JSONObject();
        }
        // Without src the operator counts as SIM; a src that is not a Source name makes valueOf
        // throw.
        final OperatorInfo info = new OperatorInfo(Source.valueOf(json.optString("src", Source.SIM.name())));
        info.mcc = json.optInt("mcc", -1);
        info.mnc = json.optInt("mnc", -1);
        // optString without a fallback gives an empty string for a missing key.
        info.name = json.optString("name");
        info.countryIso = json.optString("iso");
        return info;
    }
}
