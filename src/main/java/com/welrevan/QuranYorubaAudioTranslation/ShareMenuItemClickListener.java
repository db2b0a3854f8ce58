package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

/**
 * Share sub-menu items: the item id is the target's index in the share history model.
 */
public class ShareMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

    final ShareActionProvider provider;

    public ShareMenuItemClickListener(ShareActionProvider provider) {
        this.provider = provider;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ShareHistoryModel model = ShareHistoryModel.get(provider.context, provider.shareHistoryFileName);
        // The item id must be the index the sub-menu was built with; if installed apps changed
        // since, it may name another target or none.
        Intent intent = model.chooseActivity(item.getItemId());
        // A null intent was already handled by the model's listener.
        if (intent != null) {
            provider.context.startActivity(intent);
        }
        return true;
    }
}
