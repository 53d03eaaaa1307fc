package app.core.prompt;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.pml.media.player.R;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.SubscriptionModel;

/**
 * Offers the premium unlock to a user who is not subscribed. There is no billing service here:
 * the subscription stand-in always answers "not subscribed", so the prompt always shows.
 */
public class UnlockPrompt {

    /** Shows the prompt over the activity (main thread); nothing for subscribers or a finishing activity. */
    public void show(ConnectionInfoModel connection, Activity activity) {
        if (new SubscriptionModel().isIs_subscribed() || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.str_unlock_premium_header)
                .setMessage(R.string.str_unlock_premium_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
