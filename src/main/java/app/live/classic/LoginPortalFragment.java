/*
 * Adds a playlist by logging in to a server with a name, username, password and server address.
 * The login runs through checkDuplicateAndSave, then requestLogin, then xstreamCallback.
 * checkDuplicateAndSave rejects a friendly name that is already stored. requestLogin builds the
 * player_api.php address and follows redirects. xstreamCallback sends the credentials, parses
 * user_info and server_info, and writes the connection and its user info to AppDatabase when the
 * account is Active. When a stored online user and the activity's remote config exist,
 * onlineCallback then posts the playlist to the online list before the playlist tab is shown. The
 * fields url, username, password, friendlyName and expireDate carry data from one step to the
 * next.
 */
package app.live.classic;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.PlaylistLoginActivity;
import com.purple.iptv.player.activities.SplashActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.DnsModel;
import com.purple.iptv.player.models.OnlineUserModel;
import com.purple.iptv.player.models.RemoteConfigModel;
import com.purple.iptv.player.models.XstreamUserInfoModel;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.database.AppDatabase;
import app.util.AppUtils;
import app.network.callback.HttpCallback;
import app.network.task.BackgroundTask;
import app.network.task.HttpRequestTask;
import app.network.config.ConfigDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

import org.jetbrains.annotations.Nullable;

/**
 * Handles clicks on the login and show-playlist buttons itself. The remember row and the DNS
 * refresh button use method references instead.
 */
