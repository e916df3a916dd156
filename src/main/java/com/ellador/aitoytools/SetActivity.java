/*
 * Connects to one BLE device through BluetoothLeService, then either saves it or sends it Wi-Fi
 * settings, as chosen by the "ADD" extra. onCreate binds the service and tries to connect one
 * second later, using the MAC passed in the intent. The service reports GATT state as
 * action-string broadcasts, which mGattUpdateReceiver handles while the screen is resumed. If ADD
 * is set, a connect event adds the device to the "DevicesInfo" JSON list in MMKV and closes the
 * screen. Otherwise it starts a Wi-Fi scan, and tapping a network writes a JSON message to the
 * device. A later write result or a disconnect closes the screen.
 */
package com.ellador.aitoytools;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.ellador.aitoytools.bean.DevicesInfo;
import com.ellador.aitoytools.bean.MessageInfo;
import com.ellador.aitoytools.bluetooth.BluetoothLeService;
import com.ellador.aitoytools.dialog.BluetoothDialog;
import com.ellador.aitoytools.wifi.WiFiScanner;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

public class SetActivity extends AppCompatActivity {

    /**
     * Taken from the "ADD" extra; it decides what a connect event does and whether onDestroy
     * closes the GATT link.
     */
    private Boolean isAdd = false;
    private String bluetoothDeviceAddress;
    private String bluetoothDeviceName;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Holds the last connection action string; btSendBytes writes only while it equals
     * "action_gatt_connected".
     */
    private String mConnectionState = "action_gatt_disconnected";

    private RelativeLayout rl_loading;
    private TextView tv_loading;

    private TextView tvScan;

