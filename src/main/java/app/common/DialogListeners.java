/*
 * Callback interfaces: a confirm-or-cancel pair that gets the dialog, a chosen row index, and a
 * chosen server position.
 */
package app.common;

import android.app.Dialog;

/**
 * Callbacks used by DialogHelper.
 */
public final class DialogListeners {

    private DialogListeners() {
    }

    public interface ConfirmListener {
        /**
         * Gets null when no PIN is stored and no dialog was shown.
         */
        void onConfirm(Dialog d);

        void onCancel(Dialog d);
    }

    public interface PopupItemListener {
        void onPopupItemSelected(Dialog d, int position);
    }

    public interface OnServerSelectedListener {
        void onServerSelected(int position);
    }
}
