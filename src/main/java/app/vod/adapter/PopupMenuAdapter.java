/*
 * Backs small popup menus. Each label becomes a focusable text row, and a click reports that row's
 * position to PopupMenuListener, so callers map the position back to their own parallel list, as
 * ChannelAdapter does for its player chooser. Row 0 asks for focus, so D-pad users start on the
 * first entry.
 */
package app.vod.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;

import java.util.List;

/** One text row per label of a popup menu; row 0 takes the focus. */
public class PopupMenuAdapter extends RecyclerView.Adapter<PopupMenuAdapter.PopupMenuViewHolder> {

    private final Context context;
    private final List<String> items;
    private final PopupMenuListener listener;

    public PopupMenuAdapter(Context context, List<String> items, PopupMenuListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PopupMenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Like DnsSelectionAdapter, this relies on the root of item_list_row being a TextView.
        TextView row = (TextView) LayoutInflater.from(context).inflate(R.layout.item_list_row, parent, false);
        row.setFocusable(true);
        return new PopupMenuViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull PopupMenuViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(items.get(position));
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder, holder.getAdapterPosition()));
        // The request is posted, so it runs after the row is attached and laid out. Asking for
        // focus during binding would come before the view is in a window. It happens again
        // whenever row 0 is bound anew.
        if (position == 0) {
            holder.itemView.post(holder.itemView::requestFocus);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class PopupMenuViewHolder extends RecyclerView.ViewHolder {
        PopupMenuViewHolder(TextView itemView) {
            super(itemView);
        }
    }

    public interface PopupMenuListener {
        void onItemClick(PopupMenuViewHolder holder, int position);
    }
}