    private WiFiScanner wifiScanner;
    /**
     * Unique, non-empty SSIDs in arrival order, shared by reference with wifiAdapter.
     */
    private List<String> wifiList;
    private WifiAdapter wifiAdapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);

        //状态栏
        RelativeLayout titleView = findViewById(R.id.titleView);
        ImmersionBar.with(this).transparentStatusBar().titleBar(titleView).navigationBarColor(R.color.white).statusBarDarkFont(true).init();

        findViewById(R.id.iv_back).setOnClickListener(v -> {
            finish();
        });

        bluetoothDeviceAddress = getIntent().getStringExtra("BluetoothDeviceAddress");
        bluetoothDeviceName = getIntent().getStringExtra("BluetoothDeviceName");
        isAdd = getIntent().getBooleanExtra("ADD", false);


        //扫描wifi
        rl_loading = findViewById(R.id.rl_loading);
        tv_loading = findViewById(R.id.tv_loading);

        tvScan = findViewById(R.id.tvScan);
        // The lambda reads wifiScanner at click time, after the next statement has assigned it.
        tvScan.setOnClickListener(view -> wifiScanner.startScan());
        // Each result is applied on the UI thread because it changes the adapter's list. Duplicate
        // and empty SSIDs are dropped.
        wifiScanner = new WiFiScanner(this, (ssid, signalStrength) -> {
            // 处理扫描结果
            runOnUiThread(() -> {
                if (!wifiList.contains(ssid) && !TextUtils.isEmpty(ssid)) {
                    // Insert the new item at the end of the list
                    wifiList.add(ssid);
                    wifiAdapter.notifyDataSetChanged();
                }
            });
        });

        recyclerView = findViewById(R.id.recyclerView);
        // Must run before any scan can deliver results, since the scan callback uses wifiList and
        // wifiAdapter.
        initAdapter();


        //蓝牙连接
        initService();

        // bindService completes asynchronously, so the one-second delay gives onServiceConnected
        // time to set mBluetoothLeService. If the service is still unbound by then, no connect
        // attempt is made.
        new Handler().postDelayed(() -> {
            if (mBluetoothLeService != null) {
                boolean result = mBluetoothLeService.connect(bluetoothDeviceAddress);
                if (result) {
                    Log.e("wxz", "Attempt to connect device : " + bluetoothDeviceName);
                    // The state changes only when connect accepted the request; connected or
                    // disconnected arrives later by broadcast.
                    mConnectionState = "action_gatt_connecting";
                }
            }
        }, 1000);
    }

    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so broadcasts sent while the screen is
        // paused are not seen.
        initReceiver();
    }


    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // When adding a device, the link is left to the service. When configuring an existing
        // device, it is disconnected and closed. Unbinding happens in both cases.
        if (!isAdd) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.disconnect();
                mBluetoothLeService.close();
            }
        }
        unbindService(mServiceConnection);
    }


    /**
     * BIND_AUTO_CREATE starts the service if needed, and the binder arrives in mServiceConnection.
     */
    private void initService() {
        if (mBluetoothLeService == null) {
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void initReceiver() {
        Log.i("MainActivity", "initReceiver()");
        // These six action strings must match what BluetoothLeService broadcasts, or the receiver
        // never fires.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_gatt_connected");
        filter.addAction("action_gatt_disconnected");
        filter.addAction("action_gatt_services_discovered");
        filter.addAction("action_data_available");
        filter.addAction("action_data_write");
        filter.addAction("action_data_write_error");
        this.registerReceiver(mGattUpdateReceiver, filter);
    }

    /**
     * Drops the bytes without notice unless the service is bound and the state is connected.
     */
    public void btSendBytes(byte[] bytes) {
        if ((mBluetoothLeService != null) && (mConnectionState.equals("action_gatt_connected"))) {

            mBluetoothLeService.writeCharacteristic(bytes);
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialize is only logged, and the reference is kept.
            if (!mBluetoothLeService.initialize()) {
                Log.e("MainActivity", "Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_gatt_connected".equals(action)) {
                Log.i("MainActivity", "ACTION_GATT_CONNECTED!!!");
                mConnectionState = "action_gatt_connected";

                // Reads the saved list, appends this device unless contains (via
                // DevicesInfo.equals) finds it, writes the JSON back, then closes.
                if (isAdd) {

                    DevicesInfo info = new DevicesInfo(bluetoothDeviceName, bluetoothDeviceAddress);

                    String devicesInfoList = MMKV.defaultMMKV().decodeString("DevicesInfo");

                    List<DevicesInfo> mDevicesList = new Gson().fromJson(devicesInfoList, new TypeToken<List<DevicesInfo>>() {
                    }.getType());

                    if (mDevicesList == null) {
                        mDevicesList = new ArrayList<>();
                    }

                    if (!mDevicesList.contains(info)) {
                        mDevicesList.add(info);

                        String json = new Gson().toJson(mDevicesList);

                        MMKV.defaultMMKV().encode("DevicesInfo", json);
                    }

                    Toast.makeText(SetActivity.this, "连接成功", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // Swaps the loading panel for the scan button and scans at once, so the list
                    // fills without a tap.
                    rl_loading.setVisibility(View.GONE);
                    tvScan.setVisibility(View.VISIBLE);

                    wifiScanner.startScan();

                    Toast.makeText(SetActivity.this, "连接成功，请设置网络", Toast.LENGTH_LONG).show();
                }

            } else if ("action_gatt_disconnected".equals(action)) {
                // finish only schedules closing, so the log line and state update below still run.
                Toast.makeText(SetActivity.this, "连接失败，请重试", Toast.LENGTH_LONG).show();
                finish();
                Log.i("MainActivity", "ACTION_GATT_DISCONNECTED!!!");
                mConnectionState = "action_gatt_disconnected";

            } else if ("action_gatt_services_discovered".equals(action)) {
                Log.i("MainActivity", "ACTION_GATT_SERVICES_DISCOVERED!!!");

            } else if ("action_data_available".equals(action)) {
                byte[] data = intent.getByteArrayExtra("extra_data");
                if ((data != null) && (data.length > 0)) {
                    // Each byte is cast to one char, so 0x41 becomes 'A'; the text is only logged.
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data) {
                        stringBuilder.append((char) byteChar);
                    }

                    Log.i("MainActivity", "Get string : " + stringBuilder.toString());
                }
            } else if ("action_data_write".equals(action)) {
                // A write result ends the setup either way, closing the screen after the toast.
                Toast.makeText(SetActivity.this, "设置成功", Toast.LENGTH_LONG).show();
                finish();
            } else if ("action_data_write_error".equals(action)) {
                Toast.makeText(SetActivity.this, "设置失败，请重试", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };


    private void initAdapter() {
        wifiList = new ArrayList<>();

        wifiAdapter = new WifiAdapter(wifiList);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Change and move animations take 300 ms each.
        recyclerView.getItemAnimator().setChangeDuration(300);//刷新数据
        recyclerView.getItemAnimator().setMoveDuration(300);
        recyclerView.setAdapter(wifiAdapter);
    }

    // Adapter for the RecyclerView
    public class WifiAdapter extends RecyclerView.Adapter<WifiAdapter.DeviceViewHolder> {
        private List<String> stringList;

        public WifiAdapter(List<String> stringList) {
            this.stringList = stringList;
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bluetooth, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            // An empty entry is labelled with a placeholder instead of a blank row.
            if (TextUtils.isEmpty(stringList.get(position))) {
                holder.item_name.setText("未知网络");
            } else {
                holder.item_name.setText(stringList.get(position));
            }
            // The row reuses the Bluetooth item layout, so its MAC line is hidden.
            holder.item_mac.setVisibility(View.GONE);

            // The dialog asks for this network's password. On confirm, it builds a MessageInfo
            // from the stored login, the SSID, the password and two server endpoints, then writes
            // it to the device as JSON bytes.
            holder.rootView.setOnClickListener(v -> {

                BluetoothDialog.Builder builder = new BluetoothDialog.Builder(SetActivity.this);
                builder.setWifiName(stringList.get(position));
                //设置监听
                builder.setListener(wifiPass -> {

                    String meName = MMKV.defaultMMKV().decodeString("meName");
                    String mePass = MMKV.defaultMMKV().decodeString("mePass");
                    MessageInfo msg = new MessageInfo(meName, mePass, stringList.get(position), wifiPass, "https://api.toyservice.example/api/login", "https://api.toyservice.example/api/voice_dikemo");

                    String json = new Gson().toJson(msg);
                    // String.getBytes uses the platform charset, which is UTF-8 on Android.
                    btSendBytes(json.getBytes());

                    // The loading panel stays until action_data_write or action_data_write_error
                    // finishes the activity.
                    tvScan.setVisibility(View.GONE);
                    tv_loading.setText("设置中...");
                    rl_loading.setVisibility(View.VISIBLE);


                }).show();

            });

        }

        @Override
        public int getItemCount() {
            return stringList.size();
        }


        public  class DeviceViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootView;
            TextView item_name;
            TextView item_mac;

            public DeviceViewHolder(View itemView) {
                super(itemView);

                rootView = itemView.findViewById(R.id.rootView);
                item_name = itemView.findViewById(R.id.item_name);
                item_mac = itemView.findViewById(R.id.item_mac);
            }
        }
    }

}
