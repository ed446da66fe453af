package com.pelnoro.sonyupdater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as another app's broadcast would, with Robolectric as Android:
 * mvn -q test -Dtest=SendBroadcast -Drobolectric.logging=stdout -Daction=INSTALL_SONY_APK_INTENT
 * -DassetId=... -Dauth=... -Did=7
 */
@RunWith(RobolectricTestRunner.class)
public class SendBroadcast {

    static final String PERMISSION = "pelnoro.permission.INSTALL_SONY_APK";

    @Test
    public void send() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // As installing the app grants the permission that its manifest asks for
        shadowOf(application).grantPermissions(PERMISSION);

        broadcast(new Intent("com.pelnoro.sonyupdater." + System.getProperty("action"))
                .setPackage(application.getPackageName())
                .putExtra("assetId", System.getProperty("assetId"))
                .putExtra("auth", System.getProperty("auth"))
                .putExtra("id", Integer.getInteger("id", 0)));
    }

    /**
     * Sends the broadcast, lets the main looper deliver it, and waits until SystemReceiver's queue
     * is done.
     */
    static void broadcast(Intent intent) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        FutureTask<Void> done = new FutureTask<>(() -> null);
        new SystemReceiver().getExecutor().execute(done);
        done.get();
    }
}
