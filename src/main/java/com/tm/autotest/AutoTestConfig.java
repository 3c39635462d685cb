/*
 * Holds the automatic data test settings as keyed values in the inherited store, with -1 meaning
 * unset for each number. loadFromJson applies only the keys present in the JSON, toJson writes
 * every key back under the same names, and writeTo emits the same values under short keys inside a
 * "dataCfg" object. Excluded network types are stored as a string array and travel as one
 * pipe-separated string, converted by parseExcludedRats and excludedRatsToString.
 */
package com.tm.autotest;

import org.json.JSONObject;

import com.tm.json.JsonMessage;
import com.tm.monitoring.Monitor;
import com.tm.storage.BaseConfig;

public class AutoTestConfig extends BaseConfig {

	public enum ConnType {
		MOBILE(0),
		WIFI(1),
		ALL(2);

		/**
		 * Each code equals its ordinal, so setConnType storing the ordinal and toJson writing the
		 * code yield the same number.
		 */
		public final int code;

		private ConnType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	};

	/**
	 * ALL, whose code is 2.
	 */
	public static final int		DEFAULT_CONN_TYPE		= ConnType.ALL.getCode();
	
	public static final String[]	EMPTY_STRINGS	= {};

	public void setConnType( final ConnType connType) {
		setValue("core.auto.data.conn.type", connType.ordinal());
	}

	public ConnType getConnType() {
		// A stored value outside 0 to 2 makes the array index throw.
		return ConnType.values()[getInt("core.auto.data.conn.type", DEFAULT_CONN_TYPE)];
	}

	public void setBattLimit( final int battLimit) {
		setValue("core.data.battlimit", battLimit);
	}

	public int getBattLimit() {
		return getInt("core.data.battlimit", -1);
	}

	public void setTimeout( final int timeout) {
		setValue("core.auto.data.timeout", timeout);
	}

	public int getTimeout() {
		return getInt("core.auto.data.timeout", -1);
	}

	public void setRatSubtype( final int ratSubtype) {
		setValue("core.auto.data.conn.rat.subtype", ratSubtype);
	}

	public int getRatSubtype() {
		return getInt("core.auto.data.conn.rat.subtype", -1);
	}

	public void setRatFamily( final int ratFamily) {
		setValue("core.auto.data.conn.rat.familiy", ratFamily);
	}

	public int getRatFamily() {
		return getInt("core.auto.data.conn.rat.familiy", -1);
	}

	public void setTransDelay( final long transDelay) {
		setValue("core.auto.data.conn.trans.delay", transDelay);
	}

	public long getTransDelay() {
		return getLong("core.auto.data.conn.trans.delay", -1L);
	}

	public void setExcludedRats(final int[] excludedRats) {
		// A null array leaves the stored value unchanged, and an empty array stores an empty list.
		if ( excludedRats != null ) {
			final String[]	values	= new String[excludedRats.length];

			if ( excludedRats.length > 0 ) {
				for( int i = 0; i < excludedRats.length; i++ ) {
					values[i]	= String.valueOf(excludedRats[i]);
				}
			}

			setValue("core.auto.data.rat.excl", values);
		}
	}

	public int[] getExcludedRats() {
		// Each entry must parse as an integer, or Integer.valueOf throws NumberFormatException.
		final String[]	values	= getStringArray("core.auto.data.rat.excl", EMPTY_STRINGS);
		final int[] result	= new int[values.length];

		if ( values.length > 0 ) {
			for( int i = 0; i < values.length; i++ ) {
				result[i]	= Integer.valueOf(values[i]);
			}
		}

		return result;
	}

	/**
	 * Example: "3|13" splits on the literal pipe into [3, 13]; the pipe is escaped because split
	 * takes a regex. An empty string leaves the stored list unchanged, and a non-numeric part
	 * throws before anything is stored.
	 */
	public final void parseExcludedRats( final String excludedRatsStr ) {
		if ( excludedRatsStr.length() > 0 ) {			
			String[]	subStrings	= excludedRatsStr.split("\\|");

			if ( subStrings.length > 0 ) {
				int[]	result	= new int[subStrings.length];

				for( int i = 0; i < subStrings.length; i++ ) {
					result[i]	= Integer.valueOf(subStrings[i]);
				}

				setExcludedRats(result);
			}
		}		
	}

