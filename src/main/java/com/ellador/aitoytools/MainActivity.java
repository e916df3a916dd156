/*
 * Home screen that lists saved toy devices and only lets a logged-in user set one up. The list is
 * a JSON array stored in MMKV under "DevicesInfo", which SetActivity appends to; it is parsed with
 * Gson and shown through the inner DeviceAdapter. On every resume, the stored "IsLogin" flag
 * decides the next step. If it is set, getInfo re-checks the account over the network, stores the
 * new flag and then calls setButton. Otherwise setButton runs directly. The login dialog saves
 * phone and password under "meName" and "mePass", which SetActivity later sends to the device.
 */
package com.ellador.aitoytools;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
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
import com.ellador.aitoytools.bean.LoginResult;
import com.ellador.aitoytools.dialog.LoginDialog;
import com.ellador.aitoytools.network.Network;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Copy of the persisted "IsLogin" flag. It is written by onResume and getInfo and read by
     * setButton and by the adapter's tap handler.
     */
    private Boolean isLogin = false;
    private TextView tvLogin, tvScan;
    private RecyclerView recyclerView;

    /**
     * The whole list is replaced in onCreate and setButton, and each new list gets its own
     * adapter.
     */
    private List<DevicesInfo> mDevicesList = new ArrayList<>();
    private DeviceAdapter deviceAdapter;

    /**
     * Elapsed-realtime of the last back press that showed the exit toast.
     */
    private long lastBackPressedTime = 0;
    private static final int DOUBLE_PRESS_INTERVAL = 2000; // 2 seconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //状态栏
        RelativeLayout titleView = findViewById(R.id.titleView);
        // Makes the status bar transparent and pads titleView below it, with a white navigation
        // bar and light status-bar icons.
        ImmersionBar.with(this).transparentStatusBar().titleBar(titleView).navigationBarColor(R.color.white).statusBarDarkFont(false).init();


        recyclerView = findViewById(R.id.recyclerView);

        //登录
        tvLogin = findViewById(R.id.tvLogin);
        // On confirm, the credentials are stored first and then getInfo decides whether the login
        // counts.
        tvLogin.setOnClickListener(v -> {
            LoginDialog.Builder builder = new LoginDialog.Builder(this);

            //设置监听
            builder.setListener((phone, password) -> {

                // Persisted so SetActivity can put them in the Wi-Fi message it writes to the
                // device.
                MMKV.defaultMMKV().encode("meName", phone);
                MMKV.defaultMMKV().encode("mePass", password);

                Toast.makeText(this, "登录成功", Toast.LENGTH_LONG).show();

                // The toast appears before getInfo answers; getInfo then sets, persists and
                // applies isLogin.
                getInfo();

            }).show();
        });

        //设备列表
        tvScan = findViewById(R.id.tvScan);
        tvScan.setOnClickListener(v -> {
            startActivity(new Intent(this, AddActivity.class));
        });

        // decodeString gives null when nothing is saved yet, and Gson's fromJson then returns
        // null, hence the empty-list fallback.
        String devicesInfo = MMKV.defaultMMKV().decodeString("DevicesInfo");
        mDevicesList = new Gson().fromJson(devicesInfo, new TypeToken<List<DevicesInfo>>() {
        }.getType());

        if (mDevicesList == null) {
            mDevicesList = new ArrayList<>();
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceAdapter(mDevicesList);
        recyclerView.setAdapter(deviceAdapter);
    }


    /**
     * When logged in, hides the login button, shows the add button and reloads the list from MMKV,
     * so devices saved by SetActivity appear on return. When logged out, it only swaps the buttons
     * and keeps the current list.
     */
    private void setButton() {
        if (isLogin) {

            tvLogin.setVisibility(View.GONE);
            tvScan.setVisibility(View.VISIBLE);


            String devicesInfo = MMKV.defaultMMKV().decodeString("DevicesInfo");
            mDevicesList = new Gson().fromJson(devicesInfo, new TypeToken<List<DevicesInfo>>() {
            }.getType());

            if (mDevicesList == null) {
                mDevicesList = new ArrayList<>();
            }
            deviceAdapter = new DeviceAdapter(mDevicesList);
            recyclerView.setAdapter(deviceAdapter);

        } else {
            tvLogin.setVisibility(View.VISIBLE);
            tvScan.setVisibility(View.GONE);
        }
    }

    protected void onResume() {
        super.onResume();
        // The assignment reads the persisted flag and stores it in isLogin in one step; true
        // triggers a server re-check that ends in setButton.
        if (isLogin = MMKV.defaultMMKV().decodeBool("IsLogin", false)) {

            getInfo();
        } else {
            setButton();
        }
    }


    @Override
    public void onBackPressed() {
        // Exit needs two presses within 2000 ms. For example, a press at 10000 ms stores 10000; a
        // press at 11500 gives 1500, which is under 2000, so the app exits. A press at 12500
        // instead gives 2500, so the toast shows again and the stored time becomes 12500.
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastBackPressedTime < DOUBLE_PRESS_INTERVAL) {
            // User double-pressed within the specified interval
            // Call super.onBackPressed() to exit the activity or handle the action accordingly
            super.onBackPressed();
        } else {
            // User pressed once, show a toast or perform any desired action
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            lastBackPressedTime = currentTime; // Update the last pressed time
        }
    }

    /**
     * Sends a GET to the info endpoint. A successful response with a body sets isLogin to true,
     * and any other response sets it false. Either result is persisted to "IsLogin" and applied by
     * setButton. An exception is only logged, and onFailure only logs, so in both cases the flag
     * and buttons keep their previous state.
     */
    private void getInfo() {


        Network network = new Network();
        network.makeGetRequest("https://api.toyservice.example/api/get_info", new Network.Callback() {
            @Override
            public void onResponse(Response response) {
                try {
                    // string() consumes the body, so it is read once here and reused below.
                    String responseBody = response.body().string();
                    Log.e("wxz", "responseBody " + responseBody);
                    if (response.isSuccessful() && responseBody != null) {

                        // The parsed object is not kept; malformed JSON throws here and skips the
                        // flag update.
                        new Gson().fromJson(responseBody, new TypeToken<LoginResult.UserInfoBean>() {
                        }.getType());

                        isLogin = true;

                    } else {
                        isLogin = false;
                    }

                    MMKV.defaultMMKV().encode("IsLogin", isLogin);
                    setButton();

                } catch (Exception e) {
                    Log.e("wxz", "Exception " + e.getMessage());
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // Handle failure
                Log.e("wxz", "onFailure " + errorMessage);
            }
        });
    }

    // Adapter for the RecyclerView
    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        /**
         * The same list object handed in by the activity, not a copy.
         */
        private List<DevicesInfo> devicesList;

        public DeviceAdapter(List<DevicesInfo> devicesList) {
            this.devicesList = devicesList;
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            holder.item_name.setText(devicesList.get(position).getName());
            // When logged in, opens SetActivity for this device; otherwise it shows a toast and
            // the same login flow as the login button.
            holder.tv_connect.setOnClickListener(v -> {

                if (isLogin) {
                    // Create a new intent to start the new Activity
                    Intent intent = new Intent(MainActivity.this, SetActivity.class);

                    // Pass information to the Intent (optional)
                    intent.putExtra("BluetoothDeviceAddress", devicesList.get(position).getMac());
                    intent.putExtra("BluetoothDeviceName", devicesList.get(position).getName());
                    // ADD=false makes SetActivity keep the connection for Wi-Fi setup instead of
                    // saving the device and closing.
                    intent.putExtra("ADD", false);


                    // Start the new Activity
                    startActivity(intent);
                } else {

                    Toast.makeText(MainActivity.this, "请先登录", Toast.LENGTH_LONG).show();

                    LoginDialog.Builder builder = new LoginDialog.Builder(MainActivity.this);

                    //设置监听
                    builder.setListener((phone, password) -> {

                        MMKV.defaultMMKV().encode("meName", phone);
                        MMKV.defaultMMKV().encode("mePass", password);

                        Toast.makeText(MainActivity.this, "登录成功", Toast.LENGTH_LONG).show();

                        getInfo();

                    }).show();

                }

            });


        }

        @Override
        public int getItemCount() {
            return devicesList.size();
        }

        /**
         * Caches the name label and connect button of one item_device row.
         */
        public  class DeviceViewHolder extends RecyclerView.ViewHolder {
            TextView item_name, tv_connect;

            public DeviceViewHolder(View itemView) {
                super(itemView);

                item_name = itemView.findViewById(R.id.item_name);
                tv_connect = itemView.findViewById(R.id.tv_connect);
            }
        }
    }
}
