/*
 * Runs an auto-login screen for portal accounts. It reads the DNS server list from the remote
 * config and checks a user name and password against a server's player_api.php. It stores the
 * verified connection and its account info in AppDatabase, then opens the dashboard, the
 * data-fetch screen or the playlist login. When auto-login is enabled, creation first tries a
 * stored connection: the default profile when LiveClassicFragment.isReportIssueConfigured holds,
 * otherwise the most recent one. Failing that, the user fills in the form. A login walks dnsList
 * through the shared dnsIndex and dnsCount counters, one HTTP request at a time, until one
 * succeeds or all fail. The callbacks read username, password, friendlyName, expireDate and
 * selectedConnection from the fragment, so these must be set before any request starts.
 */
package app.live.classic;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.CustomLoginActivity;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.PlaylistLoginActivity;
import com.purple.iptv.player.activities.SettingsFragmentActivity;
import com.purple.iptv.player.activities.SplashActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.DnsModel;
import com.purple.iptv.player.models.RemoteConfigModel;
import com.purple.iptv.player.models.XstreamUserInfoModel;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.database.AppDatabase;
import app.common.DialogListeners;
import app.common.CommonUtils;
import app.util.AppConstants;
import app.util.AppUtils;
import app.vod.adapter.DnsSelectionAdapter;
import app.vod.adapter.PopupMenuAdapter;
import app.network.callback.HttpCallback;
import app.network.config.ConfigDownloader;
import app.network.task.BackgroundTask;
import app.network.task.HttpRequestTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.jetbrains.annotations.Nullable;

/**
 * Must be hosted in a CustomLoginActivity. onCreate casts getActivity() to that type, and the code
 * later reads its logoutOrSwitch flag and calls its finish after navigating away.
 */
