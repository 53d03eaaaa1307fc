/*
 * Shows the saved playlist connections on the login screen and decides whether to enter one of
 * them without user input. onCreateView picks the path. Settings mode and logout/switch go
 * straight to bindData. Enabled auto-login goes through handleAutoLogin, and otherwise
 * checkLastLoggedPlaylist reuses the most recently logged connection. bindData either pulls the
 * online user's lists from a remote endpoint, storing each entry locally, or reads the database
 * directly; both routes end in LoadConnectionsTask and setupRecycler, which fill the grid and may
 * retry the default connection. Portal connections are checked against the server's player_api.php
 * through accountCheckCallback before goNext picks the dashboard, the fetch screen or the
 * sub-profile screen. Fields such as selectedConnection and the delete* strings carry state
 * between the background tasks and callbacks, so each must be set before the request that reads
 * it.
 */
package app.live.classic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.CustomLoginActivity;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.PlaylistLoginActivity;
import com.purple.iptv.player.activities.SettingsFragmentActivity;
import com.purple.iptv.player.activities.SubProfileActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.OnlineUserModel;
import com.purple.iptv.player.models.RemoteConfigModel;
import com.purple.iptv.player.models.XstreamUserInfoModel;
import com.purple.iptv.player.views.LiveVerticalGridView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.common.CommonUtils;
import app.database.AppDatabase;
import app.vod.adapter.ConnectionsAdapter;
import app.vod.adapter.PopupMenuAdapter;
import app.util.AppConstants;
import app.util.AppUtils;
import app.network.callback.HttpCallback;
import app.network.task.BackgroundTask;
import app.network.task.HttpRequestTask;
import org.jetbrains.annotations.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

