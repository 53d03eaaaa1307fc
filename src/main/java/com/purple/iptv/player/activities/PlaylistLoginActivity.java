package com.purple.iptv.player.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.models.RemoteConfigModel;

import app.live.classic.LoginConnectionListFragment;
import app.live.classic.LoginPortalFragment;

/** Hosts the portal playlist form (tab 1) and the saved connections (tab 2, shown first). */
public class PlaylistLoginActivity extends AppCompatActivity {

    /** Opened from settings to manage playlists: no auto-entry, no online login rows. */
    public boolean isSettingsMode;
    /** Opened by logout or switch: no automatic entry. */
    public boolean logoutOrSwitch;
    /** The remote config with the online-list endpoints; may be null. */
    public RemoteConfigModel appRemoteConfig;
    /** Set by the portal form before it shows the list, so that Back returns to the form. */
    public boolean fromLoginScreen;
    private int tab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        isSettingsMode = getIntent().getBooleanExtra("isSettingsMode", false);
        logoutOrSwitch = getIntent().getBooleanExtra("is_logout_or_switch_p", false);
        appRemoteConfig = MyApplication.getRemoteConfig();
        if (savedInstanceState == null) {
            showTab(2);
        }
    }

    /** 1: the portal form, 2: the saved connections; always a new instance in place of the current one. */
    public void showTab(int tab) {
        this.tab = tab;
        Fragment fragment = tab == 1 ? LoginPortalFragment.newInstance(null, null)
                : LoginConnectionListFragment.newInstance(null, null);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        if (fromLoginScreen && tab == 2) {
            showTab(1);
        } else {
            finish();
        }
    }
}
