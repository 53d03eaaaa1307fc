/*
 * Drives a login screen that turns a username and password into an M3U playlist connection, stores
 * it in AppDatabase and hands it to the next activity. When the view is created, bindViews wires
 * the widgets and prefills saved credentials. loadRemoteConfig then copies the DNS list from the
 * remote config and, when the settings say a user is logged in, runs ConnectionCheckTask to reuse
 * a stored connection through an HTTP request. A manual login instead runs PlaylistLoginTask,
 * which clears stored data and saves a new playlist built from the first DNS URL. Both paths end
 * in proceedWithConnection, and they share currentConnection, username, password, currentDnsIndex
 * and totalDnsCount.
 */
package app.live.classic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.SplashActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.DnsModel;
import com.purple.iptv.player.models.OnlineUserModel;
import com.purple.iptv.player.models.RemoteConfigModel;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.common.CommonUtils;
import app.database.AppDatabase;
import app.util.AppUtils;
import app.network.callback.HttpCallback;
import app.network.task.BackgroundTask;
import app.network.task.HttpRequestTask;
import app.network.config.ConfigDownloader;
import org.jetbrains.annotations.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.RequestBody;

public class M3uLoginFragment extends Fragment implements View.OnClickListener {

    private static final String PARAM1_KEY = "param1";
    private static final String PARAM2_KEY = "param2";
    private static final String TAG = "M3uLoginFragment";
    private String param1;
    private String param2;

    private EditText userNameInput;
    private EditText passwordInput;
    private TextView loginButton;

    private TextView rememberText;
    private ProgressBar loginProgress;
    private FragmentActivity parentActivity;
    private RemoteConfigModel remoteConfig;

    private AsyncTask<Void, Void, Integer> loginTask;
    /**
     * Count of failed attempts; the request callbacks compare it with totalDnsCount to decide when
     * to stop waiting and restore the login form.
     */
    private int currentDnsIndex = 0;
    /**
     * Number of attempts a login may make before giving up: the dnsList size on manual login, and
     * 1 on automatic login.
     */
    private int totalDnsCount;
    public LinearLayout rememberToggle;
    private ConnectionInfoModel currentConnection;
    private String username;
    private String password;
    /**
     * Flipped by the remember text and toggle clicks, always equal to rememberToggle's selected
     * state, from which proceedWithConnection decides what to persist.
     */
    private boolean rememberMe = true;
    private long expireDate;
    /**
     * Together with the next three fields, these are fixed defaults copied into every playlist
     * saved by saveM3uPlaylist.
     */
    private String vodUrl = "";
    private String epgMode = "Normal";
    private String epgOffset = "0";
    private String groupNumbering = "Yes";
    private LinearLayout mainLayout;

    private ProgressBar mainProgress;
    /**
     * Copy of the remote config's DNS array. Only its first entry is used as the login host, while
     * its size sets totalDnsCount.
     */
    private ArrayList<DnsModel> dnsList;

    private String tempString1;
    private String tempString2;
    private String tempString3;
    private ImageView logoView;
    private AppCompatCheckBox rememberCheckBox;
    private OnlineUserModel onlineUser;


