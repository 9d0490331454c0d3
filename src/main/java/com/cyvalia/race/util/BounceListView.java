/*
 * Turns over-scroll on in the constructor, so every such list shows the edge effect even when its
 * rows fit the screen.
 */
package com.cyvalia.race.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView of the app's list screens; it bounces back when pulled past either end.
 */
public class BounceListView extends ListView {
    public BounceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }
}
