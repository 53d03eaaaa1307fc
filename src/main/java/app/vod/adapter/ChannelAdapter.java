/*
 * Binds a list of live channels, plain or 24/7 and each possibly wrapped in an EPG model, to rows
 * that show number, logo, name and marks. It routes row clicks, focus changes and long presses to
 * a ChannelAdapterListener. onBindViewHolder picks the 24/7 or plain path by the item's own type,
 * unwraps the channel and hands its fields and two callbacks to bindRow, which both paths share. A
 * long press opens a popup of built-in players, and the chosen id flows back through the onPlay
 * callback to the listener. The static startRecording works apart from the list: on a background
 * task it downloads the stream, writes a .ts file and stores a row in the recordings table.
 */
package app.vod.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pml.media.player.R;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.LiveChannel247WithEpgModel;
import com.purple.iptv.player.models.LiveChannelModel;
import com.purple.iptv.player.models.LiveChannelModel247;
import com.purple.iptv.player.models.LiveChannelWithEpgModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import app.database.AppDatabase;
import app.network.task.BackgroundTask;
import app.util.AppConstants;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Rows of a live channel list: number, logo, name, favourite/lock marks and the playing mark. */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    private final Context context;
    /**
     * Items may be LiveChannelModel, LiveChannelWithEpgModel, LiveChannelModel247 or
     * LiveChannel247WithEpgModel, since those are the types unwrap and unwrap247 accept. A null
     * list gives zero rows, as getItemCount shows.
     */
    private final List<BaseModel> channels;
    /**
     * The channel now playing, in any of the four item types, compared by stream id to mark its
     * row; it may be null.
     */
    private final BaseModel playing;
    private final boolean flag;
    private final ChannelAdapterListener listener;
    private final ConnectionInfoModel connection;
    /**
     * Set only once the adapter is attached, so clearSelection does nothing before then.
     */
    private RecyclerView recyclerView;

    public ChannelAdapter(Context context, List<BaseModel> channels, BaseModel playing, boolean flag,
                          ChannelAdapterListener listener, ConnectionInfoModel connection) {
        this.context = context;
        this.channels = channels;
        this.playing = playing;
        this.flag = flag;
        this.listener = listener;
        this.connection = connection;
    }

    /**
     * Returns the LiveChannelModel inside a LiveChannelWithEpgModel, or else casts the model
     * itself. A 24/7 model would fail that cast, which is why every caller checks is247 first.
     */
    private static LiveChannelModel unwrap(BaseModel model) {
        return model instanceof LiveChannelWithEpgModel ? ((LiveChannelWithEpgModel) model).getLiveTVModel() : (LiveChannelModel) model;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /** Un-selects every row on screen; the data stays as it is. */
    public void clearSelection() {
        // Only the child views now on screen are touched, because the adapter keeps no selection
        // state of its own to reset.
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                recyclerView.getChildAt(i).setSelected(false);
            }
        }
    }

    /**
     * Records what the stream sends now into recordings/NAME_TIME.ts in the app's files: the
     * segments an HLS playlist lists, else the body itself, and keeps it in the recordings table.
     * Toasts where the file went, or that it failed.
     */
    public static void startRecording(BaseModel channel, String name, String url, ConnectionInfoModel connection, Context context) {
        // Using the application context keeps the background task and its toasts from holding the
        // caller's context.
        Context appContext = context.getApplicationContext();
        Toast.makeText(appContext, "Recording " + name, Toast.LENGTH_SHORT).show();
        new BackgroundTask<Void, File>() {
            @Override
            public File doInBackground(Void... voids) {
                long startedAt = System.currentTimeMillis();
                // Each run of characters that are not ASCII letters or digits becomes one
                // underscore. For example, the name "News 24 HD" started at 1700000000000 gives
                // News_24_HD_1700000000000.ts.
                File file = new File(appContext.getExternalFilesDir("recordings"),
                        name.replaceAll("[^A-Za-z0-9]+", "_") + "_" + startedAt + ".ts");
                OkHttpClient client = new OkHttpClient();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // The first download is read whole into memory, and its text decides whether
                    // it is a playlist or media data.
                    byte[] body = download(client, url);
                    String text = new String(body, StandardCharsets.UTF_8);
                    // A body that starts with the #EXTM3U header is treated as an HLS playlist,
                    // and its segments are appended in the order they are listed. Only the
                    // segments listed at this one moment are fetched.
                    if (text.startsWith("#EXTM3U")) {
                        for (String line : text.split("\n")) {
                            // Blank lines and lines starting with #, the tags and comments, are
                            // skipped, and each remaining line is taken as a segment URI.
                            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                                // Each segment is resolved against the stream URL, so relative
                                // paths work. HttpUrl.get throws IllegalArgumentException for a
                                // malformed stream URL, and the catch below handles that like an
                                // I/O failure.
                                out.write(download(client, HttpUrl.get(url).resolve(line.trim()).toString()));
                            }
                        }
                    } else {
                        out.write(body);
                    }
                    // The row is added only after every download has succeeded. The EPG channel id
                    // comes from whichever model type the channel is.
                    AppDatabase.getInstance(appContext).addRecording(connection.getUid(), name, is247(channel)
                            ? unwrap247(channel).getEpg_channel_id() : unwrap(channel).getEpg_channel_id(), startedAt, file.getPath());
                    return file;
                } catch (IOException | IllegalArgumentException e) {
                    file.delete();
                    return null;
                }
            }

            @Override
            public void onPostExecute(File file) {
                // A null file is the failure signal from doInBackground.
                Toast.makeText(appContext, file != null ? "Recording saved: " + file.getName() : "Recording failed",
                        Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * Fetches the URL synchronously and returns the whole body, so it is only called from
     * doInBackground. A non-2xx status or a missing body becomes an IOException carrying the code;
     * for example, a 404 gives "HTTP 404". Try-with-resources closes the response on every path.
     */
    private static byte[] download(OkHttpClient client, String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().bytes();
        }
    }

    /**
     * The 24/7 counterpart of unwrap; callers check is247 first.
     */
    private static LiveChannelModel247 unwrap247(BaseModel model) {
        return model instanceof LiveChannel247WithEpgModel ? ((LiveChannel247WithEpgModel) model).getLiveTVModel() : (LiveChannelModel247) model;
    }

    /**
     * True for both 24/7 types. A null model gives false, because instanceof is false for null.
     */
    private static boolean is247(BaseModel model) {
        return model instanceof LiveChannelModel247 || model instanceof LiveChannel247WithEpgModel;
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new ChannelViewHolder(LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        // The path is chosen by each item's own type, so 24/7 and plain channels may be mixed in
        // one list.
        if (is247(channels.get(position))) {
            // A 24/7 row: the same marks and actions, told to the listener's 24/7 overloads.
            LiveChannelModel247 channel = unwrap247(channels.get(position));
            // The playing mark needs playing to be 24/7 too, and this row's stream id to be
            // non-null and equal to it. The callbacks read getAdapterPosition at event time, so
            // they stay correct after rows move.
            bindRow(holder, channel.getNum(), channel.getName(), is247(playing) && channel.getStream_id() != null
                    && channel.getStream_id().equals(unwrap247(playing).getStream_id()), channel.isFavourite(),
                    channel.isParental_control(), channel.getStream_icon(),
                    () -> listener.onChannelClick(holder, channel, holder.getAdapterPosition()),
                    player -> listener.onChannelPlay(holder, channel, holder.getAdapterPosition(), player, false));
            // Returning here keeps the plain path below from casting the 24/7 item.
            return;
        }
        LiveChannelModel channel = unwrap(channels.get(position));
        // Here playing only has to be non-null. The ids are compared with equals on this row's id,
        // so a row with a null stream id is never marked as playing.
        bindRow(holder, channel.getNum(), channel.getName(), playing != null && channel.getStream_id() != null
                && channel.getStream_id().equals(unwrap(playing).getStream_id()), channel.isFavourite(),
                channel.isParental_control(), channel.getStream_icon(),
                () -> listener.onChannelClick(holder, channel, holder.getAdapterPosition()),
                player -> listener.onChannelPlay(holder, channel, holder.getAdapterPosition(), player, false));
    }

    /**
     * Both paths share this method. It fills the texts, loads the logo and sets all three
     * listeners again on every bind, so a recycled row never keeps the callbacks of the channel it
     * showed before.
     */
    private void bindRow(ChannelViewHolder holder, long num, String name, boolean isPlaying, boolean favourite,
            boolean locked, String icon, Runnable onClick, Consumer<String> onPlay) {
        holder.number.setText(String.valueOf(num));
        holder.name.setText(name);
        // The marks are joined in a fixed order: playing, favourite, then locked. The first two
        // each add a trailing space, and a row with no marks shows an empty string.
        holder.marks.setText((isPlaying ? "\u25B6 " : "") + (favourite ? "\u2605 " : "") + (locked ? "\uD83D\uDD12" : ""));
        // Glide ties the load to the context and the target view, so a rebind replaces the earlier
        // request on that recycled ImageView.
        Glide.with(context).load(icon).into(holder.logo);
        holder.itemView.setOnClickListener(v -> onClick.run());
        // Both focus gain and focus loss report the current adapter position, which is
        // RecyclerView.NO_POSITION (-1) if the row was removed in the meantime.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                listener.onItemFocused(holder.getAdapterPosition());
            } else {
                listener.onItemFocusLost(holder.getAdapterPosition());
            }
        });
        // The listener is told first, then the chooser opens. Returning true consumes the long
        // press, so no click fires after it.
        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemLongClicked(holder.getAdapterPosition());
            showPlayerChooser(holder, onPlay);
            return true;
        });
    }

    /** Long press: pick one of the built-in players for the row; the choice goes to onChosen. */
    private void showPlayerChooser(ChannelViewHolder holder, Consumer<String> onChosen) {
        // players and labels are parallel lists: the label at a position names the player id at
        // the same position, so both must keep the same order and length.
        List<String> players = Arrays.asList(AppConstants.DEFAULT_PLAYER, AppConstants.SECOND_PLAYER);
        List<String> labels = Arrays.asList(context.getString(R.string.player_default), context.getString(R.string.player_second));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // The last argument makes the popup focusable, so D-pad input moves into the list, where
        // PopupMenuAdapter focuses the first row. The width comes from a dimension resource, and
        // the height wraps the rows.
        PopupWindow popup = new PopupWindow(list, (int) context.getResources().getDimension(R.dimen.popup_dialog_width),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The popup closes first, and then the player id at the clicked position goes to onChosen.
        list.setAdapter(new PopupMenuAdapter(context, labels, (popupHolder, position) -> {
            popup.dismiss();
            onChosen.accept(players.get(position));
        }));
        // Anchored directly below the long-pressed row, with no offset.
        popup.showAsDropDown(holder.itemView, 0, 0);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return channels == null ? 0 : channels.size();
    }

    /**
     * Holds the four views of item_channel, looked up once, so binding does no view searches.
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        final TextView number;
        final ImageView logo;
        final TextView name;
        final TextView marks;

        ChannelViewHolder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.txt_channel_number);
            logo = itemView.findViewById(R.id.iv_channel_logo);
            name = itemView.findViewById(R.id.txt_channel_name);
            marks = itemView.findViewById(R.id.txt_channel_marks);
        }
    }

    /**
     * Every method has an empty default, so a listener overrides only what it needs. The plain and
     * 24/7 click and play methods are overloads, picked in onBindViewHolder by the static type of
     * the unwrapped channel.
     */
    public interface ChannelAdapterListener {
        default void onChannelClick(RecyclerView.ViewHolder holder, LiveChannelModel channel, int position) {
        }

        /** A player was chosen for the channel from the long-press list. */
        default void onChannelPlay(RecyclerView.ViewHolder holder, LiveChannelModel channel, int position, String player, boolean chosen) {
        }

        default void onChannelClick(RecyclerView.ViewHolder holder, LiveChannelModel247 channel, int position) {
        }

        default void onChannelPlay(RecyclerView.ViewHolder holder, LiveChannelModel247 channel, int position, String player, boolean chosen) {
        }

        default void onItemFocused(int position) {
        }

        default void onItemFocusLost(int position) {
        }

        default void onItemLongClicked(int position) {
        }
    }
}
