/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot be had here.
 * There is no real cast device: this only keeps what the app hands it and reports it back.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;

/** Wires a media route button to the stand-in cast device. */
public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    /**
     * Shows the button and makes a press start a stand-in session when none is active, or end
     * the current one otherwise.
     */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        if (button == null) {
            return;
        }
        final Context appContext = context;
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager manager = CastContext.getSharedInstance(appContext).getSessionManager();
                if (manager.getCurrentCastSession() == null) {
                    manager.startStandInSession();
                } else {
                    manager.endCurrentSession(true);
                }
            }
        });
    }
}
