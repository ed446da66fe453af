/*
 * Sends commands to a Sony REST API on the local device over plain HTTP. Each command goes as a
 * JSON body with method, id, params and version fields, authenticated by a pre-shared key from the
 * intent's auth extra. SystemReceiver finds the exec methods reflectively and invokes them with a
 * Context and the broadcast Intent, so their names and (Context, Intent) signatures are what it
 * matches on. Each request blocks its thread until a response or a 30-second timeout, and its
 * outcome is only logged, never returned.
 */
package com.pelnoro.sonyupdater;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemService {

    private static final String TAG = SystemService.class.getCanonicalName();
    /**
     * One lazily created instance, guarded by the class lock in getInstance.
     */
    private static SystemService instance;

    static SystemService getInstance() {
        synchronized (SystemService.class) {
            if (instance == null) {
                instance = new SystemService();
            }
            return instance;
        }
    }

    /**
     * For requestReboot, id 5 and an empty array this builds an object with method requestReboot,
     * id 5, params [] and version 1.0. Returns null if building the JSON fails.
     */
    private static RequestBody generateRequestPayload(String method, int id, JSONArray params)
    {
        try {
            JSONObject payload = new JSONObject();
            payload.put("method", method);
            payload.put("id", id);
            payload.put("params", params);
            payload.put("version", "1.0");

            String payloadStr = payload.toString();

            Log.d(TAG, "SonySystemApi : request body : " + payloadStr);

            return RequestBody.create(MediaType.parse("application/json"), payloadStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getEndpoint(String type)
    {
        String domain = "http://127.0.0.1/sony/";

        return domain+type;
    }

    private static void sendRequest(Request request) {
        // A new client is built for each request and allows only cleartext connections, which the
        // http endpoints need.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.CLEARTEXT))
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .writeTimeout(30000, TimeUnit.MILLISECONDS).build();

        try {
            // Blocks the calling executor thread. Neither the status code nor the body is read, so
            // a rejected command is not told apart from a successful one.
            Response response = client.newCall(request).execute();

            // To avoid memory leak
            response.close();

        }catch (Exception exception) {

            exception.printStackTrace();

        }
    }

    public void execRebootSony(Context context, Intent intent) {
        String endpoint = "system";
        String url = SystemService.getEndpoint(endpoint);
        String authPsk = intent.getStringExtra("auth");

        Request.Builder requestBuilder = new Request.Builder()
                .url(url);

        requestBuilder.addHeader("X-Auth-PSK", authPsk);

        // requestReboot takes no parameters, so params is an empty array.
        JSONArray payload = new JSONArray();

        // The id falls back to 0 when the intent has no id extra.
        requestBuilder.post(SystemService.generateRequestPayload("requestReboot", intent.getIntExtra("id", 0), payload));

        Request req = requestBuilder.build();

        SystemService.sendRequest(req);

    }

    public void execInstallSonyApk(Context context, Intent intent) {
        String endpoint = "appControl";
        String url = SystemService.getEndpoint(endpoint);
        String assetId = intent.getStringExtra("assetId");
        String authPsk = intent.getStringExtra("auth");

        Request.Builder requestBuilder = new Request.Builder()
                .url(url);

        requestBuilder.addHeader("X-Auth-PSK", authPsk);

        JSONArray payload = new JSONArray();

        // installApp takes one params object naming the asset and asking the device to start the
        // app once installed; uri is sent empty.
        JSONObject params = new JSONObject();

        try {
            params.put("assetId", assetId);
            params.put("afterInstallAction", "startApplication");
            params.put("uri", "");
        }catch (JSONException exception) {

            exception.printStackTrace();

            // Returns without sending either request if the params cannot be built.
            return;
        }

        payload.put(params);

        requestBuilder.post(SystemService.generateRequestPayload("installApp", intent.getIntExtra("id", 0), payload));

        Request req = requestBuilder.build();

        // sendRequest reports no failure, so the reboot below follows whether or not the install
        // succeeded.
        SystemService.sendRequest(req);

        // The reboot request gets its own id, offset from the install request
        intent.putExtra("id", intent.getIntExtra("id", 0) + 1000);

        // Example: an intent with id 7 sends installApp with id 7, then requestReboot with id
        // 1007. The id extra of the caller's intent is changed in place.
        execRebootSony(context, intent);

    }
}
