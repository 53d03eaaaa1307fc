/*
 * Renders each server title as a focusable text row. Clicks and focus changes, both gained and
 * lost, go to OnDnsClickListener with the row's position read at event time.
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

/** One focusable text row per server title of the server dialog. */
public class DnsSelectionAdapter extends RecyclerView.Adapter<DnsSelectionAdapter.DnsViewHolder> {

    private final Context context;
    private final List<String> titles;
    private final OnDnsClickListener listener;

    public DnsSelectionAdapter(Context context, List<String> titles, OnDnsClickListener listener) {
        this.context = context;
        this.titles = titles;
        this.listener = listener;
    }

    @NonNull
    @Override
    public DnsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root of item_list_row must be a TextView, or this cast fails. It is made focusable
        // so D-pad navigation can land on it.
        TextView row = (TextView) LayoutInflater.from(context).inflate(R.layout.item_list_row, parent, false);
        row.setFocusable(true);
        return new DnsViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull DnsViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(titles.get(position));
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder, holder.getAdapterPosition()));
        // Called for both gaining and losing focus; hasFocus tells which one.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) ->
                listener.onItemFocusChanged(holder, holder.getAdapterPosition(), hasFocus));
    }

    @Override
    public int getItemCount() {
        // titles must be non-null, and its size is the row count.
        return titles.size();
    }

    public static class DnsViewHolder extends RecyclerView.ViewHolder {
        DnsViewHolder(TextView itemView) {
            super(itemView);
        }
    }

    public interface OnDnsClickListener {
        void onItemClick(DnsViewHolder holder, int position);

        /**
         * Receives focus loss as well as focus gain, so an implementer can undo a highlight.
         */
        void onItemFocusChanged(DnsViewHolder holder, int position, boolean hasFocus);
    }
}
