/*
 * Inflates activity_settings_fragment and looks up its top menu and its included header once,
 * exposing them as fields. The header is bound in turn through LayoutSettingsHeaderBinding.
 */
package com.pml.media.player.databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.pml.media.player.R;

/** The views of activity_settings_fragment (written by hand in the view-binding style). */
public final class ActivitySettingsFragmentBinding {

    private final View root;
    public final View topMenu;
    public final LayoutSettingsHeaderBinding header;

    private ActivitySettingsFragmentBinding(View root) {
        this.root = root;
        topMenu = root.findViewById(R.id.top_menu);
        header = LayoutSettingsHeaderBinding.bind(root.findViewById(R.id.header));
    }

    public static ActivitySettingsFragmentBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's XML layout parameters are not applied until the caller
        // adds the root to a container.
        return new ActivitySettingsFragmentBinding(inflater.inflate(R.layout.activity_settings_fragment, null, false));
    }

    public View getRoot() {
        return root;
    }
}
