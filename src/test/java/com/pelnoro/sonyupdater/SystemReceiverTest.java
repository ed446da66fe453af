package com.pelnoro.sonyupdater;

import static com.pelnoro.sonyupdater.SendBroadcast.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sends broadcasts through the manifest to SystemReceiver, with MockWebServer as the device's HTTP
 * API on 127.0.0.1:80.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemReceiverTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final MockWebServer device = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        device.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request gets the same empty result, whatever its path or method.
                return new MockResponse().setBody("{\"result\":[]}");
            }
        });
        // Binding port 80 needs it free and allowed for this process, or start throws and the test
        // fails before sending anything.
        device.start(InetAddress.getByName("127.0.0.1"), 80);
        shadowOf(application).grantPermissions(SendBroadcast.PERMISSION);
    }

    @After
    public void tearDown() throws Exception {
        device.shutdown();
    }

    private Intent intent(String action) {
        return SendBroadcast.intent(action).putExtra("auth", "psk").putExtra("id", 7);
    }

    private JSONObject take(String path, String method, int id) throws Exception {
        // takeRequest gives null after five seconds with nothing recorded, so the next line fails
        // the test with a NullPointerException rather than hanging.
        RecordedRequest request = device.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals(path, request.getPath());
        assertEquals("psk", request.getHeader("X-Auth-PSK"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals(method, body.getString("method"));
        assertEquals(id, body.getInt("id"));
        assertEquals("1.0", body.getString("version"));
        return body;
    }

    @Test
    public void installSendsInstallThenReboot() throws Exception {
        broadcast(intent("INSTALL_SONY_APK_INTENT").putExtra("assetId", "asset-1"));

        JSONObject params = take("/sony/appControl", "installApp", 7).getJSONArray("params").getJSONObject(0);
        assertEquals("asset-1", params.getString("assetId"));
        assertEquals("startApplication", params.getString("afterInstallAction"));
        assertEquals("", params.getString("uri"));
        // The install used id 7, and the reboot that follows it is expected with id 1007.
        assertEquals(0, take("/sony/system", "requestReboot", 1007).getJSONArray("params").length());
        // A count of two shows no request was sent beyond the install and the reboot.
        assertEquals(2, device.getRequestCount());
    }

    @Test
    public void rebootSendsReboot() throws Exception {
        broadcast(intent("REBOOT_SONY_INTENT"));

        assertEquals(0, take("/sony/system", "requestReboot", 7).getJSONArray("params").length());
        assertEquals(1, device.getRequestCount());
    }

    @Test
    public void errorsSendNothingAndKeepTheQueueServing() throws Exception {
        // Android delivers only from senders that hold the permission, and the app must hold it too
        assertEquals(SendBroadcast.PERMISSION, application.getPackageManager()
                .getReceiverInfo(new ComponentName(application, SystemReceiver.class), 0).permission);
        shadowOf(application).denyPermissions(SendBroadcast.PERMISSION);
        // Robolectric throws SecurityException when the app no longer holds the permission, so the
        // broadcast is refused before reaching the receiver.
        assertThrows(SecurityException.class, () -> broadcast(intent("REBOOT_SONY_INTENT")));
        // Granted back so the remaining broadcasts in this test are delivered.
        shadowOf(application).grantPermissions(SendBroadcast.PERMISSION);

        // A command that names no SystemService method
        broadcast(intent("UPDATE_INTENT").setClass(application, SystemReceiver.class));

        // A command that throws: no auth header to send
        Intent withoutAuth = intent("REBOOT_SONY_INTENT");
        withoutAuth.removeExtra("auth");
        broadcast(withoutAuth);
        // Zero requests shows neither the unknown command nor the one missing auth reached the
        // server.
        assertEquals(0, device.getRequestCount());

        // A valid broadcast after both errors is still served, so the failures did not stop the
        // receiver's queue.
        broadcast(intent("REBOOT_SONY_INTENT"));
        take("/sony/system", "requestReboot", 7);
        assertEquals(1, device.getRequestCount());
    }
}
