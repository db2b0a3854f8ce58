package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.SubMenu;

/**
 * This {@link ActionProvider} lists share targets from a
 * {@link ShareHistoryModel} in an {@link ActivityChooserView}
 * and in a sub-menu.
 */
public class ShareActionProvider extends ActionProvider {

    /**
     * Context used for resources and for the share history model.
     */
    final Context context;
    
    /**
     * The file name of the share history.
     */
    String shareHistoryFileName = "share_history.xml";

    ShareTargetListener shareTargetListener;

    private int maxShownActivityCount = 4; // Number of activities listed before the "see all" sub-menu

    /**
     * Listener registered with the share history model.
     */
    private ChooseActivityListener chooseActivityListener;
    
    private final ShareMenuItemClickListener menuItemClickListener = new ShareMenuItemClickListener(this);

    /**
     * Creates a new instance.
     *
     * @param context Context for accessing resources.
     */
    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    public final void setShareIntent(Intent intent) {
        ShareHistoryModel dataModel = ShareHistoryModel.get(context, shareHistoryFileName);
        dataModel.setIntent(intent);
    }

    /**
     * @param historyFile file name of the share history
     */
    public final void setShareHistoryFileName(String historyFile) {
        // Once a listener is set, the model for the new history file gets the choose-activity
        // listener, which is created once and reused.
        this.shareHistoryFileName = historyFile;
        if (shareTargetListener != null) {
        	if (chooseActivityListener == null) {
        		chooseActivityListener = new ShareChoosePolicy(this);
        	}
            ShareHistoryModel.get(context, this.shareHistoryFileName).setChooseActivityListener(chooseActivityListener);
        }
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public View onCreateActionView() {
        ShareHistoryModel dataModel =
                ShareHistoryModel.get(context, shareHistoryFileName);
        // Create the view.
        ActivityChooserView activityChooserView = new ActivityChooserView(context);
        activityChooserView.setModel(dataModel);

        // Lookup and set the expand action icon.
        TypedValue outTypedValue = new TypedValue();
        
        context.getTheme().resolveAttribute(R.attr.actionModeShareDrawable, outTypedValue, true);
        
        // The drawable comes from a theme attribute, so the icon follows whichever theme the
        // context uses.
        Drawable drawable = context.getResources().getDrawable(outTypedValue.resourceId); 
        activityChooserView.setButtonDrawable(drawable);
        
        activityChooserView.setProvider(this);
        activityChooserView.updateButtonEnabled();
        activityChooserView.setButtonContentDescription();
        return activityChooserView;
    }

    /**
     * Prepare the sub-menu.
     *
     * @param subMenu The sub-menu to prepare.
     */
    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // The menu is rebuilt from scratch on every prepare so it matches the current contents of
        // the model.
        subMenu.clear();

        ShareHistoryModel
                activityChooserModel = ShareHistoryModel.get(context,
                        shareHistoryFileName);
        PackageManager packageManager = context.getPackageManager();

        final int activityCount = activityChooserModel.getActivityCount();
        // Example: with 6 targets and maxShownActivityCount = 4, four items appear directly and a
        // "see all" sub-menu lists all 6.
        final int collapsedActivityCount = Math.min(activityCount, maxShownActivityCount);

        // Populate the sub-menu with a sub set of the activities.
        for (int i = 0; i < collapsedActivityCount; i++) {
            ResolveInfo activity = activityChooserModel.getActivity(i);
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(menuItemClickListener);
        }

        if (collapsedActivityCount < activityCount) {
            // Add a sub-menu for truncated activities.
            SubMenu expandedSubMenu = subMenu.addSubMenu(0, collapsedActivityCount,
                    collapsedActivityCount, context.getString(
                            R.string.activity_chooser_view_see_all));
            // Populate the expanded sub-menu with all activities.
            for (int i = 0; i < activityCount; i++) {
                ResolveInfo activity = activityChooserModel.getActivity(i);
                expandedSubMenu.add(0, i, i, activity.loadLabel(packageManager))
                        .setIcon(activity.loadIcon(packageManager))
                        .setOnMenuItemClickListener(menuItemClickListener);
            }
        }
    }
}
