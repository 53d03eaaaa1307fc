/*
 * Makes a TextClock show a 24-hour "HH:mm" time whatever the device setting is, by giving both of
 * TextClock's format slots the same pattern in every constructor.
 */
package com.purple.iptv.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextClock;

/**
 * TextClock that shows the time as "HH:mm" whatever the system 12/24-hour setting.
 */
public class WDigitalClock extends TextClock {

    /**
     * HH is the 0–23 hour, so 3 pm shows as 15:00.
     */
    private static final String FORMAT = "HH:mm";

    public WDigitalClock(Context context) {
        super(context);
        init();
    }

    public WDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WDigitalClock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // TextClock picks the 12- or 24-hour pattern from the system setting; setting both to the
        // same value removes that choice.
        setFormat12Hour(FORMAT);
        setFormat24Hour(FORMAT);
    }
}
