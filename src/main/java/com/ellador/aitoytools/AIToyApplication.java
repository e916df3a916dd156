package com.ellador.aitoytools;

import android.app.Application;

import com.tencent.mmkv.MMKV;

public class AIToyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Every screen reads MMKV, so it is set up before any of them starts.
        MMKV.initialize(this);
    }
}
