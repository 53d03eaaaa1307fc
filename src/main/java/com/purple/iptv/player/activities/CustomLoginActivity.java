package com.purple.iptv.player.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;

import app.live.classic.M3uLoginFragment;

public class CustomLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        if (savedInstanceState == null && MyApplication.getRemoteConfig() != null
                && "M3U".equalsIgnoreCase(MyApplication.getRemoteConfig().getApp_mode())) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, M3uLoginFragment.newInstance(null, null)).commit();
        }
    }
}
