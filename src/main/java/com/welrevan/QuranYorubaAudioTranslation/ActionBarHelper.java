package com.welrevan.QuranYorubaAudioTranslation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up shared by the screens: display options, titles and the common About item.
 */
public final class ActionBarHelper {

    /** Dialog id the screens use for the About dialog in onCreateDialog. */
    private static final int DLG_ABOUT = 0;

    /**
     * Static helpers only; never instantiated.
     */
    private ActionBarHelper() {
    }

    /**
     * The theme given to the application in the manifest (0 when none is set).
     */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * Every theme of this app belongs to the one station, so its name is the app name.
     */
    public static String getStationName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }

    public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, boolean useLogo) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setDisplayUseLogoEnabled(useLogo);
    }

    /**
     * Shows the station name of the theme as the action bar title.
     */
    public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        // A screen without an action bar gets no title and no error.
        if (actionBar != null) {
            actionBar.setTitle(getStationName(activity, themeId));
        }
    }

    public static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /**
     * Label of the activity named at classIndex in R.array.activity_000_classes (names are relative
     * to the package); the app name when the index or the activity is not found.
     */
    public static String getActivityTitle(Context context, int classIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative or too large index skips the lookup and gives the app name.
        if (classIndex >= 0 && classIndex < classes.length) {
            PackageManager pm = context.getPackageManager();
            // Array entries are relative, so an entry "Podcast17872" names
            // "com.welrevan.QuranYorubaAudioTranslation.Podcast17872" when that is the package
            // name.
            ComponentName component = new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + classes[classIndex]);
            try {
                ActivityInfo info = pm.getActivityInfo(component, 0);
                return info.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls through to the app name
            }
        }
        return context.getString(R.string.app_name);
    }

    /**
     * Adds the items every screen's options menu shows; for now only About.
     */
    public static void addCommonItems(MenuInflater inflater, Menu menu, boolean addAbout) {
        if (addAbout) {
            // The inflater is not used. The item is added in code, and its id must stay R.id.about
            // so that handleOptionsItem recognises it.
            menu.add(Menu.NONE, R.id.about, Menu.NONE, R.string.about);
        }
    }

    /**
     * Handles the common items: About shows the activity's dialog 0, Up closes the screen.
     * Returns false for others.
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        // Up just finishes, so the user returns to whichever screen lies below this one.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        if (item.getItemId() == R.id.about) {
            // The activity's onCreateDialog must build the About dialog for id 0.
            activity.showDialog(DLG_ABOUT);
            return true;
        }
        // False lets the calling screen handle its own items.
        return false;
    }
}
