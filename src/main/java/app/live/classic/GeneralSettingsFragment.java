/*
 * Shows the general settings screen with only the P2P toggle and the P2P traffic counters visible,
 * and hides the auto-start, auto-change and auto-update rows. onCreate takes the connection from
 * the hosting SettingGeneralActivity. onCreateView inflates the layout, and bindView wires the
 * views, sets the toggle's selected state from preferences and fills in the download, HTTP and
 * upload byte totals. For Xstream connections bindView then starts a background lookup of the
 * stored user info, whose result may replace the P2P state views with a warning. Clicking the
 * toggle flips the P2P preference and marks it as changed by the user.
 */
package app.live.classic;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.SettingGeneralActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.XstreamUserInfoModel;

import java.text.DecimalFormat;

import app.network.task.BackgroundTask;
import app.util.AppConstants;
import app.database.AppDatabase;
import app.util.AppUtils;

public class GeneralSettingsFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_MEDIA_TYPE = "media_type";
    /**
     * Binary size steps that formatBytes uses as dividers; each is 1024 times the next smaller
     * one.
     */
    private static final long BYTES_TB = 1024L * 1024 * 1024 * 1024;
    private static final long BYTES_GB = 1024L * 1024 * 1024;
    private static final long BYTES_MB = 1024L * 1024;
    private static final long BYTES_KB = 1024L;
    private static final String LOG_TAG = "UniversalSearchHistory";
    private SettingGeneralActivity activity;
    public ConnectionInfoModel connectionInfo;
    private LinearLayout autoStartLayout, autoChangeLayout, autoUpdateChannelLayout, autoUpdateEpgLayout, autoUpdateMovieLayout, autoUpdateShowsLayout, manualChangeLayout, p2pStaticsLayout, p2pLayout;
    private boolean isLinkConnected = false;
    private View p2pStateView, p2pStateView2, p2pStateView1, p2pRadioView;
    private TextView infotext;
    private RecyclerView rv_recyclerview;
    private TextView tv_download, tv_http, tv_upload;

    /**
     * Builds a fresh fragment with an empty argument bundle; the instance it is called on is
     * ignored, so any fragment works as the receiver.
     */
    public GeneralSettingsFragment newInstance() {
        GeneralSettingsFragment fragment = new GeneralSettingsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Scans the dividers from BYTES_TB down to 1, stops at the first one the value reaches, and
     * formats with the label at the same index. For example, 1536 first reaches 1024, giving 1.5
     * with label KB, so "1.5 KB"; 500 only reaches 1, giving "500 B". The last divider is 1, so
     * every positive value matches and result is never null once past the early return.
     */
    public static String formatBytes(long bytes) {
        long[] dividers = new long[]{BYTES_TB, BYTES_GB, BYTES_MB, BYTES_KB, 1};
        String[] units = new String[]{"TB", "GB", "MB", "KB", "B"}; // Display units
        if (bytes < 1) {
            return "0 MB"; // Zero or negative sizes show as "0 MB"
        }
        String result = null;
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            if (bytes >= divider) {
                result = format(bytes, divider, units[i]);
                break;
            }
        }
        return "" + result;
    }

    /**
     * Dividing as doubles keeps the fraction. The pattern adds thousands separators and at most
     * one decimal digit, so 1536 over 1024 prints as 1.5 and 2048 over 1024 prints as 2.
     */
    private static String format(long value, long divider, String unit) {
        double result = divider > 1 ? (double) value / (double) divider : (double) value;
        return new DecimalFormat("#,##0.#").format(result) + " " + unit;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The host must be a SettingGeneralActivity or this cast throws. connectionInfo is read
        // once here, before onCreateView, so bindView can use it when deciding whether to load
        // user info.
        this.activity = (SettingGeneralActivity) getActivity();
        this.connectionInfo = this.activity.connectionInfoModel;
    }

    /**
     * Leaves the views untouched when there is no user info, no max connection value, or a value
     * containing N/A. Only a value equal to "1" changes anything; a count of 2 or more keeps the
     * P2P state views as bound.
     */
    private void updateConnectionWarning(XstreamUserInfoModel xstreamUserInfoModel) {
        String maxConnection = (xstreamUserInfoModel == null || xstreamUserInfoModel.getMax_connection() == null) ? "N/A" : xstreamUserInfoModel.getMax_connection();
        if (maxConnection == null || maxConnection.contains("N/A")) {
            return;
        }
        // P2P needs at least two connections, so the P2P state views are hidden
        if (maxConnection.equalsIgnoreCase("1")) {
            this.infotext.setText("You should have minimum 2 connections in order to start P2P.");
            this.p2pStateView.setVisibility(View.GONE);
            this.p2pStateView2.setVisibility(View.GONE);
            this.p2pStateView1.setVisibility(View.GONE);
            this.p2pRadioView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_settings_general, viewGroup, false);
        bindView(view);
        return view;
    }

    /**
     * Looks up the Xstream user info in the local database inside a BackgroundTask. It uses the
     * parent profile id when a parent profile exists and the connection uid otherwise, then passes
     * the result to updateConnectionWarning, whose null check ignores a missing record.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadUserInfo() {
        new BackgroundTask<Void, Void>() {
            XstreamUserInfoModel userInfo;

            @Override
            public Void doInBackground(Void ... params) {
                if (AppUtils.hasParentProfile(MyApplication.getAppContext())) {
                    this.userInfo = AppDatabase.getInstance(GeneralSettingsFragment.this.activity).getXstreamUserInfo(GeneralSettingsFragment.this.connectionInfo.getParent_profile_id());
                    return null;
                }
                this.userInfo = AppDatabase.getInstance(GeneralSettingsFragment.this.activity).getXstreamUserInfo(GeneralSettingsFragment.this.connectionInfo.getUid());
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                updateConnectionWarning(this.userInfo);
            }
        }.execute();
    }

    /**
     * Skips the lookup when there is no connection or when the connection is not an Xstream one.
     */
    private void loadUserInfoIfNeeded() {
        if (this.connectionInfo != null && !FetchDataActivity.isNonXstreamConnection(this.connectionInfo)) {
            loadUserInfo();
        }
    }

    private void bindView(View view) {
        this.autoChangeLayout = view.findViewById(R.id.ll_auto_change);
        this.autoUpdateChannelLayout = view.findViewById(R.id.ll_auto_updatechannel);
        this.autoUpdateEpgLayout = view.findViewById(R.id.ll_auto_update_epg);
        this.autoUpdateMovieLayout = view.findViewById(R.id.ll_auto_update_movie);
        this.autoUpdateShowsLayout = view.findViewById(R.id.ll_auto_update_shows);
        this.manualChangeLayout = view.findViewById(R.id.ll_manual_change);
        this.p2pStaticsLayout = view.findViewById(R.id.ll_p2p_statics);
        this.autoStartLayout = view.findViewById(R.id.ll_auto_start);
        this.p2pLayout = view.findViewById(R.id.ll_p2p);
        this.p2pStateView = view.findViewById(R.id.ll_p2pstate);
        this.p2pStateView2 = view.findViewById(R.id.ll_p2pstate2);
        this.p2pStateView1 = view.findViewById(R.id.ll_p2pstate1);
        this.p2pRadioView = view.findViewById(R.id.iv_p2pradio);
        this.infotext = view.findViewById(R.id.txtp2pinfotext);
        this.rv_recyclerview = view.findViewById(R.id.recycler_background);
        this.tv_upload = view.findViewById(R.id.uploadp2p);
        this.tv_download = view.findViewById(R.id.downloadp2p);
        this.tv_http = view.findViewById(R.id.httpTextView);
        // Every auto-start, auto-change and auto-update row is hidden, so only the P2P toggle and
        // statistics rows remain on screen.
        this.autoChangeLayout.setVisibility(View.GONE);
        this.autoUpdateChannelLayout.setVisibility(View.GONE);
        this.autoUpdateEpgLayout.setVisibility(View.GONE);
        this.autoUpdateMovieLayout.setVisibility(View.GONE);
        this.autoUpdateShowsLayout.setVisibility(View.GONE);
        this.manualChangeLayout.setVisibility(View.GONE);
        this.autoStartLayout.setVisibility(View.GONE);
        this.p2pLayout.setOnClickListener(this);
        this.p2pLayout.setVisibility(View.VISIBLE);
        this.p2pStaticsLayout.setVisibility(View.VISIBLE);
        Log.e(LOG_TAG, "bindView: getp2penabled :" + MyApplication.getInstance().getPrefManager().isP2pEnabled());
        Log.e(LOG_TAG, "bindView: getP2PSETTING_DEFAULT :" + MyApplication.getInstance().getPrefManager().getP2pSettingDefault());
        // The selected state mirrors the stored P2P flag, and focus moves to the toggle only when
        // the flag is on.
        if (MyApplication.getInstance().getPrefManager().isP2pEnabled()) {
            this.p2pLayout.setSelected(true);
            this.p2pLayout.requestFocus();
        } else {
            this.p2pLayout.setSelected(false);
        }
        // Until the user has tapped the toggle once, the default setting overrides the state
        // chosen above, so this block must stay after that one. onClick sets the changed flag, and
        // after that only isP2pEnabled decides.
        if (!MyApplication.getInstance().getPrefManager().isP2pSettingChanged()) {
            this.p2pLayout.setSelected(MyApplication.getInstance().getPrefManager().getP2pSettingDefault());
            this.p2pLayout.requestFocus();
        }
        // The stored counters are byte totals, so formatBytes gives each one the unit it reaches,
        // from B for values below 1024 bytes upward.
        this.tv_download.setText(formatBytes(MyApplication.getInstance().getPrefManager().getP2pDownloadBytes()));
        this.tv_http.setText(formatBytes(MyApplication.getInstance().getPrefManager().getHttpDownloadBytes()));
        this.tv_upload.setText(formatBytes(MyApplication.getInstance().getPrefManager().getP2pUploadBytes()));
        // Runs last because updateConnectionWarning writes to infotext and to the P2P state views
        // bound above.
        loadUserInfoIfNeeded();
    }

    /**
     * Only the P2P row is handled. Both branches set the changed flag so that bindView stops
     * applying the default. Enabling also resets the P2P mode to AppConstants.DEFAULT_P2P_MODE
     * before turning P2P on, while disabling leaves the mode as it was.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.ll_p2p) {
            return;
        }
        if (MyApplication.getInstance().getPrefManager().isP2pEnabled()) {
            MyApplication.getInstance().getPrefManager().setP2pSettingChanged(true);
            MyApplication.getInstance().getPrefManager().setP2pEnabled(false);
            this.p2pLayout.setSelected(false);
            Toast.makeText(this.activity, "P2P Stream Disabled", Toast.LENGTH_SHORT).show();
            return;
        }
        MyApplication.getInstance().getPrefManager().setP2pSettingChanged(true);
        MyApplication.getInstance().getPrefManager().setP2pMode(AppConstants.DEFAULT_P2P_MODE);
        MyApplication.getInstance().getPrefManager().setP2pEnabled(true);
        this.p2pLayout.setSelected(true);
        Toast.makeText(this.activity, "P2P Stream Enabled", Toast.LENGTH_SHORT).show();
    }
}
