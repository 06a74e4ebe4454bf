/*
 * Stand-in for the Umeng update SDK, which no registry serves: it checks for no update and
 * contacts nothing.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void update(Context context) {
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }
}
