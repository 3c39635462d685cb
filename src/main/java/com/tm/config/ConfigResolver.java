/*
 * Picks the packed config string for the running app from a table built by DefaultConfigs, keyed
 * by encoded package names. The package name is run through ByteEncoder.transform and Base64 to
 * get the lookup key. Production needs an exact key match. Pre-production matches by decoded
 * prefix and has a built-in fallback. Any exception, or an environment that is not handled, gives
 * null.
 */
package com.tm.config;

import android.content.Context;
import android.util.Base64;

import com.tm.time.Clock;
import com.tm.storage.ByteEncoder;
import com.ixvoza.netperform.NetPerformContext;

import java.util.LinkedHashMap;

public class ConfigResolver {

    /**
     * Built once per resolver, with keys kept in insertion order, so prefix matching in
     * resolvePreProduction takes the first key that fits.
     */
    public final LinkedHashMap<String, DefaultConfigs.ConfigEntry> entries;
    
    public ConfigResolver() {
	entries = new DefaultConfigs().build();
    }
    
    /**
     * An empty package name or an unhandled environment gives null; a null environment throws
     * inside the switch, is caught and also gives null.
     */
    public String resolveConfig(final Context context, final NetPerformContext.NetPerformEnvironment environment) {
	try {
	    final String packageName = context.getApplicationContext().getPackageName();
	    
	    if (packageName == null || packageName.length() == 0) {
		return null;
	    }
	    
	    switch(environment) {
	        case PRODUCTION: 
                    return resolveByPackage(packageName);
	        case PRE_PRODUCTION:
		    return resolvePreProduction(context, packageName);
	        default:
		    return null;
	    }
	} catch (Exception e) {
	    return null;
	}
    }
    
    /**
     * Encodes the package name in the same form as the table keys and returns the production value
     * only on an exact match; otherwise it returns null.
     */
    public final String resolveByPackage(final String packageName) {
	final byte[] valueBytes = packageName.getBytes();
	ByteEncoder.transform(valueBytes, 4549173055460286868L);
	
	final String packageKey = new String(Base64.encode(valueBytes, Base64.NO_WRAP));
	
	for (String key : entries.keySet()) {
	    if (packageKey.equals(key)) {
		return entries.get(key).getProduction();
	    }
	}
	
	return null;
    }
    
