/*
 * Shows a one-row list holding the friendly name of the connection passed in the intent. Tapping
 * that row first writes the last-logged mark for the connection on a background task, then opens
 * the next screen with the same connection as its extra and closes this one. The next screen is
 * the dashboard when the connection reports online, and the fetch screen otherwise.
 */
package com.purple.iptv.player.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pml.media.player.R;
import com.purple.iptv.player.models.ConnectionInfoModel;

import java.util.Collections;

import app.database.AppDatabase;
import app.network.task.BackgroundTask;

/** Profile choice of a connection: choosing its profile marks it as the last one logged and opens its data (fetched first unless online). */
public class SubProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // The caller must put this extra, because its friendly name is read right below. Both the
        // adapter and the click task use this one captured instance.
        ConnectionInfoModel connectionInfoModel = (ConnectionInfoModel) getIntent().getSerializableExtra("connectionInfoModel");
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.choose_profile);
        ListView list = findViewById(R.id.list);
        // The list always has exactly one row, so any click means this connection, and the
        // listener ignores position and id.
        list.setAdapter(new ArrayAdapter<>(this, R.layout.item_list_row,
                Collections.singletonList(connectionInfoModel.getFriendly_name())));
        list.setOnItemClickListener((parent, view, position, id) -> new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                // Marked as the last one logged, so that the next start enters it again.
                AppDatabase.getInstance(SubProfileActivity.this).markLastLogged(connectionInfoModel);
                return null;
            }

            @Override
            public void onPostExecute(Void unused) {
                // This runs in onPostExecute, after the mark written in doInBackground. For
                // example, isOnline() true goes to DashBoardActivity, and false goes to
                // FetchDataActivity.
                Intent intent = new Intent(SubProfileActivity.this, connectionInfoModel.isOnline() ? DashBoardActivity.class : FetchDataActivity.class);
                intent.putExtra("connectionInfoModel", connectionInfoModel);
                startActivity(intent);
                // Finishing here means going back from the next screen does not return to this
                // one-row choice.
                finish();
            }
        }.execute());
    }
}
