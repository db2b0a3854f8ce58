package com.welrevan.QuranYorubaAudioTranslation;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Follows the screens through their lifecycle and, when a finishing screen is destroyed, unbinds
 * the drawables of the layout it attached so its bitmaps can be freed.
 */
public final class ActivityCleaner {

    /** Layout attached by each live activity. */
    private static final Map<Activity, View> layouts = new WeakHashMap<Activity, View>();
    /** Last lifecycle step each live activity reported. */
    private static final Map<Activity, String> steps = new WeakHashMap<Activity, String>();
    /** Number of restarts reported. */
    private static int restarts;

    /**
     * Static state only; never instantiated.
     */
    private ActivityCleaner() {
    }

    public static void activityCreated(Activity activity) {
        steps.put(activity, "created");
    }

    public static void activityStarted(Activity activity) {
        steps.put(activity, "started");
    }

    public static void activityResumed(Activity activity) {
        steps.put(activity, "resumed");
    }

    public static void activityPaused(Activity activity) {
        steps.put(activity, "paused");
    }

    public static void activityStopped(Activity activity) {
        steps.put(activity, "stopped");
    }

    public static void restarted() {
        restarts++;
    }

    public static void backPressed(Activity activity) {
        steps.put(activity, "back pressed");
    }

    /**
     * Remembers the activity's content layout so it can be cleaned when the activity goes away.
     */
    public static void attachLayout(Activity activity, View layout) {
        layouts.put(activity, layout);
    }

    /**
     * Forgets the activity; when it is finishing, the attached layout's drawables are unbound.
     */
    public static void activityDestroyed(Activity activity) {
        // Both maps drop the activity before any cleaning, so nothing keeps a destroyed activity.
        steps.remove(activity);
        View layout = layouts.remove(activity);
        // A destroy without finishing, such as for a configuration change, leaves the drawables
        // bound.
        if (layout != null && activity.isFinishing()) {
            unbindDrawables(layout);
        }
    }

    /**
     * Starts something from the activity; the runnable runs now.
     */
    public static void launch(Activity activity, Runnable runnable) {
        // Runs at once on the caller's thread; the activity is not used.
        runnable.run();
    }

    private static void unbindDrawables(View view) {
        Drawable background = view.getBackground();
        if (background != null) {
            // The callback is cleared first so the drawable no longer refers back to the view.
            background.setCallback(null);
            view.setBackgroundDrawable(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion is as deep as the layout is nested.
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
        }
    }
}