public class LoginConnectionListFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, cast in onCreate, so this fragment only works inside PlaylistLoginActivity;
     * its isSettingsMode, logoutOrSwitch and appRemoteConfig fields steer most branches below.
     */
    private PlaylistLoginActivity activity;
    private LinearLayout noUserLayout;
    private LinearLayout addUserLayout;
    private LinearLayout vpnLayout;
    private LiveVerticalGridView connectionsGrid;
    private ProgressBar progressBar;
    /**
     * Replaced as a whole by LoadConnectionsTask and handleAutoLogin. The adapter callbacks index
     * into it by position, so it must stay the same list that was handed to the adapter.
     */
    public List<ConnectionInfoModel> connections;

    /**
     * The connection currently being entered. It is set by a grid click, findDefaultConnection or
     * checkLastLoggedPlaylist, and read by accountCheckCallback for credentials and for the uid of
     * the saved user info, so it must be set before a portal check starts.
     */
    private ConnectionInfoModel selectedConnection;

    /**
     * These three are filled by onPopupItemSelected just before a delete; deleteCallback sends
     * type and url, and deleteConnectionLocally removes the row by name and domain url.
     */
    private String deleteDomainUrl = "";
    private String deleteType = "";
    private String deleteName = "";

    private LinearLayout loginLayout, logoutLayout;
    private View onlineView;
    private TextView onlineUsername;
    private ImageView appLogo;
    /**
     * Read from preferences in bindData; a non-null user with an id sends list loading and deletes
     * through the remote endpoints.
     */
    private OnlineUserModel onlineUser;
    // Connections refreshed within this window are treated as online
    public static final long ONLINE_WINDOW_MS = 12 * 60 * 60 * 1000;
    /**
     * Filled by checkLastLoggedPlaylist; only the first entry is ever used.
     */
    public List<ConnectionInfoModel> lastLoggedConnections;
    private static final String LOG_TAG = "LoginConnectionListFrag";



    /**
     * Read once at construction and again in bindViews, so each new view sees the config current
     * at that time.
     */
    private RemoteConfigModel remoteConfig = MyApplication.getRemoteConfig();
    /**
     * Once a default-profile check fails while auto-login is enabled, this stays true and
     * setupRecycler stops re-checking the default. Without it, the failure path bindData →
     * setupRecycler → check → failure → bindData would repeat.
     */
    private boolean defaultLoginFailed = false;
    /**
     * Set by setupRecycler before it calls checkLastLoggedPlaylist, so that finding no last-logged
     * connection does not call bindData again and rebuild the list in a cycle.
     */
    private boolean autoLoginPending = false;


    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String argParam1;
    private String argParam2;

    /**
     * At most one connection menu is shown at a time; showConnectionPopup dismisses the previous
     * one before building another.
     */
    private PopupWindow popupWindow;

    public LoginConnectionListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LoginConnectionListFragment.
     */
    public static LoginConnectionListFragment newInstance(String param1, String param2) {
        LoginConnectionListFragment fragment = new LoginConnectionListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments go through setArguments so the framework can hand them back when it re-creates
        // the fragment with the empty constructor.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        activity = (PlaylistLoginActivity) getActivity();
        if (getArguments() != null) {
            argParam1 = getArguments().getString(ARG_PARAM1);
            argParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_connection_list_fragment, container, false);
        bindViews(v);

        Log.e(LOG_TAG, "onCreateView: .............1");

        // In settings mode the list is shown directly and no automatic entry is attempted.
        if (activity.isSettingsMode) {
            Log.e(LOG_TAG, "onCreateView: .............6");
            bindData();
            return v;
        }

        Log.e(LOG_TAG, "onCreateView: .............2");

        // Worked cases: auto-login on and not logoutOrSwitch goes to handleAutoLogin. Auto-login
        // off, not logoutOrSwitch and no playlist selection required goes to
        // checkLastLoggedPlaylist. Selection required, or arriving from logout/switch, just shows
        // the list.
        if (LoginPortalFragment.isMultiProfileAutoLogin(remoteConfig) && !activity.logoutOrSwitch) {
            Log.e(LOG_TAG, "onCreateView: .............3");
            handleAutoLogin();
        } else if (!activity.logoutOrSwitch) {
            Log.e(LOG_TAG, "onCreateView: .............5");
            if (!MyApplication.getInstance().getPrefManager().isPlaylistSelectionRequired()) {
                Log.e(LOG_TAG, "onCreateView: .............7");
                checkLastLoggedPlaylist();
            } else {
                Log.e(LOG_TAG, "onCreateView: .............6");
                bindData();
            }
        } else {
            Log.e(LOG_TAG, "onCreateView: .............4");
            bindData();
        }

        return v;
    }

    private void bindViews(View v) {
        // Reloaded here as well as in the field initializer, so views built later pick up a config
        // that arrived after construction.
        remoteConfig = MyApplication.getRemoteConfig();
        noUserLayout = v.findViewById(R.id.ll_no_user_found);
        addUserLayout = v.findViewById(R.id.ll_add_new_user_top);
        vpnLayout = v.findViewById(R.id.ll_vpn_top);

        connectionsGrid = v.findViewById(R.id.recycler_connections);
        progressBar = v.findViewById(R.id.progress_playlist);

        loginLayout = v.findViewById(R.id.ll_login);
        logoutLayout = v.findViewById(R.id.ll_logout);
        onlineView = v.findViewById(R.id.online_view);
        onlineUsername = v.findViewById(R.id.tv_online_username);
        appLogo = v.findViewById(R.id.app_logo_top);


        // These four route to onClick; the VPN button gets its own listener in setupVpnButton.
        noUserLayout.setOnClickListener(this);
        addUserLayout.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);

        setupVpnButton();

    }

    private void bindData() {
        Log.e(LOG_TAG, "bindData: called");
        // Loads the image stored under the "app_logo" key into the header, falling back to the
        // bundled wide logo.
        CommonUtils.loadImage(activity, "app_logo", appLogo, R.drawable.logo_wide);
        onlineUser = MyApplication.getInstance().getPrefManager().getOnlineUser();
        AppUtils.log("userMiodel123", String.valueOf(onlineUser));

        // A null user, a null id or an empty id all count as signed out. A signed-in user sees the
        // name, online marker and logout button; otherwise only the login button shows.
        if (onlineUser != null && onlineUser.getUserId() != null && !onlineUser.getUserId().equalsIgnoreCase("")) {
            onlineUsername.setVisibility(View.VISIBLE);
            onlineView.setVisibility(View.VISIBLE);
            logoutLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            onlineUsername.setText(onlineUser.getUserId());
        } else {
            onlineUsername.setVisibility(View.GONE);
            onlineView.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
        }

        // Settings mode hides both account buttons whatever the online state.
        if (activity.isSettingsMode) {
            loginLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
        }

        // Unlike the visibility check above, an empty user id still takes the remote path here.
        // Both branches end with LoadConnectionsTask, either directly or from onlineDataCallback.
        if (onlineUser != null && onlineUser.getUserId() != null && activity.appRemoteConfig != null) {
            AppUtils.log("online123_getOnlineData", String.valueOf(activity.appRemoteConfig.getOnlineGetList()));
            new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, activity.appRemoteConfig.getOnlineGetList(), null, onlineDataCallback).execute();
        } else {
            new LoadConnectionsTask().execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void fetchOnlineData() {
        new BackgroundTask<Void, Void>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
                noUserLayout.setVisibility(View.GONE);
                connectionsGrid.setVisibility(View.GONE);
            }

            public ConnectionInfoModel defaultConnection;

            @Override
            public Void doInBackground(Void... u) {
                defaultConnection = AppDatabase.getInstance(activity).getDefaultConnection();
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressBar.setVisibility(View.GONE);
                noUserLayout.setVisibility(View.GONE);
                connectionsGrid.setVisibility(View.VISIBLE);

                AppUtils.log("auth1234_", String.valueOf(defaultConnection));

                if (defaultConnection != null) {
                    selectedConnection = defaultConnection;
                    AppUtils.log("auth1234_", String.valueOf(defaultConnection));
                    if (selectedConnection.getLast_live_updated_time() != -1 && (System.currentTimeMillis() - selectedConnection.getLast_live_updated_time()) < ONLINE_WINDOW_MS) {
                        selectedConnection.setOnline(true);
                    } else {
                        selectedConnection.setOnline(false);
                    }

                    if (selectedConnection.getType().equals("portal")) {
                        String domainUrl = defaultConnection.getDomain_url() + "/player_api.php";
                        AppUtils.log("auth1234_", domainUrl);
                        new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, domainUrl, null, accountCheckCallback).execute();
                    } else {
                        goNext(selectedConnection);
                    }

                } else {
                    bindData();
                }
            }
        }.execute();
    }

    /**
     * Fetches the online user's saved lists and stores every m3u and xstream entry as a local
     * connection. Whatever the outcome, it then reloads the grid from the database.
     */
    private HttpCallback onlineDataCallback = new HttpCallback() {

        public boolean hasError;
        public OnlineUserModel userInfo;
        public String status = "";

        @Override
        public void onStart() {
            noUserLayout.setVisibility(View.GONE);
            connectionsGrid.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.requestFocus();
        }

        @Override
        public RequestBody getRequestBody() {
            // The body carries only the online user's id; onlineUser must be non-null, which both
            // callers check before starting this request.
            return new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("userid", onlineUser.getUserId())
                    .build();
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject responseJson = new JSONObject(response);
                // error and status are only read if present, so a response without them keeps the
                // defaults false and "".
                if (responseJson.has("error")) {
                    hasError = responseJson.getBoolean("error");
                }

                if (responseJson.has("status")) {
                    status = responseJson.getString("status");
                }
                userInfo = new OnlineUserModel();

                // Only a JSON array is processed; inside it, elements that are not objects are
                // skipped, and missing fields are simply left unset on the entry.
                if (responseJson.has("m3u") && responseJson.get("m3u") instanceof JSONArray) {
                    JSONArray mArray = responseJson.getJSONArray("m3u");
                    ArrayList<OnlineUserModel.M3uList> arrayList = new ArrayList<>();
                    for (int i = 0; i < mArray.length(); i++) {
                        if (mArray.get(i) instanceof JSONObject) {
                            JSONObject userObject = mArray.getJSONObject(i);
                            OnlineUserModel.M3uList user = new OnlineUserModel.M3uList();

                            if (userObject.has("_id")) {
                                user.setId(userObject.getString("_id"));
                            }
                            if (userObject.has("name")) {
                                user.setName(userObject.getString("name"));
                            }
                            if (userObject.has("userid")) {
                                user.setUserid(userObject.getString("userid"));
                            }
                            if (userObject.has("url")) {
                                user.setUrl(userObject.getString("url"));
                            }
                            if (userObject.has("epg")) {
                                user.setEpg_url(userObject.getString("epg"));
                            }
                            if (userObject.has("useragent")) {
                                user.setUserAgent(userObject.getString("useragent"));
                            }


                            arrayList.add(user);
                            // Each entry is stored inside the loop, so an exception on a later
                            // entry still leaves the earlier ones in the database.
                            saveM3uConnection(user);
                        }
                    }
                    userInfo.setM3uArrayList(arrayList);
                }

                // Unlike the m3u loop, every element is read with getJSONObject; a non-object
                // element throws, ending the loop while the entries before it remain stored.
                if (responseJson.has("xstream") && responseJson.get("xstream") instanceof JSONArray) {
                    JSONArray xArray = responseJson.getJSONArray("xstream");
                    ArrayList<OnlineUserModel.XstreamList> arrayList = new ArrayList<>();
                    for (int i = 0; i < xArray.length(); i++) {
                        JSONObject userObject = xArray.getJSONObject(i);
                        OnlineUserModel.XstreamList user = new OnlineUserModel.XstreamList();

                        if (userObject.has("_id")) {
                            user.setId(userObject.getString("_id"));
                        }
                        if (userObject.has("name")) {
                            user.setName(userObject.getString("name"));
                        }
                        if (userObject.has("userid")) {
                            user.setUserid(userObject.getString("userid"));
                        }
                        if (userObject.has("url")) {
                            user.setUrl(userObject.getString("url"));
                        }
                        if (userObject.has("username")) {
                            user.setUsername(userObject.getString("username"));
                        }
                        if (userObject.has("pwd")) {
                            user.setPwd(userObject.getString("pwd"));
                        }
                        if (userObject.has("useragent")) {
                            user.setUserAgent(userObject.getString("useragent"));
                        }

                        arrayList.add(user);
                        saveXstreamConnection(user);
                    }
                    userInfo.setXstreamArrayList(arrayList);
                }

            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.log("fetch1231_eee", String.valueOf(e));
            }
        }

        // A failed request falls back to showing whatever is already stored locally.
        @Override
        public void onError(String message, int errorType) {
            new LoadConnectionsTask().execute();
        }

        @Override
        public void onStream(@Nullable InputStream is) {
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        // The reload reads the database after onResponse has inserted the fetched entries, so they
        // appear in the grid.
        @Override
        public void onSuccess() {
            new LoadConnectionsTask().execute();
        }

    };

    /**
     * Checks a portal account by posting the selected connection's username and password to
     * player_api.php. onResponse records isActive or errorMessage, and onSuccess acts on them,
     * either entering the connection or returning to the list with a toast.
     */
    private HttpCallback accountCheckCallback = new HttpCallback() {

        public String errorMessage = null;
        public String status = null;
        private boolean isActive = false;
        private ProgressDialog progressDialog;

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public void onStart() {
            // The dialog cannot be cancelled, so the user waits until onSuccess or onError
            // dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.str_checking));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onSuccess() {
            AppUtils.log("test123_", String.valueOf(errorMessage));

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Worked cases: status "Active" sets isActive with no message, so goNext runs. Status
            // "Expired" sets the inactive message. A reply without user_info sets the
            // unknown-error message. A user_info without status returns early with neither set, so
            // the inactive branch shows.
            if (errorMessage == null) {
                if (isActive) {
                    goNext(selectedConnection);
                } else {
                    // Marking the failure keeps setupRecycler from re-checking the default profile
                    // after bindData rebuilds the list.
                    if (LoginPortalFragment.isMultiProfileAutoLogin(remoteConfig)) {
                        defaultLoginFailed = true;
                    }
                    bindData();
                    Toast.makeText(activity, activity.getString(R.string.str_error_account_no_longer_active), Toast.LENGTH_LONG).show();
                }
            } else {
                if (LoginPortalFragment.isMultiProfileAutoLogin(remoteConfig)) {
                    defaultLoginFailed = true;
                }
                bindData();
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
            // Cleared so the next check does not inherit this one's message.
            errorMessage = null;
        }

        // A request failure dismisses the dialog, shows the message and falls back to the list,
        // recording the failure for auto-login the same way as onSuccess.
        @Override
        public void onError(String errorMsg, int errorType) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();

            if (LoginPortalFragment.isMultiProfileAutoLogin(remoteConfig)) {
                defaultLoginFailed = true;
            }
            bindData();
        }

        @Override
        public void onResponse(String result) {
            // Fills an XstreamUserInfoModel from user_info and server_info; the model is saved
            // only when the status is active.
            if (result != null) {
                try {
                    JSONObject responseJson = new JSONObject(result);
                    if (responseJson.has("user_info")) {
                        JSONObject userObject = responseJson.getJSONObject("user_info");
                        // Without a status the method returns before touching isActive or
                        // errorMessage.
                        if (!userObject.has("status")) {
                            return;
                        }

                        XstreamUserInfoModel userInfoModel = new XstreamUserInfoModel();

                        if (userObject.has("username")) {
                            userInfoModel.setUser_name(userObject.getString("username"));
                        }
                        // Status is only taken when the JSON value is a string.
                        if (userObject.has("status") && userObject.get("status") instanceof String) {
                            status = userObject.getString("status");
                            userInfoModel.setAccount_status(userObject.getString("status"));
                        }

                        if (userObject.has("exp_date") && userObject.get("exp_date") instanceof String) {
                            userInfoModel.setExpiry_date(userObject.getString("exp_date"));
                        }

                        // A value of "0" maps to "No" and any other value maps to "Yes"; for
                        // example "1" becomes "Yes".
                        if (userObject.has("is_trial")) {
                            String isTrial = userObject.getString("is_trial");
                            userInfoModel.setIs_trial((isTrial != null && isTrial.equalsIgnoreCase("0")) ? "No" : "Yes");
                        }

                        if (userObject.has("active_cons")) {
                            userInfoModel.setActive_connection(userObject.getString("active_cons"));
                        }

                        if (userObject.has("created_at")) {
                            userInfoModel.setCreated_at(userObject.getString("created_at"));
                        }

                        if (userObject.has("max_connections")) {
                            userInfoModel.setMax_connection(userObject.getString("max_connections"));
                        }

                        if (userObject.has("allowed_output_formats") && userObject.get("allowed_output_formats") instanceof JSONArray) {
                            ArrayList<String> arrayList = new ArrayList<>();
                            JSONArray outputFormats = userObject.getJSONArray("allowed_output_formats");
                            for (int j = 0; j < outputFormats.length(); j++) {
                                String outputFormat = String.valueOf(outputFormats.get(j));
                                if (!outputFormat.equalsIgnoreCase("rtmp")) {
                                    arrayList.add(outputFormat);
                                }
                            }
                        }

                        // server_info is optional; each field present is copied as a string.
                        if (responseJson.has("server_info")) {
                            JSONObject server_info = responseJson.getJSONObject("server_info");
                            if (server_info.has("timezone")) {
                                userInfoModel.setTimezone(server_info.getString("timezone"));
                            }
                            if (server_info.has("url")) {
                                userInfoModel.setUrl(server_info.getString("url"));
                            }
                            if (server_info.has("port")) {
                                userInfoModel.setPort(server_info.getString("port"));
                            }
                            if (server_info.has("https_port")) {
                                userInfoModel.setHttps_port(server_info.getString("https_port"));
                            }
                            if (server_info.has("server_protocol")) {
                                userInfoModel.setServer_protocol(server_info.getString("server_protocol"));
                            }
                            if (server_info.has("rtmp_port")) {
                                userInfoModel.setRtmp_port(server_info.getString("rtmp_port"));
                            }
                            if (server_info.has("timestamp_now")) {
                                userInfoModel.setTimestamp_now(server_info.getString("timestamp_now"));
                            }
                            if (server_info.has("time_now")) {
                                userInfoModel.setTime_now(server_info.getString("time_now"));
                            }
                        }

                        // The comparison ignores case, so "active" and "ACTIVE" also pass; any
                        // other value sets the inactive message and skips the save.
                        if (status != null && status.equalsIgnoreCase("Active")) {
                            isActive = true;
                        } else {
                            errorMessage = activity.getString(R.string.str_error_account_no_longer_active);
                            return;
                        }

                        // Ties the stored account info to the connection being checked, via its
                        // uid.
                        userInfoModel.setConnection_id(selectedConnection.getUid());

                        AppDatabase.getInstance(activity).insertUserInfo(userInfoModel);

                    } else {
                        errorMessage = activity.getString(R.string.str_error_unknown);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    errorMessage = activity.getString(R.string.str_error_unknown);
                }
            }
        }

        @Override
        public void onStream(@Nullable InputStream is) {

        }

        @Override
        public RequestBody getRequestBody() {
            // The credentials come from selectedConnection, which every caller sets before
            // starting this request.
            return new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("username", selectedConnection.getUsername())
                    .addFormDataPart("password", selectedConnection.getPassword())
                    .build();
        }

    };


    @Override
    public void onClick(View view) {
        // Login clears the skipped-online-login flag and opens the custom login screen. Add-user
        // switches the host to tab 1 in the login flow, or opens the custom login screen with
        // action "add" in settings mode. Logout clears the stored online user first.
        switch (view.getId()) {
            case R.id.ll_login:
                AppUtils.log("login123_", "linear_login");
                MyApplication.getInstance().getPrefManager().setOnlineLoginSkipped(false);
                openCustomLogin();
                break;
            case R.id.ll_no_user_found:
            case R.id.ll_add_new_user_top:
                if (!activity.isSettingsMode) {
                    activity.showTab(1);
                } else {
                    activity.startActivity(new Intent(activity, CustomLoginActivity.class).putExtra("action","add"));
                    activity.finish();
                }
                break;
            case R.id.ll_logout:
                MyApplication.getInstance().getPrefManager().logoutOnlineUser();
                openCustomLogin();
                break;
        }
    }


    @SuppressLint("StaticFieldLeak")
    public class LoadConnectionsTask extends BackgroundTask<Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            noUserLayout.setVisibility(View.GONE);
            connectionsGrid.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.requestFocus();
        }

        @Override
        public Void doInBackground(Void... u) {
            // This empty list is replaced at once by the database result on the next line.
            LoginConnectionListFragment.this.connections = new ArrayList<>();
            connections = AppDatabase.getInstance(activity).getAllConnections();

            if (connections != null) {
                for (int i = 0; i < connections.size(); i++) {
                    ConnectionInfoModel model = connections.get(i);
                    // Worked cases with the 12-hour window of 43,200,000 ms: a time of -1 is
                    // offline; an update 2 hours ago (7,200,000 ms) is online; one 13 hours ago
                    // (46,800,000 ms) is offline.
                    if (model.getLast_live_updated_time() == -1) {
                        model.setOnline(false);
                    } else if ((System.currentTimeMillis() - model.getLast_live_updated_time()) < ONLINE_WINDOW_MS) {
                        model.setOnline(true);
                    } else {
                        model.setOnline(false);
                    }
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AppUtils.log("connection123_", String.valueOf(connections));
            AppUtils.log("connection123_size", String.valueOf(connections.size()));
            setupRecycler();
        }
    }

    /**
     * Builds the two-column connection grid and then decides whether to enter a connection
     * automatically. With no activity or no connections, it shows the empty-state layout instead.
     */
    private void setupRecycler() {
        if (activity != null && connections != null && connections.size() > 0) {
            noUserLayout.setVisibility(View.GONE);
            // The grid stays INVISIBLE, still taking its space, while the progress bar shows;
            // showConnections reveals it after the delay below.
            connectionsGrid.setVisibility(View.INVISIBLE);

            ConnectionsAdapter adapter = new ConnectionsAdapter(activity,
                    connections,
                    new ConnectionsAdapter.ItemListener() {
                        @Override
                        public void onMenuClick(ConnectionsAdapter.ViewHolder holder, int position) {
                            // position indexes connections, the same list passed to the adapter,
                            // so both must stay in step.
                            ConnectionInfoModel item = connections.get(position);
                            showConnectionPopup(holder.itemView, item);
                        }

                        @Override
                        public void onItemClick(ConnectionsAdapter.ViewHolder holder, int position) {
                            selectedConnection = connections.get(position);
                            // position is passed on, but handleConnectionClick works from
                            // selectedConnection set just above.
                            handleConnectionClick(position);
                        }
                    }, activity.isSettingsMode);

            // On TV the custom grid view takes its column count directly; elsewhere a two-column
            // GridLayoutManager does the layout.
            if (CommonUtils.isTvDevice(activity)) {
                connectionsGrid.setNumColumns(2);
                connectionsGrid.setColumnWidth(0);
            } else {
                connectionsGrid.setLayoutManager(new GridLayoutManager(activity, 2));
            }

            connectionsGrid.setAdapter(adapter);

            Log.e(LOG_TAG, "setRecycler: is_default_failed :" + defaultLoginFailed);
            Log.e(LOG_TAG, "setRecycler: isenableautologin(remoteConfigModel) :" + LoginPortalFragment.isMultiProfileAutoLogin(remoteConfig));
            Log.e(LOG_TAG, "setRecycler: checkifdefaultconnection(mConnectionsList) :" + findDefaultConnection(connections));
            Log.e(LOG_TAG, "setRecycler: mContext.is_logout_or_switch_p:" + activity.logoutOrSwitch);
            Log.e(LOG_TAG, "setRecycler: currentlySelectedConnectionModel:" + selectedConnection);
            Log.e(LOG_TAG, "setRecycler: is_sub_user_profile(remoteConfigModel):" + CommonUtils.isSubUserProfile(remoteConfig));

            Log.e(LOG_TAG, "setRecycler: ......................1");

            // The conditions short-circuit left to right. findDefaultConnection only runs when
            // auto-login is enabled and no earlier failure was recorded, and it assigns
            // selectedConnection, so the null check after it sees the default connection.
            if (!defaultLoginFailed && LoginPortalFragment.isMultiProfileAutoLogin(remoteConfig)
                    && findDefaultConnection(connections)
                    && !activity.logoutOrSwitch && selectedConnection != null) {
                Log.e(LOG_TAG, "setRecycler: ......................2");

                if (selectedConnection.getType().equals("portal")) {
                    Log.e(LOG_TAG, "setRecycler: ......................3");
                    String domainUrl = selectedConnection.getDomain_url() + "/player_api.php";
                    AppUtils.log("auth1234_", domainUrl);
                    new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, domainUrl, null, accountCheckCallback).execute();
                } else {
                    Log.e(LOG_TAG, "setRecycler: ......................4");
                    goNext(selectedConnection);
                }
            } else {
                Log.e(LOG_TAG, "setRecycler: ......................5");
                // With playlist selection required under a sub-user profile, nothing happens once
                // a sub-profile is chosen. Otherwise autoLoginPending is set before
                // checkLastLoggedPlaylist, so finding no last-logged connection leaves the list as
                // it is.
                if (MyApplication.getInstance().getPrefManager().isPlaylistSelectionRequired() && CommonUtils.isSubUserProfile(remoteConfig)) {
                    if (MyApplication.getInstance().getPrefManager().isSubProfileChosen()) {
                        Log.e(LOG_TAG, "setRecycler: ......................7");
                    } else {
                        Log.e(LOG_TAG, "setRecycler: ......................6");
                        autoLoginPending = true;
                        checkLastLoggedPlaylist();
                    }
                } else {
                    Log.e(LOG_TAG, "setRecycler: ......................8");
                    // In Xstream mode with sub-profiles and none chosen yet, the last logged
                    // playlist is tried even though no selection is required.
                    if (remoteConfig != null && remoteConfig.getApp_mode().equals("Xstream")
                            && CommonUtils.isSubUserProfile(remoteConfig) && !MyApplication.getInstance().getPrefManager().isSubProfileChosen()) {
                        Log.e(LOG_TAG, "setRecycler: app is xstream ");
                        autoLoginPending = true;
                        checkLastLoggedPlaylist();
                    }
                }
            }

            // Reveals the grid one second later on every branch, including those that have already
            // started navigating away.
            connectionsGrid.postDelayed(() -> showConnections(), 1000);

        } else {
            progressBar.setVisibility(View.GONE);
            noUserLayout.setVisibility(View.VISIBLE);
            connectionsGrid.setVisibility(View.GONE);
        }
    }


    /**
     * Stores an online m3u entry as a local "playlist" connection with fixed EPG defaults,
     * offline, with an expiry of -1.
     */
    private void saveM3uConnection(OnlineUserModel.M3uList user) {
        ConnectionInfoModel connectionInfoModel = new ConnectionInfoModel();
        connectionInfoModel.setFriendly_name(user.getName());
        connectionInfoModel.setDomain_url(AppUtils.normalizeUrl(user.getUrl()));
        connectionInfoModel.setEpg_url(user.getEpg_url());
        connectionInfoModel.setVod_url("");
        connectionInfoModel.setType("playlist");
        connectionInfoModel.setEpg_mode("Normal");
        connectionInfoModel.setEpg_offset("0");
        connectionInfoModel.setGroup_channel_numbering("Yes");
        connectionInfoModel.setOnline(false);
        connectionInfoModel.setExpire_date(-1);

        AppDatabase.getInstance(activity).insertConnection(connectionInfoModel);
    }

    /**
     * Stores an online xstream entry as a local "portal" connection. Its username and password are
     * what accountCheckCallback later posts to the server.
     */
    private void saveXstreamConnection(OnlineUserModel.XstreamList user) {
        ConnectionInfoModel connectionInfoModel = new ConnectionInfoModel();
        connectionInfoModel.setFriendly_name(user.getName());
        connectionInfoModel.setDomain_url(AppUtils.normalizeUrl(user.getUrl()));
        connectionInfoModel.setUsername(user.getUsername());
        connectionInfoModel.setPassword(user.getPwd());
        connectionInfoModel.setType("portal");
        connectionInfoModel.setEpg_mode("Normal");
        connectionInfoModel.setEpg_offset("0");
        connectionInfoModel.setGroup_channel_numbering("Yes");
        connectionInfoModel.setOnline(false);
        connectionInfoModel.setExpire_date(-1);

        AppDatabase.getInstance(activity).insertConnection(connectionInfoModel);
    }

    @SuppressLint("StaticFieldLeak")
    private void handleAutoLogin() {
        new BackgroundTask<Void, Void>() {

            @Override
            public Void doInBackground(Void... voids) {
                LoginConnectionListFragment.this.connections = new ArrayList<>();
                connections = AppDatabase.getInstance(activity).getAllConnections();
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Log.e(LOG_TAG, "onPostExecute: handleautologin.......1");
                if (connections != null && !connections.isEmpty()) {
                    Log.e(LOG_TAG, "onPostExecute: handleautologin.......2");
                    // findDefaultConnection sets selectedConnection as a side effect, which is
                    // what makes the following null check pass.
                    if (findDefaultConnection(connections) && !activity.logoutOrSwitch && selectedConnection != null) {
                        Log.e(LOG_TAG, "onPostExecute: handleautologin.......3");
                        if (selectedConnection.getLast_live_updated_time() != -1 && (System.currentTimeMillis() - selectedConnection.getLast_live_updated_time()) < ONLINE_WINDOW_MS) {
                            selectedConnection.setOnline(true);
                        } else {
                            selectedConnection.setOnline(false);
                        }

                        if (selectedConnection.getType().equals("portal")) {
                            Log.e(LOG_TAG, "onPostExecute: handleautologin.......4");
                            String domainUrl = selectedConnection.getDomain_url() + "/player_api.php";
                            AppUtils.log("auth1234_", domainUrl);
                            new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, domainUrl, null, accountCheckCallback).execute();
                        } else {
                            Log.e(LOG_TAG, "onPostExecute: handleautologin.......5");
                            goNext(selectedConnection);
                        }
                    } else {
                        Log.e(LOG_TAG, "onPostExecute: handleautologin.......6 mContext.is_logout_or_switch_p:-->" + activity.logoutOrSwitch);

                        if (MyApplication.getInstance().getPrefManager().isPlaylistSelectionRequired()) {
                            bindData();
                        } else {
                            checkLastLoggedPlaylist();
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "onPostExecute: handleautologin.......7");
                    bindData();
                }
            }
        }.execute();
    }

    /**
     * Opens the settings screen on the VPN page by passing the fragment name and request tag as
     * extras.
     */
    private void openSettings(View view) {
        Intent intent = new Intent(activity, SettingsFragmentActivity.class);

        intent.putExtra("req_name", AppConstants.REQUEST_VPN_SETTINGS);
        intent.putExtra("req_tag", 19);

        startActivity(intent);
    }

    private void setupVpnButton() {
        RemoteConfigModel model = MyApplication.getRemoteConfig();

        // The VPN button shows only when the config exists, VPN is switched on and AppUtils
        // reports VPN support for that config.
        if (model != null && model.isIs_vpn_on() && AppUtils.hasVpnConfig(model)) {
            vpnLayout.setVisibility(View.VISIBLE);
            vpnLayout.setOnClickListener(this::openSettings);
        } else {
            vpnLayout.setVisibility(View.GONE);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void setDefaultProfile(boolean makeDefault, ConnectionInfoModel connection) {
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                List<ConnectionInfoModel> list = AppDatabase.getInstance(activity).getAllConnections();
                if (list != null && !list.isEmpty()) {
                    for (ConnectionInfoModel model : list) {
                        AppDatabase.getInstance(activity).setDefaultConnection(model, false);
                    }
                }
                if (makeDefault) {
                    AppDatabase.getInstance(activity).setDefaultConnection(connection, true);
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Toast.makeText(activity, makeDefault ? "Default profile set successfully" : "Default profile removed successfully", Toast.LENGTH_SHORT).show();

                // With logoutOrSwitch set, later checks in this fragment skip automatic entry, so
                // a newly chosen default is not entered at once.
                activity.logoutOrSwitch = true;
                activity.showTab(2);
            }
        }.execute();
    }

    /**
     * Builds a dropdown menu for one connection. The default-profile toggle appears only when
     * auto-login is enabled, followed by Delete and Close.
     */
    private void showConnectionPopup(View anchorView, ConnectionInfoModel item) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_popup, null);

        RecyclerView recyclerView = layout.findViewById(R.id.recycler_popup);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // Width comes from a dimension resource; the final true makes the popup focusable so it
        // can take key and remote input.
        popupWindow = new PopupWindow(layout, (int) activity.getResources().getDimension(R.dimen.popup_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT, true);

        ArrayList<String> popupList = new ArrayList<>();

        if (LoginPortalFragment.isMultiProfileAutoLogin(remoteConfig)) {
            popupList.add(item.isIs_default_login_profile() ? activity.getString(R.string.remove_as_default_profile) : activity.getString(R.string.set_as_default_profile));
        }

        popupList.add(activity.getString(R.string.str_delete));
        popupList.add(activity.getString(R.string.popup_close));

        recyclerView.setAdapter(new PopupMenuAdapter(
                activity,
                popupList,
                (holder, pos) -> {
                    // Items are matched by their label text in onPopupItemSelected, so the labels
                    // must differ from each other.
                    onPopupItemSelected(popupList, item, holder, pos);
                }
        ));

        // Shown 100 px to the right of the anchor and raised by half its height; for a 200 px row
        // that is an offset of (100, -100).
        if (popupWindow != null && anchorView != null)
            popupWindow.showAsDropDown(anchorView, 100, -anchorView.getHeight() / 2);
    }

    @SuppressLint("StaticFieldLeak")
    private void checkLastLoggedPlaylist() {
        Log.e(LOG_TAG, "checklastloggedplaylist: called......1");
        new BackgroundTask<Void, Void>() {


            @Override
            public Void doInBackground(Void... voids) {
                lastLoggedConnections = AppDatabase.getInstance(activity).getLastLoggedConnections();
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (lastLoggedConnections != null && !lastLoggedConnections.isEmpty()) {
                    Log.e(LOG_TAG, "checklastloggedplaylist: called......2");
                    selectedConnection = lastLoggedConnections.get(0);
                    // Same online test as LoadConnectionsTask: never updated (-1) or older than 12
                    // hours counts as offline.
                    if (selectedConnection.getLast_live_updated_time() != -1 && (System.currentTimeMillis() - selectedConnection.getLast_live_updated_time()) < ONLINE_WINDOW_MS) {
                        Log.e(LOG_TAG, "checklastloggedplaylist: called......3");
                        selectedConnection.setOnline(true);
                    } else {
                        Log.e(LOG_TAG, "checklastloggedplaylist: called......4");
                        selectedConnection.setOnline(false);
                    }

                    if (CommonUtils.isSubUserProfile(remoteConfig)) {
                        Log.e(LOG_TAG, "handleConnectionClick: sub user availbel");
                        activity.startActivity(new Intent(activity, SubProfileActivity.class)
                                .putExtra("connectionInfoModel", selectedConnection)
                                .putExtra("is_logout_or_switch_p", activity.logoutOrSwitch)
                        );
                        requireActivity().finish();
                    } else {
                        if (selectedConnection.getType().equals("portal")) {
                            Log.e(LOG_TAG, "checklastloggedplaylist: called......5");
                            String domainUrl = selectedConnection.getDomain_url() + "/player_api.php";
                            AppUtils.log("auth1234_", domainUrl);
                            new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, domainUrl, null, accountCheckCallback).execute();
                        } else {
                            Log.e(LOG_TAG, "checklastloggedplaylist: called......6");
                            goNext(selectedConnection);
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "checklastloggedplaylist: called......7");
                    // When setupRecycler started this lookup, the list is already built, so
                    // calling bindData would rebuild it and loop.
                    if (!autoLoginPending) {
                        bindData();
                    }
                }
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void deleteConnectionLocally() {
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                AppDatabase.getInstance(activity).deleteConnection(
                        deleteName,
                        deleteDomainUrl
                );
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (onlineUser != null && onlineUser.getUserId() != null && activity.appRemoteConfig != null) {
                    AppUtils.log("online123_getOnlineData", String.valueOf(activity.appRemoteConfig.getOnlineGetList()));
                    new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, activity.appRemoteConfig.getOnlineGetList(), null, onlineDataCallback).execute();
                } else {
                    new LoadConnectionsTask().execute();
                }
            }
        }.execute();
    }

    /**
     * Dispatches a chosen menu label. Delete records the connection's type, name and url, then
     * goes through the remote endpoint when an online user and config exist, or deletes locally
     * otherwise. The default-profile items call setDefaultProfile, and Close only dismisses the
     * popup.
     */
    private void onPopupItemSelected(ArrayList<String> list, ConnectionInfoModel connectionInfoModel, PopupMenuAdapter.PopupMenuViewHolder viewHolder, int position) {
        String label = list.get(position);

        if (label.equals(activity.getString(R.string.str_delete))) {
            // The stored type "playlist" is sent as "m3u" and every other type as "xstream"; a
            // "portal" connection therefore becomes "xstream".
            deleteType = connectionInfoModel.getType().equals("playlist") ? "m3u" : "xstream";
            deleteName = connectionInfoModel.getFriendly_name();
            deleteDomainUrl = connectionInfoModel.getDomain_url();

            if (onlineUser != null && activity.appRemoteConfig != null) {
                new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, activity.appRemoteConfig.getOnlineDeleteListItem(), null, deleteCallback).execute();
            } else {
                deleteConnectionLocally();
            }

        } else if (label.equals(activity.getString(R.string.set_as_default_profile))) {
            this.setDefaultProfile(true, connectionInfoModel);
        } else if (label.equals(activity.getString(R.string.remove_as_default_profile))) {
            this.setDefaultProfile(false, connectionInfoModel);
        }
        popupWindow.dismiss();
    }

    /**
     * Returns whether any connection carries the default-login flag and points selectedConnection
     * at the first one found. An empty list returns false and leaves selectedConnection unchanged;
     * a null list throws from the for-each.
     */
    private boolean findDefaultConnection(List<ConnectionInfoModel> connectionInfoModels) {
        boolean found = false;
        for (ConnectionInfoModel connectionInfoModel : connectionInfoModels) {
            if (connectionInfoModel.isIs_default_login_profile()) {
                found = true;
                selectedConnection = connectionInfoModel;
                break;
            }
        }
        return found;
    }

    /**
     * Enters a connection. A connection that is offline and was the last one logged in has its
     * timestamp refreshed and goes straight to the dashboard. One that is offline and not last
     * logged goes to FetchDataActivity, or to SubProfileActivity when sub-profiles exist and a
     * default is set. An online connection goes to the dashboard or that same sub-profile screen.
     * Example: updated 2 hours ago goes to the dashboard; never updated and not last logged goes
     * to FetchDataActivity.
     */
    private void goNext(ConnectionInfoModel item) {
        if (item != null) {
            Log.e(LOG_TAG, "goNext: called............1" + item.toString());

            if (activity.isSettingsMode) {
                Log.e(LOG_TAG, "goNext: called............2");
                MyApplication.getInstance().getPrefManager().setOpenedFromSettings(true);
            }
            Log.e(LOG_TAG, "goNext: called............3");
            // The save runs in the background and is not waited on; a second save below stores the
            // refreshed timestamp.
            saveConnection(item);

            boolean isSync = !item.isOnline();

            Log.e(LOG_TAG, "goNext: called............4" + isSync);

            if (isSync) {
                Log.e(LOG_TAG, "goNext: called............5");
                if (item.isLast_login()) {
                    item.setLast_live_updated_time(System.currentTimeMillis());
                    saveConnection(item);
                    Log.e(LOG_TAG, "goNext: called............6");
                    Intent intent = new Intent(activity, DashBoardActivity.class);
                    intent.putExtra("connectionInfoModel", item);
                    startActivity(intent);
                } else {
                    Log.e(LOG_TAG, "goNext: called............7");
                    // findDefaultConnection replaces selectedConnection with the default, so
                    // SubProfileActivity receives the default connection rather than necessarily
                    // item.
                    if (CommonUtils.isSubUserProfile(remoteConfig) && findDefaultConnection(connections)) {
                        activity.startActivity(new Intent(activity, SubProfileActivity.class)
                                .putExtra("connectionInfoModel", selectedConnection)
                                .putExtra("is_logout_or_switch_p", activity.logoutOrSwitch)
                        );
                        requireActivity().finish();
                    } else {
                        openFetchData(item);
                    }
                    // openFetchData finishes the host itself after its background step, so this
                    // path returns before the finish at the end.
                    return;
                }
            } else {
                Log.e(LOG_TAG, "goNext: called............8");
                if (CommonUtils.isSubUserProfile(remoteConfig) && findDefaultConnection(connections)) {
                    activity.startActivity(new Intent(activity, SubProfileActivity.class)
                            .putExtra("connectionInfoModel", selectedConnection)
                            .putExtra("is_logout_or_switch_p", activity.logoutOrSwitch)
                    );
                    requireActivity().finish();
                    return;
                } else {
                    Intent intent = new Intent(activity, DashBoardActivity.class);
                    intent.putExtra("connectionInfoModel", item);
                    startActivity(intent);
                }
            }
            activity.finish();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void openFetchData(ConnectionInfoModel item) {
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                AppUtils.log("previouslyFavourite123_login123_model", String.valueOf(item));
                AppUtils.log("previouslyFavourite123_login123_", String.valueOf(AppDatabase.getInstance(activity).getFavourites(item.getUid()).size()));
                AppDatabase.getInstance(activity).markLastLogged(item);
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Intent intent = new Intent(activity, FetchDataActivity.class);
                intent.putExtra("connectionInfoModel", item);
                startActivity(intent);
                activity.finish();
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void saveConnection(ConnectionInfoModel item) {
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                AppDatabase.getInstance(activity).updateConnection(item);
                return null;
            }
        }.execute();
    }

    /**
     * Called after the one-second delay from setupRecycler to swap the spinner for the grid.
     */
    private void showConnections() {
        progressBar.setVisibility(View.GONE);
        connectionsGrid.setVisibility(View.VISIBLE);
    }

    /**
     * The host is finished so that going back from the login screen does not return here.
     */
    private void openCustomLogin() {
        Intent intent = new Intent(activity, CustomLoginActivity.class);
        startActivity(intent);
        activity.finish();
    }

    /**
     * Under a sub-user profile a tapped connection goes straight to SubProfileActivity with no
     * account check. Otherwise a portal is verified through accountCheckCallback and other types
     * go to goNext. A missing selection shows the unknown-error toast.
     */
    private void handleConnectionClick(int position) {
        if (selectedConnection != null) {
            if (CommonUtils.isSubUserProfile(remoteConfig)) {
                Log.e(LOG_TAG, "handleConnectionClick: sub user availbel");
                activity.startActivity(new Intent(activity, SubProfileActivity.class)
                        .putExtra("connectionInfoModel", selectedConnection)
                        .putExtra("is_logout_or_switch_p", activity.logoutOrSwitch)
                );
                requireActivity().finish();
            } else {

                if (selectedConnection.getType().equals("portal")) {
                    String domainUrl = selectedConnection.getDomain_url() + "/player_api.php";
                    AppUtils.log("auth1234_", domainUrl);
                    new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, domainUrl, null, accountCheckCallback).execute();
                } else {
                    goNext(selectedConnection);
                }
            }
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.str_error_unknown), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the remote endpoint to delete the entry identified by userid, type and url. The local
     * deletion is started from onSuccess and does not depend on the parsed error or status.
     */
    private HttpCallback deleteCallback = new HttpCallback() {

        public boolean hasError;
        public OnlineUserModel userInfo;
        public String status = "";
        private ProgressDialog progressDialog;

        @Override
        public void onStart() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.str_deleting));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public RequestBody getRequestBody() {
            // deleteType and deleteDomainUrl must already be set by onPopupItemSelected before
            // this request starts.
            return new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("userid", onlineUser.getUserId())
                    .addFormDataPart("type", deleteType)
                    .addFormDataPart("url", deleteDomainUrl)
                    .build();
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject responseJson = new JSONObject(response);
                if (responseJson.has("error")) {
                    hasError = responseJson.getBoolean("error");
                }

                if (responseJson.has("status")) {
                    status = responseJson.getString("status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String message, int errorType) {
            // A failure only shows the message; no local deletion is started from this path.
            if (progressDialog != null) progressDialog.dismiss();
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onStream(@Nullable InputStream is) {
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public void onSuccess() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The local row is removed and the list reloaded once the remote call has finished.
            deleteConnectionLocally();
        }
    };
}
