/*
 * Shows movie, series and episode cards in a grid and handles their click, long-press and focus
 * actions. onCreateViewHolder inflates one sized card layout, and onBindViewHolder fills it from
 * the item's model and wires the listeners. A long press first loads external players off the main
 * thread, then builds a popup menu whose labels decide whether to play, cast, open info, change
 * the favourite or remove the item from recents. Changing a favourite updates the database and the
 * model in a background task, and it can also send a cloud request. That request reads its form
 * values from adapter fields that the task writes and that resetFlags clears when the request
 * ends.
 */
package app.vod.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pml.media.player.R;
import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.activities.MovieSeriesActivity;
import com.purple.iptv.player.activities.UniversalSearchHistoryLiveActivity;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.ExternalPlayerModel;
import com.purple.iptv.player.models.RemoteConfigModel;
import com.purple.iptv.player.models.SeriesInfoModel;
import com.purple.iptv.player.models.SeriesModel;
import com.purple.iptv.player.models.VodModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.common.CommonUtils;
import app.database.AppDatabase;
import app.event.FavouritesChangedEvent;
import app.live.classic.AddToPlaylistDialog;
import app.network.callback.HttpCallback;
import app.network.task.BackgroundTask;
import app.network.task.HttpRequestTask;
import app.util.AppConstants;
import app.util.AppUtils;
import app.util.ViewScaler;
import app.utils.AppFlags;
import app.common.DialogHelper;
import app.common.DialogListeners;
import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.Nullable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * All rows use one view holder type whatever the model, so getItemViewType is not overridden and
 * every row reports the same type.
 */
