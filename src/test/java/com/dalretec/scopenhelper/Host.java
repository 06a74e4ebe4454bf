package com.dalretec.scopenhelper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import com.dalretec.scopenhelper.core.CommonObj;
import com.dalretec.scopenhelper.core.Data;
import com.dalretec.scopenhelper.core.ScOpenHelper;
import com.dalretec.scopenhelper.services.ScOpenHelperService;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The host's part for the tests: saved accounts, the service bound as Android would bind it. */
final class Host {
    /** Saves the accounts, creates the app's service and registers its binder for bindService. */
    static ScOpenHelper startService(Data... saved) {
        Application app = RuntimeEnvironment.getApplication();
        new CommonObj(app).save(saved);
        IBinder binder = Robolectric.buildService(ScOpenHelperService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScOpenHelperService.class), binder);
        return (ScOpenHelper) binder;
    }

    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        redraw();
        return activity;
    }

    /** Lets the service connect and the list's 300 ms redraw run. */
    static void redraw() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static Data account(String name, String user, String pass) {
        Data data = new Data();
        data.setName(name);
        data.setUser(user);
        data.setPass(pass);
        return data;
    }

    /** An account whose runner read two courses, the first of them unchecked. */
    static Data accountWithCourses() {
        Data data = account("张三", "student1", "secret1");
        data.setClassNames(Arrays.asList("高等数学", "大学英语"));
        data.setTimes(Collections.singletonMap("大学英语", new Integer[] {12, 3, 0, 0, 1}));
        data.addExcudeClass("高等数学");
        return data;
    }

    /** Long-presses a row of the main list and picks the context menu's item of that title. */
    static void contextMenu(MainActivity activity, int position, int title) {
        ListView list = activity.findViewById(R.id.listView1);
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().equals(activity.getString(title))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    /** Runs the main looper's due messages until the condition holds, for at most 15 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
