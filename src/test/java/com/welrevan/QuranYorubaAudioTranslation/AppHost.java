/*
 * Runs the app's services in Robolectric tests, since Robolectric only records starts and binds.
 * Each service class is created once and kept in a map, so bindService, get and delivered start
 * intents all reach the same instance. run pumps the main looper, queued start intents,
 * IntentService worker loopers and paused AsyncTask work, in that order, until several rounds in a
 * row find nothing to do. A new AppHost begins with an empty map, so a test that builds another
 * one gets fresh service instances.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part under Robolectric, which records started and bound services without running them:
 * it creates each service once, hands bound services' binders to bindService, delivers started
 * intents to onStartCommand, and lets the main looper and the services' worker threads run.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; get, bindable and the run loop all read and fill this one map.
     */
    final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * AsyncTasks are sent to this paused executor, so their background work runs only when run
     * calls runAll.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * Incremented before each delivered start, so the first onStartCommand gets id 1 and each
     * later one a new id.
     */
    private int startId;

    AppHost() {
        // Must be in place before any activity or service starts a task, which is why it happens
        // first in the constructor.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        bindable(AudioService.class, "com.welrevan.QuranYorubaAudioTranslation.audio.action.START");
        // Both AudioService actions bind to the same instance, because service returns the cached
        // one on the second call.
        bindable(AudioService.class, "com.welrevan.QuranYorubaAudioTranslation.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.welrevan.QuranYorubaAudioTranslation.AudioCache.action.START");
    }

    /** Robolectric hands bindService the binder registered for an intent with the same action and component. */
    private void bindable(Class<? extends Service> serviceClass, String action) {
        Service service = service(serviceClass.getName());
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> serviceClass) {
        return (T) service(serviceClass.getName());
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // Builds the service and calls its onCreate once; later lookups skip this.
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Runs until nothing is left to do, or the timeout passes; true when everything went quiet. */
    boolean run(long timeoutMillis) {
        ShadowApplication shadowApp = shadowOf(app);
        long end = System.currentTimeMillis() + timeoutMillis;
        int quietRounds = 0;
        while (System.currentTimeMillis() < end) {
            boolean busy = false;
            // Idling the main looper first sends the starts and broadcasts that activities posted,
            // so the loop below sees them.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Handling one start can queue another, so this drains the queue rather than taking a
            // single intent.
            while ((intent = shadowApp.getNextStartedService()) != null) {
                busy = true;
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // An IntentService handles its intents on the looper held in this field;
                    // idling it runs the queued work.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            // Finished tasks post their results back to the main looper, so a non-idle main looper
            // also counts as work done.
            if (tasks.runAll() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
            }
            // A busy round resets the count: five quiet rounds in a row, with a 20 ms sleep after
            // each, are needed to report quiet.
            quietRounds = busy ? 0 : quietRounds + 1;
            if (quietRounds >= 5) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored and the run reports that it did not settle.
                return false;
            }
        }
        // Reached when the timeout ends while work was still appearing.
        return false;
    }
}