public class XstreamAutoLoginFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG = "XstreamAutoLoginFrag";
    /**
     * Bundle keys under which newInstance stores its two strings and from which onCreate reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * mParam1 equal to "true" in any letter case turns on server selection and the dropdown
     * layout. mParam2 is only copied into mSecondParam.
     */
    private  String mParam1;
    private  String mParam2;

    private CustomLoginActivity activity;
    private TextView vpnButton;
    private FrameLayout vpnLayout;
    private TextView serverNameText, rememberText;


    private TextView userListButton;
    private TextView loginButton;
    private ProgressBar loginProgress, mainProgress;
    private EditText userNameInput, passwordInput, friendlyNameInput;
    private LinearLayout mainDataLayout,defaultProfileLayout,defaultProfileSelector;
    private ImageView appLogo;

    /**
     * Defaults written into every connection that createConnectionModel builds; nothing in this
     * class changes them.
     */
    private String epgMode = "Normal";
    private String groupNumbering = "Yes";
    /**
     * Credentials and display name of the attempt in progress. The request body,
     * createConnectionModel and the connection-id lookup all read these fields, so every path
     * assigns them before it sends a request.
     */
    private String username;
    private String password;
    private String friendlyName;

    private String statusText;
    /**
     * Set from user_info.exp_date by whichever callback parsed the last response, and copied into
     * the next model that createConnectionModel builds. It keeps its previous value when a
     * response has no string exp_date.
     */
    private long expireDate;
    private String domainText;

    /**
     * Number of servers the current login pass may try. startDnsLogin sets it to the list size on
     * every call, while the stored-connection paths set it to 1 so that a single failure ends the
     * pass.
     */
    private int dnsCount;
    /**
     * Copy of the remote config's DNS list, rebuilt by initAfterConfig; every index into it comes
     * from dnsIndex.
     */
    private ArrayList<DnsModel> dnsList;
    /**
     * Position in dnsList of the server to try next. The dropdown sets it to the chosen row, each
     * failed attempt increments it, and it goes back to 0 once it reaches dnsCount.
     */
    private int dnsIndex = 0;
    private boolean firstAttempt = true;
    private String lastDomain;
    private RelativeLayout serverNameLayout;

    /**
     * Packs both strings into the argument bundle, so they survive fragment re-creation and are
     * read back in onCreate.
     */
    public static XstreamAutoLoginFragment newInstance(String param1, String param2) {
        XstreamAutoLoginFragment fragment = new XstreamAutoLoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Filled by loadDefaultLogin with every stored connection, on its background thread.
     */
    public List<ConnectionInfoModel> connectionList;
    /**
     * Static so that the row click listener inside showServerDialog can dismiss the dialog it
     * created; each call to showServerDialog replaces it.
     */
    public  static Dialog serverDialog;
    /**
     * Taken from MyApplication when the fragment object is built, read again in setupViews and
     * replaced after a DNS refresh. A null value makes initAfterConfig skip all of its setup.
     */
    private RemoteConfigModel remoteConfig= MyApplication.getRemoteConfig();

    /**
     * Set in onCreateView before setupViews runs. When true, a login uses only the chosen server,
     * and the callbacks report a failure at once instead of moving on to the next server.
     */
    private boolean serverSelectionEnabled = false;
    private String mSecondParam = "";
    /**
     * Only one dropdown is kept; showServerPopup dismisses the previous one before building a new
     * one.
     */
    private PopupWindow dropdownPopup;

    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The cast throws a ClassCastException when the host activity is of any other type, so
            // this fragment only works inside CustomLoginActivity.
            activity = (CustomLoginActivity) getActivity();
            if (getArguments() != null) {
                mParam1 = getArguments().getString(ARG_PARAM1);
                mParam2 = getArguments().getString(ARG_PARAM2);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View view = null;
            // The flag must be set here, before setupViews, because setupViews binds the
            // server-name views and their click listener only when it is true.
            if (mParam1 != null && mParam1.equalsIgnoreCase("true")) {
                serverSelectionEnabled = true;
                view = inflater.inflate(R.layout.fragment_xstream_autologin_withdropdown, container, false);
            }
            else
            {
                serverSelectionEnabled = false;
                view = inflater.inflate(R.layout.fragment_xstream_autologin, container, false);
            }
            // Plain copy of the second argument; nothing else in this class reads it.
            mSecondParam = mParam2;
            // setupViews must run before initAfterConfig, because the auto-login tasks that
            // initAfterConfig may start show and hide the progress bars and form layout that
            // setupViews binds.
            setupViews(view);
            initAfterConfig();
            return view;
    }
    /**
     * Rebuilds dnsList from remoteConfig and, when auto-login is enabled, starts a
     * stored-connection login. It is called both on view creation and after a successful DNS
     * refresh, so a refresh can start an auto-login again.
     */
    private void initAfterConfig()
    {
        if (remoteConfig!=null)
        {

            CommonUtils.loadImage(activity, "app_logo", appLogo, R.drawable.logo_wide);
            // A fresh list on each call, so a refresh replaces the old servers instead of
            // appending to them.
            dnsList = new ArrayList<>();
            dnsList.addAll(remoteConfig.getDnsArray());

            AppUtils.log(LOG_TAG+"dnsarray123_", String.valueOf(remoteConfig.getDnsArray()));
            // Without the auto-login preference the form simply stays visible as inflated.
            if (MyApplication.getInstance().getPrefManager().isAutoLoginEnabled()) {
                // With the report-issue config present, the stored default profile is tried first;
                // loadDefaultLogin itself falls back to DefaultLoginTask when no usable default
                // exists.
                if (LiveClassicFragment.isReportIssueConfigured(remoteConfig)) {
                    loadDefaultLogin();
                    return;
                }
                new DefaultLoginTask().execute();
            }
        }

    }
    private void setupViews(View view) {
        // Reads the config again so that the VPN and default-profile checks below use the current
        // value rather than the one captured at construction.
        remoteConfig= MyApplication.getRemoteConfig();
        vpnLayout = view.findViewById(R.id.fl_vpn);
        vpnButton = view.findViewById(R.id.btn_vpn);
        userListButton = view.findViewById(R.id.btn_user_list);
        userNameInput = view.findViewById(R.id.et_user_name);
        passwordInput = view.findViewById(R.id.et_password);
        loginButton = view.findViewById(R.id.btn_login);
        friendlyNameInput = view.findViewById(R.id.et_xstream_name);
        loginProgress = view.findViewById(R.id.progress_login);
        mainProgress = view.findViewById(R.id.progress_main);
        mainDataLayout = view.findViewById(R.id.ll_main_data);

        appLogo = view.findViewById(R.id.app_logo);
        defaultProfileLayout = view.findViewById(R.id.ll_default_profile_selection);
        defaultProfileSelector = view.findViewById(R.id.sf_linear);
        rememberText = view.findViewById(R.id.txt_remember);
        // Pre-fills the form with the credentials held by the preference manager, so a user only
        // types the friendly name.
        userNameInput.setText(MyApplication.getInstance().getPrefManager().getSavedUsername());
        passwordInput.setText(MyApplication.getInstance().getPrefManager().getSavedPassword());

        // serverNameText and serverNameLayout stay null without server selection;
        // validateLoginInputs and the dropdown only touch them when the flag is set.
        if (serverSelectionEnabled)
        {
            serverNameText = view.findViewById(R.id.tv_vpn_server_name);
            serverNameLayout = view.findViewById(R.id.rl_server_name);

            serverNameLayout.setOnClickListener(XstreamAutoLoginFragment.this);
        }
        // The default-profile row is shown only with the report-issue config. Its selected state
        // later decides whether a new connection becomes the default login profile and whether the
        // old flags are cleared.
        if (LiveClassicFragment.isReportIssueConfigured(remoteConfig))
        {
            defaultProfileLayout.setVisibility(View.VISIBLE);
            // The remember label and the selector both flip the same selected state on
            // defaultProfileSelector, so tapping either one has the same effect.
            rememberText.setOnClickListener(v -> toggleRememberSelection(v));
            defaultProfileSelector.setOnClickListener(v -> toggleDefaultProfileSelection(v));
        }
        else{
            defaultProfileLayout.setVisibility(View.GONE);
        }
        loginButton.setOnClickListener(this);
        // goNext(null) always takes its else branch, which opens the playlist login and finishes
        // the host activity.
        userListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNext(null);
            }
        });
        // Opens the VPN section of SettingsFragmentActivity through requireContext(), with the
        // same extras that openVpnSettings passes.
        vpnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(LOG_TAG, "onClick: called");
                Intent intent = new Intent(activity, SettingsFragmentActivity.class);
                intent.putExtra("req_name", AppConstants.REQUEST_VPN_SETTINGS);
                intent.putExtra("req_tag", 19);

                requireContext().startActivity(intent);
            }
        });
        setupVpnButton();

        setupRefreshDns(view);



    }
    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * The VPN entry is visible only when the config exists, is_vpn_on is true and
     * AppUtils.hasVpnConfig accepts the config; a tap then opens the same settings screen as
     * vpnButton.
     */
    private void setupVpnButton() {
        RemoteConfigModel remoteConfig = MyApplication.getRemoteConfig();

        if (remoteConfig != null && remoteConfig.isIs_vpn_on() && AppUtils.hasVpnConfig(remoteConfig)) {
            vpnLayout.setVisibility(View.VISIBLE);
            vpnLayout.setOnClickListener(XstreamAutoLoginFragment.this::openVpnSettings);
        } else {
            vpnLayout.setVisibility(View.GONE);
        }
    }
    private void openVpnSettings(View v) {
        Intent intent = new Intent(activity, SettingsFragmentActivity.class);
        intent.putExtra("req_name", AppConstants.REQUEST_VPN_SETTINGS);
        intent.putExtra("req_tag", 19);
        startActivity(intent);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one problem shows at a
     * time. A missing server choice gives a toast, while empty fields and spaces set an error on
     * that field. For example, user name "ab cd" passes the three emptiness checks and then fails
     * the space check on the user name.
     */
    private boolean validateLoginInputs() {
        if (serverSelectionEnabled) {
            if (serverNameText.getText().toString().length() <= 0) {
                Toast.makeText(activity, activity.getString(R.string.select_server_warning) + "", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if (friendlyNameInput.getText().toString().length() <= 0) {
            friendlyNameInput.setError(activity.getString(R.string.login_enter_friendly_name));
            return false;
        }
        if (userNameInput.getText().toString().length() <= 0) {
            userNameInput.setError(activity.getString(R.string.login_enter_user_name));
            return false;
        }
        if (passwordInput.getText().toString().length() <= 0) {
            passwordInput.setError(activity.getString(R.string.login_enter_password));
            return false;
        }
        if (userNameInput.getText().toString().contains(" ")) {
            userNameInput.setError(activity.getString(R.string.login_enter_user_namevalid));
            return false;
        }
        if (passwordInput.getText().toString().contains(" ")) {
            passwordInput.setError(activity.getString(R.string.login_enter_pass_valid));
            return false;
        }
        return true;
    }

    private void toggleDefaultProfileSelection(View view) {
        defaultProfileSelector.setSelected(!defaultProfileSelector.isSelected());
    }

    private void toggleRememberSelection(View view) {
        defaultProfileSelector.setSelected(!defaultProfileSelector.isSelected());
    }
    /**
     * Handles the login button and, when server selection is on, the server-name row. Other views
     * reach this listener only through the assignments made in setupViews.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btn_login) {
            if (!validateLoginInputs()) {
                return;
            }
            // Cleared so that the login callback opens the connection it creates, not one picked
            // earlier by an auto-login task.
            selectedConnection = null;
            isDefaultLoginPending = false;
            username = userNameInput.getText().toString();
            password = passwordInput.getText().toString();
            friendlyName = friendlyNameInput.getText().toString();
            if (serverSelectionEnabled) {
                // Copied now because the task's field initializers read it when the task is built,
                // and the dropdown may change dnsIndex afterwards.
                int startIndex = dnsIndex;
                // One attempt at the chosen server only: the redirect is resolved off the main
                // thread, one request is sent, and the login callback shows any failure at once
                // because serverSelectionEnabled is true.
                new BackgroundTask<Void, Void>() {
                    String baseUrl = dnsList.get(startIndex).getmUrl();

                    String apiUrl = dnsList.get(startIndex).getmUrl() + "/player_api.php";

                    @Override
                    public void onPreExecute() {
                        super.onPreExecute();
                        loginButton.setVisibility(View.GONE);
                        loginProgress.setVisibility(View.VISIBLE);
                        loginProgress.requestFocus();
                    }

                    @Override
                    public Void doInBackground(Void... voids) {
                        // LiveClassicFragment.resolveRedirects supplies the address the
                        // player_api.php request ends up at. Any exception, including a malformed
                        // URL, falls back to the bare server URL, and onPostExecute appends the
                        // path again.
                        try {
                            URL url = new URL(apiUrl);
                            apiUrl = LiveClassicFragment.resolveRedirects(url).toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                            apiUrl = baseUrl;
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void unused) {
                        super.onPostExecute(unused);

                        // the request goes to player_api.php, the callback gets the url without it
                        String requestUrl;
                        // A resolved address that still contains /player_api.php is requested as
                        // it is, and the callback gets it with that text removed. The bare
                        // fallback URL gets the path appended for the request and is passed to the
                        // callback unchanged. replace removes every occurrence of the path text,
                        // not only a trailing one.
                        if (apiUrl.contains("/player_api.php")) {
                            requestUrl = apiUrl;
                            apiUrl = requestUrl.replace("/player_api.php", "");
                        } else {
                            requestUrl = apiUrl + "/player_api.php";
                        }
                        AppUtils.log("XstreamAutoLoginFrag_auth1234_", requestUrl);
                        // The first URL becomes the new connection's domain, and baseUrl, the
                        // server URL as listed in dnsList, becomes its resolvebeforedomain. The
                        // stored-connection paths later match that value against dnsList.
                        new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, requestUrl, null, createLoginCallback(apiUrl, baseUrl)).execute();
                    }
                }.execute();
            } else {
                // Without a server choice every entry is tried in order, starting from the first.
                dnsIndex = 0;
                startDnsLogin();
            }

        } else if (id == R.id.rl_server_name ) {
            // The titles are built from dnsList in order, so a row position in the dropdown equals
            // the matching dnsList index.
            if (dnsList != null && dnsList.size() > 0) {

                ArrayList<String> dnstitles = new ArrayList<>();
                for (int i = 0; i < dnsList.size(); i++) {
                    dnstitles.add(dnsList.get(i).getDnsTitle());
                }
                showServerPopup(new ArrayList<>(dnstitles),serverNameLayout);
            }
        }
    }
    @SuppressLint("StaticFieldLeak")
    private void loadDefaultLogin() {
        Log.e(LOG_TAG, "handledefaultlogin: ..........1");
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                connectionList = new ArrayList<>();
               connectionList = AppDatabase.getInstance(activity).getAllConnections();

                return null;
            }

            @Override
            public void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                if (connectionList != null && !connectionList.isEmpty())
                {
                    Log.e(LOG_TAG, "handledefaultlogin: ..........2");
                    // hasDefaultConnection also sets selectedConnection to the first flagged
                    // connection, which the rest of this branch uses. The selectedConnection null
                    // check only matters after that call has returned true.
                    if (hasDefaultConnection(connectionList) && !activity.logoutOrSwitch && selectedConnection != null) {
                        Log.e(LOG_TAG, "handledefaultlogin: ..........3:"+ selectedConnection.getLast_live_updated_time());

                        // A connection counts as online when its last live update is under 12
                        // hours old (12 × 60 × 60 × 1000 = 43,200,000 ms); the value -1 means it
                        // was never updated. goNext sends offline connections through a full data
                        // fetch.
                        if (selectedConnection.getLast_live_updated_time() != -1 && System.currentTimeMillis() - selectedConnection.getLast_live_updated_time() < 12L * 60 * 60 * 1000L) {
                            Log.e(LOG_TAG, "handledefaultlogin: ..........4");
                            selectedConnection.setOnline(true);
                        } else {
                            Log.e(LOG_TAG, "handledefaultlogin: ..........5");
                            selectedConnection.setOnline(false);
                        }
                        ArrayList<String> servers = new ArrayList<>();
                        for (DnsModel dns :dnsList
                        ) {
                            servers.add(dns.getmUrl());
                        }
                        // The profile is only used while its original server URL is still present
                        // in the current DNS list.
                        if (servers.contains(selectedConnection.getResolvebeforedomain())) {
                            Log.e(LOG_TAG, "handledefaultlogin: ..........6");
                            username = selectedConnection.getUsername();
                            password = selectedConnection.getPassword();
                            friendlyName = selectedConnection.getFriendly_name();

                            // While dnsIndex is still 0, one failure raises it to 1, which equals
                            // dnsCount, so the account callback shows the form instead of calling
                            // startDnsLogin.
                            dnsCount = 1;
                            String url2check_for_validity = selectedConnection.getDomain_url() + "/player_api.php";
                            AppUtils.log(LOG_TAG+"auth1234_", url2check_for_validity);
                            // createAccountCallback inserts no new connection; on an active
                            // account it stores the fresh user info under selectedConnection's
                            // existing uid.
                            new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, url2check_for_validity, null, createAccountCallback(selectedConnection.getDomain_url(),selectedConnection.getResolvebeforedomain())).execute();
                        }
                    } else {
                        new DefaultLoginTask().execute();
                    }
                    return;
                }
                // No stored connections at all: the recent-connection task runs, and it shows the
                // form when it also finds nothing.
                new DefaultLoginTask().execute();
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    public class DefaultLoginTask extends BackgroundTask<Void, Void> {

        /**
         * After doInBackground this holds the last entry of the loaded list, or stays null when
         * nothing was loaded.
         */
        ConnectionInfoModel connection = null;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The form is hidden behind the main spinner until onPostExecute either starts the
            // request or restores the form.
            mainProgress.setVisibility(View.VISIBLE);
            mainDataLayout.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground(Void... voids) {
            List<ConnectionInfoModel> connectionsList = new ArrayList<>();

            connectionsList = AppDatabase.getInstance(activity).getLastLoggedConnections();

            if (connectionsList == null || connectionsList.isEmpty())
                connectionsList = AppDatabase.getInstance(activity).getAllConnections();

            AppUtils.log(LOG_TAG+"mConnectionsList", String.valueOf(connectionsList));
            Log.e(LOG_TAG, "doInBackground: fetche connection size:"+connectionsList.size() );
            if (connectionsList != null && connectionsList.size() > 0)
            {
                AppUtils.log(LOG_TAG+"size", String.valueOf(connectionsList.size()));
                for (int i = 0; i < connectionsList.size(); i++) {

                    connection = connectionsList.get(i);
                   // Same 12-hour rule as in loadDefaultLogin. Every loaded connection gets its
                   // flag updated in memory, but only the last one stays in connection for
                   // onPostExecute.
                   if (connection.getLast_live_updated_time() != -1 && System.currentTimeMillis() - connection.getLast_live_updated_time() < 12L * 60 * 60 * 1000L) {
                        connection.setOnline(true);
                    } else {
                        connection.setOnline(false);
                    }
                }

            }
            return null;
        }
        @Override
        public void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            AppUtils.log(LOG_TAG+"model", String.valueOf(connection));
            if (connection != null) {

                 AppUtils.log(LOG_TAG+"dnsArray", String.valueOf(dnsList));
                ArrayList<String> servers = new ArrayList<>();
                for (DnsModel dns :dnsList
                ) {
                    servers.add(dns.getmUrl());
                }
                // The stored connection is used only while its original server URL is still
                // present in the current DNS list.
                if (servers.contains(connection.getResolvebeforedomain())) {

                    // With selectedConnection set, the login callback still inserts a connection
                    // and its account info, but goNext receives this stored entry instead of the
                    // new one.
                    selectedConnection = connection;
                    username = connection.getUsername();
                    password = connection.getPassword();
                    friendlyName = connection.getFriendly_name();

                    // dnsCount 1 makes one failure end the pass, as in loadDefaultLogin.
                    dnsCount = 1;
                    String url2check_for_validity = connection.getDomain_url() + "/player_api.php";
                    AppUtils.log(LOG_TAG+"auth1234_", url2check_for_validity);
                    new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, url2check_for_validity, null, createLoginCallback(connection.getDomain_url(),connection.getResolvebeforedomain())).execute();
                }
                else {
                    AppUtils.log(LOG_TAG+"return", "return");
                    mainDataLayout.setVisibility(View.VISIBLE);
                    mainProgress.setVisibility(View.GONE);
                }
            }
            else{
                AppUtils.log(LOG_TAG+"return", "return");
                mainDataLayout.setVisibility(View.VISIBLE);
                mainProgress.setVisibility(View.GONE);


            }
        }
    }
    /**
     * Connection that goNext opens after a successful check. It is set by hasDefaultConnection,
     * DefaultLoginTask or the login callback (the last only when it is still null), and cleared
     * when a manual login starts.
     */
    private ConnectionInfoModel selectedConnection;
    /**
     * Builds the handler for a credential check that, on an active account, stores a new
     * connection. url is the base address without /player_api.php, and domainUrl is the server URL
     * from dnsList. Each handler keeps its own jsonError and status, so every request gets a new
     * handler.
     */
    private HttpCallback createLoginCallback(String url, String domainUrl) {
        return new HttpCallback() {
            String jsonError = null;
            String status = null;
            private boolean isActive = false;
            @Override
            public void onSuccess() {
                try {
                    if (selectedConnection!=null)
                    Log.e(LOG_TAG, "onSuccess: currentlySelectedConnectionModel:"+selectedConnection.toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                AppUtils.log(LOG_TAG+"onSuccess", "onSuccess");
                AppUtils.log(LOG_TAG+"json_error", String.valueOf(jsonError));
                // Only onResponse in this handler sets jsonError. Null goes on to open
                // selectedConnection, while a message keeps the user on this screen or moves on to
                // the next server.
                if (jsonError == null) {
                    AppUtils.log(LOG_TAG+"currentlySelectedConnectionModel", String.valueOf(selectedConnection));
                    // A verified login turns auto-login on, as the plain Xstream login does, so the
                    // next start enters the default profile (or the last one used) by itself.
                    MyApplication.getInstance().getPrefManager().setLoggedIn(true);
                    goNext(selectedConnection);
                } else if (serverSelectionEnabled) {
                    mainDataLayout.setVisibility(View.VISIBLE);
                    mainProgress.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    loginProgress.setVisibility(View.GONE);
                    loginButton.requestFocus();
                    Toast.makeText(activity, jsonError, Toast.LENGTH_LONG).show();
                    jsonError = null;
                } else {
                    // Example with three servers: failures at index 0 and 1 move to 1 and 2 and
                    // retry through startDnsLogin. A failure at index 2 makes dnsIndex 3, equal to
                    // dnsCount, so the counter resets and the message is shown.
                    dnsIndex++;
                    AppUtils.log(LOG_TAG+"current_dns_number", String.valueOf(dnsIndex));
                    AppUtils.log(LOG_TAG+"total_dns_count", String.valueOf(dnsCount));


                    if (dnsIndex != dnsCount) {
                        startDnsLogin();
                    } else {
                        dnsIndex = 0;
                        mainDataLayout.setVisibility(View.VISIBLE);
                        mainProgress.setVisibility(View.GONE);
                        loginButton.setVisibility(View.VISIBLE);
                        loginProgress.setVisibility(View.GONE);
                        loginButton.requestFocus();
                        Toast.makeText(activity, jsonError, Toast.LENGTH_LONG).show();
                        jsonError = null;
                    }

                }

            }

            @Override
            public void onResponse(String input) {
                if (input != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(input);
                        if (jsonObject.has("user_info")) {
                            JSONObject userInfoObject = jsonObject.getJSONObject("user_info");
                            if (userInfoObject.has("status")) {
                                XstreamUserInfoModel model = new XstreamUserInfoModel();
                                if (userInfoObject.has("username")) {
                                    model.setUser_name(userInfoObject.getString("username"));
                                }
                                // status and exp_date are read only when they are JSON strings.
                                // getLong then parses the string, so an exp_date of "12345" gives
                                // 12345, while a non-numeric one throws and is caught below.
                                if (userInfoObject.has("status") && userInfoObject.get("status") instanceof String) {
                                    status = userInfoObject.getString("status");
                                    model.setAccount_status(userInfoObject.getString("status"));
                                }
                                if (userInfoObject.has("exp_date") && userInfoObject.get("exp_date") instanceof String) {
                                    expireDate = userInfoObject.getLong("exp_date");
                                    model.setExpiry_date(userInfoObject.getString("exp_date"));
                                }
                                if (userInfoObject.has("is_trial")) {
                                    // Only the value "0" means No; any other value, such as "1" or
                                    // "false", is stored as Yes.
                                    String isTrial = userInfoObject.getString("is_trial");
                                    model.setIs_trial(isTrial != null && isTrial.equalsIgnoreCase("0") ? "No" : "Yes");
                                }

                                if (userInfoObject.has("active_cons"))
                                    model.setActive_connection(userInfoObject.getString("active_cons"));
                                if (userInfoObject.has("created_at")) {
                                    model.setCreated_at(userInfoObject.getString("created_at"));
                                }
                                if (userInfoObject.has("max_connections"))
                                    model.setMax_connection(userInfoObject.getString("max_connections"));
                                if (userInfoObject.has("allowed_output_formats")) {
                                    if (userInfoObject.get("allowed_output_formats") instanceof JSONArray) {
                                        ArrayList<String> allowedArrayList = new ArrayList<>();
                                        JSONArray jsonArray = userInfoObject.getJSONArray("allowed_output_formats");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            String format = String.valueOf(jsonArray.get(i));
                                            if (!format.equalsIgnoreCase("rtmp"))
                                                allowedArrayList.add(format);
                                        }
                                    }
                                }
                                // The server_info fields are optional and copied as strings into
                                // the same account model.
                                if (jsonObject.has("server_info")) {
                                    JSONObject server_info_object = jsonObject.getJSONObject("server_info");
                                    if (server_info_object.has("timezone")) {
                                        model.setTimezone(server_info_object.getString("timezone"));
                                    }
                                    if (server_info_object.has("url"))
                                        model.setUrl(server_info_object.getString("url"));
                                    if (server_info_object.has("port"))
                                        model.setPort(server_info_object.getString("port"));
                                    if (server_info_object.has("https_port"))
                                        model.setHttps_port(server_info_object.getString("https_port"));
                                    if (server_info_object.has("server_protocol"))
                                        model.setServer_protocol(server_info_object.getString("server_protocol"));
                                    if (server_info_object.has("rtmp_port"))
                                        model.setRtmp_port(server_info_object.getString("rtmp_port"));
                                    if (server_info_object.has("timestamp_now"))
                                        model.setTimestamp_now(server_info_object.getString("timestamp_now"));
                                    if (server_info_object.has("time_now"))
                                        model.setTime_now(server_info_object.getString("time_now"));
                                }

                                if (status != null && status.equalsIgnoreCase("Active")) {
                                    AppUtils.log(LOG_TAG+"portal_url", String.valueOf(url));
                                    isActive = true;
                                    // When the new account is to become the default profile, every
                                    // stored connection is unflagged first, so after the insert
                                    // below only the new one carries the flag.
                                    if (LiveClassicFragment.isReportIssueConfigured(remoteConfig)) {
                                        if (defaultProfileSelector.isSelected()) {
                                            List<ConnectionInfoModel> list = AppDatabase.getInstance(activity).getAllConnections();
                                            if (list != null && !list.isEmpty()) {
                                                for (ConnectionInfoModel connection : list) {
                                                    AppDatabase.getInstance(activity).setDefaultConnection(connection, false);
                                                }
                                            }
                                        }
                                    }
                                    // Inserts the new connection into AppDatabase before its id is
                                    // looked up.
                                    ConnectionInfoModel newConnection = createConnectionModel(url, domainUrl);


                                    // The lookup uses the friendly name and the same normalizeUrl
                                    // form that createConnectionModel stored, so it can match the
                                    // row just inserted. The account info and the in-memory
                                    // connection both take that id.
                                    long connectionId = AppDatabase.getInstance(activity).getConnectionId(friendlyName, AppUtils.normalizeUrl(url));
                                    Log.e(LOG_TAG, "parseJson: connectionId:"+connectionId);
                                    model.setConnection_id(connectionId);
                                    AppDatabase.getInstance(activity).insertUserInfo(model);
                                    newConnection.setUid(connectionId);


                                    // A connection picked earlier by DefaultLoginTask takes
                                    // precedence over the newly built one.
                                    if (selectedConnection==null)
                                        selectedConnection = newConnection;
                                } else
                                    jsonError = activity.getString(R.string.str_error_account_no_longer_active);
                            } else
                                jsonError = activity.getString(R.string.str_error_unknown);
                        } else
                            jsonError = activity.getString(R.string.str_error_unknown);


                    } catch (JSONException e) {
                        e.printStackTrace();
                        jsonError = activity.getString(R.string.str_error_unknown);
                    }
                }
            }

            @Override
            public void onStream(InputStream response) {

            }

            @Override
            public void onStart() {
                loginButton.setVisibility(View.GONE);
                if (loginProgress.getVisibility() != View.VISIBLE) {
                    loginProgress.setVisibility(View.VISIBLE);
                    loginProgress.requestFocus();
                }
            }

            @Override
            public void onError(String error, int code) {

                AppUtils.log(LOG_TAG+"onSuccess", "onError");
                AppUtils.log(LOG_TAG+"error", String.valueOf(error));
                if (serverSelectionEnabled){
                    mainDataLayout.setVisibility(View.VISIBLE);
                    mainProgress.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    loginProgress.setVisibility(View.GONE);
                    loginButton.requestFocus();
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    return;
                }
                dnsIndex++;
                AppUtils.log(LOG_TAG+"current_dns_number", String.valueOf(dnsIndex));
                AppUtils.log(LOG_TAG+"total_dns_count", String.valueOf(dnsCount));

                if (dnsIndex != dnsCount) {
                    startDnsLogin();
                }
                else {
                    dnsIndex = 0;
                    mainDataLayout.setVisibility(View.VISIBLE);
                    mainProgress.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    loginProgress.setVisibility(View.GONE);
                    loginButton.requestFocus();
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public RequestBody getRequestBody() {
                return new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("username", username)
                        .addFormDataPart("password", password)
                        .build();


            }

            @Override
            public HashMap<String, String> getHeaders() {
                return null;
            }
        };
    }
    /**
     * Builds a "portal" connection from the current fields and the last parsed expireDate, inserts
     * it and returns it; the caller sets its uid afterwards. domain_url holds the normalized url
     * and resolvebeforedomain the dnsList server URL. It always starts offline, so goNext routes
     * it through FetchDataActivity. It becomes the default login profile only when the
     * report-issue config is set and the selector is selected.
     */
    private ConnectionInfoModel createConnectionModel(String url, String domainUrl) {
        Log.e(LOG_TAG, "addPlaylistToLocalDatabase: called.........");
        ConnectionInfoModel connection = new ConnectionInfoModel();
        connection.setFriendly_name(friendlyName);
        connection.setDomain_url(AppUtils.normalizeUrl(url));
        connection.setUsername(username);
        connection.setPassword(password);
        connection.setType("portal");
        connection.setEpg_mode(epgMode);
        connection.setEpg_offset("0");
        connection.setGroup_channel_numbering(groupNumbering);
        connection.setOnline(false);
        connection.setExpire_date(expireDate);
        connection.setResolvebeforedomain(domainUrl);
       connection.setIs_default_login_profile(LiveClassicFragment.isReportIssueConfigured(remoteConfig) && defaultProfileSelector.isSelected());

       AppDatabase.getInstance(activity).insertConnection(connection);
        return connection;
    }
    @SuppressLint("StaticFieldLeak")
    private void startDnsLogin() {
        if (dnsList != null && dnsList.size() > 0) {
            dnsCount = dnsList.size();
            // Copied so that the task's field initializers, which run when the task is built, read
            // a fixed position.
            int index = dnsIndex;
            new BackgroundTask<Void, Void>() {
                String baseUrl = dnsList.get(index).getmUrl();

                String url2check_for_validity = dnsList.get(index).getmUrl() + "/player_api.php";

                @Override
                public void onPreExecute() {
                    super.onPreExecute();
                    loginButton.setVisibility(View.GONE);
                    loginProgress.setVisibility(View.VISIBLE);
                    loginProgress.requestFocus();
                }

                @Override
                public Void doInBackground(Void... voids) {
                    try {
                        URL url = new URL(url2check_for_validity);
                        url2check_for_validity = LiveClassicFragment.resolveRedirects(url).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        url2check_for_validity = baseUrl;
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void unused) {
                    super.onPostExecute(unused);

                    // the request goes to player_api.php, the callback gets the url without it
                    String requestUrl;
                    // Same URL handling as the manual login: the request always targets
                    // /player_api.php, and the callback receives the address without it.
                    if (url2check_for_validity.contains("/player_api.php")) {
                        requestUrl = url2check_for_validity;
                        url2check_for_validity = requestUrl.replace("/player_api.php", "");
                    } else {
                        requestUrl = url2check_for_validity + "/player_api.php";
                    }
                    AppUtils.log(LOG_TAG+"_auth1234_", requestUrl);
                    // Once a stored-connection check has failed with the report-issue config
                    // present, later attempts keep using the account handler, which links info to
                    // selectedConnection instead of inserting a connection.
                    if (LiveClassicFragment.isReportIssueConfigured(remoteConfig) && isDefaultLoginPending)
                        new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, requestUrl, null, createAccountCallback(url2check_for_validity, baseUrl)).execute();
                    else
                        new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, requestUrl, null, createLoginCallback(url2check_for_validity,baseUrl)).execute();
                }
            }.execute();
        }
    }
    /**
     * Set by the account handler's failure paths when the report-issue config is present, and read
     * by startDnsLogin to choose that handler again; a manual login resets it to false.
     */
    private boolean isDefaultLoginPending = false;
    /**
     * Builds the handler for re-checking a connection that is already stored. Parsing matches
     * createLoginCallback, but an active account only adds user info under selectedConnection's
     * uid, so selectedConnection must be non-null before the request. Failures also set
     * isDefaultLoginPending when the report-issue config is present.
     */
    private HttpCallback createAccountCallback(String url, String domainUrl) {
        return new HttpCallback() {
            String jsonError = null;
            String status = null;
            private boolean isActive = false;
            @Override
            public void onSuccess() {
                try {
                    if (selectedConnection!=null)
                        Log.e(LOG_TAG, "check_default_AccountStatusMethod onSuccess: currentlySelectedConnectionModel:"+selectedConnection.toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                AppUtils.log(LOG_TAG+"onSuccess", "onSuccess");
                AppUtils.log(LOG_TAG+"json_error", String.valueOf(jsonError));
                // As in the login handler, a null jsonError opens selectedConnection; a message
                // brings the form back or moves on to the next server.
                if (jsonError == null) {
                    AppUtils.log(LOG_TAG+"currentlySelectedConnectionModel", String.valueOf(selectedConnection));
                    goNext(selectedConnection);
                } else if (serverSelectionEnabled) {
                    mainDataLayout.setVisibility(View.VISIBLE);
                    mainProgress.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    loginProgress.setVisibility(View.GONE);
                    loginButton.requestFocus();
                    Toast.makeText(activity, jsonError, Toast.LENGTH_LONG).show();
                    if (LiveClassicFragment.isReportIssueConfigured(remoteConfig))
                        isDefaultLoginPending = true;
                    jsonError = null;
                } else {
                    dnsIndex++;
                    AppUtils.log(LOG_TAG+"current_dns_number", String.valueOf(dnsIndex));
                    AppUtils.log(LOG_TAG+"total_dns_count", String.valueOf(dnsCount));

                    // Moving on to another server keeps the account handler in use, because the
                    // flag set here makes startDnsLogin choose it again.
                    if (dnsIndex != dnsCount) {
                        if (LiveClassicFragment.isReportIssueConfigured(remoteConfig))
                            isDefaultLoginPending = true;
                        startDnsLogin();
                    } else {
                        dnsIndex = 0;
                        mainDataLayout.setVisibility(View.VISIBLE);
                        mainProgress.setVisibility(View.GONE);
                        loginButton.setVisibility(View.VISIBLE);
                        loginProgress.setVisibility(View.GONE);
                        loginButton.requestFocus();
                        Toast.makeText(activity, jsonError, Toast.LENGTH_LONG).show();
                        if (LiveClassicFragment.isReportIssueConfigured(remoteConfig))
                            isDefaultLoginPending = true;
                        jsonError = null;
                    }

                }

            }

            @Override
            public void onResponse(String input) {
                if (input != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(input);
                        if (jsonObject.has("user_info")) {
                            JSONObject userInfoObject = jsonObject.getJSONObject("user_info");
                            if (userInfoObject.has("status")) {
                                XstreamUserInfoModel model = new XstreamUserInfoModel();
                                if (userInfoObject.has("username")) {
                                    model.setUser_name(userInfoObject.getString("username"));
                                }
                                if (userInfoObject.has("status") && userInfoObject.get("status") instanceof String) {
                                    status = userInfoObject.getString("status");
                                    model.setAccount_status(userInfoObject.getString("status"));
                                }
                                if (userInfoObject.has("exp_date") && userInfoObject.get("exp_date") instanceof String) {
                                    expireDate = userInfoObject.getLong("exp_date");
                                    model.setExpiry_date(userInfoObject.getString("exp_date"));
                                }
                                if (userInfoObject.has("is_trial")) {
                                    String isTrial = userInfoObject.getString("is_trial");
                                    model.setIs_trial(isTrial != null && isTrial.equalsIgnoreCase("0") ? "No" : "Yes");
                                }

                                if (userInfoObject.has("active_cons"))
                                    model.setActive_connection(userInfoObject.getString("active_cons"));
                                if (userInfoObject.has("created_at")) {
                                    model.setCreated_at(userInfoObject.getString("created_at"));
                                }
                                if (userInfoObject.has("max_connections"))
                                    model.setMax_connection(userInfoObject.getString("max_connections"));
                                if (userInfoObject.has("allowed_output_formats")) {
                                    if (userInfoObject.get("allowed_output_formats") instanceof JSONArray) {
                                        ArrayList<String> allowedArrayList = new ArrayList<>();
                                        JSONArray jsonArray = userInfoObject.getJSONArray("allowed_output_formats");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            String format = String.valueOf(jsonArray.get(i));
                                            if (!format.equalsIgnoreCase("rtmp"))
                                                allowedArrayList.add(format);
                                        }
                                    }
                                }
                                if (jsonObject.has("server_info")) {
                                    JSONObject server_info_object = jsonObject.getJSONObject("server_info");
                                    if (server_info_object.has("timezone")) {
                                        model.setTimezone(server_info_object.getString("timezone"));
                                    }
                                    if (server_info_object.has("url"))
                                        model.setUrl(server_info_object.getString("url"));
                                    if (server_info_object.has("port"))
                                        model.setPort(server_info_object.getString("port"));
                                    if (server_info_object.has("https_port"))
                                        model.setHttps_port(server_info_object.getString("https_port"));
                                    if (server_info_object.has("server_protocol"))
                                        model.setServer_protocol(server_info_object.getString("server_protocol"));
                                    if (server_info_object.has("rtmp_port"))
                                        model.setRtmp_port(server_info_object.getString("rtmp_port"));
                                    if (server_info_object.has("timestamp_now"))
                                        model.setTimestamp_now(server_info_object.getString("timestamp_now"));
                                    if (server_info_object.has("time_now"))
                                        model.setTime_now(server_info_object.getString("time_now"));
                                }

                                // An active status updates the account info only. No connection
                                // row is inserted and selectedConnection is left as it is.
                                if (status != null && status.equalsIgnoreCase("Active")) {
                                    AppUtils.log(LOG_TAG+"portal_url", String.valueOf(url));
                                    isActive = true;

                                    // Same default-profile reset as in the login handler, driven
                                    // by the selector's current state.
                                    if (LiveClassicFragment.isReportIssueConfigured(remoteConfig)) {
                                        if (defaultProfileSelector.isSelected()) {
                                            List<ConnectionInfoModel> list = AppDatabase.getInstance(activity).getAllConnections();
                                            if (list != null && !list.isEmpty()) {
                                                for (ConnectionInfoModel connection : list) {
                                                    AppDatabase.getInstance(activity).setDefaultConnection(connection, false);
                                                }
                                            }
                                        }
                                    }


                                    // selectedConnection was set by hasDefaultConnection or
                                    // DefaultLoginTask, so the account info is stored under that
                                    // connection's existing uid.
                                    model.setConnection_id(selectedConnection.getUid());
                                    AppDatabase.getInstance(activity).insertUserInfo(model);

                                } else
                                    jsonError = activity.getString(R.string.str_error_account_no_longer_active);
                            } else
                                jsonError = activity.getString(R.string.str_error_unknown);
                        } else
                            jsonError = activity.getString(R.string.str_error_unknown);


                    } catch (JSONException e) {
                        e.printStackTrace();
                        jsonError = activity.getString(R.string.str_error_unknown);
                    }
                }
            }

            @Override
            public void onStream(InputStream response) {

            }

            @Override
            public void onStart() {

                Log.e(LOG_TAG, "onPreExecute: check_default_AccountStatusMethod called" );
                loginButton.setVisibility(View.GONE);
                if (loginProgress.getVisibility() != View.VISIBLE) {
                    loginProgress.setVisibility(View.VISIBLE);
                    loginProgress.requestFocus();
                }
            }

            @Override
            public void onError(String error, int code) {

                AppUtils.log(LOG_TAG+"onSuccess", "onError");
                AppUtils.log(LOG_TAG+"error", String.valueOf(error));
                if (serverSelectionEnabled) {
                    mainDataLayout.setVisibility(View.VISIBLE);
                    mainProgress.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    loginProgress.setVisibility(View.GONE);
                    loginButton.requestFocus();
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    if (LiveClassicFragment.isReportIssueConfigured(remoteConfig))
                        isDefaultLoginPending = true;
                    return;
                }

                dnsIndex++;
                AppUtils.log(LOG_TAG+"current_dns_number", String.valueOf(dnsIndex));
                AppUtils.log(LOG_TAG+"total_dns_count", String.valueOf(dnsCount));
                if (dnsIndex != dnsCount) {
                    if (LiveClassicFragment.isReportIssueConfigured(remoteConfig))
                        isDefaultLoginPending = true;
                    startDnsLogin();
                }
                else {
                    dnsIndex = 0;
                    mainDataLayout.setVisibility(View.VISIBLE);
                    mainProgress.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    loginProgress.setVisibility(View.GONE);
                    loginButton.requestFocus();
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    if (LiveClassicFragment.isReportIssueConfigured(remoteConfig))
                        isDefaultLoginPending = true;

                }
            }

            @Override
            public RequestBody getRequestBody() {
                return new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("username", username)
                        .addFormDataPart("password", password)
                        .build();


            }

            @Override
            public HashMap<String, String> getHeaders() {
                return null;
            }
        };
    }
    /**
     * Leaves this screen. With auto-login enabled and a model, the model is saved, then an offline
     * model goes through a data refetch and an online one opens DashBoardActivity. Otherwise the
     * playlist login opens, marked as coming from auto-login. The host activity is always
     * finished, either here or by openFetchData.
     */
    private void goNext(ConnectionInfoModel model) {
        Log.e(LOG_TAG, "goNext: called----------------1"+(model==null? " model is null ": model.toString()));
        if (MyApplication.getInstance().getPrefManager().isAutoLoginEnabled() && model != null) {
            Log.e(LOG_TAG, "goNext: called----------------2");
            // Saved before the online check, so the stored row matches the model as it arrives.
            saveConnectionModel(model);
            boolean isOfflineConnection = !model.isOnline();
            Log.e(LOG_TAG, "goNext: called----------------3");

            // Offline connections have their stored data cleared and fetched again. openFetchData
            // finishes the host itself, so this branch returns before the finish call at the end.
            if (isOfflineConnection) {
                Log.e(LOG_TAG, "goNext: called----------------4");

                // the fetch task finishes the activity itself
                openFetchData(model);
                return;
            } else {
                // Stamping the current time lets the next auto-login within 12 hours treat this
                // connection as online and skip the refetch.
                if (LiveClassicFragment.isReportIssueConfigured(remoteConfig)) {
                    model.setLast_live_updated_time(System.currentTimeMillis());
                    saveConnectionModel(model);
                }
                Log.e(LOG_TAG, "goNext: called----------------5");

                Intent intent = new Intent(activity, DashBoardActivity.class);
                intent.putExtra("connectionInfoModel", model);
                startActivity(intent);
            }

        } else {
            Log.e(LOG_TAG, "goNext: called----------------6");

            // The extra is_logout_or_switch_p carries the report-issue check result, and
            // isfromautologin tells the playlist login where it was opened from.
            activity.startActivity(new Intent(activity, PlaylistLoginActivity.class).putExtra("isfromautologin", true).putExtra("is_logout_or_switch_p", LiveClassicFragment.isReportIssueConfigured(remoteConfig)));
        }
        activity.finish();
    }
    @SuppressLint("StaticFieldLeak")
    private void openFetchData(ConnectionInfoModel model) {
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                AppDatabase.getInstance(activity).markLastLogged(model);
                return null;
            }

            @Override
            public void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                Intent intent = new Intent(activity, FetchDataActivity.class);
                intent.putExtra("connectionInfoModel", model);
                startActivity(intent);
                activity.finish();
            }
        }.execute();
    }
    @SuppressLint("StaticFieldLeak")
    private void saveConnectionModel(ConnectionInfoModel model) {
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                AppDatabase.getInstance(activity).updateConnection(model);
                return null;
            }
        }.execute();
    }

    /**
     * Returns whether any stored connection is flagged as the default login profile. As a side
     * effect it sets selectedConnection to the first such entry, which loadDefaultLogin relies on.
     * Without a flagged entry, selectedConnection keeps its previous value. The first loop only
     * logs.
     */
    private boolean hasDefaultConnection(List<ConnectionInfoModel> connectionsList) {
        boolean isDefault = false;

        for (ConnectionInfoModel connectionModel : connectionsList) {
            if (connectionModel!=null) {
                Log.e(LOG_TAG, "checkifdefaultconnection: connectionlis-->"+ connectionModel.toString());
            }

        }
        for (ConnectionInfoModel connection : connectionsList) {
            if (connection.isIs_default_login_profile()) {
                isDefault = true;
                selectedConnection = connection;
                break;
            }
        }
        return isDefault;
    }

    /**
     * Shows the server titles in a dropdown anchored under the server-name row; picking a row
     * updates dnsIndex and the label, which the next login reads.
     */
    private void showServerPopup(ArrayList<String> dnstitles, View serverNameLayout) {
        // Dismiss any existing popup first
        if (dropdownPopup != null) {
            dropdownPopup.dismiss();
        }

        // Inflate the popup layout
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_popup, null);

        // Setup RecyclerView in popup
        RecyclerView recyclerView = popupView.findViewById(R.id.recycler_popup);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // Create popup window
        dropdownPopup = new PopupWindow(
                popupView,
                serverNameLayout.getWidth(), // Anchor width
                RecyclerView.LayoutParams.WRAP_CONTENT,
                true
        );

        // Configure RecyclerView adapter
        recyclerView.setAdapter(new PopupMenuAdapter(activity, dnstitles,
                new PopupMenuAdapter.PopupMenuListener() {
                    @Override
                    public void onItemClick(PopupMenuAdapter.PopupMenuViewHolder holder, int position) {
                        // The row position is used directly as dnsIndex, which holds because the
                        // titles were built from dnsList in the same order.
                        dnsIndex = position;
                        serverNameText.setText(dnstitles.get(dnsIndex));
                        dropdownPopup.dismiss();
                    }
                }
        ));

        // Show popup below the anchor view
        if (dropdownPopup != null && serverNameLayout != null) {
            dropdownPopup.showAsDropDown(
                    serverNameLayout,
                    0,  // X offset
                    0   // Y offset
            );
        }

    }
    /**
     * Shows a full-screen list of server titles. Tapping a row closes the dialog and passes the
     * row position to the listener, when one is given. The dialog is kept in the static
     * serverDialog field so the row handler can reach it.
     */
    public static void showServerDialog(Context context, DialogListeners.OnServerSelectedListener listener, ArrayList<DnsModel> dnsModels) {
        serverDialog = new Dialog(context, R.style.ThemeDialog);
        serverDialog.setContentView(R.layout.dialog_dnsserver);
        RecyclerView recyclerView = serverDialog.findViewById(R.id.recycler_sf);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        TextView okButton = serverDialog.findViewById(R.id.sp_btn_ok);
        TextView cancelButton = serverDialog.findViewById(R.id.sp_btn_cancel);
        ((TextView) serverDialog.findViewById(R.id.txttitlename)).setText("Choose Server");
        ArrayList<String> dnsTitles = new ArrayList<>();
        for (int i = 0; i < dnsModels.size(); i++) {
            dnsTitles.add(dnsModels.get(i).getDnsTitle());
        }
        DnsSelectionAdapter adapter = new DnsSelectionAdapter(context, dnsTitles, new DnsSelectionAdapter.OnDnsClickListener() {
            @Override
            public void onItemClick(DnsSelectionAdapter.DnsViewHolder holder, int position) {
                serverDialog.dismiss();
                if (listener != null) {
                    listener.onServerSelected(position);
                }
            }

            @Override
            public void onItemFocusChanged(DnsSelectionAdapter.DnsViewHolder holder, int position, boolean hasFocus) {
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // A tap on a row already selects and closes, so the OK and Cancel buttons are hidden.
        cancelButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        serverDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        serverDialog.show();
    }
    /**
     * Binds the refresh button, if the view is non-null, so that tapping it reloads the DNS list
     * from the remote config.
     */
    private void setupRefreshDns(View view) {
        if (view != null) {
            view.findViewById(R.id.btnRefreshDns).setOnClickListener(this::refreshDnsConfig);
        }
    }
    /**
     * Downloads the main config from the URL that remoteConfig holds and replaces only its DNS
     * list. On success it stores the updated config and runs initAfterConfig again; on failure it
     * shows a toast and keeps the old servers.
     */
    private void refreshDnsConfig(View unused) {
        new ConfigDownloader().fetchConfig(requireContext(),
                remoteConfig.getMain_config_url(), new HttpCallback() {

                    @Override
                    public void onSuccess() {
                        // onResponse replaces the DNS list on remoteConfig. Here the config is
                        // serialized to preferences and read back through MyApplication, and then
                        // initAfterConfig rebuilds dnsList.
                        Toast.makeText(requireContext(), "DNS Refreshed Successfully", Toast.LENGTH_SHORT).show();
                        MyApplication.getInstance().getPrefManager().setRemoteConfigJson(new Gson().toJson(remoteConfig));
                        remoteConfig = MyApplication.getRemoteConfig();

                        initAfterConfig();
                    }

                    @Override
                    public void onResponse(@Nullable String response) {

                        if (remoteConfig != null) {
                            // An enc_level of -1 skips the whole update. Otherwise the raw
                            // response is saved first and then Base64-decoded enc_level times:
                            // with 2 it is decoded twice before parsing, and with 0 it is parsed
                            // as received.
                            long encryptionLevel = remoteConfig.getEnc_level();
                            if (response != null && !response.equalsIgnoreCase("") && encryptionLevel != -1) {
                                SplashActivity.storeConfig(response, requireContext());
                                try {
                                    // the response is base64-encoded once per encryption level
                                    for (int i = 0; i < encryptionLevel; i++) {
                                        byte[] decodedBytes = Base64.decode(response, Base64.DEFAULT);
                                        response = new String(decodedBytes, StandardCharsets.UTF_8);
                                    }
                                    AppUtils.log("config123_ssss", response);
                                    JSONObject jsonObject = new JSONObject(response);
                                    // Only entries with a url are kept, and a missing dns_title
                                    // becomes an empty title. If app_dns is absent or not an
                                    // array, or any decode or parse step throws, the DNS list
                                    // stays unchanged because setDnsArray runs last.
                                    if (jsonObject.has("app_dns") && jsonObject.get("app_dns") instanceof JSONArray) {
                                        JSONArray dnsArray = jsonObject.getJSONArray("app_dns");
                                        ArrayList<DnsModel> tempArray = new ArrayList<>();
                                        if (dnsArray != null) {
                                            for (int i = 0; i < dnsArray.length(); i++) {
                                                JSONObject dnsObject = dnsArray.getJSONObject(i);
                                                if (dnsObject.has("url")) {
                                                    DnsModel model = new DnsModel.Builder()
                                                            .withDnsTitle(dnsObject.has("dns_title") ? dnsObject.getString("dns_title") : "")
                                                            .withUrl(dnsObject.getString("url"))
                                                            .build();
                                                    tempArray.add(model);
                                                }
                                            }

                                        }
                                        remoteConfig.setDnsArray(tempArray);

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(@Nullable String errorMessage, int responseCode) {
                        // On failure the old DNS list stays in use and only a toast is shown.
                        Toast.makeText(requireContext(), "Something went wrong", Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onStream(@Nullable InputStream inputStream) {

                    }

                    @Override
                    public void onStart() {

                    }

                    @Nullable
                    @Override
                    public RequestBody getRequestBody() {
                        return null;
                    }

                    @Nullable
                    @Override
                    public HashMap<String, String> getHeaders() {
                        return null;
                    }
                }, null);
    }

}