	/**
	 * Inverse of parseExcludedRats: [3, 13] gives "3|13", and no entries give "".
	 */
	public final String excludedRatsToString() {
		int[]	excludedRats	= getExcludedRats();
		String	result	= "";

		if ( excludedRats.length > 0 ) {
			for( int i = 0; i < excludedRats.length; i++ ) {
				if ( i == 0 )
				{
					result	+= excludedRats[i];
				}
				else
				{
					result	+= "|" + excludedRats[i];
				}
			}
		}

		return result;
	}


	public void loadFromJson(JSONObject json) {
		try {
			// Null or empty JSON changes nothing, and missing keys keep their current value.
			if ( json != null && json.length() > 0 ) {
				// Keys are applied in this order. An exception from one of them, such as an
				// out-of-range connection type index or a non-numeric exclusion entry, is logged
				// and skips every key after it.
				if ( json.has("core.auto.data.conn.type"))			setConnType(ConnType.values()[json.optInt("core.auto.data.conn.type", DEFAULT_CONN_TYPE )]);
				if ( json.has("core.auto.data.timeout"))			setTimeout(json.optInt("core.auto.data.timeout", -1 ));
				if ( json.has("core.auto.data.conn.rat.subtype"))	setRatSubtype(json.optInt("core.auto.data.conn.rat.subtype", -1 ));
				if ( json.has("core.auto.data.conn.rat.familiy"))	setRatFamily(json.optInt("core.auto.data.conn.rat.familiy", -1 ));
				if ( json.has("core.auto.data.conn.trans.delay"))	setTransDelay(json.optLong("core.auto.data.conn.trans.delay", -1 ));
				if ( json.has("core.data.battlimit"))				setBattLimit(json.optInt("core.data.battlimit", -1 ));
				if ( json.has("core.auto.data.rat.excl")) 			parseExcludedRats(json.optString("core.auto.data.rat.excl"));
			}
		}
		catch( Exception e ) {
			Monitor.logException(e);
		}
	}

	public JSONObject toJson() {
		JSONObject jsonObject	= new JSONObject();

		try {
			// Writes every setting, with unset ones as -1 and no exclusions as "".
			jsonObject.put("core.auto.data.conn.type", getConnType().getCode());
			jsonObject.put("core.auto.data.timeout", getTimeout());
			jsonObject.put("core.auto.data.conn.rat.subtype", getRatSubtype());
			jsonObject.put("core.auto.data.conn.rat.familiy", getRatFamily());
			jsonObject.put("core.auto.data.conn.trans.delay", getTransDelay());
			jsonObject.put("core.data.battlimit", getBattLimit());
			jsonObject.put("core.auto.data.rat.excl", excludedRatsToString());
		}
		catch( Exception e ) {
			Monitor.logException(e);
		}
	
		return jsonObject;
	}
	

	/**
	 * Same values as toJson under short keys, nested as "dataCfg" in the given message.
	 */
	public void writeTo(final JsonMessage json) {
		final JsonMessage jsonDataConfig = new JsonMessage();
		
		jsonDataConfig.put("ct", AutoTestConfig.this.getConnType().getCode());
		jsonDataConfig.put("cto", AutoTestConfig.this.getTimeout());
		jsonDataConfig.put("sub", AutoTestConfig.this.getRatSubtype());
		jsonDataConfig.put("fam", AutoTestConfig.this.getRatFamily());
		jsonDataConfig.put("del", AutoTestConfig.this.getTransDelay());
		jsonDataConfig.put("bl", AutoTestConfig.this.getBattLimit());
		jsonDataConfig.put("excl", AutoTestConfig.this.excludedRatsToString());
		json.put("dataCfg", jsonDataConfig);
	}
}
