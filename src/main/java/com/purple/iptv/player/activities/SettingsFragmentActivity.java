/*
 * Hosts one settings page in a fragment container under a header whose back button finishes the
 * screen and whose add button starts hidden. If no connection is given, an empty
 * ConnectionInfoModel is used so that fields read by pages are non-null. Key presses are offered
 * first to ExternalPlayerFragment and Back to ExternalPlayerFragment2, and default handling runs
 * only when the page does not consume them.
 */
package com.purple.iptv.player.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pml.media.player.R;
import com.pml.media.player.databinding.ActivitySettingsFragmentBinding;
import com.pml.media.player.databinding.LayoutSettingsHeaderBinding;
import com.purple.iptv.player.models.ConnectionInfoModel;

import app.live.classic.ExternalPlayerFragment;
import app.live.classic.ExternalPlayerFragment2;
import app.live.classic.SettingsVpnFragment;

/**
 * Host of one settings page, chosen by the extra req_tag: 19 the VPN page, 4 the saved external
 * players (extra playerSelection: pick one, save it and finish), 5 the installed apps. The extra
 * req_name is the header's title. Keys and Back go to the page's hooks first.
 */
public class SettingsFragmentActivity extends AppCompatActivity {

    public ActivitySettingsFragmentBinding binding;
    public LayoutSettingsHeaderBinding header;
    public ConnectionInfoModel connectionInfoModel;
    /**
     * True when the caller opened the players page in pick mode.
     */
    public boolean playerSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingsFragmentBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        header = binding.header;
        connectionInfoModel = (ConnectionInfoModel) getIntent().getSerializableExtra("connectionInfoModel");
        if (connectionInfoModel == null) {
            // The player pages need no connection, but ExternalPlayerFragment2 loads nothing without one.
            connectionInfoModel = new ConnectionInfoModel();
        }
        playerSelection = getIntent().getBooleanExtra("playerSelection", false);
        header.textTitle.setText(getIntent().getStringExtra("req_name"));
        header.btnBack.setOnClickListener(v -> finish());
        // The add button starts hidden for every page.
        header.btnAdd.setVisibility(View.GONE);
        // The fragment is built on every creation but is used only on the first, because
        // recreation restores the existing page.
        Fragment page = page(getIntent().getIntExtra("req_tag", 0));
        // An unknown req_tag yields null, which leaves only the header on screen.
        if (savedInstanceState == null && page != null) {
            // commitNow attaches the page before onCreate returns, so shownPage() finds it
            // immediately.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, page).commitNow();
        }
    }

    /**
     * 19 selects the VPN page, 4 ExternalPlayerFragment2, 5 ExternalPlayerFragment, and anything
     * else null.
     */
    private static Fragment page(int reqTag) {
        switch (reqTag) {
            case 19:
                return SettingsVpnFragment.newInstance(null, null);
            case 4:
                return ExternalPlayerFragment2.newInstance(null, null);
            case 5:
                return ExternalPlayerFragment.newInstance(null, null);
            default:
                return null;
        }
    }

    private Fragment shownPage() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment page = shownPage();
        // A true return from the page consumes the key; otherwise the default key handling runs.
        if (page instanceof ExternalPlayerFragment && ((ExternalPlayerFragment) page).handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Fragment page = shownPage();
        // When the page handles Back, the activity stays open; otherwise the default Back runs.
        if (page instanceof ExternalPlayerFragment2 && ((ExternalPlayerFragment2) page).handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }
}
