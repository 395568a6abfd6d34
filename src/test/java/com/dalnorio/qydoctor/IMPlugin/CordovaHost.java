package com.dalnorio.qydoctor.IMPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Does Cordova's part for the example and the tests, and no more: an activity wrapped in the real
 * CordovaInterfaceImpl, IMPlus initialised as Cordova does, and execute called on a bridge thread
 * that has its own Looper (as Cordova's JavaBridge thread has). Each call gets a Callback that keeps
 * what would go back to the web side.
 */
public class CordovaHost {

    public final AppCompatActivity activity;
    public final CordovaInterfaceImpl cordova;
    public final IMPlus plugin;
    private final Handler bridge;
    private final boolean print;

    public CordovaHost(boolean print) {
        this.print = print;
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        cordova = new CordovaInterfaceImpl(activity, Executors.newCachedThreadPool());
        plugin = new IMPlus();
        plugin.privateInitialize("IMPlus", cordova, null, null);
        // the activity comes to the foreground, as Cordova tells its plugins
        plugin.onResume(false);
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.start();
        bridge = new Handler(thread.getLooper());
    }

    /** Calls execute on the bridge thread, as the web side's exec(action, args) does, and waits for it. */
    public Callback exec(String action, Object... args) {
        Callback cb = new Callback(action);
        JSONArray data = new JSONArray();
        for (Object a : args) {
            data.put(a);
        }
        CountDownLatch done = new CountDownLatch(1);
        RuntimeException[] failure = new RuntimeException[1];
        bridge.post(() -> {
            try {
                plugin.execute(action, data, cb);
            } catch (Exception e) {
                failure[0] = new RuntimeException(action + " threw", e);
            } finally {
                done.countDown();
            }
        });
        waitFor(() -> done.getCount() == 0, 15000, action + " did not return");
        if (failure[0] != null) {
            throw failure[0];
        }
        return cb;
    }

    /** Runs the main looper while waiting, since some answers come through handlers on it. */
    public static void waitFor(java.util.function.BooleanSupplier condition, long millis, String what) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A CallbackContext that keeps (and may print) every result the plugin sends back. */
    public class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        Callback(String action) {
            super(action, null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            synchronized (this) {
                // As Cordova: a finished callback takes no more results.
                if (finished) {
                    return;
                }
                finished = !result.getKeepCallback();
                results.add(result);
            }
            if (print) {
                System.out.println("[" + getCallbackId() + "] " + (result.getStatus() == PluginResult.Status.OK.ordinal() ? "success" : "error")
                        + ": " + result.getMessage());
            }
        }

        /** Waits for a result whose message matches, and answers it. */
        public PluginResult await(Predicate<PluginResult> match, String what) {
            PluginResult[] found = new PluginResult[1];
            waitFor(() -> {
                synchronized (this) {
                    for (PluginResult r : results) {
                        if (match.test(r)) {
                            found[0] = r;
                            return true;
                        }
                    }
                    return false;
                }
            }, 15000, getCallbackId() + ": " + what);
            return found[0];
        }

        public PluginResult await(String containing) {
            return await(r -> r.getMessage().contains(containing), containing);
        }

        public synchronized List<PluginResult> snapshot() {
            return new ArrayList<>(results);
        }
    }

    public static boolean ok(PluginResult r) {
        return r.getStatus() == PluginResult.Status.OK.ordinal();
    }
}
