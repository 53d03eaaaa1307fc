/*
 * Signs a user in against the player_api servers listed in the remote config, then opens the next
 * screen. A login starts from one of three places: the typed credentials in onClick, a stored
 * connection found by ConnectionLoadTask when the fragment opens, or a server the user picks in
 * auto DNS mode. Each path resolves redirects, POSTs the credentials and passes the JSON to the
 * callback built by createLoginCallback. That callback saves the account info and the connection,
 * then calls goNext. On failure it may retry once with GET, or move on to the next server through
 * handleAutoDns using the shared dnsIndex and dnsCount counters. refreshDns downloads the server
 * list again and re-runs loadRemoteConfig.
 */
package app.live.classic;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.CustomLoginActivity;
import com.purple.iptv.player.activities.DashBoardActivity;
import com.purple.iptv.player.activities.FetchDataActivity;
import com.purple.iptv.player.activities.SettingsFragmentActivity;
import com.purple.iptv.player.activities.SplashActivity;
import com.purple.iptv.player.activities.SubProfileActivity;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.DnsModel;
import com.purple.iptv.player.models.RemoteConfigModel;
import com.purple.iptv.player.models.XstreamUserInfoModel;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.common.CommonUtils;
import app.common.DialogListeners;
import app.database.AppDatabase;
import app.util.AppConstants;
import app.util.AppUtils;
import app.network.callback.HttpCallback;
import app.network.task.BackgroundTask;
import app.network.task.HttpRequestTask;
import app.network.config.ConfigDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.jetbrains.annotations.Nullable;

/**
 * Depends on the host activity being a CustomLoginActivity, because onCreate casts getActivity()
 * to it. The views must be bound before any login task runs, since every task and callback touches
 * them directly.
 */
