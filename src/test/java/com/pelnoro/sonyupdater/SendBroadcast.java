package com.pelnoro.sonyupdater;

import static org.robolectric.Shadows.shadowOf;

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
        // As installing the app grants the permission that its manifest asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);

        broadcast(intent(System.getProperty("action"))
                .putExtra("assetId", System.getProperty("assetId"))
                .putExtra("auth", System.getProperty("auth"))
                .putExtra("id", Integer.getInteger("id", 0)));
    }

    /**
     * The action com.pelnoro.sonyupdater.&lt;action&gt;, sent to the app's package.
     */
    static Intent intent(String action) {
        return new Intent("com.pelnoro.sonyupdater." + action)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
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
