/*
 * Holds a 3GPP cell identity as plain fields that start at -1. They are filled from a
 * GsmCellLocation or, in subclasses, from a platform cell identity, then written to a JsonMessage
 * for reports and toString. equals and hashCode cover the same five fields on top of the
 * superclass's, so equal objects hash alike.
 */
package com.tm.cell.identity;

import android.telephony.gsm.GsmCellLocation;

import com.tm.json.JsonMessage;

/**
 * Identity of a 3GPP cell after GSM (WCDMA, TD-SCDMA, LTE, NR): area code (LAC or TAC), cell id and
 * channel number, reported under the keys GSM uses.
 */
public class GppIdentityInfo extends CellIdentityInfo {
    public int mcc = -1;
    public int mnc = -1;
    public int area = -1;
    public long cell = -1;
    public int channel = -1;

    public GppIdentityInfo(NetworkType type, String description) {
        super(type, description);
    }

    /**
     * mcc and mnc come from the caller; without a location area and cell stay -1.
     */
    public GppIdentityInfo(NetworkType type, GsmCellLocation location, int mcc, int mnc) {
        this(type, "");
        this.mcc = mcc;
        this.mnc = mnc;
        if (location != null) {
            this.area = location.getLac();
            this.cell = location.getCid();
        }
    }

    /**
     * -1 for a missing or non-numeric MCC/MNC string.
     */
    public static int parseCode(String code) {
        try {
            // Examples: "262" gives 262, "02" gives 2, and "abc" or null gives -1.
            return code != null ? Integer.parseInt(code) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!super.equals(other)) return false;

        // The cast relies on super.equals having returned false for an object of another class.
        GppIdentityInfo that = (GppIdentityInfo) other;

        return this.mcc == that.mcc && this.mnc == that.mnc && this.area == that.area
                && this.cell == that.cell && this.channel == that.channel;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + this.mcc;
        result = 31 * result + this.mnc;
        result = 31 * result + this.area;
        // Long.hashCode folds both halves of the 64-bit cell id into the hash.
        result = 31 * result + Long.hashCode(this.cell);
        result = 31 * result + this.channel;
        return result;
    }

    @Override
    public String toString() {
        JsonMessage message = new JsonMessage();
        writeTo(message);
        return message.toString();
    }

    @Override
    public void writeTo(JsonMessage writer) {
        super.writeTo(writer);
        // The type's code goes under "t", then the fields under the same short keys for every 3GPP
        // type.
        writer.put("t", this.getType().getCode());
        writer.put("lc", this.area);
        writer.put("ci", this.cell);
        writer.put("cc", this.mcc);
        writer.put("nc", this.mnc);
        // Only positive channel numbers are written.
        if (this.channel > 0) {
            writer.put("f", this.channel);
        }
    }
}
