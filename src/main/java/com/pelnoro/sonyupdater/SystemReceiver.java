/*
 * Turns each received broadcast into a call on SystemService. The last dot-separated segment of
 * the action, with underscores and INTENT removed, is prefixed with exec and looked up as a
 * SystemService method. That method is then invoked with the broadcast's Context and Intent. Work
 * runs off the main thread on one shared single-thread executor, so commands run one at a time in
 * arrival order, and the broadcast is held open until its command has run.
 */
package com.pelnoro.sonyupdater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.shared.objects.ClassEx;
import com.pelnoro.shared.objects.ListsEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class SystemReceiver extends BroadcastReceiver {

    private static final String TAG = SystemReceiver.class.getCanonicalName();
    /**
     * Shared by all receiver instances and created lazily, so every broadcast queues on the same
     * worker thread.
     */
    private static Executor executor;

    public Executor getExecutor()
    {
        synchronized (SystemReceiver.class) {
            if(executor == null) {
                executor = Executors.newSingleThreadScheduledExecutor();
            }

            return executor;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Throws before any work is queued if this app lacks this permission. Senders that lack it
        // are kept out by the receiver's android:permission in the manifest.
        context.enforceCallingOrSelfPermission("pelnoro.permission.INSTALL_SONY_APK", "Permission required");

        // goAsync keeps the broadcast alive after onReceive returns; the task queued at the end of
        // this method finishes it.
        final PendingResult result = goAsync();

        getExecutor().execute(new Runnable() {
            @Override
            public void run() {

                if(intent == null) {
                    return;
                }else if(StringUtils.isEmpty(intent.getAction())) {
                    return;
                }

                // The last segment of the action, stripped of "_" and "INTENT", names the command
                String commandName = ListsEx.getLast(StringUtils.split(intent.getAction(), "."));
                commandName = StringUtils.replace(commandName, "_", "");
                commandName = StringUtils.replace(commandName, "INTENT", "");

                // An action whose last segment is made only of INTENT or underscores reduces to
                // empty here and is dropped.
                if(StringUtils.isEmpty(commandName)) {
                    return;
                }

                // For an action ending in .INSTALL_SONY_APK the replacements give INSTALLSONYAPK,
                // so methodName becomes execINSTALLSONYAPK.
                String methodName = String.format("exec%s", commandName);

                Log.w(TAG, "SystemReceiver::onreceive : " + methodName);

                // A null result means no matching method was found; the broadcast is only logged,
                // and the finish task still runs.
                Method method = ClassEx.getMethodIgnoreCase(SystemService.class, methodName);
                if(method == null) {
                    Log.w(TAG, "No such method : " + methodName);

                    return;

                }

                Log.w(TAG, String.format("Command queue - received : %s", StringUtils.removeStart(method.getName(), "exec")));

                SystemService systemService = SystemService.getInstance();

                try {

                    // elapsedRealtime is monotonic, so the timing is not skewed by wall-clock
                    // changes.
                    long startTime = SystemClock.elapsedRealtime();

                    String remoteMethodName = StringUtils.removeStart(method.getName(), "exec");

                    Log.w(TAG, String.format("Command queue - invoking : %s", remoteMethodName));

                    // Exec methods must take exactly (Context, Intent); any other signature fails
                    // here with a reflection exception caught below.
                    method.invoke(systemService, context, intent);

                    long endTime = SystemClock.elapsedRealtime();

                    long timeElapsed = endTime-startTime;

                    Log.w(TAG, String.format("Command queue - success : %s (in %d ms)", remoteMethodName, timeElapsed));

                }catch (InvocationTargetException exception)
                {
                    // InvocationTargetException wraps whatever the invoked exec method itself
                    // threw.
                    Log.w(TAG, String.format("Command queue - error : %s", StringUtils.removeStart(method.getName(), "exec")));

                    exception.printStackTrace();

                }catch (Exception | Error exception)
                {
                    // Reached for reflection failures such as a mismatched signature, and for any
                    // other exception or error, so a failing command is only logged.
                    Log.w(TAG, String.format("Command queue - error : %s", StringUtils.removeStart(method.getName(), "exec")));

                    exception.printStackTrace();

                }

            }
        });

        // Queued after the command task on the same single thread, so finish runs only once the
        // command has returned or failed.
        getExecutor().execute(result::finish);
    }
}
