/*
 * Picks the login fragment from the remote config and adds it on first creation only. When no
 * online account is signed in or skipped, it also shows the online sign-in, whose completion moves
 * on to PlaylistLoginActivity.
 */
package com.purple.iptv.player.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.PrefManager;
import com.purple.iptv.player.models.RemoteConfigModel;

import app.live.classic.LoginPortalFragment;
import app.live.classic.M3uLoginFragment;
import app.live.classic.XstreamAutoLoginFragment;
import app.live.classic.XstreamLoginFragment;
import stubs.signin.OnlineSignIn;

/** Hosts the login form for the config's servers: the Xtream login, the auto-login form or the M3U login. */
public class CustomLoginActivity extends AppCompatActivity {

    /** Opened by logout or switch: no automatic login. */
    public boolean logoutOrSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        // False when the extra is absent.
        logoutOrSwitch = getIntent().getBooleanExtra("is_logout_or_switch_p", false);
        // Only on first creation: after a recreation the fragment manager restores the fragment
        // already added, so adding it again would stack a second one.
        if (savedInstanceState == null) {
            RemoteConfigModel rc = MyApplication.getRemoteConfig();
            // Handed to the fragments as text, "true" only when a config exists with more than one
            // DNS entry.
            String severalServers = String.valueOf(rc != null && rc.getDnsArray().size() > 1);
            Fragment fragment;
            // An "add" action always gets the auto-login form, before the config's app mode is
            // looked at.
            if ("add".equals(getIntent().getStringExtra("action"))) {
                fragment = XstreamAutoLoginFragment.newInstance(severalServers, null);
            } else if (rc != null && "M3U".equalsIgnoreCase(rc.getApp_mode())) {
                fragment = M3uLoginFragment.newInstance(null, null);
            } else if (LoginPortalFragment.isMultiProfileAutoLogin(rc)) {
                fragment = XstreamAutoLoginFragment.newInstance(severalServers, null);
            } else {
                fragment = XstreamLoginFragment.newInstance(severalServers, null);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
            // After the saved list's Login row or a logout: the online account's sign-in, then back to the list
            PrefManager prefs = MyApplication.getInstance().getPrefManager();
            // The sign-in shows only when it was not skipped, no online user is stored and the
            // config lists online entries.
            if (!prefs.isOnlineLoginSkipped() && prefs.getOnlineUser() == null && rc != null && !rc.getOnlineGetList().isEmpty()) {
                OnlineSignIn.show(this, rc.getOnlineGetList(), () -> {
                    startActivity(new Intent(this, PlaylistLoginActivity.class));
                    // finish removes this login screen, so Back from the list does not return to
                    // it.
                    finish();
                });
            }
        }
    }
}
