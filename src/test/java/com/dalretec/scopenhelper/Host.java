package com.dalretec.scopenhelper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;

import com.dalretec.scopenhelper.core.CommonObj;
import com.dalretec.scopenhelper.core.Data;
import com.dalretec.scopenhelper.core.ScOpenHelper;
import com.dalretec.scopenhelper.services.ScOpenHelperService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    static Data account(String name, String user, String pass) {
        Data data = new Data();
        data.setName(name);
        data.setUser(user);
        data.setPass(pass);
        return data;
    }

    /** Runs the main looper's due messages until the condition holds, for at most 15 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                break;
            }
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
