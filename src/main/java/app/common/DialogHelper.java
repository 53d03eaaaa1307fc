package app.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.purple.iptv.player.MyApplication;

/**
 * Dialogs shown from the live screens. Call on the main thread; every dialog dismisses itself
 * before it calls its listener.
 */
public final class DialogHelper {

    private static final String[] SORT_ITEMS = {
            "Default", "Channel number", "Recently added", "Name A-Z", "Name Z-A"
    };

    private DialogHelper() {
    }

    /**
     * Asks for the parental control PIN. Without a stored PIN, onConfirm is called at once with a
     * null dialog and nothing is shown.
     */
    public static void showParentalControlDialog(Context ctx, DialogListeners.ConfirmListener listener) {
        showPinDialog(ctx, listener, "Parental control", "Enter PIN");
    }

    /**
     * Asks for the PIN before settings open; same contract as showParentalControlDialog.
     */
    public static void showSettingsPasswordDialog(Context ctx, DialogListeners.ConfirmListener listener) {
        showPinDialog(ctx, listener, "Settings", "Enter PIN");
    }

    /**
     * Lists the sort types; choosing a row dismisses the dialog and passes its index to the
     * listener.
     */
    public static void showSortDialog(Context ctx, DialogListeners.PopupItemListener listener, String title) {
        new AlertDialog.Builder(ctx)
                .setTitle(title == null ? "Sort" : "Sort " + title)
                .setSingleChoiceItems(SORT_ITEMS, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        if (listener != null) {
                            listener.onPopupItemSelected((Dialog) d, which);
                        }
                    }
                })
                .show();
    }

    private static void showPinDialog(Context ctx, DialogListeners.ConfirmListener listener,
                                      String title, String hint) {
        String pin = MyApplication.getInstance().getPrefManager().getParentalControlPassword();
        if (pin == null) {
            if (listener != null) {
                listener.onConfirm(null);
            }
            return;
        }

        EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint(hint);
        input.setSingleLine(true);

        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", null)
                .create();
        // Back and touch outside cancel; the dialog is already dismissed when this runs.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onCancel(dialog);
                }
            }
        });
        dialog.show();

        // Set after show so a wrong PIN keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pin.equals(input.getText().toString())) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onConfirm(dialog);
                    }
                } else {
                    input.setText("");
                    Toast.makeText(ctx, "Wrong PIN", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel(dialog);
                }
            }
        });
    }
}
