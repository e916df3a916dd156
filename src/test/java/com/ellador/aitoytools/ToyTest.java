/*
 * Drives the app's AddActivity, MainActivity and SetActivity under Robolectric and checks lists,
 * toasts, started intents, saved MMKV data and bytes written to the toy. The tests feed in fake
 * BLE scan results, GATT connection changes, Wi-Fi scan results and MMKV entries. setUp makes
 * binding to BluetoothLeService reach a real instance, and connect is the shared route into a
 * connected SetActivity. openWifiDialog builds on connect, and gatt picks the newest GATT for the
 * write checks. Only the saved-toy test starts ToyServer, and it clears the server property in a
 * finally block.
 */
package com.ellador.aitoytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellador.aitoytools.bean.DevicesInfo;
import com.ellador.aitoytools.bluetooth.BluetoothLeService;
import com.ellador.aitoytools.network.Network;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import toyservice.ToyServer;

/** Plays the toy through Robolectric's Bluetooth and Wi-Fi shadows. */
@RunWith(RobolectricTestRunner.class)
public class ToyTest {

    /**
     * One address shared by the scanned "Toy A", every SetActivity intent and gatt(), so the GATT
     * the app opens for the intent's address is the one the tests inspect.
     */
    private static final String MAC = "00:11:22:33:44:55";

