/*
 * Reads the PlayerModel from the player_model extra, puts its name in the title view, hands its
 * URL to a VideoView and starts playback straight away.
 */
package com.purple.iptv.player.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.pml.media.player.R;
import com.purple.iptv.player.models.PlayerModel;

/** Plays the URL of the extra player_model (e.g. a catch-up show's timeshift URL) under its name. */
public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // The extra is required, since its name and URL are read without a null check.
        PlayerModel playerModel = (PlayerModel) getIntent().getSerializableExtra("player_model");
        ((TextView) findViewById(R.id.txt_media_name)).setText(playerModel.getMedia_name());
        VideoView videoView = findViewById(R.id.video_player);
        videoView.setVideoURI(Uri.parse(playerModel.getMedia_url()));
        // Calling start right after setVideoURI is accepted by VideoView, which begins playing
        // once the stream is prepared.
        videoView.start();
    }
}
