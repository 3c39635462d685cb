/*
 * Builds a NetPerformConfig from a JSON object by walking its keys once. Two keys hold nested
 * objects and go to their own loaders. Keys listed in NetPerformConfig.defaults are read with the
 * type recorded there, keys starting with "header." are skipped, and any other key is logged. A
 * failure on one key is logged and the loop moves on, so a partly bad document still yields every
 * entry that parsed.
 */
package com.tm.config

import com.tm.config.NetPerformConfig.ValueType
import com.tm.monitoring.Monitor
import com.tm.storage.ByteEncoder
import com.tm.storage.Diagnostics
import org.json.JSONException
import org.json.JSONObject

class ConfigParser {

    fun parseConfig(json: JSONObject): NetPerformConfig {
        val configuration = NetPerformConfig()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            try {
                // Branches are tested in order, so a key that is in defaults and also starts with
                // "header." is read, not skipped.
                when {
                    key == "core.permissions" -> configuration.settings.load(json.getJSONObject(key))
                    key == "core.st.config" -> configuration.speedTestConfig.loadFromJson(json.getJSONObject(key))
                    NetPerformConfig.defaults.containsKey(key) -> readEntry(key, configuration, json)
                    key.startsWith("header.") -> continue
                    else -> Diagnostics.DiagnosticsLogger.log(Diagnostics.DiagnosticsLogger.LogCategory.CONFIGURATION, "Found unknown key: $key.")
                }
            } catch (e: Exception) {
                Monitor.logException(e)
            }
        }
        return configuration
    }

    @Throws(JSONException::class)
    private fun readEntry(key: String, config: NetPerformConfig, configJson: JSONObject) {
        // The stored ValueType picks the getter; a type with no branch here is only logged.
        when (NetPerformConfig.defaults[key]) {
            ValueType.STRING -> config.setValue(key, configJson.getString(key))
            ValueType.INT -> config.setValue(key, configJson.getInt(key))
            ValueType.LONG -> config.setValue(key, configJson.getLong(key))
            ValueType.DOUBLE -> config.setValue(key, configJson.getDouble(key))
            // Booleans arrive as numbers: 0 gives false, and any other value, such as 1 or 2,
            // gives true.
            ValueType.BOOLEAN -> config.setValue(key, configJson.getInt(key) != 0)
            // When no array comes back, the key is left unset rather than cleared.
            ValueType.STRING_ARRAY -> ByteEncoder.getStringArray(configJson, key, null)?.let { config.setValue(key, it) }
            else -> Diagnostics.DiagnosticsLogger.log(Diagnostics.DiagnosticsLogger.LogCategory.CONFIGURATION, "Found unknown data type in config: ${NetPerformConfig.defaults[key]}.")
        }
    }
}
