package com.purple.iptv.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leanback VerticalGridView that can wrap D-pad selection from the last item to the first and
 * back, and that keeps its own layout manager when a caller sets an androidx one.
 */
public class LiveVerticalGridView extends VerticalGridView {

    private boolean loop;

    public LiveVerticalGridView(Context context) {
        super(context);
    }

    public LiveVerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveVerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * When true, D-pad down on the last item selects item 0 and D-pad up on item 0 selects the
     * last item. Off by default.
     */
    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * An androidx LinearLayoutManager (GridLayoutManager included) only sets the column count;
     * leanback's own layout manager stays, so its selection handling keeps working. Any other
     * manager, such as the one the BaseGridView constructor passes, goes to the superclass.
     */
    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        if (layout instanceof LinearLayoutManager) {
            int span = 1;
            if (layout instanceof GridLayoutManager) {
                span = Math.max(1, ((GridLayoutManager) layout).getSpanCount());
            }
            setNumColumns(span);
            return;
        }
        super.setLayoutManager(layout);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (loop && event.getAction() == KeyEvent.ACTION_DOWN && getAdapter() != null) {
            int count = getAdapter().getItemCount();
            int position = getSelectedPosition();
            if (count > 1) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && position == count - 1) {
                    setSelectedPosition(0);
                    return true;
                }
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && position == 0) {
                    setSelectedPosition(count - 1);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
