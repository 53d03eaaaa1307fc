/*
 * Shows a list of image URLs as thumbnails, each loaded with Glide into the item view itself, and
 * forwards clicks and focus gains or losses to a listener with the holder, the current position
 * and the URL.
 */
package app.vod.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pml.media.player.R;

import java.util.List;

/** Thumbnails of the background images (URLs); a click picks one, focus changes are reported too. */
public class BackgroundImageAdapter extends RecyclerView.Adapter<BackgroundImageAdapter.BackgroundImageViewHolder> {

    private final Context context;
    private final List<String> items;
    private final BackgroundImageListener listener;

    public BackgroundImageAdapter(Context context, List<String> items, BackgroundImageListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public BackgroundImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BackgroundImageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_background_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BackgroundImageViewHolder holder, int position) {
        String item = items.get(position);
        Glide.with(context).load(item).into(holder.image);
        // Listeners are set again on every bind, replacing those of the view's previous item; the
        // URL is the one captured at bind time, while the position is read when the event fires
        // and can be RecyclerView.NO_POSITION.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder, holder.getAdapterPosition(), item));
        holder.itemView.setOnFocusChangeListener((v, hasFocus) ->
                listener.onItemFocusChanged(holder, holder.getAdapterPosition(), item, hasFocus));
    }

    @Override
    public int getItemCount() {
        // The list is used as given, so it must not be null, and later changes show only after a
        // notify call.
        return items.size();
    }

    public static class BackgroundImageViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        BackgroundImageViewHolder(View itemView) {
            super(itemView);
            // The layout's root view must be an ImageView, since the whole item view is cast to
            // one here.
            image = (ImageView) itemView;
        }
    }

    public interface BackgroundImageListener {
        void onItemClick(BackgroundImageViewHolder holder, int position, String imageItem);

        void onItemFocusChanged(BackgroundImageViewHolder holder, int position, String imageItem, boolean hasFocus);
    }
}
