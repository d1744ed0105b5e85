package com.evrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evrevio.model.EvrevioConstants;
import com.evrevio.services.EvrevioService;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part that Android does and Robolectric leaves out: runs each service that the
 * app starts (an IntentService handles its intent, a started Service keeps running and gets each
 * later start) and idles the main looper so that local broadcasts arrive. It adds no behaviour.
 */
public final class AppHost {

    private static final Map<Class<?>, Service> running = new LinkedHashMap<>();
    private static int startId = 0;

    private AppHost() {
    }

    /** Runs every service that has been started, and what they start in turn, idling the main looper. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (IntentService.class.isAssignableFrom(cls)) {
                handleOnWorkerThread(Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().get(), intent);
            } else {
                Service service = running.get(cls);
                if (service == null) {
                    service = Robolectric.buildService((Class<Service>) cls, intent).create().get();
                    running.put(cls, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            }
            idle();
        }
    }

    /** As Android does, an IntentService handles its intent on a worker thread while the main looper runs. */
    private static void handleOnWorkerThread(IntentService service, Intent intent) {
        HandlerThread worker = new HandlerThread("IntentService[" + service.getClass().getSimpleName() + "]");
        worker.start();
        Throwable[] failed = {null};
        CountDownLatch done = new CountDownLatch(1);
        new Handler(worker.getLooper()).post(() -> {
            try {
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            } catch (Throwable t) {
                failed[0] = t;
            }
            done.countDown();
        });
        try {
            while (!done.await(5, TimeUnit.MILLISECONDS)) idle();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        worker.quit();
        service.onDestroy();
        if (failed[0] != null) throw new IllegalStateException(failed[0]);
    }

    /**
     * Each test is a new start of the app's process: stops its services and its XMPP connection,
     * drops the app's static state left by earlier tests in this JVM (singletons, its files' place)
     * and lets the application start again.
     */
    public static void newProcess() {
        stopServices();
        // Read once: the service's thread may replace it meanwhile.
        AbstractXMPPConnection conn = EvrevioService.xmppConn;
        if (conn != null) {
            // Closed without telling the old service, which would connect again.
            ReflectionHelpers.<Set<?>>getField(conn, "connectionListeners").clear();
            conn.disconnect();
            EvrevioService.xmppConn = null;
        }
        for (String c : new String[]{"services.EvrevioListeners", "services.NotificationUtils", "managers.MessageListManager",
                "managers.ConversationListManager", "managers.FriendListManager", "managers.UserListManager",
                "managers.MomentListManager", "managers.EvrevioUtils", "managers.UserDataManager",
                "managers.ChannelListManager", "managers.BlockListManager"}) {
            try {
                ReflectionHelpers.setStaticField(Class.forName("com.evrevio." + c), "INSTANCE", null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        EvrevioConstants.FILE_BASE_DIR = EvrevioConstants.OWN_IMG_DIR = EvrevioConstants.OWN_IMG_THUMB_DIR = null;
        EvrevioConstants.ABSOLUTE_PENDING_DIR = EvrevioConstants.XMPPPASS = null;
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Runs services and the main looper until the condition holds or the time is up. */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                runServices();
                if (condition.call()) return true;
                if (System.currentTimeMillis() > end) return false;
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app started, created and shown as Android would, or null. */
    @SuppressWarnings("unchecked")
    public static Activity openNextActivity() {
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the running services, as Android does when the app ends. */
    public static void stopServices() {
        for (Service service : running.values()) service.onDestroy();
        running.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
