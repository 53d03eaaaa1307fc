/*
 * Shows each ExternalPlayerModel as a row: the stored name as the label, and the icon the package
 * manager returns for the stored package name. Clicks, long presses and focus changes go to
 * ExternalPlayerListener with the position read at event time. Implementers may leave focus
 * handling out, since that method has an empty default.
 */
package app.vod.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pml.media.player.R;
import com.purple.iptv.player.models.ExternalPlayerModel;

import java.util.List;

/** One row per app: its icon and label, taken from the package manager by package name. */
public class ExternalPlayerAdapter extends RecyclerView.Adapter<ExternalPlayerAdapter.ExternalPlayerViewHolder> {

    private final Context context;
    private final List<ExternalPlayerModel> players;
    private final ExternalPlayerListener listener;

    public ExternalPlayerAdapter(Context context, List<ExternalPlayerModel> players, ExternalPlayerListener listener) {
        this.context = context;
        this.players = players;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ExternalPlayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ExternalPlayerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_external_player, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ExternalPlayerViewHolder holder, int position) {
        ExternalPlayerModel player = players.get(position);
        // The label is the name stored in the model, not the label the package manager holds for
        // the app.
        holder.name.setText(player.getPlayer_name());
        try {
            // The icon is looked up on the device by package name. A package that is not installed
            // throws NameNotFoundException, and the row is then cleared to no icon instead of
            // keeping the drawable of a recycled row.
            holder.icon.setImageDrawable(context.getPackageManager().getApplicationIcon(player.getPlayer_package_name()));
        } catch (PackageManager.NameNotFoundException e) {
            holder.icon.setImageDrawable(null);
        }
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder, holder.getAdapterPosition()));
        // Returning true consumes the long press, so no click follows it.
        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemLongClick(holder, holder.getAdapterPosition());
            return true;
        });
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> listener.onItemFocusChanged(holder, holder.getAdapterPosition(), hasFocus));
    }

    @Override
    public int getItemCount() {
        // players must be non-null.
        return players.size();
    }

    public static class ExternalPlayerViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ExternalPlayerViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.img_player_icon);
            name = itemView.findViewById(R.id.txt_player_name);
        }
    }

    public interface ExternalPlayerListener {
        void onItemClick(ExternalPlayerViewHolder holder, int pos);

        void onItemLongClick(ExternalPlayerViewHolder holder, int pos);

        /**
         * Of the three callbacks, only this one has an empty default.
         */
        default void onItemFocusChanged(ExternalPlayerViewHolder holder, int pos, boolean hasFocus) {
        }
    }
}