    /**
     * Returns the pre-production value of the first key whose decoded text is a prefix of the
     * package name, or the built-in string when no key matches.
     */
    public final String resolvePreProduction(final Context context, final String packageName) {
	final byte[] valueBytes = packageName.getBytes();
	ByteEncoder.transform(valueBytes, 4549173055460286868L);
	
	final String decodedPackage = new String(Base64.encode(valueBytes, Base64.NO_WRAP));
	
	// When Clock says the time is not valid, a package that exactly matches a table key gets null
	// here instead of its pre-production config.
	if (!Clock.isTimeValid(context)) {
	    for (String key : entries.keySet()) {
		if (decodedPackage.equals(key)) {
		    return null;
		}
	    }
	}
	
	for (String key : entries.keySet()) {
	    // Each key is decoded back with decodeKey, so a key matches any package that starts with
	    // its decoded text, not only an identical one.
	    if (packageName.startsWith(decodeKey(key))) {
		return entries.get(key).getPreProduction();
	    }
	}
			
	// Fallback packed config returned when no key matches; loadFromEnvironment passes it through
	// unpack like any table entry.
	return "AAEAA5OvV8nj0RgcF3LYPUkRQDf8Bux9DCA6g6GThoSOH4fEEkMNGlLnK6dx+C7APipBmqRVUDiKoOsythdgkRXOFAzADVf3AP4bLIFI35uzZ/KDtlHrRcXYxiXwp0qCz8ukIpFyQUcKjY04EDBoH0LRJHoIY0KGw0Vewqkut3bumDH2VH9cgB52OrDMqxjS4X0RH1EPLpMWE+1FYAy28DoJQW7m2gtvgNRuLpZ95uSSZDWaqUKGAk8qrYFN28WB7XfQI6bPcfNNy3+PCwDgZKkcXG1ng8qqtQ8lbIqIiFCZ4jnCczno+VZw1EjwjKqV+A24AvrH6U2RxFY4uQOSOm64JMGrb7QSGqCrk1xGyHICKlF25agJl2S5jHmbnCjr13Z0guvPeTAh8SSs0qGJeLNH4gj0/hCieA/WCV+sZwGmGkAWSop0mka+1cl5Qcdp+FJSa840L5jf0Kl/PKMBG++ByZVMgSmMMgg064CzqRG5Mw9jGMUuwnI9K/hBmNSKz/BiteEMVzSy1zIbIRijx3pFkwNLyJRDUl4897JtDjA3xMEqCAykUspxccsmK6HfLo7D3cK6aSdN6JA3kZaYD+hOWrjkqst3e8v+F62L4OdL/Dt04+QjJ14eviLqz1tiNm89Vjkfwts3ZJFjkEQfSdEzbwr8had2oPQ+JA4nXU7PsGi47WQcBAkVE6j3WOCyese2aDrmfUSv6zPjuarDIvAcy2sGEqKT39jajcgvnmcPoB2D97KqPnkIS16nKST00M2O+3WOpTYagoM/WMXVSiVJ+u5cg0/apZsI0+kAANltmQ63WjWBcuT+Piq8FT3wk6YOqDHgwqBJLBvvl0Co5VCU2BIcEgFVxDOzIkJO0uLdzP6TRPzbkP/b9MfhJKwRSuczH2Ui3GJ56Zib2x5FEQyWAmq8SUiyaAPxJ8AhOmMhXpoa48bbpVh7XtzZuupn4PmqrC56thdKiMmC4l1HLZtSW1M2qaJBr+wxSwEugfUH2tzCU4Ozu/C1I54wJdVTLGQ5o2E73KAQYGPssWSBSFXfsByJb7rGBFMAyW36urNolTHNgZM5gz4muLHbhxElLgcZRsjjawbQNWv+hfCf2/WFKZ1s8yPL+1y0W8H+t5ZA4vIAfa4YptOeVuomIGbdddsahJ+yMdB24Qvl0im2OYQTW/SYkwVwOxcFl1kUS+YSUUbpASAJ8sp7EpkMFRkX3Ms/saQcQvLei/t7Qronny8wE6HounuY1b24qzzGm6KFzuN56UkAU66FsmCBZodQ96cjg5A0Q3nPBAWSFEoKg1DlHsfskYcI3AA0S4wg1TY3ZDzCo5lIiKUeva6V1X9Bf1mlC7nOMFwvPrrUXddroDUGMycOZ8tQjHoIUig3gZq4zBp/hN1N+z38t9U53XvoPjcOMDLz98CQr5JXSuI9Q5VrhhZRn0r97Rh2ExwN4gvNYHlqest8Du2M2AEaqwGplbxUQFydg8E1VbzxRyrgZFhmWfW9bifEs+h1IlrNAHd23V83cXk8CTXBN1ZvHPFrbbj86sY5noMqRR2KEsm1nDhlaHA9BP4gGoGDRsy4ITLexhffnjXFvR0AYBo+6siVPVdjqrOmn9RxzIC47YxeNsbe90WOL7v8vhz3X0lH7u9OhNT6qNK3XnSyAmDKAadcODf2Xb/D8c/s6ODb0QXsSXRMFhhpZyLBllBE7c/svzjkPy6Mw/2IwPlbwuLUM+kORQIQCyGQWNvuaJwMhuweVEsvE1nfjfYs3oKxvkkK/d7rKGqi9I8ZImGMrWoJzVU5qrOrZFPoJXL+y7hvGD4cUpvSZMR6UpMnYS7f0IoUh1QfQ/KR";
    }

    /**
     * Base64-decodes a table key and applies the same ByteEncoder.transform constant used to build
     * keys from package names.
     */
    public final String decodeKey(final String key) {
	final byte[] encodedValue = Base64.decode(key, Base64.NO_WRAP);
	ByteEncoder.transform(encodedValue, 4549173055460286868L);
	
	return new String(encodedValue);
    }
}
