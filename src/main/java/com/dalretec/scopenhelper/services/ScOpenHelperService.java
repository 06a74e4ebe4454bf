package com.dalretec.scopenhelper.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dalretec.scopenhelper.core.CommonObj;
import com.dalretec.scopenhelper.core.ScOpenHelper;

/**
 * Holds the one helper with its runners while the app lives; every screen binds to it and gets
 * the helper itself as the binder.
 */
public class ScOpenHelperService extends Service {
    private ScOpenHelper helper;

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new ScOpenHelper(new CommonObj(this));
        helper.load();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return helper;
    }
}