    /**
     * Both fields are set again in setUp before each test.
     */
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so permission checks made while the activities
        // start already see these permissions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Without this mapping, the shadow application would have no binder to return when
        // BluetoothLeService is bound. With it, bindService gets the binder of a service that
        // Robolectric has already created.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(null));
    }

    /**
     * Names the device through its shadow. Calling this twice with one address gives two scan
     * results for the same toy.
     */
    private BluetoothDevice toy(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * ADD true is the route from a scanned toy, as addsAScannedToyOnce asserts on AddActivity's
     * intent. False is the route from a saved toy, as in the saved-toy test.
     */
    private static Intent setIntent(boolean add) {
        return new Intent(RuntimeEnvironment.getApplication(), SetActivity.class)
                .putExtra("BluetoothDeviceAddress", MAC).putExtra("BluetoothDeviceName", "Toy A").putExtra("ADD", add);
    }

    /** Starts SetActivity and lets the toy accept its connection, 1 s later, with a writable characteristic. */
    private SetActivity connect(Intent intent) {
        SetActivity activity = Robolectric.buildActivity(SetActivity.class, intent).setup().get();
        // Moves the main looper's clock forward one second, so work the activity posted with up to
        // that delay runs before any service is offered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // Fresh random UUIDs on each call: the tests depend only on the characteristic having the
        // write property and permission.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service has to be discoverable before the connection change below. Discovery run in
        // response to that change could find nothing otherwise. gatt() here requires that the
        // activity has already opened a GATT.
        shadowOf(gatt()).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Runs the main-looper work that the connection callback posted, such as the toast and
        // finish() asserted by callers.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addsAScannedToyOnce() {
        AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
        // Every scan callback that is registered on the shadow scanner receives all three results.
        // The third result repeats the first toy's address.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (BluetoothDevice device : Arrays.asList(toy(MAC, "Toy A"), toy("00:11:22:33:44:66", "Toy B"), toy(MAC, "Toy A"))) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = add.findViewById(R.id.recyclerView);
        // Three results give two rows, so the repeated address adds no row, and the first-seen toy
        // is row 0.
        assertEquals(2, list.getChildCount());
        assertEquals("Toy A", text(list.getChildAt(0), R.id.item_name));
        assertEquals(MAC, text(list.getChildAt(0), R.id.item_mac));

        list.getChildAt(0).findViewById(R.id.rootView).performClick();
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(MAC, next.getStringExtra("BluetoothDeviceAddress"));
        assertEquals("Toy A", next.getStringExtra("BluetoothDeviceName"));
        assertTrue(next.getBooleanExtra("ADD", false));
        // Picking a toy both starts SetActivity and finishes AddActivity.
        assertTrue(add.isFinishing());

        SetActivity set = connect(next);
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
        assertTrue(set.isFinishing());
        // A second connect with the same ADD=true intent adds the same toy again. The saved list
        // checked below must still hold it only once.
        connect(next);
        List<DevicesInfo> saved = new Gson().fromJson(MMKV.defaultMMKV().decodeString("DevicesInfo"),
                new TypeToken<List<DevicesInfo>>() {
                }.getType());
        // List equality compares DevicesInfo elements with their equals method, in order.
        assertEquals(Arrays.asList(new DevicesInfo("Toy A", MAC)), saved);
    }

    @Test
    public void savedToyOpensSetupWhenSignedInAndAsksForLoginWhenNot() throws Exception {
        MMKV.defaultMMKV().encode("DevicesInfo", new Gson().toJson(Arrays.asList(new DevicesInfo("Toy A", MAC))));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // At this point neither IsLogin nor the server property is set, so tapping connect must
        // ask for login and start nothing.
        list.getChildAt(0).findViewById(R.id.tv_connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        ToyServer server = new ToyServer();
        try {
            System.setProperty(Network.SERVER_PROPERTY, server.url());
            // Setting signedIn directly makes ToyServer answer get_info with this user, without
            // any login request.
            server.signedIn = "13800000000";
            MMKV.defaultMMKV().encode("IsLogin", true);
            MainActivity signedIn = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The check runs asynchronously, so the test waits until tvScan shows before it taps
            // the row.
            Await.until(() -> signedIn.findViewById(R.id.tvScan).getVisibility() == View.VISIBLE);
            ((RecyclerView) signedIn.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.tv_connect).performClick();
            Intent next = shadowOf(signedIn).getNextStartedActivity();
            assertEquals(SetActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(MAC, next.getStringExtra("BluetoothDeviceAddress"));
            assertFalse(next.getBooleanExtra("ADD", true));
        } finally {
            server.stop();
            // Cleared so later tests in the same JVM don't reach a server that is already stopped.
            System.clearProperty(Network.SERVER_PROPERTY);
        }
    }

    @Test
    public void lostConnectionSaysFailedAndCloses() {
        SetActivity set = connect(setIntent(false));
        // Drops the connection that connect just reported, with status GATT_SUCCESS.
        shadowOf(adapter.getRemoteDevice(MAC)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("连接失败，请重试", ShadowToast.getTextOfLatestToast());
        assertTrue(set.isFinishing());
    }

    /** Connects, lists the scanned networks and opens the password dialog for "Home". */
    private Dialog openWifiDialog() {
        // These credentials are later expected, quoted, in the JSON written to the toy.
        MMKV.defaultMMKV().encode("meName", "13800000000");
        MMKV.defaultMMKV().encode("mePass", "secret1");
        // Four results: "Home" twice, on 2412 and 5180 MHz, one with an empty SSID, and "Office".
        // The assertions below expect two rows, Home then Office, so the repeated SSID and the
        // empty one add no rows.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "aa:aa:aa:aa:aa:01", "[WPA2]", -40, 2412),
                ShadowScanResult.newInstance("Home", "aa:aa:aa:aa:aa:02", "[WPA2]", -60, 5180),
                ShadowScanResult.newInstance("", "aa:aa:aa:aa:aa:03", "", -70, 2437),
                ShadowScanResult.newInstance("Office", "aa:aa:aa:aa:aa:04", "[WPA2]", -50, 2462)));
        SetActivity set = connect(setIntent(false));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the networks are listed, the loading overlay is gone and tvScan is visible.
        assertEquals(View.GONE, set.findViewById(R.id.rl_loading).getVisibility());
        assertEquals(View.VISIBLE, set.findViewById(R.id.tvScan).getVisibility());
        RecyclerView list = set.findViewById(R.id.recyclerView);
        assertEquals(2, list.getChildCount());
        assertEquals("Home", text(list.getChildAt(0), R.id.item_name));
        assertEquals("Office", text(list.getChildAt(1), R.id.item_name));

        list.getChildAt(0).findViewById(R.id.rootView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog opened by the row click is the latest one. tv_name shows the SSID of the
        // chosen row.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Home", ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());
        return dialog;
    }

    /** The toy's latest GATT connection. */
    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        // The newest GATT is the one connect() reported. This throws IndexOutOfBoundsException if
        // the app never opened a GATT for MAC.
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void sendsTheWifiSettingsToTheToy() {
        Dialog dialog = openWifiDialog();
        dialog.findViewById(R.id.tv_setting).performClick();
        assertEquals("请输入WI-FI密码", ShadowToast.getTextOfLatestToast());
        // An empty password only shows a toast. Nothing is written, so the latest written bytes
        // stay null.
        assertNull(shadowOf(gatt()).getLatestWrittenBytes());

        ((EditText) dialog.findViewById(R.id.et_pass)).setText("wifi-pass");
        dialog.findViewById(R.id.tv_setting).performClick();
        // Decoded with the platform charset. The expected values are all ASCII.
        String json = new String(shadowOf(gatt()).getLatestWrittenBytes());
        // Each value must appear as a quoted JSON string. The two URLs are the fixed
        // api.toyservice.example endpoints, because this test never sets the server property.
        for (String value : new String[]{"13800000000", "secret1", "Home", "wifi-pass",
                "https://api.toyservice.example/api/login", "https://api.toyservice.example/api/voice_dikemo"}) {
            assertTrue(json, json.contains("\"" + value + "\""));
        }
        SetActivity set = (SetActivity) dialog.getOwnerActivity();
        // The loading text is checked before idling, while the write's callback is still queued.
        // Idling then delivers the callback and the success toast.
        assertEquals("设置中...", ((TextView) set.findViewById(R.id.tv_loading)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(set.isFinishing());
    }

    @Test
    public void failedWriteSaysSettingFailed() {
        Dialog dialog = openWifiDialog();
        // Set before the click so that the dialog's write reports GATT_FAILURE instead of success.
        shadowOf(gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        ((EditText) dialog.findViewById(R.id.et_pass)).setText("wifi-pass");
        dialog.findViewById(R.id.tv_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设置失败，请重试", ShadowToast.getTextOfLatestToast());
    }
}
