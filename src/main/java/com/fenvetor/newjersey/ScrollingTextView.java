package com.fenvetor.newjersey;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always reports itself as focused.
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

    /**
     * Makes the TextView instance always considered as "focused".
     */
    @Override
    public boolean isFocused() {
        // TextView runs a marquee only while focused or selected. Always answering true keeps
        // marquee text scrolling without real focus.
        return true;
    }

    /**
     * Only passes focus gains on to the TextView; focus losses are ignored.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            // Passing a loss on would let TextView stop its focus-dependent behaviour, such as the
            // marquee.
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * Only passes window focus gains on to the TextView; losses are ignored.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
