/*
 * Makes a TextView behave as if it held focus at all times, by reporting focus as true and passing
 * on only focus gains, never losses.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always reports being focused, so that marquee text keeps
 * scrolling when the view or its window loses focus.
 */
public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
         super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
         super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
         super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
         return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
         // Focus losses are dropped so that TextView's own handling never sees the view give up
         // focus, while gains still pass through.
         if (focused)
              super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
         // Window focus follows the same rule: only gains reach the superclass.
         if (focused)
              super.onWindowFocusChanged(focused);
    }
}
