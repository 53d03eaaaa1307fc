/*
 * Shows each saved connection as a row with its friendly name and a state line: online or offline,
 * plus a default mark when it is the default login profile. A click goes to
 * ItemListener.onItemClick and a long press to onMenuClick, each with the position read when the
 * event fires.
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
import com.purple.iptv.player.models.ConnectionInfoModel;

import java.util.List;

/** The saved connections: name, online state and default mark; a click enters, a long press opens the menu. */
public class ConnectionsAdapter extends RecyclerView.Adapter<ConnectionsAdapter.ViewHolder> {

    private final Context context;
    private final List<ConnectionInfoModel> items;
    private final ItemListener listener;

    public ConnectionsAdapter(Context context, List<ConnectionInfoModel> items, ItemListener listener, boolean isSettingsMode) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_connection, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ConnectionInfoModel item = items.get(position);
        holder.name.setText(item.getFriendly_name());
        // For example, an online default profile shows the online string, then " · ", then the
        // default string. A non-default profile shows only the online or offline string.
        String state = context.getString(item.isOnline() ? R.string.connection_online : R.string.connection_offline);
        if (item.isIs_default_login_profile()) {
            state += " · " + context.getString(R.string.connection_default);
        }
        holder.state.setText(state);
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder, holder.getAdapterPosition()));
        // Returning true consumes the long press, so it does not also count as a click.
        holder.itemView.setOnLongClickListener(v -> {
            listener.onMenuClick(holder, holder.getAdapterPosition());
            return true;
        });
    }

    @Override
    public int getItemCount() {
        // The list must not be null, since its size is read directly.
        return items.size();
    }

    /**
     * Holds the name and state views of item_connection, looked up once per row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.txt_connection_name);
            state = itemView.findViewById(R.id.txt_connection_state);
        }
    }

    public interface ItemListener {
        void onMenuClick(ViewHolder holder, int position);

        void onItemClick(ViewHolder holder, int position);
    }
}
