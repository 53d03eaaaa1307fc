/*
 * Binds a list of catch-up shows to rows of three text views, start time, title and description,
 * and tells a listener when a row is clicked or gains focus.
 */
package app.vod.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.models.CatchupShowModel;

import java.util.List;

/** Rows of a channel's archived shows: start time, title and description. */
public class CatchUpAdapter extends RecyclerView.Adapter<CatchUpAdapter.CatchUpViewHolder> {

    private final Context context;
    private final List<CatchupShowModel> shows;
    private final CatchUpListener listener;

    public CatchUpAdapter(Context context, List<CatchupShowModel> shows, boolean flag, CatchUpListener listener) {
        this.context = context;
        this.shows = shows;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CatchUpViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CatchUpViewHolder(LayoutInflater.from(context).inflate(R.layout.item_catch_up, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CatchUpViewHolder holder, int position) {
        CatchupShowModel show = shows.get(position);
        // The start time is shown as the model holds it, with no reformatting.
        holder.time.setText(show.getStart());
        holder.title.setText(show.getProgramTitle());
        holder.description.setText(show.getDescription());
        // The position is read when the event fires rather than captured at bind, so it stays
        // right after rows move; it can be RecyclerView.NO_POSITION while a row is being removed.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder, holder.getAdapterPosition()));
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            // Only focus gains are reported; losing focus calls nothing, so onItemSelected always
            // names the row that now has focus.
            if (hasFocus) {
                listener.onItemSelected(holder, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter then shows no rows.
        return shows == null ? 0 : shows.size();
    }

    public static class CatchUpViewHolder extends RecyclerView.ViewHolder {
        final TextView time;
        final TextView title;
        final TextView description;

        CatchUpViewHolder(View itemView) {
            super(itemView);
            // These ids must exist in item_catch_up, else findViewById returns null and binding a
            // row throws.
            time = itemView.findViewById(R.id.txt_show_time);
            title = itemView.findViewById(R.id.txt_show_title);
            description = itemView.findViewById(R.id.txt_show_description);
        }
    }

    public interface CatchUpListener {
        void onItemClick(CatchUpViewHolder holder, int position);

        void onItemSelected(CatchUpViewHolder holder, int position);
    }
}
