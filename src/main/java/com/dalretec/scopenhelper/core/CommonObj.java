package com.dalretec.scopenhelper.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.dalretec.scopenhelper.services.ScOpenHelperService;

public class CommonObj {
    private Context context;
    private ScOpenHelper helper;

    public CommonObj(Context context) {
        Log.d("static", "new static.");
        this.context = context;
    }

    public void startService() {
        Log.d("static", "call startService.");
        Intent intent = new Intent(context, ScOpenHelperService.class);
        context.startService(intent);
        if (helper == null) {
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void stopService() {
        Log.d("static", "call stopService.");
        Intent intent = new Intent(context, ScOpenHelperService.class);
        unbindService();
        context.stopService(intent);
    }

    public void unbindService() {
        Log.d("static", "call unbindService.");
        if (helper != null) {
            context.unbindService(mConnection);
        }
        helper = null;
    }

    public ScOpenHelper getScOpenHelper() {
        return helper;
    }

    public void save(Data[] data) {
        SharedPreferences preferences = context.getSharedPreferences("store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("accounts", new Gson().toJson(data));
        editor.commit();
    }

    public Data[] load() {
        SharedPreferences preferences = context.getSharedPreferences("store", Context.MODE_PRIVATE);
        return new Gson().fromJson(preferences.getString("accounts", "[]"), Data[].class);
    }
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("static", "service is bind!!");
            helper = (ScOpenHelper) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("static", "service is unbind!!");
            helper = null;
        }
    };
}
