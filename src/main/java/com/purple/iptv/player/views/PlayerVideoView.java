/*
 * Cycles through three sizing modes and changes only how the view measures itself. Mode 0 leaves
 * measuring to VideoView, which keeps the video's own aspect. Mode 1 takes the full size offered
 * by the parent, and mode 2 limits the height to a 16:9 share of the width. Every call to
 * autochnageaspectratio moves one step and triggers a new layout.
 */
package com.purple.iptv.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/** The built-in player: a framework VideoView whose aspect mode cycles fit, fill and 16:9. */
public class PlayerVideoView extends VideoView {

    private int aspectMode;

    public PlayerVideoView(Context context) {
        super(context);
    }

    public PlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void autochnageaspectratio() {
        // Steps 0, 1, 2 and back to 0.
        aspectMode = (aspectMode + 1) % 3;
        // Without a new layout pass, onMeasure would not run again and the change would stay
        // invisible.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectMode == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Used by modes 1 and 2: the parent's offered size, whatever the video's aspect is.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectMode == 2) {
            // Integer maths: with 1920 x 1200 offered, 1920 * 9 / 16 = 1080, so the height becomes
            // 1080; with 1920 x 900 offered, 900 is already smaller and stays.
            height = Math.min(height, width * 9 / 16);
        }
        setMeasuredDimension(width, height);
    }
}
