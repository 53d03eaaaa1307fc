/*
 * Finds the add button, back button and title text of a settings header inside a root view the
 * caller already has. bind does no inflating, so any id the root lacks leaves its field null.
 */
package com.pml.media.player.databinding;

import android.view.View;
import android.widget.TextView;

import com.pml.media.player.R;

/** The views of layout_settings_header (written by hand in the view-binding style). */
public final class LayoutSettingsHeaderBinding {

    public final View btnAdd;
    public final View btnBack;
    public final TextView textTitle;

    private LayoutSettingsHeaderBinding(View root) {
        btnAdd = root.findViewById(R.id.btn_add);
        btnBack = root.findViewById(R.id.btn_back);
        textTitle = root.findViewById(R.id.text_title);
    }

    public static LayoutSettingsHeaderBinding bind(View root) {
        return new LayoutSettingsHeaderBinding(root);
    }
}
