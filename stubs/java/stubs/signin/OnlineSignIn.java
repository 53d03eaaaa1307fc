package stubs.signin;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.models.OnlineUserModel;


import app.network.callback.HttpCallback;
import app.network.task.HttpRequestTask;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Stand-in for the online account's sign-in service (not rebuilt here): a dialog that takes the
 * account's user id and checks it by asking the remote config's onlineGetList address for that
 * user's lists. A known id is stored as the online user; an unknown one is refused with a toast.
 * Skip leaves the online account out until the saved list's Login row asks for it again.
 */
public final class OnlineSignIn {

    private OnlineSignIn() {
    }

    public static void show(Activity activity, String onlineGetList, Runnable onSignedIn) {
        EditText userId = new EditText(activity);
        userId.setHint(R.string.online_sign_in_user_id);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.online_sign_in_title)
                .setView(userId)
                .setPositiveButton(R.string.online_sign_in, (dialog, which) ->
                        signIn(activity, onlineGetList, userId.getText().toString().trim(), onSignedIn))
                .setNegativeButton(R.string.online_sign_in_skip, (dialog, which) ->
                        MyApplication.getInstance().getPrefManager().setOnlineLoginSkipped(true))
                .show();
    }

    private static void signIn(Activity activity, String onlineGetList, String userId, Runnable onSignedIn) {
        new HttpRequestTask(activity, HttpRequestTask.REQUEST_POST, onlineGetList, null, new HttpCallback() {
            @Override
            public RequestBody getRequestBody() {
                return new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("userid", userId).build();
            }

            @Override
            public void onResponse(String response) {
            }

            @Override
            public void onSuccess() {
                OnlineUserModel user = new OnlineUserModel();
                user.setUserId(userId);
                MyApplication.getInstance().getPrefManager().setOnlineUser(user);
                onSignedIn.run();
            }

            @Override
            public void onError(String message, int code) {
                Toast.makeText(activity, R.string.online_sign_in_refused, Toast.LENGTH_LONG).show();
            }
        }).execute();
    }
}
