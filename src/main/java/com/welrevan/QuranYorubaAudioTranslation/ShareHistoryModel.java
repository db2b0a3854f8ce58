package com.welrevan.QuranYorubaAudioTranslation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activities that can handle a share intent. There is one model per history file name; the
 * name only tells the models apart, nothing is written to it.
 */
public class ShareHistoryModel {

    /**
     * One model per file name for the whole process; get guards it with the map's own lock.
     */
    private static final Map<String, ShareHistoryModel> models = new HashMap<String, ShareHistoryModel>();

    private final Context context;
    private Intent intent;
    private ChooseActivityListener listener;

    private ShareHistoryModel(Context context) {
        this.context = context;
    }

    /**
     * Returns the model for the history file, creating it on first use.
     */
    public static ShareHistoryModel get(Context context, String historyFile) {
        synchronized (models) {
            ShareHistoryModel model = models.get(historyFile);
            if (model == null) {
                // The application context is kept, because the static map outlives the activity
                // that first asked.
                model = new ShareHistoryModel(context.getApplicationContext());
                models.put(historyFile, model);
            }
            return model;
        }
    }

    /**
     * Sets the intent to share.
     */
    public void setIntent(Intent intent) {
        // Targets are looked up from this intent; until it is set there are none.
        this.intent = intent;
    }

    public void setChooseActivityListener(ChooseActivityListener listener) {
        this.listener = listener;
    }

    public int getActivityCount() {
        return getActivities().size();
    }

    public ResolveInfo getActivity(int index) {
        // Throws IndexOutOfBoundsException for a bad index, unlike chooseActivity.
        return getActivities().get(index);
    }

    /**
     * Builds the intent for the target at the index.
     *
     * @return the intent with its component set, or null when there is no such target or the
     * choose-activity listener has handled it.
     */
    public Intent chooseActivity(int index) {
        List<ResolveInfo> list = getActivities();
        // A bad index, including any index while no intent is set, gives null rather than an
        // exception.
        if (index < 0 || index >= list.size()) {
            return null;
        }
        ActivityInfo info = list.get(index).activityInfo;
        // A copy, so the shared intent never gets a component and the next choice starts from it
        // unchanged.
        Intent chosen = new Intent(intent);
        chosen.setComponent(new ComponentName(info.packageName, info.name));
        if (listener != null && listener.onChooseActivity(this, chosen)) {
            return null;
        }
        return chosen;
    }

    /**
     * Looks the targets up on each call, so they follow the intent and the installed apps.
     */
    private List<ResolveInfo> getActivities() {
        if (intent == null) {
            return new ArrayList<ResolveInfo>();
        }
        // Queried again on each call, so an index taken earlier may name another target after apps
        // change.
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }
}
