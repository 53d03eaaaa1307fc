package app.util;

import android.view.View;

/** Scales a card up when it takes the focus and back when it loses it. */
public final class ViewScaler {

    private ViewScaler() {
    }

    public static void setScaleX(View v, float s) {
        v.setScaleX(s);
    }

    public static void setScaleY(View v, float s) {
        v.setScaleY(s);
    }
}
