package com.welrevan.QuranYorubaAudioTranslation;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks that an asset track can be read: it opens the descriptor, reads its first byte and
 * closes it.
 */
public class AssetLoader extends TrackLoader<AssetFileDescriptor> {

    private final PlayCallback callback;

    public AssetLoader(PlayCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        // A missing descriptor gives null, the same result as an empty or unreadable asset.
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
            return null;
        }
        try {
            // Closing the stream also closes the descriptor.
            InputStream in = descriptors[0].createInputStream();
            try {
                // One byte is enough to prove that the asset opens and has content; an empty asset
                // gives null.
                return in.read() != -1 ? ShoutcastInfo.empty() : null;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    void onLoaded(ShoutcastInfo info) {
        // The info is not passed on; the callback only learns that loading succeeded.
        callback.onLoaded();
    }

    @Override
    void onFailed() {
        callback.onFailed();
    }
}
