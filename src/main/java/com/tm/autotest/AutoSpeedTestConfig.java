package com.tm.autotest;

import org.json.JSONObject;

import com.tm.json.JsonMessage;
import com.tm.monitoring.Monitor;
import com.tm.speedtest.BaseTestConfig;
import com.tm.speedtest.trigger.TestTrigger;

/**
 * Speedtest settings use for automatic execution of the speedtests
 *
 */
public class AutoSpeedTestConfig extends BaseTestConfig {

	/**
	 * Public constructor to create internal instance
	 */
	public AutoSpeedTestConfig() {
		super();
	}
	
    /**
     * Public constructor to create internal instance 
     * @param json settings to load
     */
    public AutoSpeedTestConfig(final JSONObject json) {
        // json must not be null, because loadFromJson calls json.has on it.
        this();       
        loadFromJson(json);
    }
   
    /**
     * Gets the Type of the test which in this case is {@link TestTrigger#AUTOMATIC}
     */
    @Override
   	public TestTrigger getType() {
           return TestTrigger.AUTOMATIC;
   	}
    
   	/**
   	 * Returns the set battery level threshold (%). If set a test under this percentage will not be executed except when battery is charging
   	 * @return battery level
   	 */
    public int getBattLimit() {
        // -1 means no limit. Any level of 0 or more then passes isBatteryOk.
        return getInt("core.st.auto.battlimit", -1);
    }    
    
    /**
     * Sets the battery level threshold (%). If set a test under this percentage will not be executed (Except if charging)
     * @param battlimit battery level
     */
    public void setBattLimit(final int battlimit) {
        setValue("core.st.auto.battlimit", battlimit);
    }   
    
    /**
     * Returns if tests may run while the display (screen) is on. If false a test only runs while the display is off
     * @return boolean value, true if set
     */
    public boolean isDisplayOn() {
    	// The default false means automatic tests run only while the screen is off.
    	return getBoolean("core.st.auto.display.on", false);
    }
    
    /**
     * Sets if tests may run while the display (screen) is on. If false a test only runs while the display is off
     * @param value_in, boolean value
     */
    public void setDisplayOn(boolean value_in) {
    	setValue("core.st.auto.display.on", value_in);
    }
    
    @Override
    public void loadFromJson(final JSONObject json) {
		super.loadFromJson(json);		
		
        if (json.has("core.st.auto.battlimit")) setBattLimit(json.optInt("core.st.auto.battlimit",-1));
        // The display flag travels as 1/0 in JSON, and only 1 counts as true. toJson writes it
        // back the same way so the two round-trip.
        if (json.has("core.st.auto.display.on")) setDisplayOn(json.optInt("core.st.auto.display.on", 0)==1);
    }
    
    @Override
    public JSONObject toJson() {   	
    	JSONObject json = super.toJson();

        try {
            if (json != null) {
                json.put("core.st.auto.battlimit", getBattLimit());
                json.put("core.st.auto.display.on", isDisplayOn() ? 1 : 0);
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
        
        return json;
    }
    
    public void writeTo(final JsonMessage json) {
    	
    	// Speed test settings are nested under "stCfg". Here displayOn is written as a boolean,
    	// not as 1/0.
    	final JsonMessage jsonStCfg = new JsonMessage();
    	
    	jsonStCfg.put("bl", getBattLimit());
    	jsonStCfg.put("vUrl", getVideoUrl());
    	jsonStCfg.put("ulMin", getUploadMin());
    	jsonStCfg.put("pingMin", getPingMin());
    	jsonStCfg.put("webMin", getWebMin());
    	jsonStCfg.put("videoMin", getVideoMin());
    	jsonStCfg.put("displayOn", isDisplayOn());
    	
        json.put("stCfg", jsonStCfg);
	}
}
