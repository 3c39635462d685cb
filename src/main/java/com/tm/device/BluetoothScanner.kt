/*
 * Finds paired Bluetooth devices whose names look like smart watches and returns them as
 * BondedDevice entries, each writing a "name" field into a JsonMessage. Matching lowercases the
 * name and searches for a pattern anywhere in it, so "My Galaxy Watch4" matches through "watch".
 */
package com.tm.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import com.tm.json.JsonMessage
import com.tm.json.Reportable
import com.tm.monitoring.Monitor
import java.util.Locale

class BluetoothScanner {

    private val watchNamePattern =
        """am(azfit|bit)|f(enix|o(rerunner|ssil sport))|g(alaxy fit|ear (fit|s|2|3))|h(onor band|uawei band)|mi (band|smart)|p(ebble|olar (a|m))|q (explorist|marshal|venture)|watch""".toRegex()

    @SuppressLint("MissingPermission")
    fun getBondedSmartWatches(): List<BondedDevice> {
        val smartDevices = mutableListOf<BondedDevice>()

        // The scan runs only when the lzDebug config value is non-empty; otherwise the list stays
        // empty.
        if (Monitor.getConfig().lzDebug.isNotEmpty()) {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            val bondedDevices = bluetoothAdapter.bondedDevices
            if (!bondedDevices.isNullOrEmpty()) {
                bondedDevices.forEach {
                    // A device with a null name is tested as an empty string, which matches no
                    // pattern.
                    if (isSmartWatchName(it.name ?: "")) {
                        val watchDevice = BondedSmartWatchDevice()
                        // Every match builds a BondedSmartWatchDevice with the same default name,
                        // and data-class equality makes later ones equal to the first, so the list
                        // holds at most one entry.
                        if (!smartDevices.contains(watchDevice)) smartDevices.add(watchDevice)
                    }
                }
            }
        }
        return smartDevices
    }

    fun isSmartWatchName(deviceName: String): Boolean {
        return watchNamePattern.containsMatchIn(deviceName.lowercase(Locale.getDefault()))
    }

    abstract class BondedDevice : Reportable {

        abstract val name: String

        override fun writeTo(message: JsonMessage) {
            message.put("name", name)
        }
    }

    data class BondedSmartWatchDevice(
        override val name: String = "smartWatch"
    ) : BondedDevice()
}