public class VodSeriesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag used by every Log.e call in the adapter, including the routine trace logs in binding
     * and counting.
     */
    private static final String TAG = "VodSeriesListAdapter";
    public LayoutInflater inflater;
    private Context context;
    private ConnectionInfoModel connection;
    private List<BaseModel> items;
    private VodActionListener listener;
    /**
     * Holds the most recent long-press menu so that opening a new one first dismisses the old one,
     * and so the menu's item handler can close it.
     */
    private PopupWindow popupWindow;
    private final int viewTypeVod = 1;
    private final int viewTypeSeries = 2;
    private static final float UNFOCUSED_SCALE = 1;
    private static final float FOCUSED_SCALE = 1.16f;
    /**
     * Shared by all holders: the one card currently scaled up, so a focus change on any card can
     * shrink the previous one first.
     */
    private View focusedView;
    /**
     * Read once when the adapter is built; later remote config changes do not reach this adapter.
     */
    private RemoteConfigModel remoteConfig = MyApplication.getRemoteConfig();
    private View anchorView;
    /**
     * These fields carry one favourite change from updateFavourite's background task to
     * requestCallback.getRequestBody, and resetFlags returns them to false and empty strings after each
     * cloud response.
     */
    private boolean movieSelected = false;
    private String streamId = "";
    private String streamType = "";
    private String connectionId = "", seriesId = "";
    private boolean movieFavourite = false, seriesFavourite = false;

    /**
     * Callbacks to the hosting screen. The position passed is the one captured at bind time, and
     * the remove callbacks fire only after the database write has finished.
     */
    public interface VodActionListener {
        void onItemClick(RecyclerView.ViewHolder holder, BaseModel baseModel, int position);

        void onFavouriteRemoved(int position);

        void onRecentRemoved(int position);
    }

    /**
     * Holds the card's views and marks itself non-recyclable, so RecyclerView will not reuse it
     * for another position.
     */
    public class VodItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        private final ImageView imageView, favouriteView, lockView;
        private final FrameLayout frameLayout;
        public final TextView descriptionView;
        public final LinearLayout bottomLayout;

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public VodItemViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text_name);
            descriptionView = view.findViewById(R.id.text_description);
            bottomLayout = view.findViewById(R.id.linear_bottom);
            imageView = view.findViewById(R.id.media_image);
            frameLayout = view.findViewById(R.id.frame_vod);
            favouriteView = view.findViewById(R.id.img_favourite);
            lockView = view.findViewById(R.id.img_lock);
            // On TV devices the card frame gets a foreground drawable, which is what shows focus
            // state, because there is no touch feedback there.
            if (CommonUtils.isTvDevice(context)) {

                frameLayout.setForeground(context.getDrawable(R.drawable.fg_vertical_media_card));
            }

            setIsRecyclable(false);
        }
    }

    /**
     * Callback for the cloud favourite request. It supplies the form body and clears the shared
     * favourite fields whether the request succeeds or fails.
     */
    private HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onStart() {

        }

        @Override
        @SuppressLint("StaticFieldLeak")
        public RequestBody getRequestBody() {
            // Builds the form from the connection's credentials and the fields set by
            // updateFavourite. stream_id always gets the "favorite_" prefix, even when streamId is
            // empty, while series_id is sent empty when no series was chosen. For example, a
            // series with id 42 gives series_id "favorite_42" and stream_id "favorite_".
            return new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("fbname", remoteConfig.getAbout_name())
                    .addFormDataPart("friendlyname", connection.getFriendly_name())

                    .addFormDataPart("url", connection.getDomain_url())
                    .addFormDataPart("user", connection.getUsername())
                    .addFormDataPart("pass", connection.getPassword())

                    .addFormDataPart("type", "favorite")
                    .addFormDataPart("fav", "true")
                    .addFormDataPart("history", "false")
                    .addFormDataPart("stream_type", streamType)
                    .addFormDataPart("connectionId", connectionId)

                    .addFormDataPart("stream_id", "favorite_" + streamId)

                    .addFormDataPart("series_id", seriesId.equals("") ? "" : "favorite_" + seriesId)

                    .addFormDataPart("operation", "")
                    .addFormDataPart("id", "")
                    // a flag set to favourite means the item was just added
                    .addFormDataPart("reqtype",
                            movieSelected ? movieFavourite ? "add" : "del" :
                                    seriesFavourite ? "add" : "del"
                    )
                    .build();
        }


        @Override
        public void onResponse(String response) {

        }

        @Override
        public void onStream(@Nullable InputStream response) {

        }

        // A failed request still clears the shared fields, so the next favourite change starts
        // from the default values.
        @Override
        public void onError(String error, int code) {
            Log.e(TAG, "onError: called");
            resetFlags();
        }


        @Override
        public void onSuccess() {
            Log.e(TAG, "onSuccess: called");
            resetFlags();
        }

        // Returning null here means no extra headers are supplied with the request.
        @Override
        public HashMap<String, String> getHeaders() {
            return null;
        }
    };

    /**
     * The listener may be null. Clicks and remove callbacks check for that, so the adapter still
     * works without one.
     */
    public VodSeriesListAdapter(Context context, List<BaseModel> items, VodActionListener listener, ConnectionInfoModel connection) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.connection = connection;
    }

    /**
     * Sets the card width so that columns cards fill the screen width minus margin_dp, and the
     * height follows a fixed 154:231 (2:3) ratio.
     */
    public void resizeCard(View view, int columns, int margin_dp) {
        // Integer division drops any remainder. For example, a 1080 px screen with a 150 px margin
        // and 5 columns gives (1080 - 150) / 5 = 186 px.
        int width = (CommonUtils.getScreenWidth(context) - CommonUtils.dpToPx(margin_dp)) / columns;
        view.getLayoutParams().width = width;
        // Continuing the example, 186 * 231 / 154 = 279 px tall. The multiply comes before the
        // divide so the rounding happens only once.
        view.getLayoutParams().height = (width * 231) / 154;
    }

    @Override
    public int getItemCount() {
        Log.e(TAG, "getItemCount: " + items.size());
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Movies, series and episodes fill in text and an image. Any other model is bound with an
        // empty title, description and url, and its favourite and lock icons stay hidden.
        BaseModel baseModel = items.get(position);
        if (holder instanceof VodItemViewHolder) {
            Log.e(TAG, "onBindViewHolder: called VodItemViewHolder");
            VodItemViewHolder viewHolder = (VodItemViewHolder) holder;
            String title = "";
            String description = "";
            String url = "";
            boolean isFavourite = false;
            boolean isLock = false;


            // Series posters are stretched with FIT_XY to fill the card, while episode stills are
            // cropped with CENTER_CROP further down.
            if (baseModel instanceof SeriesModel) {
                Log.e(TAG, "onBindViewHolder: called SeriesModel ");
                SeriesModel seriesModel = (SeriesModel) baseModel;
                title = seriesModel.getName();
                description = seriesModel.getCategory_name();
                url = seriesModel.getStream_icon();
                isFavourite = seriesModel.isFavourite();
                isLock = seriesModel.isParental_control();
                viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            } else if (baseModel instanceof VodModel) {
                VodModel vodModel = (VodModel) baseModel;
                title = vodModel.getName();
                description = vodModel.getCategory_name();
                url = vodModel.getStream_icon();
                isFavourite = vodModel.isFavourite();
                isLock = vodModel.isParental_control();
                viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else if (baseModel instanceof SeriesInfoModel.Episodes) {
                Log.e(TAG, "onBindViewHolder: called SeriesModel Episodes");
                // Episodes have no favourite or parental flag, so both icons stay hidden for them,
                // and the description is built as "Season " plus the season value.
                SeriesInfoModel.Episodes episodesModel = (SeriesInfoModel.Episodes) baseModel;
                title = episodesModel.getTitle();
                description = "Season " + episodesModel.getSeason();
                url = episodesModel.getMovie_image();
                viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                Log.e(TAG, "onBindViewHolder: called else ");
            }

            viewHolder.titleView.setText(title);
            viewHolder.descriptionView.setText(description);

            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.cover_vod);
            options.error(R.drawable.cover_vod);

            // Visibility is set in both directions on every bind, so the card shows the current
            // flag and never an earlier value.
            if (isFavourite) {
                viewHolder.favouriteView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.favouriteView.setVisibility(View.GONE);
            }
            if (isLock) {
                viewHolder.lockView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.lockView.setVisibility(View.GONE);
            }

            // Glide loads the url into the card image with the options built just above. An empty
            // url still goes through the same call.
            Glide.with(context).load(url).apply(options).into(viewHolder.imageView);

            // The click hands over the holder, the model and the position captured at this bind.
            // It does nothing when no listener was given.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.log("click123_", "click123");
                    if (listener != null) {
                        listener.onItemClick(holder, baseModel, position);
                    }

                }
            });
            // Returning true consumes the long press, so no click fires after it. The menu opens
            // only once the player list has loaded.
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    loadPlayersAndShowMenu(view, viewHolder, baseModel, position);
                    return true;
                }
            });

            // Any card's focus change first shrinks the shared focusedView. The gaining card then
            // scales to 1.16 and is marked selected, so at most one card is ever enlarged.
            viewHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    if (focusedView != null) {
                        ViewScaler.setScaleX(focusedView, UNFOCUSED_SCALE);
                        ViewScaler.setScaleY(focusedView, UNFOCUSED_SCALE);
                        focusedView.setSelected(false);
                    }
                    if (hasFocus) {
                        focusedView = viewHolder.itemView;
                        ViewScaler.setScaleX(focusedView, FOCUSED_SCALE);
                        ViewScaler.setScaleY(focusedView, FOCUSED_SCALE);
                        focusedView.setSelected(true);
                    }
                }
            });
        }
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored and every row uses the same card layout. Its size is set here with a
        // 50 dp margin, before any binding happens.
        View view = inflater.inflate(R.layout.cardview_vod_item, parent, false);
        resizeCard(view, AddToPlaylistDialog.COLUMN_COUNT, 50);

        return new VodItemViewHolder(view);
    }

    /**
     * Builds the label list for the model type, adds external players and Close, and shows it in a
     * focusable popup. The handler below dispatches on label text alone, so two actions with the
     * same label would be treated as one.
     */
    private void showPopupMenu(View anchorView, List<ExternalPlayerModel> externalPlayers, final VodItemViewHolder holder, final BaseModel baseModel, final int position) {
        // Only one long-press menu can be open at a time. The old window is closed before
        // popupWindow is replaced.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.layout_popup, null);

        RecyclerView recyclerView = customView.findViewById(R.id.recycler_popup);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // The popup width comes from a dimension resource and its height wraps the list. The last
        // argument makes it focusable, so it can take D-pad or key input.
        popupWindow = new PopupWindow(customView, (int) context.getResources().getDimension(R.dimen.popup_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT, true);

        final List<String> options = new ArrayList<>();

        boolean isVod = false;

        // Movies offer Play, info, a favourite toggle, Cast if a cast context exists, and Remove
        // from recent only on the universal history search screen.
        if (baseModel instanceof VodModel) {
            isVod = true;
            options.add(context.getString(R.string.longpressed_popup_play));
            options.add(context.getString(R.string.ongpressed_popup_movie_info));
            options.add(((VodModel) baseModel).isFavourite() ?
                    context.getString(R.string.str_remove_from_favourite) :
                    context.getString(R.string.str_add_to_favourite));

            if (AppFlags.castContext != null) {
                options.add(context.getString(R.string.longpressed_popup_play_with_cast));
            }

            if (context instanceof UniversalSearchHistoryLiveActivity && ((UniversalSearchHistoryLiveActivity) context).searchMode.equals("universal_history")) {
                options.add(context.getString(R.string.longpressed_popup_remove_from_recent));
            }

        } else if (baseModel instanceof SeriesModel) {
            // Series offer no Play and no Cast, only info, the favourite toggle and the same
            // conditional Remove from recent.
            options.add(context.getString(R.string.ongpressed_popup_series_info));
            options.add(((SeriesModel) baseModel).isFavourite() ?
                    context.getString(R.string.str_remove_from_favourite) :
                    context.getString(R.string.str_add_to_favourite));

            if (context instanceof UniversalSearchHistoryLiveActivity && ((UniversalSearchHistoryLiveActivity) context).searchMode.equals("universal_history")) {
                options.add(context.getString(R.string.longpressed_popup_remove_from_recent));
            }
        } else if (baseModel instanceof SeriesInfoModel.Episodes) {
            // Episodes offer only Play and, when casting is available, Cast. They get no favourite
            // or info entries.
            options.add(context.getString(R.string.longpressed_popup_play));
            if (AppFlags.castContext != null) {
                options.add(context.getString(R.string.longpressed_popup_play_with_cast));
            }
        }

        // offer every external player except the one already set as default
        if ((isVod || baseModel instanceof SeriesInfoModel.Episodes) && externalPlayers != null) {
            String defaultPlayer = "";
            if (isVod) {
                defaultPlayer = MyApplication.getInstance().getPrefManager().getMoviePlayer();
            } else if (baseModel instanceof SeriesInfoModel.Episodes) {
                defaultPlayer = MyApplication.getInstance().getPrefManager().getSeriesPlayer();
            }

            // A player's package name is itself the label. For example, with default "a.b" and
            // players [a.b, c.d], only "c.d" is added, because the default player is already
            // reached through Play.
            for (int index = 0; index < externalPlayers.size(); index++) {
                ExternalPlayerModel model = externalPlayers.get(index);
                if (!defaultPlayer.equals(model.getPlayer_package_name())) {
                    options.add(model.getPlayer_package_name());
                }
            }
        }

        // Close is always the last entry. Choosing it matches no branch below and only dismisses
        // the popup.
        options.add(context.getString(R.string.popup_close));

        PopupMenuAdapter adapter = new PopupMenuAdapter(context, options, new PopupMenuAdapter.PopupMenuListener() {
            @Override
            public void onItemClick(PopupMenuAdapter.PopupMenuViewHolder menuHolder, int index) {
                String option = options.get(index);
                // The default player for the item type is read when the item is chosen. Series get
                // an empty string here, and that empty string is what gets passed on for them.
                String playerPackage = baseModel instanceof VodModel ? MyApplication.getInstance().getPrefManager().getMoviePlayer()
                        : baseModel instanceof SeriesInfoModel.Episodes ? MyApplication.getInstance().getPrefManager().getSeriesPlayer() : "";
                // Play uses the hosting activity's connection, not this adapter's connection
                // field. On the history search screen, items under parental control must first
                // pass a confirm dialog.
                if (option.equals(context.getString(R.string.longpressed_popup_play))) {
                    if (context instanceof MovieSeriesActivity) {
                        AppUtils.playStream(context, ((MovieSeriesActivity) context).connectionInfoModel, baseModel, playerPackage, null, false);
                    } else if (context instanceof UniversalSearchHistoryLiveActivity) {
                        boolean isAdult = false;
                        if (baseModel instanceof VodModel) {
                            isAdult = ((VodModel) baseModel).isParental_control();
                        } else if (baseModel instanceof SeriesModel) {
                            isAdult = ((SeriesModel) baseModel).isParental_control();
                        }
                        // If the dialog is cancelled, nothing plays.
                        if (isAdult) {
                            DialogHelper.showParentalControlDialog(context, new DialogListeners.ConfirmListener() {
                                @Override
                                public void onConfirm(Dialog dialog) {
                                    AppUtils.playStream(context, ((UniversalSearchHistoryLiveActivity) context).connectionInfoModel, baseModel, playerPackage, null, false);
                                }

                                @Override
                                public void onCancel(Dialog dialog) {
                                }
                            });
                        } else {
                            AppUtils.playStream(context, ((UniversalSearchHistoryLiveActivity) context).connectionInfoModel, baseModel, playerPackage, null, false);
                        }
                    }

                } else if (option.equals(context.getString(R.string.dialog_start_recording))) {
                } else if (option.equals(context.getString(R.string.ongpressed_popup_movie_info)) || option.equals(context.getString(R.string.ongpressed_popup_series_info))) {
                    if (context instanceof MovieSeriesActivity) {
                        AddToPlaylistDialog dialog = new AddToPlaylistDialog();
                        dialog.openInfo(context, ((MovieSeriesActivity) context).connectionInfoModel, items, position, playerPackage);
                    } else if (context instanceof UniversalSearchHistoryLiveActivity) {
                        AddToPlaylistDialog dialog = new AddToPlaylistDialog();
                        dialog.openInfo(context, ((UniversalSearchHistoryLiveActivity) context).connectionInfoModel, items, position, playerPackage);
                    }
                } else if (option.equals(context.getString(R.string.str_remove_from_favourite))) {
                    updateFavourite("remove", baseModel, holder, position);
                } else if (option.equals(context.getString(R.string.str_add_to_favourite))) {
                    updateFavourite("add", baseModel, holder, position);
                } else if (option.equals(AppConstants.PLAYER_CHOOSER_LABEL) || option.contains(".")) {
                    // Any label containing a dot, or the chooser label, is taken to be a player
                    // package and is played with that player.
                    if (context instanceof MovieSeriesActivity) {
                        AppUtils.playStream(context, ((MovieSeriesActivity) context).connectionInfoModel, baseModel, option, null, false);
                    } else if (context instanceof UniversalSearchHistoryLiveActivity) {
                        AppUtils.playStream(context, ((UniversalSearchHistoryLiveActivity) context).connectionInfoModel, baseModel, option, null, false);
                    }
                } else if (option.equals(context.getString(R.string.longpressed_popup_play_with_cast))) {
                    if (context instanceof MovieSeriesActivity) {
                        CommonUtils.castStream(context, ((MovieSeriesActivity) context).connectionInfoModel, baseModel);
                    } else if (context instanceof UniversalSearchHistoryLiveActivity) {
                        CommonUtils.castStream(context, ((UniversalSearchHistoryLiveActivity) context).connectionInfoModel, baseModel);
                    }

                } else if (option.equals(context.getString(R.string.longpressed_popup_remove_from_recent))) {
                    removeFromRecent(baseModel, position);
                }
                // Every choice, Close included, ends by dismissing the window.
                popupWindow.dismiss();
            }
        });

        recyclerView.setAdapter(adapter);
        // The popup is anchored at the card's centre, shifted right by half its width and up by
        // half its height.
        if (popupWindow != null && anchorView != null) {
            popupWindow.showAsDropDown(anchorView, anchorView.getWidth() / 2, -anchorView.getHeight() / 2);
        }
    }

    /**
     * Stores the favourite in the database and on the model in the background, then updates the
     * icon, notifies listeners and sends the cloud request on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateFavourite(final String action, final BaseModel baseModel, final VodItemViewHolder holder, final int position) {
        Log.e(TAG, "favouriteTask: action" + action);
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                // These field writes are what requestCallback.getRequestBody later reads. For a movie
                // marked "add", reqtype becomes "add" and stream_id becomes "favorite_" plus its
                // stream id.
                if (baseModel instanceof VodModel) {
                    movieSelected = true;
                    VodModel movie = (VodModel) baseModel;
                    streamId = movie.getStream_id();
                    streamType = "movie";
                    connectionId = String.valueOf(movie.getConnection_id());
                    // Any action other than "add", compared without case, is treated as a removal.
                    if (action.equalsIgnoreCase("add")) {
                        movieFavourite = true;
                        AppDatabase.getInstance(context).updateMovieFavourite(movie.getConnection_id(), movie.getStream_id(), true);
                        movie.setFavourite(true);
                    } else {
                        movieFavourite = false;
                        AppUtils.log("favo1234_eee", "elseee");
                        AppDatabase.getInstance(context).updateMovieFavourite(movie.getConnection_id(), movie.getStream_id(), false);
                        movie.setFavourite(false);
                    }
                } else if (baseModel instanceof SeriesModel) {
                    // movieSelected set to false sends getRequestBody to the series branch of reqtype, so
                    // seriesFavourite then decides between "add" and "del".
                    movieSelected = false;
                    SeriesModel series = (SeriesModel) baseModel;
                    streamType = "series";
                    seriesId = series.getSeries_id();
                    connectionId = String.valueOf(series.getConnection_id());
                    if (action.equalsIgnoreCase("add")) {
                        seriesFavourite = true;
                        AppDatabase.getInstance(context).updateSeriesFavourite(series.getConnection_id(), series.getSeries_id(), true);
                        series.setFavourite(true);
                    } else {
                        seriesFavourite = false;
                        AppDatabase.getInstance(context).updateSeriesFavourite(series.getConnection_id(), series.getSeries_id(), false);
                        series.setFavourite(false);
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The icon follows the requested action rather than reading the model back. A
                // FavouritesChangedEvent is then handed on for other screens.
                if (action.equalsIgnoreCase("add")) {
                    holder.favouriteView.setVisibility(View.VISIBLE);
                } else {
                    holder.favouriteView.setVisibility(View.GONE);
                }
                EventBus.getDefault().post(new FavouritesChangedEvent());
                // Only removals reach the listener, so a favourites list can drop the row at the
                // captured position. Additions only change the icon.
                if (listener != null && !action.equalsIgnoreCase("add")) {
                    Log.e(TAG, "onPostExecute: lis not null ");
                    listener.onFavouriteRemoved(position);
                } else {
                    Log.e(TAG, "onPostExecute: lis  null ");
                }
                // Cloud sync needs the remote flag to be exactly "true", a connection, and a non-empty
                // streamType, which the background work above has set by now.
                if (remoteConfig != null && remoteConfig.getCloud_recent_fav().equals("true") && connection != null && !streamType.equals("")) {
                    syncCloudFavourites();
                } else {
                    Log.e(TAG, "favouriteTask: error");
                }
            }
        }.execute();

    }

    /**
     * Deletes the item's recent entry in the background, then reports the captured position so the
     * host can drop the row.
     */
    @SuppressLint("StaticFieldLeak")
    private void removeFromRecent(final BaseModel baseModel, final int position) {
        new BackgroundTask<Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                // For a model that is neither a movie nor a series, the delete runs with
                // connection id 0 and empty id and type.
                long connection_id = 0;
                String stream_id = "";
                String media_type = "";
                if (baseModel instanceof VodModel) {
                    connection_id = ((VodModel) baseModel).getConnection_id();
                    stream_id = ((VodModel) baseModel).getStream_id();
                    media_type = "movie";
                } else if (baseModel instanceof SeriesModel) {
                    // For series, the series id goes in the stream id slot, with media type
                    // "series".
                    connection_id = ((SeriesModel) baseModel).getConnection_id();
                    stream_id = ((SeriesModel) baseModel).getSeries_id();
                    media_type = "series";
                }
                AppDatabase.getInstance(context).deleteRecent(connection_id, stream_id, media_type);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (listener != null) {
                    listener.onRecentRemoved(position);
                }
            }
        }.execute();
    }

    /**
     * Reads the external player list from the database off the main thread, then builds and shows
     * the menu on the main thread with the result.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadPlayersAndShowMenu(final View view, final VodItemViewHolder holder, final BaseModel baseModel, final int position) {
        new BackgroundTask<Void, Void>() {
            // Written in doInBackground and read in onPostExecute. showPopupMenu copes with a null
            // list by adding no player entries.
            List<ExternalPlayerModel> players;

            @Override
            public Void doInBackground(Void... voids) {
                players = AppDatabase.getInstance(context).getExternalPlayers();
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                showPopupMenu(view, players, holder, baseModel, position);
            }
        }.execute();
    }

    /**
     * Returns every field that getRequestBody reads to its default, so values from one favourite change
     * cannot leak into the next request.
     */
    private void resetFlags() {
        movieSelected = false;
        movieFavourite = false;
        seriesFavourite = false;
        seriesId = "";
        streamId = "";
        connectionId = "";
        streamType = "";
    }

    /**
     * Sends the favourite change to the URL from remote config. The form body and the handling of
     * the result come from requestCallback.
     */
    private void syncCloudFavourites() {
        String url = remoteConfig.getCloud_recent_fav_url();
        new HttpRequestTask(context, HttpRequestTask.REQUEST_POST, url, null, requestCallback).execute();
    }
}
