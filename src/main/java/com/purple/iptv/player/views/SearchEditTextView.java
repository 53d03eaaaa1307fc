/*
 * Sends the current text to one SearchListener both after each edit and when the keyboard's search
 * action is pressed. Both paths go through notifySearch, which calls the listener directly when it
 * is already on the main thread and otherwise posts the call to a Handler on the main looper. The
 * listener receives a String copy of the text, never null. Because a search action also runs after
 * edits, the same text can reach the listener more than once.
 */
package com.purple.iptv.player.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that reports its text to a SearchListener after every change and on the IME search
 * action, always on the main thread.
 */
public class SearchEditTextView extends AppCompatEditText {

    public interface SearchListener {
        void onSearch(CharSequence text);
    }

    private SearchListener searchListener;
    private Handler mainHandler;

    public SearchEditTextView(Context context) {
        super(context);
        init();
    }

    public SearchEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Created before the watcher is added, so it already exists when the first change has to
        // be posted.
        mainHandler = new Handler(Looper.getMainLooper());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A TextWatcher also fires on setText, so changes made by code reach the listener
                // as well as typing.
                notifySearch();
            }
        });
    }

    public void setSearchListener(SearchListener listener) {
        this.searchListener = listener;
    }

    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_SEARCH) {
            notifySearch();
        }
        // The framework's own handling still runs after the notification, so the IME action is not
        // consumed.
        super.onEditorAction(actionCode);
    }

    private void notifySearch() {
        // Compares loopers so that main-thread calls stay synchronous and calls from any other
        // thread are moved to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A posted call reads the text when it runs, not when it was posted, so it
                    // sends whatever the field holds at that moment.
                    deliver();
                }
            });
        }
    }

    private void deliver() {
        // Reads the field once into a local, so the null check and the call use the same listener.
        SearchListener listener = searchListener;
        if (listener != null) {
            CharSequence text = getText();
            // toString() gives a snapshot, so later edits do not change what the listener
            // received; a null text is sent as "".
            listener.onSearch(text == null ? "" : text.toString());
        }
    }
}
