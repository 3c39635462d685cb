/*
 * Checks two device helpers on a started core. BluetoothScanner picks smart watches out of the
 * bonded Bluetooth devices, and DeviceStateMonitor formats the default display's size. The core is
 * started in setUp and stopped in tearDown, so the Monitor config a test changes does not carry
 * over.
 */
package com.tm.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import com.tm.cell.TestPhone;
import com.tm.monitoring.Monitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestPhone.start();
    }

    @After
    public void tearDown() {
        Monitor.getInstance().stop();
    }

    @Test
    public void bondedSmartWatchesAreFoundByNameOnlyWithLzDebug() {
        // Granted so that the scanner is allowed to read the bonded devices and their names.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String name : new String[]{"Pixel Buds", "My Galaxy Fit2", "Mi Band 4"}) {
            // The last address byte is the current set size (00, 01, 02), so the three devices are
            // distinct.
            BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02d", bonded.size()));
            shadowOf(device).setName(name);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        BluetoothScanner scanner = new BluetoothScanner();
        // With "core.lz.debug" unset, the search yields nothing for these devices.
        assertTrue(scanner.getBondedSmartWatches().isEmpty());
        // The same scanner instance answers differently after this call, so the flag is read on
        // each call rather than once.
        Monitor.getConfig().setValue("core.lz.debug", "1");
        // Only one device is reported, under the name smartWatch rather than its own, and the
        // first name is rejected as a watch name.
        assertEquals("[BondedSmartWatchDevice(name=smartWatch)]", scanner.getBondedSmartWatches().toString());
        assertFalse(scanner.isSmartWatchName("Pixel Buds"));
    }

    @Test
    public void screenResolutionIsWidthAndHeightOfTheDefaultDisplay() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setWidth(1080);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(1920);
        // The resolution is width and height joined by '#'.
        assertEquals("1080#1920", DeviceStateMonitor.getScreenResolution());
    }
}
