/*
 * Hosts one general settings page. The header title comes from req_name, the stored background
 * image is drawn behind the page when one is set, and req_tag chooses which fragment fills the
 * container.
 */
package com.purple.iptv.player.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.models.ConnectionInfoModel;

import app.live.classic.AutoUpdateSettingsFragment;
import app.live.classic.GeneralSettingsFragment;
import app.live.classic.GeneralSettingsFragment2;

/**
 * Host of one general settings page, chosen by the extra req_tag: 1 P2P, 2 automatic updates,
 * 3 background; the picked background image is shown behind it.
 */
public class SettingGeneralActivity extends AppCompatActivity {

    public ConnectionInfoModel connectionInfoModel;
    /** Set by the background page once an image is picked. */
    public boolean backgroundChanged;
    /**
     * Holds the inflated root and the background view, which Glide loads into.
     */
    public Binding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated with no parent, and its root becomes the content view.
        binding = new Binding(getLayoutInflater().inflate(R.layout.activity_setting_general, null));
        setContentView(binding.getRoot());
        connectionInfoModel = (ConnectionInfoModel) getIntent().getSerializableExtra("connectionInfoModel");
        ((TextView) findViewById(R.id.txt_title)).setText(getIntent().getStringExtra("req_name"));
        String background = MyApplication.getInstance().getPrefManager().getSelectedBackground();
        // With no stored background, the layout's own image_background content stays.
        if (background != null) {
            Glide.with(this).load(background).into(binding.imageBackground);
        }
        // The page is added only on first creation; after a recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            int tag = getIntent().getIntExtra("req_tag", 1);
            // 2 selects AutoUpdateSettingsFragment and 3 selects GeneralSettingsFragment2. Any
            // other value, including the default 1 when the extra is missing, selects
            // GeneralSettingsFragment.
            Fragment page = tag == 2 ? new AutoUpdateSettingsFragment() : tag == 3 ? new GeneralSettingsFragment2() : new GeneralSettingsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, page).commit();
        }
    }

    /** The views of activity_setting_general. */
    public static final class Binding {
        private final View root;
        public final ImageView imageBackground;

        Binding(View root) {
            this.root = root;
            this.imageBackground = root.findViewById(R.id.image_background);
        }

        public View getRoot() {
            return root;
        }
    }
}
