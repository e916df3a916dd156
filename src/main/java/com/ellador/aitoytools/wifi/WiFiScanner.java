/*
 * Asks WifiManager for a Wi-Fi scan and reports each result's SSID and level once the results
 * broadcast arrives. startScan registers the receiver only while no scan is pending, so repeated
 * calls ask for new scans without registering twice. The first broadcast unregisters the receiver,
 * clears the flag, and calls the listener once per result on the main thread.
 */
package com.ellador.aitoytools.wifi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

/**
 * Scans for Wi-Fi networks and reports each result's SSID and level once the results arrive.
 */
public class WiFiScanner {

    public interface OnScanListener {
        void onResult(String ssid, int signalStrength);
    }

    private final Context mContext;
    private final WifiManager mWifiManager;
    private final OnScanListener mListener;
    /**
     * True from registration until the first results broadcast. It guards against registering the
     * same receiver twice.
     */
    private boolean mWaiting;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering comes first, so each startScan produces at most one round of listener
            // calls.
            mContext.unregisterReceiver(this);
            mWaiting = false;
            for (ScanResult result : mWifiManager.getScanResults()) {
                mListener.onResult(result.SSID, result.level);
            }
        }
    };

    public WiFiScanner(Context context, OnScanListener listener) {
        mContext = context;
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mListener = listener;
    }

    public void startScan() {
        if (!mWaiting) {
            mWaiting = true;
            mContext.registerReceiver(mReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        // The boolean that startScan returns is ignored, so the results that arrive may be ones
        // the system already held.
        mWifiManager.startScan();
    }
}