    /**
     * Packs both values into the argument bundle under PARAM1_KEY and PARAM2_KEY, which onCreate reads
     * back into param1 and param2.
     */
    public static M3uLoginFragment newInstance(String param1, String param2) {
        M3uLoginFragment fragment = new M3uLoginFragment();
        Bundle args = new Bundle();
        args.putString(PARAM1_KEY, param1);
        args.putString(PARAM2_KEY, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentActivity = getActivity();
        // Arguments are optional; without them param1 and param2 stay null.
        if (getArguments() != null) {
            param1 = getArguments().getString(PARAM1_KEY);
            param2 = getArguments().getString(PARAM2_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: bindViews must run before loadRemoteConfig, because the config path loads
        // into logoView and may start ConnectionCheckTask, which uses mainProgress and mainLayout.
        View view = inflater.inflate(com.pml.media.player.R.layout.fragment_xstream_login, container, false);
        bindViews(view);
        loadRemoteConfig();
        setupRefreshDnsButton(view);
        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
        if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
            loginTask.cancel(true);
        }
    }

    private void setupRefreshDnsButton(View view) {
        if (view != null) {
            view.findViewById(com.pml.media.player.R.id.btnRefreshDns).setOnClickListener(this::refreshDns);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Login continues only when validateInputs passes. currentConnection is cleared so that
        // proceedWithConnection sees only the model that PlaylistLoginTask saves.
        if (id == com.pml.media.player.R.id.btn_login && validateInputs()) {
            currentConnection = null;
            username = userNameInput.getText().toString();
            password = passwordInput.getText().toString();
            // With no DNS entries nothing happens: no task starts and no message is shown.
            // Otherwise only the first entry's URL is used, although totalDnsCount records the
            // full list size.
            if (dnsList != null && dnsList.size() > 0) {
                totalDnsCount = dnsList.size();
                currentDnsIndex = 0;
                String url = dnsList.get(0).getmUrl();
                AppUtils.log(TAG + "_auth1234_", url);
                new PlaylistLoginTask(url).execute();
            }
        }

    }

    /**
     * Builds the callback for the automatic-login request started by ConnectionCheckTask. A
     * success with no jsonError continues with currentConnection. Every failure increments
     * currentDnsIndex, and only when it reaches totalDnsCount are the form and button restored and
     * the error shown.
     */
    private HttpCallback buildPlaylistCallback(String url) {
        return new HttpCallback() {
            public String jsonError = null;
            public String message = null;
            private boolean cancelled = false;

            @Override
            public void onStream(@Nullable InputStream inputStream) {

            }

            @Override
            public void onStart() {
                // Hides the login button while the request runs and moves focus to the progress
                // bar.
                loginButton.setVisibility(View.GONE);
                loginProgress.setVisibility(View.VISIBLE);
                loginProgress.requestFocus();
            }

            @Nullable
            @Override
            public HashMap<String, String> getHeaders() {
                return null;
            }

            @Nullable
            @Override
            public RequestBody getRequestBody() {
                return null;
            }

            @Override
            public void onSuccess() {
                AppUtils.log(TAG + "onSuccess", "onSuccess");
                AppUtils.log(TAG + "json_error", String.valueOf(jsonError));

                if (jsonError == null) {
                    AppUtils.log(TAG + "currentlySelectedConnectionModel", String.valueOf(currentConnection));
                    proceedWithConnection(currentConnection);
                }
                // Failure handling
                else {
                    // Example: with totalDnsCount 1 and currentDnsIndex starting at 0, the first
                    // failure makes the index 1, equal to the total, so the views are reset and
                    // the toast shows.
                    currentDnsIndex++;
                    AppUtils.log(TAG + "current_dns_number", String.valueOf(currentDnsIndex));
                    AppUtils.log(TAG + "total_dns_count", String.valueOf(totalDnsCount));
                    if (currentDnsIndex == totalDnsCount) {
                        mainLayout.setVisibility(View.VISIBLE);
                        mainProgress.setVisibility(View.GONE);
                        loginButton.setVisibility(View.VISIBLE);
                        loginProgress.setVisibility(View.GONE);
                        loginButton.requestFocus();
                        Toast.makeText(parentActivity, jsonError, Toast.LENGTH_LONG).show();
                        jsonError = null; // Reset after showing error
                    }
                }
            }

            @Override
            public void onResponse(String response) {
                if (!response.trim().startsWith("#EXTM3U")) {
                    jsonError = parentActivity.getString(com.pml.media.player.R.string.fetch_refused);
                }
            }

            @Override
            public void onError(String error, int code) {
                AppUtils.log(TAG + "onSuccess", "onError");
                AppUtils.log(TAG + "error", String.valueOf(error));
                currentDnsIndex++;
                AppUtils.log(TAG + "current_dns_number", String.valueOf(currentDnsIndex));
                AppUtils.log(TAG + "total_dns_count", String.valueOf(totalDnsCount));
                // Until the count reaches totalDnsCount the progress views stay as they are. With
                // the totalDnsCount of 1 set by ConnectionCheckTask, the first error restores
                // mainLayout and the button and shows the error text.
                if (currentDnsIndex == totalDnsCount) {
                    mainLayout.setVisibility(View.VISIBLE);
                    mainProgress.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    loginProgress.setVisibility(View.GONE);
                    loginButton.requestFocus();
                    Toast.makeText(parentActivity, error, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    // region Remote Config + DNS Handling
    private void loadRemoteConfig() {
        // With no remote config, dnsList stays null, so the login button does nothing and no
        // automatic check runs. dnsList is rebuilt on every call, so a rerun from refreshDns
        // replaces the list rather than appending to it.
        remoteConfig = MyApplication.getRemoteConfig();
        if (remoteConfig != null) {
            CommonUtils.loadImage(parentActivity, "app_logo", logoView, com.pml.media.player.R.drawable.logo_wide);
            dnsList = new ArrayList<>();
            dnsList.addAll(remoteConfig.getDnsArray());
            AppUtils.log("dnsarray123_", String.valueOf(remoteConfig.getDnsArray()));
            // Automatic login is attempted only when the settings already mark a user as logged
            // in, a flag that proceedWithConnection sets.
            if (MyApplication.getInstance().getPrefManager().isAutoLoginEnabled())
                new ConnectionCheckTask().execute();
        }
    }

    /**
     * Checks stored connections off the main thread and, if the last one matches the first
     * configured DNS, logs in with it automatically. onPreExecute hides the form behind
     * mainProgress, and onPostExecute either starts the request or shows the form again.
     */
    public class ConnectionCheckTask extends BackgroundTask<Void, Void> {
        /**
         * Ends up holding the last connection the loop visited, or null when the database returns
         * none.
         */
        public ConnectionInfoModel checkedConnection = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            mainProgress.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground(Void... params) {
            List<ConnectionInfoModel> mConnectionsList = new ArrayList<>();
            mConnectionsList = AppDatabase.getInstance(parentActivity).getAllConnections();
            AppUtils.log(TAG + "mConnectionsList", String.valueOf(mConnectionsList));

            if (mConnectionsList != null && mConnectionsList.size() > 0) {
                AppUtils.log(TAG + "size", String.valueOf(mConnectionsList.size()));
                for (int i = 0; i < mConnectionsList.size(); i++) {
                    // Every connection gets its online flag, but only the last one stays in
                    // checkedConnection. Example: an update 5 hours ago gives 18,000,000 ms, below
                    // 43,200,000, so it is online; a stored time of -1 is always offline.
                    checkedConnection = mConnectionsList.get(i);
                    // Connections updated within the last 12 hours count as online
                    if ((checkedConnection.getLast_live_updated_time() != -1) && (System.currentTimeMillis() - checkedConnection.getLast_live_updated_time() < 3600 * 1000 * 12))
                        checkedConnection.setOnline(true);
                    else
                        checkedConnection.setOnline(false);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AppUtils.log(TAG + "model", String.valueOf(checkedConnection));
            if (checkedConnection != null) {
                AppUtils.log(TAG + "dnsArray", String.valueOf(dnsList));
                // Reuse requires the stored domain URL to contain the first DNS URL as a
                // substring; any other connection falls through to showing the form.
                if (dnsList != null && dnsList.size() > 0 && checkedConnection.getDomain_url().contains(dnsList.get(0).getmUrl())) {
                    currentConnection = checkedConnection;
                    username = checkedConnection.getUsername();
                    password = checkedConnection.getPassword();
                    // Only one host is tried on this path, so a single failure in the callback
                    // ends the attempt and restores the form.
                    totalDnsCount = 1;
                    currentDnsIndex = 0;
                    String url = checkedConnection.getDomain_url();
                    AppUtils.log(TAG + "auth1234_", url);
                    // The request goes to the stored domain URL itself. The result arrives in
                    // buildPlaylistCallback, which continues with the currentConnection set just
                    // above.
                    new HttpRequestTask(parentActivity, HttpRequestTask.REQUEST_GET, url, null, buildPlaylistCallback(checkedConnection.getDomain_url())).execute();
                    // Returning here keeps mainLayout hidden; the callback shows it again on
                    // failure, and proceedWithConnection finishes parentActivity on success.
                    return;
                }
            }
            AppUtils.log(TAG + "return", "return");
            mainLayout.setVisibility(View.VISIBLE);
            mainProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Runs a manual login. onPreExecute hides the button, then a worker thread clears the database
     * and saves a new playlist for url, and onPostExecute continues with the saved connection on
     * the main thread. No request to url is made in this task.
     */
    public class PlaylistLoginTask extends BackgroundTask<Void, Void> {
        public String url = "";

        public PlaylistLoginTask(String url) {
            this.url = url;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            loginButton.setVisibility(View.GONE);
            loginProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... params) {
            // Order: clearData runs before saveM3uPlaylist, and saveM3uPlaylist assigns the
            // currentConnection that onPostExecute reads.
            AppDatabase.getInstance(parentActivity).clearData();
            saveM3uPlaylist(url);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // saveM3uPlaylist marks its model offline, so this path always ends in
            // openFetchDataActivity.
            proceedWithConnection(currentConnection);
        }
    }

    // endregion

    private void bindViews(View view) {
        userNameInput = view.findViewById(com.pml.media.player.R.id.et_user_name);
        passwordInput = view.findViewById(com.pml.media.player.R.id.et_password);
        loginButton = view.findViewById(com.pml.media.player.R.id.btn_login);
        rememberText = view.findViewById(com.pml.media.player.R.id.txt_remember);
        loginProgress = view.findViewById(com.pml.media.player.R.id.progress_login);
        mainProgress = view.findViewById(com.pml.media.player.R.id.progress_main);
        mainLayout = view.findViewById(com.pml.media.player.R.id.ll_main_data);
        logoView = view.findViewById(com.pml.media.player.R.id.app_logo);
        rememberToggle = view.findViewById(com.pml.media.player.R.id.sf_linear);
        rememberCheckBox = view.findViewById(com.pml.media.player.R.id.cb_rememberme);

        // Prefills the fields from settings. These hold the values proceedWithConnection stored
        // when remembering was on, or empty strings when it was off.
        userNameInput.setText(MyApplication.getInstance().getPrefManager().getSavedUsername());
        passwordInput.setText(MyApplication.getInstance().getPrefManager().getSavedPassword());
        onlineUser = MyApplication.getInstance().getPrefManager().getOnlineUser();

        rememberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips rememberMe and mirrors it in the checkbox and in rememberToggle, which
                // proceedWithConnection reads.
                rememberMe = !rememberMe;
                rememberCheckBox.setChecked(rememberMe);
                rememberToggle.setSelected(rememberMe);
            }
        });

        loginButton.setOnClickListener(this);

        rememberToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected state is what makes proceedWithConnection save the credentials.
                if (rememberToggle.isSelected()) {
                    rememberToggle.setSelected(false);
                    rememberMe = false;
                } else {
                    rememberToggle.setSelected(true);
                    rememberMe = true;
                }
                rememberCheckBox.setChecked(rememberMe);

            }
        });

        // A non-empty saved username means the credentials were remembered last time, so the
        // toggle starts selected and the next login saves them again.
        if (!MyApplication.getInstance().getPrefManager().getSavedUsername().equals("")) {
            rememberToggle.setSelected(true);
            rememberMe = true;
        } else {
            rememberToggle.setSelected(false);
            rememberMe = false;
        }
        rememberCheckBox.setChecked(rememberMe);
    }

    /**
     * Checks run in order and stop at the first failure, setting an error on that field: empty
     * username, empty password, space in username, then space in password. Example: username "a b"
     * with password "x" passes the first two checks and fails the third. Both values go URL-encoded
     * into URL paths in buildM3uUrl and buildEpgUrl.
     */
    private boolean validateInputs() {
        if (userNameInput.getText().toString().length() <= 0) {
            userNameInput.setError(parentActivity.getString(com.pml.media.player.R.string.login_enter_user_name));
            return false;
        } else if (passwordInput.getText().toString().length() <= 0) {
            passwordInput.setError(parentActivity.getString(com.pml.media.player.R.string.login_enter_password));
            return false;
        } else if (userNameInput.getText().toString().contains(" ")) {
            userNameInput.setError(parentActivity.getString(com.pml.media.player.R.string.login_enter_user_namevalid));
            return false;
        } else if (passwordInput.getText().toString().contains(" ")) {
            passwordInput.setError(parentActivity.getString(com.pml.media.player.R.string.login_enter_pass_valid));
            return false;
        }
        return true;
    }

    /**
     * Downloads the main config again from remoteConfig's main_config_url and rebuilds the DNS
     * list. onResponse decodes the body and replaces remoteConfig's DNS array in memory. onSuccess
     * serialises remoteConfig to settings, reads it back and reruns loadRemoteConfig, so dnsList
     * and the logo reflect the new data.
     */
    private void refreshDns(View view) {
        new ConfigDownloader().fetchConfig(requireContext(), remoteConfig.getMain_config_url(), new HttpCallback() {

            @Override
            public void onStart() {

            }

            @Nullable
            @Override
            public HashMap<String, String> getHeaders() {
                return null;
            }

            @Nullable
            @Override
            public RequestBody getRequestBody() {
                return null;
            }

            @Override
            public void onSuccess() {
                Toast.makeText(requireContext(), "DNS Refreshed Successfully", Toast.LENGTH_SHORT).show();
                // Whatever DNS list remoteConfig holds at this point is what gets persisted, so
                // the list parsed in onResponse is saved only if onResponse ran first.
                MyApplication.getInstance().getPrefManager().setRemoteConfigJson(new Gson().toJson(remoteConfig));
                remoteConfig = MyApplication.getRemoteConfig();
                loadRemoteConfig();
            }


            @Override
            public void onStream(@Nullable InputStream inputStream) {

            }

            @Override
            public void onResponse(@Nullable String response) {
                if (remoteConfig != null) {
                    long encryptionLevel = remoteConfig.getEnc_level();
                    // Decoding is skipped for a null or empty body, or when enc_level is -1.
                    if (response != null && !response.equalsIgnoreCase("") && encryptionLevel != -1) {
                        // The raw body is stored before any decoding.
                        SplashActivity.storeConfig(response, requireContext());
                        try {
                            // The config is Base64-encoded enc_level times
                            for (int i = 0; i < encryptionLevel; i++) {
                                // Example: with enc_level 2 the text is decoded twice, each pass
                                // treating the previous result as Base64 and reading the bytes as
                                // UTF-8.
                                byte[] decodedBytes = Base64.decode(response, Base64.DEFAULT);
                                response = new String(decodedBytes, StandardCharsets.UTF_8);
                            }
                            AppUtils.log("config123_" + "ssss", response);
                            JSONObject configObject = new JSONObject(response);
                            // Only an app_dns value that is a JSON array replaces the DNS list; a
                            // missing key or another type leaves the old list. Entries without a
                            // url are dropped, and a missing dns_title becomes an empty title.
                            if (configObject.has("app_dns")) {
                                if (configObject.get("app_dns") instanceof JSONArray) {
                                    JSONArray dnsJsonArray = configObject.getJSONArray("app_dns");
                                    ArrayList<DnsModel> fetchedDnsList = new ArrayList<>();
                                    if (dnsJsonArray != null) {
                                        for (int j = 0; j < dnsJsonArray.length(); j++) {
                                            JSONObject dnsObject = dnsJsonArray.getJSONObject(j);
                                            if (dnsObject.has("url")) {
                                                DnsModel dnsModel =
                                                        new DnsModel.Builder()
                                                                .withDnsTitle(
                                                                        dnsObject.has("dns_title")
                                                                                ? dnsObject.getString("dns_title")
                                                                                : ""
                                                                )
                                                                .withUrl(
                                                                        dnsObject.getString("url")
                                                                )
                                                                .build();
                                                // Add the DnsModel object to your dns list
                                                fetchedDnsList.add(dnsModel);
                                            }
                                        }
                                    }
                                    // An array with no usable entries still replaces the list with
                                    // an empty one, after which the login button does nothing.
                                    remoteConfig.setDnsArray(fetchedDnsList);
                                }
                            }
                        } catch (Exception e) {
                            // Any decode or parse error fails the refresh (onError instead of
                            // onSuccess), and remoteConfig keeps the DNS list it had at that point.
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                    }
                }
            }

            @Override
            public void onError(@Nullable String error, int code) {
                Toast.makeText(requireContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        }, null);
    }

    // ==================== PLAYLIST MANAGEMENT ====================

    @SuppressLint("StaticFieldLeak")
    private void saveConnection(ConnectionInfoModel connection) {
        // Writes the model through updateConnection in a background task; proceedWithConnection
        // does not wait for it before navigating.
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                AppDatabase.getInstance(parentActivity).updateConnection(connection);
                return null;
            }
        }.execute();
    }

    private void saveM3uPlaylist(String dns) {
        // Called on PlaylistLoginTask's worker thread. The uid is read back by the name M3U and
        // the M3U URL and set on currentConnection, which proceedWithConnection later passes to
        // saveConnection.
        ConnectionInfoModel model = new ConnectionInfoModel();
        model.setFriendly_name("M3U");
        model.setDomain_url(AppUtils.normalizeUrl(buildM3uUrl(dns)));
        model.setEpg_url(buildEpgUrl(dns));
        model.setVod_url(vodUrl);
        model.setType("playlist");
        model.setEpg_mode(epgMode);
        model.setEpg_offset(epgOffset);
        model.setGroup_channel_numbering(groupNumbering);
        // Marked offline, so proceedWithConnection routes this playlist to FetchDataActivity.
        model.setOnline(false);
        model.setExpire_date(expireDate);

        currentConnection = model;

        AppDatabase.getInstance(parentActivity).insertConnection(currentConnection);
        long playlistId = AppDatabase.getInstance(parentActivity).getConnectionId("M3U", buildM3uUrl(dns));
        currentConnection.setUid(playlistId);
    }

    private ConnectionInfoModel createPortalConnection(String dns) {
        ConnectionInfoModel model = new ConnectionInfoModel();
        model.setFriendly_name(parentActivity.getString(com.pml.media.player.R.string.app_name));
        model.setDomain_url(AppUtils.normalizeUrl(dns));
        model.setUsername(username);
        model.setPassword(password);
        model.setType("portal");
        model.setEpg_mode("0");
        model.setEpg_offset("0");
        model.setGroup_channel_numbering("0");
        model.setOnline(false);
        model.setExpire_date(expireDate);

        AppDatabase.getInstance(parentActivity).insertConnection(model);
        return model;
    }

    private String buildEpgUrl(String dns) {
        // Example: dns D, username u and password p give D/live/xml/maxx-u-p.xml. Both values are
        // URL-encoded, so a "/", "?" or "#" in them stays part of the name.
        return dns + "/live/xml/maxx-" + Uri.encode(username) + "-" + Uri.encode(password) + ".xml";
    }

    private String buildM3uUrl(String dns) {
        // Example: the same inputs give D/live/maxx-u-p.m3u. This raw form is also the key
        // saveM3uPlaylist uses to look up the uid.
        return dns + "/live/maxx-" + Uri.encode(username) + "-" + Uri.encode(password) + ".m3u";
    }

    // ==================== NAVIGATION ====================

    private void proceedWithConnection(ConnectionInfoModel model) {
        // The common end of both login paths. Credentials are saved trimmed when rememberToggle is
        // selected and cleared otherwise.
        if (rememberToggle.isSelected()) {
            MyApplication.getInstance().getPrefManager().setSavedUsername(userNameInput.getText().toString().trim());
            MyApplication.getInstance().getPrefManager().setSavedPassword(passwordInput.getText().toString().trim());
        } else {
            MyApplication.getInstance().getPrefManager().setSavedUsername("");
            MyApplication.getInstance().getPrefManager().setSavedPassword("");
        }
        // Set before the null check, so a later loadRemoteConfig tries automatic login even when
        // no model was passed. A null model ends here with no navigation and the progress views
        // left as they are.
        MyApplication.getInstance().getPrefManager().setLoggedIn(true);
        AppUtils.log(TAG + "goNext", "goNext");
        AppUtils.log(TAG + "goNext_model", String.valueOf(model));
        if (model != null) {
            saveConnection(model);
            // Offline connections go through openFetchDataActivity to load data first. Online ones
            // open the dashboard directly; in this file only ConnectionCheckTask marks connections
            // online.
            if (!model.isOnline()) {
                openFetchDataActivity(model);
            } else {
                Intent intent = new Intent(parentActivity, DashBoardActivity.class);
                intent.putExtra("connectionInfoModel", model);
                startActivity(intent);
                parentActivity.finish();
            }
        }

    }

    @SuppressLint("StaticFieldLeak")
    private void openFetchDataActivity(final ConnectionInfoModel connection) {
        // markLastLogged runs off the main thread first. Only after it finishes is
        // FetchDataActivity started with the model under connectionInfoModel and parentActivity
        // finished.
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                AppDatabase.getInstance(parentActivity).markLastLogged(connection);
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Intent intent = new Intent(parentActivity, FetchDataActivity.class);
                intent.putExtra("connectionInfoModel", connection);
                startActivity(intent);
                parentActivity.finish();
            }
        }.execute();
    }
}