public class XstreamLoginFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String LOG_TAG = "XstreamLoginFragment123";
    /**
     * Static, so it is shared by every instance of this fragment. It limits the query-string retry
     * in onError to one attempt. It is cleared again when a non-null response arrives and when a
     * failure is finally reported.
     */
    public static boolean isRetrying = false;

    private String argParam1;
    private String argParam2;
    private EditText userNameInput,passwordInput;
    private TextView loginButton,rememberText;
    private ProgressBar loadingProgress;
    private CustomLoginActivity activity;
    private RemoteConfigModel remoteConfig;
    private String username,password,savedUser,savedPassword;
    private ArrayList<DnsModel> dnsList;
    /**
     * Filled from user_info.exp_date in onResponse and copied into the connection by
     * buildConnectionInfo. It keeps its previous value when the response has no string exp_date.
     */
    private long expireDate;
    private String lastUrl;
    /**
     * Number of servers to try before giving up. onClick and handleAutoDns set it to the size of
     * dnsList. ConnectionLoadTask sets it to 1, so a failed stored-connection login stops after a
     * single attempt.
     */
    private int dnsCount;
    /**
     * Position of the server being tried in dnsList. It moves forward on each failed login and
     * goes back to 0 once every server has been tried, so the next click starts again from the
     * first entry.
     */
    private int dnsIndex=0;
    private ProgressBar mainProgress;
    private LinearLayout mainDataLayout;
    private FrameLayout vpnLayout;
    private TextView vpnButton;
    /**
     * The connection handed to goNext after a successful login. onClick clears it.
     * ConnectionLoadTask sets it ahead of time, and the callback only fills it when it is still
     * null, so an auto login keeps the stored model, including its online flag, instead of the
     * freshly built one.
     */
    private ConnectionInfoModel selectedConnection;

    private ImageView logoImage;
    private AppCompatCheckBox rememberCheckBox;
    /**
     * Local copy of the remember-me choice, kept in step with the checkbox. goNext reads
     * rememberLayout.isSelected(), not this field, when it decides whether to store the
     * credentials.
     */
    private boolean rememberChecked=true;
    private String pendingUrl="";
    private boolean autoDnsMode=false;
    /**
     * The full player_api URL of the last request. onError reuses it to build the GET retry, so it
     * must be set before each request goes out.
     */
    public String playerApiUrl="";

    public XstreamLoginFragment() {
        // Required empty public constructor
    }

    /**
     * The first argument turns on auto DNS mode when it equals "true", ignoring case (see
     * onCreateView). The second argument is stored but not otherwise read here.
     */
    public static XstreamLoginFragment newInstance(String param1, String param2) {
        XstreamLoginFragment fragment = new XstreamLoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (CustomLoginActivity) getActivity();
        if (getArguments() != null) {
            argParam1 = getArguments().getString(ARG_PARAM1);
            argParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Auto DNS mode swaps the automatic walk through every server for a dialog where the user
        // picks one. Any value other than a case-insensitive "true", including null, leaves it
        // off.
        autoDnsMode=argParam1!=null&&argParam1.equalsIgnoreCase("true");
        View view = inflater.inflate(R.layout.fragment_xstream_login, container, false);
        // bindViews has to run before loadRemoteConfig, because loadRemoteConfig may start
        // ConnectionLoadTask, whose onPreExecute uses mainProgress and mainDataLayout right away.
        bindViews(view);
        loadRemoteConfig();
        setupRefreshButton(view);
        return view;
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @SuppressLint("StaticFieldLeak")
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_login) {
                // validateInput sets an error on the first field that fails and returns false, so
                // nothing is sent until both fields are non-empty and contain no spaces.
                if (validateInput()) {
                    // Cleared so the callback stores the connection built from this attempt, not
                    // one left over from an earlier auto login.
                    selectedConnection=null;
                    username = userNameInput.getText().toString();
                    password = passwordInput.getText().toString();
                    // In normal mode the login starts at the current dnsIndex, which is 0 unless
                    // an earlier chain of failures stopped part way. Failures then advance through
                    // the list in the callback.
                    if(!autoDnsMode&&dnsList!=null&&dnsList.size()>0) {
                        dnsCount = dnsList.size();
                            new BackgroundTask<Void, Void>() {
                                // Both fields are read when the task object is created, so they
                                // use the dnsIndex value current at that moment.
                                public String dnsUrl = dnsList.get(dnsIndex).getmUrl();
                                public String apiUrl = dnsList.get(dnsIndex).getmUrl() + "/player_api.php";

                                @Override
                                public void onPreExecute() {
                                    super.onPreExecute();
                                    loginButton.setVisibility(View.GONE);
                                    loadingProgress.setVisibility(View.VISIBLE);
                                    loadingProgress.requestFocus();
                                }

                                @Override
                                public Void doInBackground(Void... params) {
                                    try {
                                        URL originalUrl = new URL(apiUrl);
                                        // Follows redirects so the request goes to the final host.
                                        // If the URL is malformed or resolving fails, apiUrl falls
                                        // back to the bare base URL without the endpoint.
                                        apiUrl = LiveClassicFragment.resolveRedirects(originalUrl).toString();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        apiUrl = dnsUrl;
                                    }
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    // apiUrl keeps the base domain, requestUrl the player_api endpoint
                                    String requestUrl;
                                    // Splits the result into a base URL and an endpoint URL. A
                                    // redirect to "B/player_api.php" gives requestUrl
                                    // "B/player_api.php" and apiUrl "B". After the fallback,
                                    // apiUrl is just the base, so the else branch adds
                                    // "/player_api.php" back.
                                    if (apiUrl.contains("/player_api.php")) {
                                        requestUrl = apiUrl;
                                        apiUrl = requestUrl.replace("/player_api.php", "");
                                    }else{
                                        requestUrl = apiUrl + "/player_api.php";
                                    }
                                    AppUtils.log("XstreamLoginFragment123_auth1234_",requestUrl);
                                    playerApiUrl=requestUrl;
                                    // apiUrl, the resolved base, is stored as the connection's
                                    // domain. dnsUrl, the base as configured, becomes
                                    // resolvebeforedomain, which ConnectionLoadTask later matches
                                    // against the DNS list.
                                    new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, requestUrl, null, createLoginCallback(apiUrl,dnsUrl)).execute();
                                }
                            }.execute();
                    }
                    else if(autoDnsMode&&dnsList!=null&&!dnsList.isEmpty()) {
                        // In auto DNS mode the user chooses the server, and a failure is reported
                        // directly rather than moving on to the next entry.
                        XstreamAutoLoginFragment.showServerDialog(activity, new DialogListeners.OnServerSelectedListener() {
                            @Override
                            public void onServerSelected(int position) {
                                new BackgroundTask<Void, Void>() {
                                    // Uses the picked position instead of dnsIndex. The rest of
                                    // this task follows the same redirect and URL-splitting steps
                                    // as the normal-mode task above.
                                    public String dnsUrl = dnsList.get(position).getmUrl();
                                    public String apiUrl = dnsList.get(position).getmUrl() + "/player_api.php";

                                    @Override
                                    public void onPreExecute() {
                                        super.onPreExecute();
                                        loginButton.setVisibility(View.GONE);
                                        loadingProgress.setVisibility(View.VISIBLE);
                                        loadingProgress.requestFocus();
                                    }

                                    @Override
                                    public Void doInBackground(Void... params) {
                                        try {
                                            URL originalUrl = new URL(apiUrl);
                                            apiUrl = LiveClassicFragment.resolveRedirects(originalUrl).toString();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            apiUrl = dnsUrl;
                                        }
                                        return null;
                                    }

                                    @Override
                                    public void onPostExecute(Void result) {
                                        super.onPostExecute(result);

                                        String requestUrl;
                                        if (apiUrl.contains("/player_api.php")) {
                                            requestUrl = apiUrl;
                                            apiUrl = requestUrl.replace("/player_api.php", "");
                                        }else{
                                            requestUrl = apiUrl + "/player_api.php";
                                        }
                                        AppUtils.log("XstreamLoginFragment123_auth1234_",requestUrl);
                                        playerApiUrl=requestUrl;
                                        new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, requestUrl, null, createLoginCallback(apiUrl,dnsUrl)).execute();
                                    }
                                }.execute();
                            }
                        }, dnsList);
                    }
                    else{
                        // Reached when the remote config was missing, which leaves dnsList null,
                        // or when its DNS array was empty.
                        Toast.makeText(activity,"Something went wrong, Please try again..",Toast.LENGTH_LONG).show();
                    }
                }
        }
    }
    /**
     * Wires the views, fills the fields from the saved credentials and sets up the two remember-me
     * controls. The text and the layout toggle the same state in slightly different ways: the text
     * flips rememberChecked, while the layout flips its own selected flag. Both leave the
     * checkbox, the layout and the field in agreement.
     */
    private void bindViews(View view) {
        vpnLayout=view.findViewById(R.id.fl_vpn);
        vpnButton=view.findViewById(R.id.btn_vpn);
        userNameInput=view.findViewById(R.id.et_user_name);
        passwordInput=view.findViewById(R.id.et_password);
        loginButton=view.findViewById(R.id.btn_login);
        rememberText=view.findViewById(R.id.txt_remember);
        loadingProgress=view.findViewById(R.id.progress_login);
        mainProgress=view.findViewById(R.id.progress_main);
        mainDataLayout=view.findViewById(R.id.ll_main_data);
        logoImage=view.findViewById(R.id.app_logo);
        rememberLayout=view.findViewById(R.id.sf_linear);
        rememberCheckBox=view.findViewById(R.id.cb_rememberme);
        userNameInput.setText(MyApplication.getInstance().getPrefManager().getSavedUsername());
        passwordInput.setText(MyApplication.getInstance().getPrefManager().getSavedPassword());
        rememberText.setOnClickListener(v -> {
            rememberChecked=!rememberChecked;
            rememberCheckBox.setChecked(rememberChecked);
            rememberLayout.setSelected(rememberChecked);
        });
        loginButton.setOnClickListener(this);
        rememberLayout.setOnClickListener(v -> {
            if(rememberLayout.isSelected()){
                rememberLayout.setSelected(false);
                 rememberChecked=false;
            }else{
                rememberLayout.setSelected(true);
                rememberChecked=true;
            }
            rememberCheckBox.setChecked(rememberChecked);
        });
        // Remember-me starts on only when a username was saved before. This overrides the field's
        // default of true.
        boolean hasSavedUsername = !MyApplication.getInstance().getPrefManager().getSavedUsername().equals("");
        rememberLayout.setSelected(hasSavedUsername);
        rememberChecked=hasSavedUsername;
        rememberCheckBox.setChecked(hasSavedUsername);
        // Opens the settings screen on its VPN section. The extras match openSettings, which the
        // surrounding vpnLayout uses too.
        vpnButton.setOnClickListener(v -> {
            Log.e(LOG_TAG, "onClick: called");
            Intent intent = new Intent(activity, SettingsFragmentActivity.class);
            intent.putExtra("req_name", AppConstants.REQUEST_VPN_SETTINGS);
            intent.putExtra("req_tag", 19);
            getContext().startActivity(intent);
        });

        setupVpnButton();
    }

    /**
     * Copies the server list from the remote config and may start an automatic login.
     * ConnectionLoadTask runs when auto login is enabled, or when the config uses sub-profiles and
     * they are not turned off in preferences. With no remote config, dnsList stays as it was,
     * which is null on first load.
     */
    private void loadRemoteConfig(){
        remoteConfig= MyApplication.getRemoteConfig();
        if(remoteConfig!=null){
            CommonUtils.loadImage(activity,"app_logo", logoImage, com.pml.media.player.R.drawable.logo_wide);
            dnsList =new ArrayList<>();
            dnsList.addAll(remoteConfig.getDnsArray());
            AppUtils.log("XstreamLoginFragment123dnsarray123_",String.valueOf(remoteConfig.getDnsArray()));
            if(MyApplication.getInstance().getPrefManager().isAutoLoginEnabled()){
                new ConnectionLoadTask().execute();
            }else{
                if(CommonUtils.isSubUserProfile(remoteConfig)&&!MyApplication.getInstance().getPrefManager().isSubProfileDisabled()){
                    new ConnectionLoadTask().execute();
                }
            }
        }

    }
    /**
     * Builds the callback for one login attempt. url is the resolved base domain and dnsurl the
     * configured base. Each attempt gets a fresh instance, so errorMessage and accountStatus start
     * as null every time. A null errorMessage at onSuccess is read as a successful login.
     */
    private HttpCallback createLoginCallback(String url,String dnsurl) {
        return new HttpCallback() {
            // Set when the account is active but never read in the code shown here.
            private boolean active;

            public String errorMessage = null;
            public String accountStatus = null;

            @Override
            public void onStart() {
                loginButton.setVisibility(View.GONE);
                // The progress bar may already be showing from the redirect task's onPreExecute,
                // so focus is only requested when it was hidden.
                if (loadingProgress.getVisibility() != View.VISIBLE) {
                    loadingProgress.setVisibility(View.VISIBLE);
                    loadingProgress.requestFocus();
                }
            }

            @Override
            public void onResponse(String result) {
                if (result != null) {
                    try {
                        // Any non-null response ends the retry cycle, so a later failure may use
                        // the GET retry again.
                        isRetrying=false;
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("user_info")) {
                            JSONObject jsonUserInfo = jsonObject.getJSONObject("user_info");
                            if (jsonUserInfo.has("status")) {
                                XstreamUserInfoModel userInfoModel = new XstreamUserInfoModel();
                                if (jsonUserInfo.has("username")) {
                                    userInfoModel.setUser_name(jsonUserInfo.getString("username"));
                                }
                                // Only a string status is kept. If status is present but not a
                                // string, accountStatus stays null and the login is reported as no
                                // longer active.
                                if (jsonUserInfo.has("status") && jsonUserInfo.get("status") instanceof String) {
                                    accountStatus = jsonUserInfo.getString("status");
                                    userInfoModel.setAccount_status(jsonUserInfo.getString("status"));
                                }
                                if (jsonUserInfo.has("exp_date") && jsonUserInfo.get("exp_date") instanceof String) {
                                    // JSONObject.getLong also parses a numeric string, so the
                                    // expiry is kept both as a long for the connection and as text
                                    // for the user-info row. A non-numeric string throws
                                    // JSONException, which the catch below turns into the
                                    // unknown-error message.
                                    expireDate = jsonUserInfo.getLong("exp_date");
                                    userInfoModel.setExpiry_date(jsonUserInfo.getString("exp_date"));
                                }
                                if (jsonUserInfo.has("is_trial")) {
                                    String isTrial = jsonUserInfo.getString("is_trial");
                                    // Only the value "0", ignoring case, becomes "No". Any other
                                    // value, including "1" or an empty string, becomes "Yes".
                                    if (isTrial != null && isTrial.equalsIgnoreCase("0")) {
                                        isTrial = "No";
                                    } else {
                                        isTrial = "Yes";
                                    }
                                    userInfoModel.setIs_trial(isTrial);
                                }
                                if (jsonUserInfo.has("active_cons")) {
                                    userInfoModel.setActive_connection(jsonUserInfo.getString("active_cons"));
                                }
                                if (jsonUserInfo.has("created_at")) {
                                    userInfoModel.setCreated_at(jsonUserInfo.getString("created_at"));
                                }
                                if (jsonUserInfo.has("max_connections")) {
                                    userInfoModel.setMax_connection(jsonUserInfo.getString("max_connections"));
                                }
                                // Collects every output format except "rtmp", ignoring case. The
                                // list is not attached to userInfoModel in this method.
                                if (jsonUserInfo.has("allowed_output_formats") && jsonUserInfo.get("allowed_output_formats") instanceof JSONArray) {
                                    ArrayList<String> allowedOutPutList = new ArrayList<>();
                                    JSONArray jsonArray = jsonUserInfo.getJSONArray("allowed_output_formats");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        String outputFormat = String.valueOf(jsonArray.get(i));
                                        if (!outputFormat.equalsIgnoreCase("rtmp")) {
                                            allowedOutPutList.add(outputFormat);
                                        }
                                    }
                                }

                                if (jsonObject.has("server_info")) {
                                    JSONObject jsonServerInfo = jsonObject.getJSONObject("server_info");
                                    if (jsonServerInfo.has("timezone")) {
                                        userInfoModel.setTimezone(jsonServerInfo.getString("timezone"));
                                    }
                                    if (jsonServerInfo.has("url")) {
                                        userInfoModel.setUrl(jsonServerInfo.getString("url"));
                                    }
                                    if (jsonServerInfo.has("port")) {
                                        userInfoModel.setPort(jsonServerInfo.getString("port"));
                                    }
                                    if (jsonServerInfo.has("https_port")) {
                                        userInfoModel.setHttps_port(jsonServerInfo.getString("https_port"));
                                    }
                                    if (jsonServerInfo.has("server_protocol")) {
                                        userInfoModel.setServer_protocol(jsonServerInfo.getString("server_protocol"));
                                    }
                                    if (jsonServerInfo.has("rtmp_port")) {
                                        userInfoModel.setRtmp_port(jsonServerInfo.getString("rtmp_port"));
                                    }
                                    if (jsonServerInfo.has("timestamp_now")) {
                                        userInfoModel.setTimestamp_now(jsonServerInfo.getString("timestamp_now"));
                                    }
                                    if (jsonServerInfo.has("time_now")) {
                                        userInfoModel.setTime_now(jsonServerInfo.getString("time_now"));
                                    }
                                }
                                // Only an "Active" status, ignoring case, counts as a successful
                                // login. Any other status sets the not-active error, which
                                // onSuccess then treats as a failure.
                                if (accountStatus != null && accountStatus.equalsIgnoreCase("Active")) {
                                    AppUtils.log("XstreamLoginFragment123portal_url",String.valueOf(url));
                                    active = true;
                                    // buildConnectionInfo also inserts the connection into the
                                    // database, so the lookup below runs after that insert.
                                    ConnectionInfoModel infoModel = buildConnectionInfo(url,dnsurl);

                                    long connId = -1;

                                    // Looks for a saved connection with the same app name, domain
                                    // and username, all compared ignoring case. If there are no
                                    // connections at all, or nothing matched (connId still -1),
                                    // the id is looked up by app name and URL instead.
                                    List<ConnectionInfoModel> connectionInfoModels = AppDatabase.getInstance(activity).getAllConnections();
                                    if (connectionInfoModels != null && !connectionInfoModels.isEmpty()) {
                                        for (ConnectionInfoModel model : connectionInfoModels) {
                                            if (model.getFriendly_name().equalsIgnoreCase(activity.getString(R.string.app_name))
                                                    && model.getDomain_url().equalsIgnoreCase(url)
                                                    && model.getUsername().equalsIgnoreCase(username)) {
                                                connId = model.getUid();
                                                break;
                                            }
                                        }
                                    } else {
                                        connId = AppDatabase.getInstance(activity).getConnectionId(activity.getString(R.string.app_name), url);
                                    }
                                    if (connId == -1) {
                                        connId = AppDatabase.getInstance(activity).getConnectionId(activity.getString(R.string.app_name), url);
                                    }
                                    userInfoModel.setConnection_id(connId);
                                    // The user info is stored under the connection id found above,
                                    // so it links to the same row that infoModel.setUid points at.
                                    AppDatabase.getInstance(activity).insertUserInfo(userInfoModel);

                                    infoModel.setUid(connId);

                                    if(selectedConnection==null){
                                        selectedConnection=infoModel;
                                    }

                                } else {
                                    errorMessage = activity.getString(R.string.str_error_account_no_longer_active);
                                }
                            } else {
                                errorMessage = activity.getString(R.string.str_error_unknown);
                            }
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
            public void onStream(@Nullable InputStream inputStream) {

            }

            @Override
            public void onSuccess() {
                AppUtils.log("XstreamLoginFragment123onSuccess","onSuccess");
                AppUtils.log("XstreamLoginFragment123json_error",String.valueOf(errorMessage));
                if (errorMessage == null) {
                    AppUtils.log("XstreamLoginFragment123currentlySelectedConnectionModel",String.valueOf(selectedConnection));
                    goNext(selectedConnection);
                } else {
                    isRetrying=false;
                    if(!autoDnsMode){
                        dnsIndex++;
                        AppUtils.log("XstreamLoginFragment123current_dns_number",String.valueOf(dnsIndex));
                        AppUtils.log("XstreamLoginFragment123total_dns_count",String.valueOf(dnsCount));
                        // While servers remain, handleAutoDns starts the next attempt and this
                        // callback returns, keeping the progress UI up.
                        if(dnsIndex!=dnsCount){
                            handleAutoDns();
                            Log.e(LOG_TAG, "onError: ------------ else1 " );
                            return;
                        }else{
                            dnsIndex=0;
                        }

                    }
                    mainDataLayout.setVisibility(View.VISIBLE);
                    mainProgress.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    loadingProgress.setVisibility(View.GONE);
                    loginButton.requestFocus();
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                    // Cleared after the message is shown, so a later onSuccess call on this same
                    // instance would count as success.
                    errorMessage = null;
                }
            }

            @Override
            public void onError(String error, int statusCode) {
                AppUtils.log("XstreamLoginFragment123onSuccess","onError");
                AppUtils.log("XstreamLoginFragment123error",String.valueOf(error));
               mainProgress.setVisibility(View.GONE);
                // retry once with the credentials in the query string
                if(statusCode== 5&&!isRetrying&&playerApiUrl!=null&&!playerApiUrl.equalsIgnoreCase("")){
                    // Set before the retry is sent, so if the retry also fails it skips this
                    // branch and falls through to the rotation.
                    isRetrying=true;
                    String retryUrl = playerApiUrl;
                    LinkedHashMap<String, String> map = new LinkedHashMap<>();
                    map.put("username",username);
                    map.put("password",password);
                    // The retry uses a new callback with the same url and dnsurl, so a success
                    // still stores the domain resolved for this server.
                    new HttpRequestTask(activity, HttpRequestTask.REQUEST_GET, AppUtils.buildUrl(retryUrl,map), null, createLoginCallback(url,dnsurl)).execute();
                    return;
                }
                isRetrying=false;
               if(!autoDnsMode){
                   dnsIndex++;
                   AppUtils.log("XstreamLoginFragment123current_dns_number",String.valueOf(dnsIndex));
                   AppUtils.log("XstreamLoginFragment123total_dns_count",String.valueOf(dnsCount));
                   // With dnsCount set to 1 by ConnectionLoadTask, the first failure moves
                   // dnsIndex from 0 to 1, which equals the count. The index is reset and the
                   // login form is shown instead of trying other servers.
                   if(dnsIndex!=dnsCount){
                       handleAutoDns();
                       Log.e(LOG_TAG, "onError: ------------ else2 " );
                       return;
                   }else{
                       dnsIndex=0;
                   }
               }

                mainDataLayout.setVisibility(View.VISIBLE);
                mainProgress.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.GONE);
                loginButton.requestFocus();
                Toast.makeText(activity,error,Toast.LENGTH_LONG).show();
            }
            @Override
            public HashMap<String, String> getHeaders() {
                return null;
            }

            // The body for every POST attempt is multipart form data holding the current username
            // and password fields. The GET retry sends the same values in the URL instead.
            @Override
            public RequestBody getRequestBody() {
                return new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("username", username)
                        .addFormDataPart("password", password)
                        .build();
            }
        };
    }
    /**
     * Its selected state is the remember-me flag that goNext reads when it decides whether to
     * store the credentials.
     */
    public LinearLayout rememberLayout;
    /**
     * Checks run in a fixed order: empty username, empty password, a space in the username, then a
     * space in the password. Only the first failing field gets an error message.
     */
    private boolean validateInput() {
        if (userNameInput.getText().toString().length() <= 0) {
            userNameInput.setError(activity.getString(R.string.login_enter_user_name));
            return false;
        } else if (passwordInput.getText().toString().length() <= 0) {
            passwordInput.setError(activity.getString(R.string.login_enter_password));
            return false;
        } else if(userNameInput.getText().toString().contains(" ")){
            userNameInput.setError(activity.getString(R.string.login_enter_user_namevalid));
            return false;
        }
        else if(passwordInput.getText().toString().contains(" ")){
            passwordInput.setError(activity.getString(R.string.login_enter_pass_valid));
            return false;
        }else {
            return true;
        }
    }
    private void setupRefreshButton(View view) {
        if (view != null) {
            view.findViewById(R.id.btnRefreshDns).setOnClickListener(v -> refreshDns(v));
        }
    }
    /**
     * Opens the settings screen on its VPN section, with the same extras as the button in
     * bindViews.
     */
    private void openSettings(View view){
        Intent intent = new Intent(activity, SettingsFragmentActivity.class);
        intent.putExtra("req_name", AppConstants.REQUEST_VPN_SETTINGS);
        intent.putExtra("req_tag", 19);
        startActivity(intent);
    }
    /**
     * Downloads the config again from the main config URL in the current remote config, so
     * remoteConfig must not be null here. onResponse rebuilds the DNS list inside remoteConfig.
     * onSuccess then saves remoteConfig as JSON, reads the app-level config back and runs
     * loadRemoteConfig, which may start an automatic login again.
     */
    private void refreshDns(View view) {
        new ConfigDownloader().fetchConfig(
                requireContext(),
                remoteConfig.getMain_config_url(),
                new HttpCallback() {

                    @Override
                    public void onSuccess() {
                        // The saved JSON comes from remoteConfig as changed by onResponse, so its
                        // new DNS list is what MyApplication.getRemoteConfig() returns afterwards.
                        Toast.makeText(requireContext(), "DNS Refreshed Successfully", Toast.LENGTH_SHORT).show();
                        MyApplication.getInstance().getPrefManager().setRemoteConfigJson(new Gson().toJson(remoteConfig));
                        remoteConfig = MyApplication.getRemoteConfig();
                        loadRemoteConfig();
                    }

                    @Override
                    public void onError(@Nullable String error, int resultCode) {

                        Toast.makeText(requireContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(@Nullable String response) {
                        if (remoteConfig == null) return;
                        // enc_level is how many times the response is Base64-decoded before it is
                        // parsed. A value of -1, like a null or empty response, skips the update.
                        // With a value of 2, the body is decoded twice and the second result is
                        // parsed as JSON.
                        long encLevel = remoteConfig.getEnc_level();
                        if (response == null || response.equalsIgnoreCase("") || encLevel == -1)
                            return;

                        // The raw response is stored before decoding, so the saved copy is still
                        // in its encoded form.
                        SplashActivity.storeConfig(response, requireContext());
                        try {
                            for(int i=0; i < encLevel; i++){

                                byte[] decodedBytes = Base64.decode(response,Base64.DEFAULT);
                                response= new String(decodedBytes, StandardCharsets.UTF_8);

                            }

                            AppUtils.log("config123_ssss",response);
                            JSONObject jsonObject = new JSONObject(response);
                            // The server list changes only when app_dns is a JSON array. Entries
                            // without a url are skipped, and a missing dns_title becomes an empty
                            // title. An empty array replaces the list with an empty one.
                            if (jsonObject.has("app_dns") && jsonObject.get("app_dns") instanceof JSONArray) {
                                JSONArray jsonArray = jsonObject.getJSONArray("app_dns");
                                ArrayList<DnsModel> dnsList=new ArrayList<>();
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        String dnsTitle="";
                                        JSONObject dnsObject = jsonArray.getJSONObject(i);
                                        if (dnsObject.has("url")) {
                                            if(dnsObject.has("dns_title")){
                                                dnsTitle=dnsObject.getString("dns_title");
                                            }
                                            DnsModel model = new DnsModel.Builder()
                                                    .withDnsTitle(dnsTitle)
                                                    .withUrl(dnsObject.getString("url"))
                                                    .build();
                                            dnsList.add(model);
                                        }
                                    }
                                }
                                remoteConfig.setDnsArray(dnsList);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any decoding or parsing failure is rethrown as an unchecked
                            // exception rather than reported through onError.
                            throw new RuntimeException(e);

                        }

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

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStream(@Nullable InputStream inputStream) {

                    }
                },
                null
        );

    }
    /**
     * Picks a stored connection for automatic login. It reads the last-logged connections, falling
     * back to all connections, and marks each as online when its live data was updated less than
     * 12 hours ago (43,200,000 ms). For example, an update 11 hours old is online, and one at -1
     * is offline. The loop leaves currentConnection at the last entry in the list, and that entry
     * is the one tried.
     */
    @SuppressLint("StaticFieldLeak")
    public class ConnectionLoadTask extends BackgroundTask<Void, Void> {

        public ConnectionInfoModel currentConnection=null;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            mainProgress.setVisibility(View.VISIBLE);
            mainDataLayout.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground(Void... params) {
               List<ConnectionInfoModel> mConnectionsList = new ArrayList<>();
               mConnectionsList = AppDatabase.getInstance(activity).getLastLoggedConnections();
               if(mConnectionsList==null||mConnectionsList.isEmpty()){
                   // Falls back to every saved connection when none is marked as last logged in.
                   mConnectionsList = AppDatabase.getInstance(activity).getAllConnections();
               }
               AppUtils.log("XstreamLoginFragment123mConnectionsList",String.valueOf(mConnectionsList));
               if (mConnectionsList != null && mConnectionsList.size() > 0) {
                   AppUtils.log("XstreamLoginFragment123size",String.valueOf(mConnectionsList.size()));
                   for (int i=0; i<mConnectionsList.size(); i++) {
                       ConnectionInfoModel connection = mConnectionsList.get(i);
                       currentConnection=connection;
                       long lastUpdate = connection.getLast_live_updated_time();
                       long curTime = System.currentTimeMillis();
                       if (lastUpdate != -1 &&
                               (curTime - lastUpdate) < 12 * 60 * 60 * 1000) {
                           connection.setOnline(true);
                       } else {
                           connection.setOnline(false);
                       }
                   }
               }

               return null;
        }
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            AppUtils.log("XstreamLoginFragment123model",String.valueOf(currentConnection));
            // The stored connection is only used if its pre-redirect base domain is still in the
            // current DNS list. Otherwise the form is shown for a manual login.
            if(currentConnection!=null){
                AppUtils.log("XstreamLoginFragment123dnsArray",String.valueOf(dnsList));
                ArrayList<String> dnsArray = new ArrayList<>();
            // Assumes dnsList was filled by loadRemoteConfig, which is the only place that starts
            // this task.
            for(DnsModel model:dnsList){
                dnsArray.add(model.getmUrl());
            }
            if(dnsArray.contains(currentConnection.getResolvebeforedomain())){
                        selectedConnection=currentConnection;
                        username = selectedConnection.getUsername();
                        password = selectedConnection.getPassword();
                         // Allows a single attempt, so a failure ends at the login form instead of
                         // walking the DNS list.
                         dnsCount =1;
                         String apiUrl = selectedConnection.getDomain_url() + "/player_api.php";
                         AppUtils.log("XstreamLoginFragment123auth1234_",apiUrl);
                         playerApiUrl=apiUrl;
                        // No redirect step here: the request goes to the stored domain, and the
                        // callback keeps the stored domain and pre-redirect base.
                        new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, apiUrl, null, createLoginCallback(selectedConnection.getDomain_url(),selectedConnection.getResolvebeforedomain())).execute();
                    }
                    else{
                AppUtils.log("XstreamLoginFragment123return","return");
                mainDataLayout.setVisibility(View.VISIBLE);
                mainProgress.setVisibility(View.GONE);
               }
            }else{
                AppUtils.log("XstreamLoginFragment123return","return");
                mainDataLayout.setVisibility(View.VISIBLE);
                mainProgress.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Marks the connection as the last one logged in, in the background, then opens the data-fetch
     * screen and finishes the login activity. It is used when the connection's data is not recent
     * enough.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveAndFetchData(ConnectionInfoModel connectionInfoModel) {
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                AppDatabase.getInstance(activity).markLastLogged(connectionInfoModel);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                Intent intent = new Intent(activity, FetchDataActivity.class);
                intent.putExtra("connectionInfoModel", connectionInfoModel);
                activity.startActivity(intent);
                activity.finish();
            }
        }.execute();
    }
    /**
     * Writes the connection's current fields to the database in the background. Nothing waits for
     * the write to finish.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveConnection(ConnectionInfoModel connectionInfoModel) {
        new BackgroundTask<Void, Void>() {

            @Override
            public Void doInBackground(Void... params) {
                AppDatabase.getInstance(activity).updateConnection(connectionInfoModel);
                return null;
            }
        }.execute();
    }
    /**
     * The VPN entry is shown only when a remote config exists, VPN is on in it and
     * AppUtils.hasVpnConfig accepts it. Otherwise it is hidden with no click handler.
     */
    private void setupVpnButton() {
        RemoteConfigModel rc = MyApplication.getRemoteConfig();

        if (rc == null || !rc.isIs_vpn_on() || !AppUtils.hasVpnConfig(rc)) {
            vpnLayout.setVisibility(View.GONE);
            return;
        }

        vpnLayout.setVisibility(View.VISIBLE);

        vpnLayout.setOnClickListener(v -> {
            openSettings(v);
        });
    }

    /**
     * Saves or clears the remembered credentials, marks the user as logged in, then routes on the
     * connection. Sub-profile configs go to profile selection. Otherwise the connection is saved,
     * and it opens the dashboard when online or fetches data first when offline. A manual login
     * hands over a model built with online false, so it always takes the fetch path. A null
     * connection only updates the preferences.
     */
    private void goNext(ConnectionInfoModel connectionInfoModel) {
        if (rememberLayout.isSelected()) {
            // Takes the current field text, trimmed, rather than the username and password fields
            // captured when login started.
            MyApplication.getInstance().getPrefManager().setSavedUsername(userNameInput.getText().toString().trim());
            MyApplication.getInstance().getPrefManager().setSavedPassword(passwordInput.getText().toString().trim());
        } else {
            MyApplication.getInstance().getPrefManager().setSavedUsername("");
            MyApplication.getInstance().getPrefManager().setSavedPassword("");
        }
        MyApplication.getInstance().getPrefManager().setLoggedIn(true);
        AppUtils.log("XstreamLoginFragment123goNext","goNext");
        AppUtils.log("XstreamLoginFragment123goNext_model",String.valueOf(connectionInfoModel));
        if (connectionInfoModel != null) {
            Activity activityToFinish;
            if (CommonUtils.isSubUserProfile(remoteConfig)) {
                Intent intent = new Intent(activity, SubProfileActivity.class);
                // Passes the activity's logout-or-switch flag, with code mode off, on to the
                // profile screen.
                intent.putExtra("connectionInfoModel", connectionInfoModel).putExtra("is_logout_or_switch_p", activity.logoutOrSwitch).putExtra("iscodemode", false);
                activity.startActivity(intent);
                activityToFinish = requireActivity();
            } else {
                saveConnection(connectionInfoModel);
                if (!connectionInfoModel.isOnline()) {
                    // Returns early because saveAndFetchData finishes the activity itself after
                    // the database write.
                    saveAndFetchData(connectionInfoModel);
                    return;
                } else {
                    Intent intent = new Intent(activity, DashBoardActivity.class);
                    intent.putExtra("connectionInfoModel", connectionInfoModel);
                    startActivity(intent);
                    activityToFinish =activity;
                }
            }
            activityToFinish.finish();
        }
    }
    /**
     * Builds a portal connection with the default EPG and numbering settings, marked offline and
     * as the main profile. It inserts the connection into the database before returning it, and
     * the callback later sets its uid from the id lookup. The domain is normalized, while
     * resolvebeforeDomain is kept exactly as given.
     */
    private ConnectionInfoModel buildConnectionInfo(String url,String resolvebeforeDomain) {
        ConnectionInfoModel con = new ConnectionInfoModel();
        con.setFriendly_name(activity.getString(R.string.app_name));
        con.setDomain_url(AppUtils.normalizeUrl(url));

        con.setUsername(username);
        con.setPassword(password);
        con.setType("portal");
        con.setEpg_mode("0");
        con.setEpg_offset("0");
        con.setGroup_channel_numbering("0");

        con.setOnline(false);
        con.setExpire_date(expireDate);
        con.setResolvebeforedomain(resolvebeforeDomain);

        con.setIs_main_profile(true);
        AppDatabase.getInstance(activity).insertConnection(con);
        return con;
    }
    /**
     * Starts a login on the server at the current dnsIndex, using the same redirect and
     * URL-splitting steps as onClick. The callbacks call it after advancing dnsIndex, which stays
     * below dnsCount at that point. When dnsList is null or empty it only logs, and the progress
     * UI is left as it is.
     */
    private void handleAutoDns(){
        if(dnsList!= null&&dnsList.size()>0) {
            dnsCount = dnsList.size();
            new BackgroundTask<Void, Void>() {
                // Read when the task object is created, so it uses the index the callback has just
                // advanced.
                public String dnsUrl = dnsList.get(dnsIndex).getmUrl();
                public String apiUrl = dnsList.get(dnsIndex).getmUrl() + "/player_api.php";

                @Override
                public void onPreExecute() {
                    super.onPreExecute();
                    loginButton.setVisibility(View.GONE);
                    loadingProgress.setVisibility(View.VISIBLE);
                    loadingProgress.requestFocus();
                }

                @Override
                public Void doInBackground(Void... params) {
                    try {
                        URL originalUrl = new URL(apiUrl);
                        apiUrl = LiveClassicFragment.resolveRedirects(originalUrl).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        apiUrl = dnsUrl;
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    String requestUrl;
                    if (apiUrl.contains("/player_api.php")) {
                        requestUrl = apiUrl;
                        apiUrl = requestUrl.replace("/player_api.php", "");
                    } else {
                        requestUrl = apiUrl + "/player_api.php";
                    }
                    AppUtils.log("XstreamLoginFragment123_auth1234_", requestUrl);
                    playerApiUrl=requestUrl;
                    // A new callback per server keeps errorMessage separate for each attempt,
                    // while dnsIndex and isRetrying carry over between attempts.
                    new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, requestUrl, null, createLoginCallback(apiUrl,dnsUrl)).execute();
                }
            }.execute();
        }else{
            Log.e(LOG_TAG, "HandleAutoDns: called 1" );
        }
    }
}
