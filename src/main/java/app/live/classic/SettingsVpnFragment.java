/*
 * Lets the user pick a VPN server, choose an automatic or manual credentials mode, and connect or
 * disconnect through the OpenVPN service. When the view is created, the fragment registers a
 * status receiver and downloads a JSON server list into serverMap, which maps a "country ( city )"
 * label to a config file URL. Pressing connect asks for VPN permission, then ConfigDownloadTask
 * fetches that config and startVpnConnection hands it on with the chosen credentials. Status
 * broadcasts and onResume keep the buttons in step, but only while AppFlags.currentServerKey
 * matches this fragment's currentServerKey. The service is bound in onResume and unbound in
 * onPause, and that binding is what lets stopVpn reach it.
 */
package app.live.classic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.utils.AppFlags;
import app.util.AppUtils;
import app.network.callback.HttpCallback;
import app.network.task.BackgroundTask;
import app.network.task.HttpRequestTask;
import app.vod.adapter.PopupMenuAdapter;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.SettingsFragmentActivity;
import com.purple.iptv.player.models.RemoteConfigModel;
import com.purple.iptv.player.models.VpnModel;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;


import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;

import org.jetbrains.annotations.Nullable;

public class SettingsVpnFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "SettingsVpnFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request code used for the system VPN consent screen, and again by startVpn when it calls
     * onActivityResult directly, so both paths go through the same branch.
     */
    private static final int REQUEST_VPN_PERMISSION = 70;
    /**
     * Action of the broadcasts sent by the OpenVPN core; the receiver reads their "status" and
     * "detailstatus" extras.
     */
    public static final String VPN_STATUS_ACTION = "de.blinkt.openvpn.VPN_STATUS";
    public LinearLayout autoModeLayout;
    public LinearLayout manualModeLayout;
    public LinearLayout autoConnectLayout;
    public boolean autoMode = false;
    public boolean manualMode = false;
    public boolean autoConnectEnabled = false;
    public TextView autoRememberTextView;
    public TextView manualRememberTextView;
    public TextView autoConnectTextView;
    private SettingsFragmentActivity settingsActivity;
    private TextView countryNameView;
    private TextView serverNameView;
    private ProgressBar connectingProgressBar;
    private ProgressBar mainProgressBar;
    private TextView connectButton;
    private TextView disconnectButton;
    private LinearLayout vpnMainLayout;
    private TextView noServerTextView;
    private TextView statusTextView;
    private BroadcastReceiver vpnStatusReceiver;
    private RelativeLayout serverNameLayout;
    private PopupWindow serverPopup;
    private OpenVPNService vpnService;
    /**
     * Handles the server-list request started by loadVpnServerList: it hides the content while
     * loading, fills vpnModels and serverMap on success, and in onSuccess chooses between the
     * server layout and the "no server" message.
     */
    public HttpCallback configCallback = new HttpCallback() {
        @Override
        public void onStart() {
            vpnMainLayout.setVisibility(View.GONE);
            noServerTextView.setVisibility(View.GONE);
            mainProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }

        @Override
        public void onResponse(String data) {
            // Both collections are replaced on every success, so entries from an earlier load
            // never mix with the new list.
            vpnModels = new ArrayList<>();
            serverMap = new HashMap<>();
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("files")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("files");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        VpnModel vpnModel = new VpnModel();
                        JSONObject object = jsonArray.getJSONObject(j);
                        String country = null;
                        if (object.has("city")) {
                            vpnModel.setCity_name(object.getString("city"));
                        }
                        if (object.has("country")) {
                            country = object.getString("country");
                        }
                        // An entry without "country" keeps a null country name and is skipped
                        // below, so the entries after it are still read.
                        vpnModel.setCountry_name(country);
                        if (object.has("file")) {
                            vpnModel.setFile(object.getString("file"));
                        }
                        Log.e(TAG, "parseJson: object.getString(\"country\"): " + country);
                        if (!object.isNull("country")) {

                            Log.e(TAG, "parseJson: country is not nulll");
                            // The key is the label shown in the popup, for example country
                            // "France" and city "Paris" give "France ( Paris )" mapped to that
                            // entry's file URL; a repeated label overwrites the earlier URL.
                            serverMap.put(vpnModel.getCountry_name() + " ( " + vpnModel.getCity_name() + " )", vpnModel.getFile());
                            vpnModels.add(vpnModel);
                        } else {
                            Log.e(TAG, "parseJson: country is  nulll");

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStream(@Nullable InputStream inputStream) {

        }

        @Override
        public void onError(String errorMessage, int statusCode) {
            // onSuccess does not follow a failure, so the progress bar is hidden here too.
            mainProgressBar.setVisibility(View.GONE);
            noServerTextView.setVisibility(View.VISIBLE);
            vpnMainLayout.setVisibility(View.GONE);
        }

        @Override
        public RequestBody getRequestBody() {
            return null;
        }

        @Override
        public void onSuccess() {
            mainProgressBar.setVisibility(View.GONE);
            // serverMap is null only when no load has ever succeeded; an empty map still shows the
            // main layout, just without a default server name.
            if (serverMap != null) {
                noServerTextView.setVisibility(View.GONE);
                vpnMainLayout.setVisibility(View.VISIBLE);
                List<String> parsedList = new ArrayList<>(serverMap.keySet());
                // The first label is filled in only when no server has been restored from AppFlags
                // in onResume, so an active connection's label is not overwritten.
                if (currentServerKey == null && parsedList.size() > 0) {
                    serverNameView.setText(parsedList.get(0));
                }
            } else {
                noServerTextView.setVisibility(View.VISIBLE);
                vpnMainLayout.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Label of the server this screen works with; it is set on connect, on the auto-connect toggle
     * and in onResume, and it is the key used to look up the config URL in serverMap.
     */
    private String currentServerKey;
    /**
     * Set true only on LEVEL_CONNECTED and false on intermediate levels or reset;
     * ConnectionCheckTask reads it to decide whether the attempt failed.
     */
    private boolean vpnConnected = false;
    private String argument1;
    private String argument2;
    private HashMap<String, String> serverMap;
    private ArrayList<VpnModel> vpnModels;
    /**
     * Keeps a reference to the bound OpenVPNService so stopVpn can reach its management interface;
     * the reference is cleared when the service disconnects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AppUtils.log("vpn1234_", "onServiceConnected");
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            vpnService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            AppUtils.log("vpn1234_", "onServiceDisconnected");
            vpnService = null;
        }
    };
    private ConnectionCheckTask connectionCheckTask;
    private RemoteConfigModel remoteConfig;
    /**
     * Holds the result of bindService, so onPause unbinds only when the bind actually succeeded.
     */
    private boolean serviceBound = false;
    private boolean paused;

    /**
     * Values go into the arguments Bundle so the fragment framework restores them if it re-creates
     * the fragment, and onCreate reads them back.
     */
    public static SettingsVpnFragment newInstance(String param1, String param2) {
        SettingsVpnFragment fragment = new SettingsVpnFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the remote config first, because loadVpnServerList needs it to find the server-list
     * URL; it then registers the receiver and starts the download.
     */
    private void registerVpnStatusReceiver() {
        remoteConfig = MyApplication.getInstance().getPrefManager().getRemoteConfig();
        vpnStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status broadcasts update the UI only when they belong to this screen's server,
                // so a connection made for another label does not change these buttons.
                if (isVpnActive()) {
                    // The "status" extra must name a ConnectionStatus constant, because valueOf
                    // does the conversion.
                    AppUtils.log("vpn12345_", String.valueOf(ConnectionStatus.valueOf(intent.getStringExtra("status"))));
                    updateConnectionStatus(ConnectionStatus.valueOf(intent.getStringExtra("status")));
                    statusTextView.setText(VpnStatus.getLastCleanLogMessage(settingsActivity));
                }

                // NOPROCESS means the VPN process is gone. The receiver waits one second, on the
                // thread that delivers the broadcast, and resets the UI only if the VPN is still
                // inactive after that pause.
                if (intent.getStringExtra("detailstatus").equals("NOPROCESS")) {
                    try {
                        TimeUnit.SECONDS.sleep(1);
                        if (!VpnStatus.isVPNActive()) {
                            resetVpnState();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        settingsActivity.registerReceiver(vpnStatusReceiver, new IntentFilter(VPN_STATUS_ACTION));
        loadVpnServerList();
    }

    /**
     * Must run before registerVpnStatusReceiver, because the receiver and the list callback both
     * write to these views.
     */
    private void bindViews(View view) {
        countryNameView = view.findViewById(R.id.tv_vpn_country_name);
        serverNameView = view.findViewById(R.id.tv_vpn_server_name);
        connectingProgressBar = view.findViewById(R.id.progressBar);
        mainProgressBar = view.findViewById(R.id.progressBar_main);
        connectButton = view.findViewById(R.id.tv_btn_connect);
        disconnectButton = view.findViewById(R.id.tv_btn_disconnect);
        vpnMainLayout = view.findViewById(R.id.ll_vpn_main);
        noServerTextView = view.findViewById(R.id.tv_vpn_no_server_found);
        statusTextView = view.findViewById(R.id.tv_vpn_status);
        serverNameLayout = view.findViewById(R.id.rl_server_name);
        autoModeLayout = view.findViewById(R.id.vpnmode_auto);
        manualModeLayout = view.findViewById(R.id.vpnmode_manual);
        autoConnectLayout = view.findViewById(R.id.autoconnect);
        autoRememberTextView = view.findViewById(R.id.txt_remember_auto);
        manualRememberTextView = view.findViewById(R.id.txt_remember_manual);
        autoConnectTextView = view.findViewById(R.id.txt_auto_connect);

        serverNameLayout.setOnClickListener(this);
        serverNameView.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
        initModeButtons();
    }

    /**
     * Maps a connection level onto exactly one visible control: connected shows disconnect,
     * not-connected shows connect, and every other level shows the progress bar. vpnConnected is
     * left unchanged on LEVEL_NOTCONNECTED.
     */
    private void updateConnectionStatus(ConnectionStatus connectionLevel) {
        AppUtils.log("vpn1234_", "changeServerStatus");
        switch (connectionLevel) {
            case LEVEL_CONNECTED:
                vpnConnected = true;
                showConnectionButton(disconnectButton);
                break;
            case LEVEL_NOTCONNECTED:
                showConnectionButton(connectButton);
                break;
            default:
                showConnectionButton(connectingProgressBar);
                vpnConnected = false;
                break;
        }
    }

    /**
     * True only when the global AppFlags key equals this fragment's key and VpnStatus reports an
     * active tunnel; a null global key always gives false.
     */
    private boolean isVpnActive() {
        AppUtils.log("vpn1234_", "checkStatus");
        if (AppFlags.currentServerKey == null || !AppFlags.currentServerKey.equals(currentServerKey)) {
            return false;
        }
        AppUtils.log("vpn12345_isVPNActive", String.valueOf(VpnStatus.isVPNActive()));
        return VpnStatus.isVPNActive();
    }

    private void startVpn() {
        AppUtils.log("vpn1234_", "startVpn");
        // prepare returns an Intent while the user still has to grant VPN permission, and null
        // once it has been granted.
        Intent prepareIntent = VpnService.prepare(settingsActivity);
        if (prepareIntent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(prepareIntent, REQUEST_VPN_PERMISSION);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            // Permission already granted: continue as if the user accepted
            onActivityResult(REQUEST_VPN_PERMISSION, Activity.RESULT_OK, null);
        }
    }

    private void selectManualMode() {
        // Mode 2 means manual; initModeButtons reads it back, with 1 for auto and any other value
        // for no mode.
        MyApplication.getInstance().getPrefManager().setVpnMode(2);
        if (autoModeLayout.isSelected()) {
            autoModeLayout.setSelected(false);
        }
        autoMode = false;
        manualModeLayout.setSelected(true);
        manualMode = true;
    }

    /**
     * Checks run in order and stop at the first failure, which puts an error on that field: empty
     * username, empty password, a space in the username, then a space in the password. For
     * example, "ab c" fails on the third check. The checks use the untrimmed text, while the
     * caller saves the trimmed text.
     */
    private boolean validateCredentials(EditText userName, EditText password) {
        if (userName.getText().toString().length() <= 0) {
            userName.setError("Please Enter Username");
            return false;
        } else if (password.getText().toString().length() <= 0) {
            password.setError("Please Enter Password");
            return false;
        } else if (userName.getText().toString().contains(" ")) {
            userName.setError(settingsActivity.getString(R.string.login_enter_user_namevalid));
            return false;
        } else if (password.getText().toString().contains(" ")) {
            password.setError(settingsActivity.getString(R.string.login_enter_pass_valid));
            return false;
        }
        return true;
    }

    private void loadVpnServerList() {
        // Without a remote config no request is made, so the progress bar and the server layout
        // keep their initial state.
        if (remoteConfig != null) {
            HttpRequestTask remoteTask = new HttpRequestTask(settingsActivity, HttpRequestTask.REQUEST_GET, remoteConfig.getVpn_url(), null, configCallback);
            remoteTask.execute();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a SettingsFragmentActivity, or this cast throws.
        settingsActivity = (SettingsFragmentActivity) getActivity();
        if (getArguments() != null) {
            argument1 = getArguments().getString(ARG_PARAM1);
            argument2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_vpn, container, false);
        bindViews(view);
        registerVpnStatusReceiver();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration done from onCreateView, so each created view registers
        // exactly one receiver.
        settingsActivity.unregisterReceiver(vpnStatusReceiver);
        if (serverPopup != null && serverPopup.isShowing()) {
            serverPopup.dismiss();
        }
    }

    /**
     * Any earlier popup is dismissed first, so only one list is ever shown. The new window matches
     * the anchor's width and is focusable. Picking an item only changes the displayed label;
     * currentServerKey is taken from that label when connect is pressed.
     */
    private void showServerPopup(final ArrayList<String> items, View anchor) {
        if (serverPopup != null) {
            serverPopup.dismiss();
        }
        LayoutInflater inflater = (LayoutInflater) settingsActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_popup, null);
        RecyclerView popupRecycler = layout.findViewById(R.id.recycler_popup);
        LinearLayoutManager layoutManager = new LinearLayoutManager(settingsActivity);
        popupRecycler.setLayoutManager(layoutManager);
        serverPopup = new PopupWindow(layout, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        PopupMenuAdapter popupMenuAdapter = new PopupMenuAdapter(settingsActivity, items, new PopupMenuAdapter.PopupMenuListener() {
            @Override
            public void onItemClick(PopupMenuAdapter.PopupMenuViewHolder viewHolder, int position) {
                String item = items.get(position);
                serverNameView.setText(item);
                serverPopup.dismiss();
            }
        });
        popupRecycler.setAdapter(popupMenuAdapter);
        if (serverPopup != null && anchor != null) {
            serverPopup.showAsDropDown(anchor, 0, 0);
        }
    }

    /**
     * Used when the VPN process has ended. It cancels any ConnectionCheckTask without interrupting
     * it, shows the connect button, and clears the global key so isVpnActive returns false until
     * the next connection.
     */
    private void resetVpnState() {
        AppUtils.log("vpn1234_", "prepareStopVPN");
        vpnConnected = false;
        if (connectionCheckTask != null) {
            connectionCheckTask.cancel(false);
        }
        showConnectionButton(connectButton);
        statusTextView.setText(R.string.server_not_connected);
        AppFlags.currentServerKey = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppUtils.log("vpn1234_", "onActivityResult");
        // Only a granted permission for this request code continues. The config URL comes from
        // serverMap using the label saved at connect time, and the download then leads to
        // startVpnConnection.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_VPN_PERMISSION) {
            String filePath = serverMap.get(currentServerKey);
            AppUtils.log("filepath123_", String.valueOf(filePath));
            new ConfigDownloadTask(filePath).execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.log("vpn1234_", "onPause");
        paused = true;
        // The flag is cleared before unbinding, so a second pause without a resume does not unbind
        // twice.
        if (serviceBound) {
            serviceBound = false;
            Objects.requireNonNull(getActivity()).unbindService(serviceConnection);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.log("vpn1234_", "onResume");
        paused = false;
        // A live connection recorded in AppFlags takes over this screen's key, is saved to
        // preferences and is shown as the selected server.
        if (AppFlags.currentServerKey != null) {
            currentServerKey = AppFlags.currentServerKey;
            MyApplication.getInstance().getPrefManager().setServerKey(currentServerKey);
            Log.e(TAG, "onResume: currentServerKey:"+currentServerKey );
            serverNameView.setText(currentServerKey);
        }
        Intent intent = new Intent(settingsActivity, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // The service is bound on every resume, so vpnService becomes available to stopVpn while
        // the screen is visible.
        serviceBound = Objects.requireNonNull(getActivity()).bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // When the VPN looks active, the check is repeated after one second on the main thread. If
        // it has dropped by then, the global key is cleared and the connect state is shown.
        if (isVpnActive()) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isVpnActive()) {
                showConnectionButton(disconnectButton);
                statusTextView.setText(R.string.state_connected);
            } else {
                AppFlags.currentServerKey = null;
                showConnectionButton(connectButton);
                statusTextView.setText(R.string.server_not_connected);
            }
        } else {
            showConnectionButton(connectButton);
            statusTextView.setText(R.string.server_not_connected);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_server_name:
            case R.id.tv_vpn_server_name:
                // Until a server list has loaded, tapping the server row does nothing.
                if (serverMap != null) {
                    List<String> parsedList = new ArrayList<>(serverMap.keySet());
                    final ArrayList<String> items = new ArrayList<>();
                    items.addAll(parsedList);
                    showServerPopup(items, serverNameLayout);

                }
                break;

            case R.id.tv_btn_connect:
                // Connecting requires one of the two mode layouts to be selected; the shown label
                // becomes currentServerKey before permission is requested.
                if (autoModeLayout.isSelected() || manualModeLayout.isSelected()) {
                    currentServerKey = serverNameView.getText().toString();
                    Log.e(TAG, "onClick: currentServerKey:"+currentServerKey );

                    MyApplication.getInstance().getPrefManager().setServerKey(currentServerKey);
                    startVpn();
                } else {
                    Toast.makeText(settingsActivity, "Please make sure you have selected any VPN Mode", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.tv_btn_disconnect:
                stopVpn();
                break;
        }
    }

    /**
     * Restores the saved mode: 1 selects auto, 2 selects manual, and anything else selects
     * neither. It also wires the mode and auto-connect toggles.
     */
    private void initModeButtons() {
        int vpnMode = MyApplication.getInstance().getPrefManager().getVpnMode();
        if (vpnMode == 1) {
            autoModeLayout.setSelected(true);
            autoMode = true;
            manualModeLayout.setSelected(false);
        } else if (vpnMode == 2) {
            autoModeLayout.setSelected(false);
            manualModeLayout.setSelected(true);
            autoMode = false;
            manualMode = true;
        } else {
            autoMode = false;
            manualMode = false;
            autoModeLayout.setSelected(false);
            manualModeLayout.setSelected(false);
        }
        autoModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyApplication.getInstance().getPrefManager().setVpnMode(1);
                if (manualModeLayout.isSelected()) {
                    manualModeLayout.setSelected(false);
                }
                manualMode = false;
                autoModeLayout.setSelected(true);
                autoMode = true;
            }
        });
        // Manual mode is not selected here. It is selected only after the dialog's credentials
        // pass validation, through selectManualMode.
        manualModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoMode = false;
                if (autoModeLayout.isSelected()) {
                    autoModeLayout.setSelected(false);
                }

                showCredentialsDialog();
            }
        });

        autoConnectEnabled = MyApplication.getInstance().getPrefManager().isAutoConnectEnabled();
        autoConnectLayout.setSelected(autoConnectEnabled);

        // The view, the preference and the field all flip together. For example, with
        // autoConnectEnabled false, one tap selects the layout, stores true and sets the field to
        // true. The shown server label is also saved as the server key.
        autoConnectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoConnectLayout.setSelected(!autoConnectEnabled);
                MyApplication.getInstance().getPrefManager().setAutoConnectEnabled(!autoConnectEnabled);
                autoConnectEnabled = !autoConnectEnabled;
                currentServerKey = serverNameView.getText().toString();
                Log.e(TAG, "onClick: currentServerKey:"+currentServerKey );

                MyApplication.getInstance().getPrefManager().setServerKey(currentServerKey);


            }
        });
    }

    /**
     * The dialog is pre-filled with the saved manual credentials. Cancel switches to auto mode
     * (layout, flags and mode preference), and OK saves the trimmed values and switches to
     * manual mode once validation passes.
     */
    private void showCredentialsDialog() {
        final Dialog dialog = new Dialog(settingsActivity, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_vpn_userpass);
        TextView btnOk = dialog.findViewById(R.id.btn_ok);
        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);

        EditText userName = dialog.findViewById(R.id.et_user_name);
        EditText password = dialog.findViewById(R.id.et_pass);

        password.setText(MyApplication.getInstance().getPrefManager().getVpnPassword());
        userName.setText(MyApplication.getInstance().getPrefManager().getVpnUsername());

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyApplication.getInstance().getPrefManager().setVpnMode(1);
                manualModeLayout.setSelected(false);
                manualMode = false;
                autoMode = true;
                if (!autoModeLayout.isSelected()) {
                    autoModeLayout.setSelected(true);
                }
                dialog.dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateCredentials(userName, password)) {
                    dialog.dismiss();
                    String vpnUsername = userName.getText().toString().trim();
                    String vpnPassword = password.getText().toString().trim();
                    // save credentials
                    MyApplication.getInstance().getPrefManager().setVpnUsername(vpnUsername);
                    MyApplication.getInstance().getPrefManager().setVpnPassword(vpnPassword);
                    // select manual mode
                    selectManualMode();
                }
            }
        });

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }


    /**
     * The global key is recorded before the connection starts, so status broadcasts for this
     * attempt pass isVpnActive. The remote username and password must both be non-empty even in
     * manual mode; manual mode then connects with the saved user credentials, and auto mode with
     * the trimmed remote ones.
     */
    private void startVpnConnection(String result) {
        AppFlags.currentServerKey = currentServerKey;
        if (!remoteConfig.getVpn_user_name().trim().equalsIgnoreCase("") && !remoteConfig.getVpn_password().equalsIgnoreCase("")) {
            try {
                AppUtils.log("vpn1234_config", String.valueOf(result));
                if (manualMode) {
                    Log.e(TAG, "startVpn: manual mode");

                    AppUtils.log("vpn1234_getVpn_user_name manual:", String.valueOf(MyApplication.getInstance().getPrefManager().getVpnUsername()));
                    OpenVpnApi.startVpn(settingsActivity, result, MyApplication.getInstance().getPrefManager().getVpnUsername(), MyApplication.getInstance().getPrefManager().getVpnPassword());
                } else {
                    Log.e(TAG, "startVpn: automatic mode");

                    AppUtils.log("vpn1234_getVpn_user_name", String.valueOf(remoteConfig.getVpn_user_name().trim()));
                    OpenVpnApi.startVpn(settingsActivity, result, remoteConfig.getVpn_user_name().trim(), remoteConfig.getVpn_password().trim());
                }

            } catch (Exception e) {
                Toast.makeText(settingsActivity, "Error occured", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(settingsActivity, "Something went wrong, Couldn't Connect Vpn... ", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the connected profile as disconnected, then asks the management interface to stop.
     * This second step happens only while the service is bound and has a management interface.
     */
    private void stopVpn() {
        AppUtils.log("vpn1234_", "stopVpn");
        ProfileManager.setConntectedVpnProfileDisconnected(settingsActivity);
        if (vpnService != null && vpnService.getManagement() != null) {
            vpnService.getManagement().stopVPN(false);
        }

    }

    /**
     * Hides all three controls and then shows the given one, so exactly one is visible afterward.
     */
    private void showConnectionButton(View view) {
        connectingProgressBar.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        disconnectButton.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }

    @SuppressLint("StaticFieldLeak")
    public class ConnectionCheckTask extends AsyncTask<Void, Void, Void> {

        private ConnectionCheckTask() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!vpnConnected) {
                stopVpn();
                Toast.makeText(settingsActivity, settingsActivity.getString(R.string.vpn_server_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class ConfigDownloadTask extends BackgroundTask<Void, Void> {
        public String url;
        public int retryCount = 0;
        public String responseBody = "";
        private ProgressDialog progressDialog;


        public ConfigDownloadTask(String url) {
            this.url = url;
            // The URL is stored in preferences as soon as the task is created, before any download
            // result is known.
            MyApplication.getInstance().getPrefManager().setVpnFilePath(url);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(settingsActivity);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Getting data from server...");
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... param) {
            AppUtils.log("filter123_doInBackground", "doInBackground");
            try {
                URL url = new URL(this.url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // The body is read only after a 200 response, through a new stream from
                // url.openStream(); each line gets a "\n" appended. Any other status or an
                // IOException, even one part way through the body, leaves responseBody empty.
                int status = conn.getResponseCode();
                AppUtils.log("app1234_status", String.valueOf(status));
                if (status == HttpURLConnection.HTTP_OK) {
                    conn.getContentLength();
                    InputStream is = new BufferedInputStream(url.openStream(), 8192);
                    InputStreamReader inStream = new InputStreamReader(is);
                    BufferedReader buff = new BufferedReader(inStream);
                    String line;
                    while ((line = buff.readLine()) != null) {
                        responseBody += line + "\n";
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseBody = "";
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null)
                progressDialog.dismiss();

            // An empty body, from a failed request or an empty file, shows the error toast and
            // does not attempt a connection.
            if (!TextUtils.isEmpty(responseBody)) {
                startVpnConnection(responseBody);
            } else {
                Toast.makeText(settingsActivity, "Something went wrong in vpn connection.....", Toast.LENGTH_LONG).show();

            }
        }
    }
}
