/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot be had here.
 * There is no real cast device: this only keeps what the app hands it and reports it back.
 */
package com.google.android.gms.cast.framework;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

/** Wires a media route button to the stand-in cast device. */
public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    /**
     * Shows the button; a press opens a chooser with the one stand-in device, whose row starts a
     * stand-in session, or, while one is active, a "Stop casting" row that ends it.
     */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        if (button == null) {
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setDialogFactory(new MediaRouteDialogFactory() {
            @Override
            public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
                return new StandInChooser();
            }
        });
    }

    /** The device chooser: one row, never the framework's route scan (there is no network of devices). */
    public static class StandInChooser extends MediaRouteChooserDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            SessionManager manager = CastContext.getSharedInstance(getContext()).getSessionManager();
            boolean casting = manager.getCurrentCastSession() != null;
            return new AlertDialog.Builder(getContext())
                    .setTitle("Cast to")
                    .setItems(new String[]{casting ? "Stop casting" : "Stand-in cast device"}, (dialog, which) -> {
                        if (casting) {
                            manager.endCurrentSession(true);
                        } else {
                            manager.startStandInSession();
                        }
                    })
                    .create();
        }
    }
}
