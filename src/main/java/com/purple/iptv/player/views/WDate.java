/*
 * Displays the current date as text and keeps it current with a self-rescheduling Runnable. Each
 * constructor sets the text at once, so a date shows even before the view is attached. Attaching
 * starts the chain, each run reschedules itself for the next whole minute, and detaching removes
 * it, so no callbacks stay queued for a view that is off screen.
 */
package com.purple.iptv.player.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows today's date, refreshed every minute while attached to a window.
 */
public class WDate extends AppCompatTextView {

    /**
     * One minute in milliseconds, written with 1000L so the arithmetic is done in long.
     */
    private static final long MINUTE = 60 * 1000L;

    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            updateDate();
            long now = System.currentTimeMillis();
            // Waits until the next whole minute: at 12:00:42.500, now % MINUTE is 42500, so the
            // delay is 17500 ms and the next run lands on 12:01:00.
            postDelayed(this, MINUTE - (now % MINUTE));
        }
    };

    public WDate(Context context) {
        super(context);
        updateDate();
    }

    public WDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateDate();
    }

    public WDate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateDate();
    }

    private void updateDate() {
        // Builds a new formatter on each call, so a change to the default locale shows at the next
        // update.
        setText(new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(new Date()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears any pending run first, so being attached again does not start a second chain next
        // to the first.
        removeCallbacks(updateTask);
        updateTask.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before super so nothing queued runs after the view leaves its window.
        removeCallbacks(updateTask);
        super.onDetachedFromWindow();
    }
}