public class LoginPortalFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "LoginPortalFragment";
    /**
     * Bundle keys under which newInstance stores its two arguments and under which onCreate reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String param1;
    private String param2;

    /**
     * Host activity, set in onCreate by a cast. Attaching the fragment to any other activity type
     * makes that cast throw ClassCastException.
     */
    private PlaylistLoginActivity activity;
    /**
     * Read in the constructor, again in bindViews, and again after a DNS refresh. It decides
     * whether the default-profile row is shown and supplies the config URL and enc_level.
     */
    private RemoteConfigModel remoteConfig;

    private EditText nameInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText urlInput;
    private TextView loginButton;
    private TextView showPlaylistButton;
    private TextView rememberText;
    private TextView headerTitle;
    private ProgressBar progressBar;

    private LinearLayout defaultProfileLayout;
    private LinearLayout profileSelectionLayout;
    private LinearLayout topScrollLayout;

    /**
     * Set from the inputs in requestLogin's onPostExecute. They are read later by
     * addPlaylistToLocalDatabase and by onlineCallback's request body. url is rewritten several
     * times on the way.
     */
    private String friendlyName;
    private String username;
    private String password;
    private String url;

    /**
     * Settings saved with each connection. requestLogin resets the first three to these same
     * values before every login.
     */
    private String epgMode = "Normal";
    private String epgOffset = "0";
    private String groupChannelNumbering = "Yes";
    /**
     * Stays -1 unless the login reply has exp_date as a string, which is then parsed as a number.
     */
    private long expireDate = -1;

    /**
     * Stored online user. When it has a user id, a successful login is also posted to the online
     * list URL.
     */
    private OnlineUserModel onlineUser;

    /**
     * Puts the arguments in a Bundle so that they survive the framework recreating the fragment.
     */
    public static LoginPortalFragment newInstance(String title, String param2) {
        LoginPortalFragment fragment = new LoginPortalFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, title);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor for recreation. The config is read here so
     * it is set before any view exists.
     */
    public LoginPortalFragment() {
        remoteConfig = MyApplication.getRemoteConfig();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (PlaylistLoginActivity) getActivity();
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_portal_fragment, container, false);
        bindViews(view);
        // The online user is re-read every time the view is created, so a user saved in the
        // meantime is picked up.
        loadOnlineUser();
        setupDnsRefresh(view);
        return view;
    }

    private void loadOnlineUser() {
        onlineUser = MyApplication.getInstance().getPrefManager().getOnlineUser();
    }

    private void bindViews(View view) {
        remoteConfig = MyApplication.getRemoteConfig();
        nameInput = view.findViewById(R.id.et_xstream_name);
        usernameInput = view.findViewById(R.id.et_xstream_username);
        passwordInput = view.findViewById(R.id.et_xstream_password);
        urlInput = view.findViewById(R.id.et_xstream_url);
        loginButton = view.findViewById(R.id.btn_xstream_login);
        showPlaylistButton = view.findViewById(R.id.btn_xstream_show_playlist);
        progressBar = view.findViewById(R.id.progress_xstream);
        defaultProfileLayout = view.findViewById(R.id.ll_default_profile_selection);
        profileSelectionLayout = view.findViewById(R.id.sf_linear);
        topScrollLayout = view.findViewById(R.id.ll_top_scroll);
        rememberText = view.findViewById(R.id.txt_remember);
        headerTitle = view.findViewById(R.id.txt_header_title);

        // Gives the header the initial focus instead of the first input field.
        headerTitle.requestFocus();
        loginButton.setOnClickListener(this);
        showPlaylistButton.setOnClickListener(this);

        // The row shows only when multi_profile_auto_login is "true". The text and the row both
        // toggle one selected state, and that state later marks the new connection as the default.
        if (isMultiProfileAutoLogin(remoteConfig)) {
            defaultProfileLayout.setVisibility(View.VISIBLE);
            rememberText.setOnClickListener(this::onRememberClick);
            profileSelectionLayout.setOnClickListener(this::onProfileSelectionClick);
        } else {
            defaultProfileLayout.setVisibility(View.GONE);
        }
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_xstream_login:
                // A failed check leaves an error on the first bad field, and no request is sent.
                if (validateInputs()) {
                    checkDuplicateAndSave();
                }
                break;
            case R.id.btn_xstream_show_playlist:
                openPlaylistScreen();
                break;
        }
    }

    /**
     * Loads every stored connection in doInBackground. onPostExecute then compares each friendly
     * name with the typed name, ignoring case. A match stops the flow with a field error and a
     * toast; for example, a stored "Home" blocks a typed "home". A null or empty list goes
     * straight to requestLogin.
     */
    @SuppressLint("StaticFieldLeak")
    private void checkDuplicateAndSave() {
        new BackgroundTask<Void, Void>() {
            public List<ConnectionInfoModel> existingConnections;
            public ArrayList<String> friendlyNames;

            @Override
            public Void doInBackground(Void... args) {
                existingConnections = AppDatabase.getInstance(activity).getAllConnections();
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                
                if (existingConnections != null && !existingConnections.isEmpty()) {
                    friendlyNames = new ArrayList<>();
                    for (ConnectionInfoModel connection : existingConnections) {
                        friendlyNames.add(connection.getFriendly_name());
                    }
                    
                    if (friendlyNames != null && !friendlyNames.isEmpty()) {
                        boolean found = false;
                        for (String name : friendlyNames) {
                            if (name.equalsIgnoreCase(nameInput.getText().toString())) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            nameInput.setError(activity.getString(R.string.already_playlist_exist_error));
                            nameInput.requestFocus();
                            Toast.makeText(activity, "" + activity.getString(R.string.already_playlist_exist_error), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                requestLogin();
            }
        }.execute();
    }

    /**
     * Tells the host activity that the switch came from the login screen, then shows tab index 2.
     */
    private void openPlaylistScreen() {
        activity.fromLoginScreen = true;
        activity.showTab(2);
    }

    /**
     * Uses fields set in requestLogin and expireDate from the login reply, so it must run after
     * both. url here is the base address without /player_api.php, and it is normalized once more
     * before saving.
     */
    private void addPlaylistToLocalDatabase() {
        ConnectionInfoModel connection = new ConnectionInfoModel();
        connection.setFriendly_name(friendlyName);
        connection.setDomain_url(AppUtils.normalizeUrl(url));
        connection.setUsername(username);
        connection.setPassword(password);
        connection.setType("portal");
        connection.setEpg_mode(epgMode);
        connection.setEpg_offset(epgOffset);
        connection.setGroup_channel_numbering(groupChannelNumbering);
        connection.setOnline(false);
        connection.setExpire_date(expireDate);
        Log.e(TAG, "addPlaylistToLocalDatabase: " + (isMultiProfileAutoLogin(remoteConfig) && profileSelectionLayout.isSelected()));
        // The default flag is true only when the feature is on and the row is selected.
        connection.setIs_default_login_profile(isMultiProfileAutoLogin(remoteConfig) && profileSelectionLayout.isSelected());
        AppDatabase.getInstance(activity).insertConnection(connection);
    }

    private void setupDnsRefresh(View view) {
        if (view != null) {
            // The DNS refresh button is looked up in the same inflated view, so the layout must
            // contain btnRefreshDns.
            view.findViewById(R.id.btnRefreshDns).setOnClickListener(this::refreshDns);
        }
    }

    /**
     * Checks the fields in a fixed order and marks only the first failure. The order is: empty
     * name, empty or spaced username, spaced or empty password, then spaced or empty URL. For
     * example, a username "a b" together with an empty password reports only the username.
     */
    private boolean validateInputs() {
        if (nameInput.getText().toString().length() <= 0) {
            nameInput.setError(activity.getString(R.string.login_enter_friendly_name));
        } else if (usernameInput.getText().toString().length() <= 0) {
            usernameInput.setError(activity.getString(R.string.login_enter_user_name));
        } else if (usernameInput.getText().toString().contains(" ")) {
            usernameInput.setError(activity.getString(R.string.login_enter_user_namevalid));
        } else if (passwordInput.getText().toString().contains(" ")) {
            passwordInput.setError(activity.getString(R.string.login_enter_pass_valid));
        } else if (passwordInput.getText().toString().length() <= 0) {
            passwordInput.setError(activity.getString(R.string.login_enter_password));
        } else if (urlInput.getText().toString().contains(" ") || urlInput.getText().toString().length() <= 0) {
            urlInput.setError(activity.getString(R.string.login_enter_valid_url));
        } else {
            return true;
        }
        return false;
    }

    /**
     * Returns false for a null model or a null flag. Only the text "true", in any letter case such
     * as "TRUE", gives true.
     */
    public static boolean isMultiProfileAutoLogin(RemoteConfigModel model) {
        return model != null && model.getMulti_profile_auto_login() != null &&
                model.getMulti_profile_auto_login().equalsIgnoreCase("true");
    }

    /**
     * Allows one fallback GET after a status-5 error. Nothing in this class sets it back to false,
     * so later logins from the same fragment instance get no retry.
     */
    private boolean retryAttempted = false;
    /**
     * API URL of the latest login attempt. The retry URL is built from it.
     */
    private String portalApiUrl = "";

    @SuppressLint("StaticFieldLeak")
    private void requestLogin() {
        url = AppUtils.normalizeUrl(urlInput.getText().toString());
        if (!url.contains("http")) {
            url = "http://" + url;
        }
        url = url + "/player_api.php";
        new BackgroundTask<Void, Void>() {
            public String originalUrl;

            {
                // Captured when the task is built, before doInBackground rewrites url. A failed
                // redirect lookup can therefore fall back to it.
                originalUrl = url;
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // Hides the button so that a second login cannot start while this one runs.
                loginButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.requestFocus();
            }

            @Override
            public Void doInBackground(Void... voids) {
                try {
                    // Replaces url with the address reached after redirects. Any exception,
                    // including a malformed URL, restores the unresolved address.
                    url = LiveClassicFragment.resolveRedirects(new URL(url)).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    url = originalUrl;
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The inputs are read here, after the redirect lookup, not at click time.
                friendlyName = nameInput.getText().toString();
                username = usernameInput.getText().toString();
                password = passwordInput.getText().toString();
                epgMode = "Normal";
                epgOffset = "0";
                groupChannelNumbering = "Yes";
                String apiUrl = url.contains("/player_api.php") ? url : url + "/player_api.php";
                if (url.contains("/player_api.php")) {
                    url = url.replace("/player_api.php", "");
                }
                AppUtils.log("auth1234_" , apiUrl);
                portalApiUrl = apiUrl;
                // A POST whose credentials come from xstreamCallback's getRequestBody.
                new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, apiUrl, null, xstreamCallback).execute();
            }
        }.execute();
    }

    private void onRememberClick(View view) {
        // Flips the same selected state that onProfileSelectionClick flips.
        // addPlaylistToLocalDatabase and the default reset in xstreamCallback both read it.
        profileSelectionLayout.setSelected(!profileSelectionLayout.isSelected());
    }

    private void onProfileSelectionClick(View view) {
        profileSelectionLayout.setSelected(!profileSelectionLayout.isSelected());
    }

    /**
     * Fetches the main config. onResponse decodes it and replaces the DNS list on the current
     * remoteConfig. onSuccess saves that config as JSON in preferences, then reloads both the
     * config and the online user.
     */
    private void refreshDns(View view) {
        new ConfigDownloader().fetchConfig(requireContext(), remoteConfig.getMain_config_url(), new HttpCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(requireContext(), "DNS Refreshed Successfully", Toast.LENGTH_SHORT).show();
                // Saves the in-memory config, including any DNS list set in onResponse, then reads
                // it back through the application.
                MyApplication.getInstance().getPrefManager().setRemoteConfigJson(new Gson().toJson(remoteConfig));
                remoteConfig = MyApplication.getRemoteConfig();
                loadOnlineUser();
            }

            @Override
            public void onStart() {
            }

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
            public void onError(@Nullable String message, int code) {
                // Every failure shows the same fixed message; the code and message are not shown.
                Toast.makeText(requireContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(@Nullable String data) {
                if (remoteConfig != null) {
                    long encLevel = remoteConfig.getEnc_level();
                    // Empty data or an enc_level of -1 stops here, before anything is stored.
                    if (data == null || data.equalsIgnoreCase("") || encLevel == -1) {
                        return;
                    }
                    // The raw, still-encoded text is stored before it is decoded.
                    SplashActivity.storeConfig(data, requireContext());
                    try {
                        // The config is Base64-encoded enc_level times
                        String configData = data;
                        // With enc_level 2 the text is decoded twice, Base64 to Base64 and then to
                        // JSON. With 0 the data is parsed as it arrived.
                        for (int i = 0; i < encLevel; i++) {
                            byte[] decodedBytes = Base64.decode(configData, Base64.DEFAULT);
                            configData = new String(decodedBytes, StandardCharsets.UTF_8);
                        }
                        AppUtils.log("config123_ssss", configData);
                        JSONObject configJson = new JSONObject(configData);
                        // app_dns must be a JSON array. Any other type leaves the old DNS list in
                        // place.
                        if (configJson.has("app_dns") && configJson.get("app_dns") instanceof JSONArray) {
                            JSONArray dnsArray = configJson.getJSONArray("app_dns");
                            ArrayList<DnsModel> array = new ArrayList<>();
                            if (dnsArray != null) {
                                for (int i = 0; i < dnsArray.length(); i++) {
                                    JSONObject jsonObject = dnsArray.getJSONObject(i);
                                    // Entries without url are skipped. A missing dns_title becomes
                                    // an empty string.
                                    if (jsonObject.has("url")) {
                                        DnsModel model = new DnsModel.Builder()
                                                .withDnsTitle(jsonObject.has("dns_title") ? jsonObject.getString("dns_title") : "")
                                                .withUrl(jsonObject.getString("url"))
                                                .build();
                                        array.add(model);
                                    }
                                }
                            }
                            remoteConfig.setDnsArray(array);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Decode and parse errors are rethrown unchecked, so they leave onResponse
                        // instead of being swallowed.
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            public void onStream(@Nullable InputStream inputStream) {
            }
        }, null);
    }

    /**
     * Callback for the login request. onResponse parses the reply and saves the playlist, leaving
     * active and errorMessage for onSuccess to act on. The retry passes this same instance again,
     * so its fields carry over between attempts.
     */
    private HttpCallback xstreamCallback = new HttpCallback() {
        // Set to true only by an Active status, and never set back to false within this class.
        private boolean active;

        public String errorMessage = null;
        public String status = null;
        @Override
        public void onSuccess() {
            AppUtils.log("test123_", String.valueOf(errorMessage));

            // Success needs both no error message and an Active account. A null reply leaves both
            // unset, so a first attempt without a body takes the error branch.
            if (errorMessage == null && active) {
                // Posting online needs a stored user id and the activity's remote config.
                // Otherwise the playlist tab opens at once.
                if (onlineUser != null && onlineUser.getUserId() != null && activity.appRemoteConfig != null) {
                    AppUtils.log("online123_add_xstream", String.valueOf(activity.appRemoteConfig.getOnlineAddXstreamList()));
                    new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, activity.appRemoteConfig.getOnlineAddXstreamList(), null,
                            onlineCallback).execute();
                } else {
                    Toast.makeText(activity, "Playlist added successfully.", Toast.LENGTH_SHORT).show();
                    openPlaylistScreen();
                }
            } else {
                loginButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loginButton.requestFocus();
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                // Cleared so that the next attempt does not show an old message.
                errorMessage = null;
            }
        }

        @Override
        public void onStart() {
            loginButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.requestFocus();
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public RequestBody getRequestBody() {
            // Credentials go as multipart form fields. The retry GET builds them into the URL
            // instead.
            return new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("username", username)
                    .addFormDataPart("password", password)
                    .build();
        }

        @Override
        public void onError(String message, int statusCode) {
            progressBar.setVisibility(View.GONE);
            // A status code of 5 with a known API URL triggers one retry as a GET. Any other code,
            // or a second status-5 failure, restores the button and shows the message.
            if (statusCode == 5 && !retryAttempted && portalApiUrl != null && !portalApiUrl.equalsIgnoreCase("")) {
                // Retry once with the login URL built from the credentials
                retryAttempted = true;
                String retryUrl = AppUtils.buildLoginUrl(portalApiUrl, username, password);
                new HttpRequestTask(activity, HttpRequestTask.REQUEST_GET, retryUrl, null, xstreamCallback).execute();
            } else {
                loginButton.setVisibility(View.VISIBLE);
                loginButton.requestFocus();
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onStream(@Nullable InputStream inputStream) {
        }

        @Override
        public void onResponse(String result) {
            // A null reply changes nothing, so onSuccess decides on the earlier state.
            if (result != null) {
                try {
                    JSONObject mainObject = new JSONObject(result);
                    if (mainObject.has("user_info")) {
                        JSONObject info = mainObject.getJSONObject("user_info");
                        // A user_info object without status is treated as an inactive account.
                        if (!info.has("status")) {
                            errorMessage = activity.getString(R.string.str_error_account_no_longer_active);
                            Log.e(TAG, "parseJson: ------------ user id expired---------");
                            return;
                        }

                        XstreamUserInfoModel model = new XstreamUserInfoModel();

                        if (info.has("username")) {
                            model.setUser_name(info.getString("username"));
                        }
                        // status is taken only when it is a string. A numeric status leaves it
                        // null, and the login fails as inactive.
                        if (info.has("status") && info.get("status") instanceof String) {
                            status = info.getString("status");
                            model.setAccount_status(info.getString("status"));
                        }
                        if (info.has("exp_date") && info.get("exp_date") instanceof String) {
                            // getLong parses the string; for example, "12345" gives 12345. A
                            // non-numeric string throws JSONException, which ends in the
                            // unknown-error message.
                            expireDate = info.getLong("exp_date");
                            model.setExpiry_date(info.getString("exp_date"));
                        }
                        if (info.has("is_trial")) {
                            String isTrial = info.getString("is_trial");
                            // Any value other than "0" counts as a trial. For example, "1" gives
                            // Yes and "0" gives No.
                            model.setIs_trial((isTrial == null || !isTrial.equalsIgnoreCase("0")) ? "Yes" : "No");
                        }
                        if (info.has("active_cons")) {
                            model.setActive_connection(info.getString("active_cons"));
                        }
                        if (info.has("created_at")) {
                            model.setCreated_at(info.getString("created_at"));
                        }
                        if (info.has("max_connections")) {
                            model.setMax_connection(info.getString("max_connections"));
                        }
                        if (info.has("allowed_output_formats") && info.get("allowed_output_formats") instanceof JSONArray) {
                            ArrayList<String> allowedOutputList = new ArrayList<>();
                            JSONArray jsonArr = info.getJSONArray("allowed_output_formats");
                            for (int i = 0; i < jsonArr.length(); i++) {
                                String outputFormat = String.valueOf(jsonArr.get(i));
                                if (!outputFormat.equalsIgnoreCase("rtmp")) {
                                    allowedOutputList.add(outputFormat);
                                }
                            }
                        }
                        if (mainObject.has("server_info")) {
                            JSONObject serverObject = mainObject.getJSONObject("server_info");
                            if (serverObject.has("timezone")) {
                                model.setTimezone(serverObject.getString("timezone"));
                            }
                            if (serverObject.has("url")) {
                                model.setUrl(serverObject.getString("url"));
                            }
                            if (serverObject.has("port")) {
                                model.setPort(serverObject.getString("port"));
                            }
                            if (serverObject.has("https_port")) {
                                model.setHttps_port(serverObject.getString("https_port"));
                            }
                            if (serverObject.has("server_protocol")) {
                                model.setServer_protocol(serverObject.getString("server_protocol"));
                            }
                            if (serverObject.has("rtmp_port")) {
                                model.setRtmp_port(serverObject.getString("rtmp_port"));
                            }
                            if (serverObject.has("timestamp_now")) {
                                model.setTimestamp_now(serverObject.getString("timestamp_now"));
                            }
                            if (serverObject.has("time_now")) {
                                model.setTime_now(serverObject.getString("time_now"));
                            }
                        }

                        // Only the status "Active", in any letter case, saves the playlist. Any
                        // other status sets the inactive-account error.
                        if (status != null && status.equalsIgnoreCase("Active")) {
                            active = true;

                            // With the default row selected, every stored connection is first
                            // unmarked as default, so the new connection is the only default.
                            if (isMultiProfileAutoLogin(remoteConfig) && profileSelectionLayout.isSelected()) {
                                List<ConnectionInfoModel> allConnections = AppDatabase.getInstance(activity).getAllConnections();
                                if (allConnections != null && !allConnections.isEmpty()) {
                                    for (ConnectionInfoModel connection : allConnections) {
                                        AppDatabase.getInstance(activity).setDefaultConnection(connection, false);
                                    }
                                }
                            }

                            addPlaylistToLocalDatabase();
                            // The id is looked up by friendly name and base url right after the
                            // insert, so the user info is linked to the row just written.
                            int connectionId = AppDatabase.getInstance(activity).getConnectionId(
                                    friendlyName,
                                    url
                            );
                            model.setConnection_id(connectionId);
                            AppDatabase.getInstance(activity).insertUserInfo(model);
                            // Returns with errorMessage untouched, so onSuccess sees the null it
                            // needs.
                            return;
                        } else {
                            errorMessage = activity.getString(R.string.str_error_account_no_longer_active);
                        }
                    } else {
                        // A reply without user_info counts as an unknown error.
                        errorMessage = activity.getString(R.string.str_error_unknown);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorMessage = activity.getString(R.string.str_error_unknown);
                }
            }
        }
    };

    /**
     * Posts the new playlist to the online list. A reply with error true is sent to onError from
     * onSuccess. Both outcomes end on the playlist tab, and the error path also shows a toast.
     */
    public HttpCallback onlineCallback = new HttpCallback() {
        // Filled from the online reply in onResponse and read by onSuccess.
        private boolean error;
        public String status = "";

        @Override
        public void onSuccess() {
            if (error) {
                // status is passed along as the message, but onError always shows its own fixed
                // string.
                onError(status, 0);
                return;
            }
            Toast.makeText(activity, "Playlist added successfully.", Toast.LENGTH_SHORT).show();
            openPlaylistScreen();
        }

        @Override
        public void onStart() {
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public RequestBody getRequestBody() {
            // onlineUser has a user id here because xstreamCallback starts this request only in
            // that case. url is the base address without /player_api.php.
            return new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("userid", onlineUser.getUserId())
                    .addFormDataPart("url", url)
                    .addFormDataPart("name", friendlyName)
                    .addFormDataPart("pwd", password)
                    .addFormDataPart("username", username)
                    .build();
        }

        @Override
        public void onError(String message, int statusCode) {
            // The playlist is already saved locally, so the user still lands on the playlist tab.
            openPlaylistScreen();
            Toast.makeText(activity, activity.getString(R.string.str_can_not_add_to_online_server), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onStream(@Nullable InputStream inputStream) {
        }

        @Override
        public void onResponse(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("error")) {
                    error = jsonObject.getBoolean("error");
                }
                if (jsonObject.has("status")) {
                    status = jsonObject.getString("status");
                }
            } catch (JSONException e) {
                // A reply that is not JSON leaves error as it was, false on first use, so
                // onSuccess reports success.
                e.printStackTrace();
            }
        }
    };
}
