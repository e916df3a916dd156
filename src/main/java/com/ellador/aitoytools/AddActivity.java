/*
 * A screen that scans for Bluetooth LE toys and lets the user pick one. It first checks the
 * runtime permissions for this Android version, and starts the scan only once all of them are
 * held, either at once in onCreate or later in onRequestPermissionsResult. Each newly seen device
 * is added to mDevicesList, which the DeviceAdapter shows as rows of name and MAC address. Tapping
 * a row opens SetActivity with that device's address, its name and ADD set to true, then closes
 * this screen. onDestroy stops the scan that startScan began.
 */
package com.ellador.aitoytools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth calls here run only after the PERMISSIONS check in onCreate or
 * onRequestPermissionsResult has passed, since rows exist only once a scan is running.
 */
@SuppressLint("MissingPermission")
public class AddActivity extends AppCompatActivity {

    /**
     * Chosen once, when the class loads. From Android 12 on, scanning and connecting are runtime
     * permissions of their own, so three are asked for there and only location before that.
     */
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Row order is discovery order, and each device appears once, because BluetoothDevice equality
     * compares addresses.
     */
    private final List<BluetoothDevice> mDevicesList = new ArrayList<>();
    private DeviceAdapter deviceAdapter;
    /**
     * Kept so that onDestroy stops the same scanner. It stays null when permission was refused or
     * the device has no Bluetooth adapter.
     */
    private BluetoothLeScanner mScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);

        //状态栏
        RelativeLayout titleView = findViewById(R.id.titleView);
        ImmersionBar.with(this).transparentStatusBar().titleBar(titleView).navigationBarColor(R.color.white).statusBarDarkFont(true).init();

        findViewById(R.id.iv_back).setOnClickListener(v -> {
            finish();
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceAdapter();
        recyclerView.setAdapter(deviceAdapter);

        // One missing permission is enough to request the whole array. The return leaves starting
        // the scan to the result callback.
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMISSIONS, 1);
                return;
            }
        }
        startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single refusal means no scan and an empty list, with no second request. An empty
        // grantResults array falls through to startScan, and requestCode is not checked.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        startScan();
    }

    private void startScan() {
        // getAdapter is null on hardware without Bluetooth, and getBluetoothLeScanner is null
        // while Bluetooth is switched off. Either way nothing is scanned.
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        mScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (mScanner != null) {
            mScanner.startScan(mScanCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // onScanResult fires again for every advertisement a device sends, so this check keeps
            // one row per device.
            if (!mDevicesList.contains(result.getDevice())) {
                mDevicesList.add(result.getDevice());
                deviceAdapter.notifyDataSetChanged();
            }
        }
    };

    // Adapter for the RecyclerView
    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bluetooth, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            BluetoothDevice device = mDevicesList.get(position);
            // getName can be null for a device that advertises no name, which leaves that row's
            // name blank.
            holder.item_name.setText(device.getName());
            holder.item_mac.setText(device.getAddress());
            // The name and address are captured for this position. ADD marks the toy for
            // SetActivity as a new one, and finish takes this screen off the back stack.
            holder.rootView.setOnClickListener(v -> {
                Intent intent = new Intent(AddActivity.this, SetActivity.class);
                intent.putExtra("BluetoothDeviceAddress", device.getAddress());
                intent.putExtra("BluetoothDeviceName", device.getName());
                intent.putExtra("ADD", true);
                startActivity(intent);
                finish();
            });
        }

        @Override
        public int getItemCount() {
            return mDevicesList.size();
        }

        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootView;
            TextView item_name, item_mac;

            public DeviceViewHolder(View itemView) {
                super(itemView);

                rootView = itemView.findViewById(R.id.rootView);
                item_name = itemView.findViewById(R.id.item_name);
                item_mac = itemView.findViewById(R.id.item_mac);
            }
        }
    }
}
