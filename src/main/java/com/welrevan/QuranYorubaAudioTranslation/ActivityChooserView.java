package com.welrevan.QuranYorubaAudioTranslation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.actionbarsherlock.view.ActionProvider;

/**
 * Action view of the {@link ShareActionProvider}: one button that lists the share targets of its
 * {@link ShareHistoryModel} and starts the one picked.
 */
public class ActivityChooserView extends FrameLayout
        implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    private final ImageButton button;
    private ShareHistoryModel model;
    private ActionProvider provider;

    public ActivityChooserView(Context context) {
        super(context);
        button = new ImageButton(context);
        button.setOnClickListener(this);
        // The button is as tall as its parent and as wide as its icon.
        addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the model whose targets the button lists.
     */
    public void setModel(ShareHistoryModel model) {
        this.model = model;
    }

    /**
     * Sets the button's icon.
     */
    public void setButtonDrawable(Drawable drawable) {
        button.setImageDrawable(drawable);
    }

    /**
     * Sets the provider, which is told when the target list opens and closes.
     */
    public void setProvider(ActionProvider provider) {
        this.provider = provider;
    }

    /**
     * Enables the button only while the model has a target.
     */
    public void updateButtonEnabled() {
        // With no model or no targets the button is disabled. onClick still checks both conditions
        // again.
        button.setEnabled(model != null && model.getActivityCount() > 0);
    }

    /**
     * Sets the button's content description.
     */
    public void setButtonContentDescription() {
        button.setContentDescription(getContext().getString(R.string.share_with));
    }

    @Override
    public void onClick(View view) {
        if (model == null) {
            return;
        }
        int count = model.getActivityCount();
        if (count == 0) {
            return;
        }
        PackageManager packageManager = getContext().getPackageManager();
        // Labels follow the model's order, so the dialog's which index is passed unchanged to
        // chooseActivity.
        CharSequence[] labels = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            labels[i] = model.getActivity(i).loadLabel(packageManager);
        }
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.share_with)
                .setItems(labels, this)
                .create();
        // Picking an item and cancelling both dismiss the dialog, so the provider always hears
        // that the list closed.
        dialog.setOnDismissListener(this);
        dialog.show();
        // The provider is told only after the dialog is showing.
        if (provider != null) {
            provider.subUiVisibilityChanged(true);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This dialog exists only after onClick found a model, and which indexes the labels built
        // from that model.
        Intent intent = model.chooseActivity(which);
        // A null intent was already handled by the model's listener.
        if (intent != null) {
            getContext().startActivity(intent);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (provider != null) {
            provider.subUiVisibilityChanged(false);
        }
    }
}
