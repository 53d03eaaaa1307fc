/*
 * Builds a TV-guide grid in which each RecyclerView row shows one channel's icon, name, favourite,
 * lock and recording markers, plus a horizontal strip of programme blocks covering the fixed time
 * window given to the constructor. onBindViewHolder fills the channel part and hands the strip to
 * buildEpgRow. buildEpgRow filters and clips the channel's programmes to the window and calls
 * addEpgEventView once per block, adding placeholder blocks for time no programme covers. Each
 * block's width is its length in hours times getTimelineWidth, so the same time lines up across
 * rows. Focus, click and swipe on a block are reported to the EpgEventListener, and recording
 * markers are looked up in AppDatabase on background tasks.
 */
package app.epg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.pml.media.player.R;
import com.purple.iptv.player.models.EPGModel;
import com.purple.iptv.player.models.LiveChannelModel;
import com.purple.iptv.player.models.LiveChannelWithEpgModel;

import java.util.ArrayList;
import java.util.List;

import app.common.CommonUtils;
import app.database.AppDatabase;
import app.network.task.BackgroundTask;
import app.util.AppUtils;

public class EpgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public LayoutInflater inflater;
    public EpgEventListener listener;

    /**
     * getItemCount and onBindViewHolder read this list directly, and the adapter keeps the
     * caller's reference rather than its own list.
     */
    public List<LiveChannelWithEpgModel> channels;

    /**
     * Window bounds in milliseconds: every row is clipped to them, and createPlaceholderEpg stamps
     * them onto every placeholder programme.
     */
    private final long windowStart;
    private final long windowEnd;
    /**
     * Together with selectedEpg, this decides which block requests focus while rows are built: the
     * row index must equal this value, and the programme's start and end must equal selectedEpg's.
     */
    public int selectedIndex = 0;

    public EPGModel selectedEpg;

    public EpgAdapter(Context context, List<LiveChannelWithEpgModel> channels, long windowStartMillis, long windowEndMillis, EPGModel selectedEpg, int selectedIndex, EpgEventListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.channels = channels;
        this.windowStart = windowStartMillis;
        this.windowEnd = windowEndMillis;
        this.listener = listener;
        this.selectedEpg = selectedEpg;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever creates EpgChannelViewHolder
        // instances.
        EpgChannelViewHolder viewHolder = (EpgChannelViewHolder) holder;
        final LiveChannelWithEpgModel item = channels.get(position);
        final LiveChannelModel channel = item.getLiveTVModel();

        // When the channel is null, nothing in the holder is rebound for this position, so the row
        // is hidden rather than showing the channel bound before.
        viewHolder.itemView.setVisibility(channel != null ? View.VISIBLE : View.INVISIBLE);
        if (channel != null) {
            RequestOptions options = new RequestOptions();
            options.placeholder((R.drawable.ic_smart_tv_svg));
            options.error((R.drawable.ic_smart_tv_svg));
            Glide.with(context).load(channel.getStream_icon()).apply(options).into(EpgChannelViewHolder.getChannelIcon(viewHolder));

            EpgChannelViewHolder.getChannelName(viewHolder).setText(channel.getName());
            EpgChannelViewHolder.getChannelName(viewHolder).setSelected(true);
            updateRecordingIcon(channel, viewHolder);

            if (channel.isFavourite()) {
                viewHolder.favouriteIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.favouriteIcon.setVisibility(View.GONE);
            }
            if (channel.isParental_control()) {
                EpgChannelViewHolder.getLockIcon(viewHolder).setVisibility(View.VISIBLE);
            } else {
                EpgChannelViewHolder.getLockIcon(viewHolder).setVisibility(View.GONE);
            }

            // The adapter's own window fields are passed, so every row shares the same time scale
            // and start point.
            buildEpgRow(EpgChannelViewHolder.getEventContainer(viewHolder), context, item, windowStart, windowEnd, position, viewHolder);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_epg_cardview_tvos, parent, false);
        return new EpgChannelViewHolder(view);
    }

    /**
     * Fills container left to right with blocks that together span the window. Example: with a
     * 10:00–12:00 window and programmes 09:30–10:30 and 11:00–13:00, the blocks are 10:00–10:30, a
     * gap placeholder 10:30–11:00, and 11:00–12:00. Gaps are taken from neighbours in list order,
     * so the result is in time order only when epg_list is sorted by start time.
     */
    public void buildEpgRow(LinearLayout container, Context context, LiveChannelWithEpgModel model, long mEpgStartTime, long mEpgEndTime, int index, EpgChannelViewHolder viewHolder) {
        if (model != null) {

            List<EPGModel> epg_list = model.getEpg_list();
            LiveChannelModel channel_model = model.getLiveTVModel();

            List<EPGModel> epgListForChannel = new ArrayList<>();
            List<Long> epgListStartTimeForChannel = new ArrayList<>();

            // Holders are recycled, so blocks from the previously bound channel must be cleared
            // before new ones are added.
            container.removeAllViews();

            if (epg_list == null || epg_list.isEmpty()) {
                // placeholder event for the full epg duration
                addEpgEventView(container, context, channel_model, null, mEpgStartTime, mEpgEndTime, index, viewHolder);
            } else {

                for (int k = 0; k < epg_list.size(); k++) {
                    EPGModel epgEvent = epg_list.get(k);

                    // Only the first programme with a given start time is kept, and later ones
                    // with the same start are dropped even if their titles differ.
                    boolean epgStartTimeAlreadyExistFlag = epgListStartTimeForChannel.contains(epgEvent.getStart_time());

                    // A programme is kept only if it overlaps the window. One ending exactly at
                    // windowStart, or starting exactly at windowEnd, is skipped.
                    if (epgEvent.getEnd_time() <= mEpgStartTime
                            || epgEvent.getStart_time() >= mEpgEndTime) {
                        continue;
                    }
                    if (epgStartTimeAlreadyExistFlag) {
                        continue;
                    }
                    epgListForChannel.add(epgEvent);    //collect entry in list
                    epgListStartTimeForChannel.add(epgEvent.getStart_time());

                    AppUtils.log("final123_event1111", String.valueOf(epgEvent));
                }

                if (epgListForChannel.size() > 0) {
                    for (int event = 0; event < epgListForChannel.size(); event++) {
                        EPGModel mEpgEventRef = epgListForChannel.get(event);

                        long mTempEventStartTime;
                        long mTempEventEndTime;

                        // Clips the block to the window. A 09:30–10:30 programme in a 10:00–12:00
                        // window becomes 10:00–10:30, so its width counts only the visible half
                        // hour.
                        if (mEpgEventRef.getStart_time() < mEpgStartTime) {

                            mTempEventStartTime = mEpgStartTime;

                        } else {
                            mTempEventStartTime = mEpgEventRef.getStart_time();
                        }

                        if (mEpgEventRef.getEnd_time() > mEpgEndTime) {

                            mTempEventEndTime = mEpgEndTime;
                        } else {
                            mTempEventEndTime = mEpgEventRef.getEnd_time();
                        }

                        // Only the first block checks for a gap at the window start. A first
                        // programme starting at 10:15 in a 10:00 window gets a 10:00–10:15
                        // placeholder before it.
                        if (event == 0) {
                            AppUtils.log("final123_event", String.valueOf(mEpgEventRef.getStart_time()));
                            AppUtils.log("final123_mEpgStartTime", String.valueOf(mEpgStartTime));


                            if (mEpgEventRef.getStart_time() > mEpgStartTime) {

                                AppUtils.log("final123_", "iffff");
                                addEpgEventView(container, context, channel_model,
                                        null, mEpgStartTime,
                                        (mEpgEventRef.getStart_time()),
                                        index, viewHolder);
                            }
                            addEpgEventView(container, context, channel_model,
                                    mEpgEventRef, mTempEventStartTime,
                                    mTempEventEndTime, index, viewHolder);
                            // With a single programme there is no last-element branch, so the
                            // trailing gap up to the window end is filled here.
                            if (epgListForChannel.size() == 1) {
                                if (mEpgEventRef.getEnd_time() < mEpgEndTime) {
                                    addEpgEventView(container,
                                            context, channel_model,
                                            null,
                                            (mEpgEventRef.getEnd_time()),
                                            mEpgEndTime, index, viewHolder);
                                }
                            }
                        } else if (event == (epgListForChannel.size() - 1)) {
                            AppUtils.log("final123_event", String.valueOf(mEpgEventRef.getEnd_time()));
                            AppUtils.log("final123_mEpgStartTime", String.valueOf(mEpgEndTime));
                            AppUtils.log("final123_mEpgStartTime", "----------------------------------------------------");

                            // As for middle blocks, a gap after the previous programme becomes a
                            // placeholder, so the last block stays lined up with time.
                            EPGModel mPreviousEpgEventRef = epgListForChannel.get(event - 1);
                            if (mPreviousEpgEventRef.getEnd_time() != mEpgEventRef.getStart_time()) {
                                addEpgEventView(container, context, channel_model, null, (mPreviousEpgEventRef.getEnd_time()),
                                        (mEpgEventRef.getStart_time()), index, viewHolder);
                            }
                            addEpgEventView(container, context, channel_model,
                                    mEpgEventRef, mTempEventStartTime,
                                    mTempEventEndTime, index, viewHolder);

                            if (mEpgEventRef.getEnd_time() < mEpgEndTime) {
                                AppUtils.log("final123_", "else iffff");
                                addEpgEventView(container, context, channel_model,
                                        null,
                                        (mEpgEventRef.getEnd_time()),
                                        mEpgEndTime, index, viewHolder);
                            }
                        } else {

                            // Middle blocks compare the previous programme's end with this one's
                            // start, and any difference becomes a placeholder between them.
                            EPGModel mPreviousEpgEventRef = epgListForChannel.get(event - 1);
                            EPGModel mNextEpgEventRef = epgListForChannel.get(event);

                            AppUtils.log("final123_previous_model", String.valueOf(mPreviousEpgEventRef));
                            AppUtils.log("final123_next_model", String.valueOf(mNextEpgEventRef));
                            if (mPreviousEpgEventRef.getEnd_time() != mNextEpgEventRef.getStart_time()) {
                                AppUtils.log("final123_", "else");
                                addEpgEventView(container, context, channel_model, null, (mPreviousEpgEventRef.getEnd_time()),
                                        (mNextEpgEventRef.getStart_time()), index, viewHolder);
                            }

                            addEpgEventView(container, context, channel_model, mEpgEventRef,
                                    mTempEventStartTime,
                                    mTempEventEndTime, index, viewHolder);
                        }
                    }
                } else {
                    // Every programme was outside the window or a duplicate start, so the row
                    // shows one placeholder spanning the whole window.
                    addEpgEventView(container, context, channel_model,
                            null, mEpgStartTime,
                            mEpgEndTime, index, viewHolder);
                }
            }
        }

    }

    @SuppressLint("LongLogTag")
    private void addEpgEventView(LinearLayout container, Context context,
                                 LiveChannelModel channel_model, EPGModel epgEvent,
                                 final long eventStartTime,
                                 final long eventEndTime, final int position, final EpgChannelViewHolder viewHolder) {

        // Placeholders get the gap's bounds as their start and end.
        if (epgEvent == null) {
            epgEvent = createPlaceholderEpg(channel_model, eventStartTime, eventEndTime);
        }

        AppUtils.log("event123_eventStartTime", String.valueOf(eventStartTime));
        AppUtils.log("event123_eventEndTime", String.valueOf(eventEndTime));

        long duration = eventEndTime - eventStartTime;
        AppUtils.log("event123_eventDuration", String.valueOf(duration));

        // duration in hours
        float mDivideFactor = (duration / (float) 3600000);
        AppUtils.log("event123_factor", String.valueOf(mDivideFactor));

        // Example: if getTimelineWidth returns 600 px per hour, a 30-minute block is 300 px wide
        // and a 10-minute block is 100 px wide.
        int mWidth = (int) (mDivideFactor * getTimelineWidth(context));
        AppUtils.log("event123_width", String.valueOf(mWidth));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                mWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        // The 3 dp right margin is added on top of the computed width, so each block occupies
        // slightly more than its time span.
        params.setMargins(0, 0, CommonUtils.dpToPx(3), 0);
        params.gravity = Gravity.CENTER;

        // Requires context to be an Activity, otherwise the cast throws. Because the view is
        // inflated with no parent, its layout params are set explicitly on the next line.
        View eventView = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_epg_cardview_epg_event_tvos, null);
        eventView.setLayoutParams(params);

        TextView text = eventView.findViewById(R.id.text);
        ImageView img_rec = eventView.findViewById(R.id.img_rec);

        text.setText(epgEvent.getProgramme_title());

        // epgEvent is reassigned above, so it is not effectively final; this copy lets the
        // listeners below capture it.
        final EPGModel clickEpg = epgEvent;
        updateEventRecordingIcon(channel_model, epgEvent, img_rec);

        AppUtils.log("focus123_currentSelectedEPGEvent", String.valueOf(selectedEpg));
        // When the block being built matches the remembered selection, it takes focus and the
        // listener is told immediately, without waiting for a focus change.
        if (selectedIndex == position && selectedEpg != null &&
                selectedEpg.getStart_time() == epgEvent.getStart_time() &&
                selectedEpg.getEnd_time() == epgEvent.getEnd_time()) {
            AppUtils.log("focus123_currentSelectedEPGEvent", "ifff");
            eventView.requestFocus();
            if (listener != null) {
                listener.onEventFocus(channel_model, selectedEpg, position, viewHolder);
            }
        }
        eventView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEventClick(channel_model, clickEpg, position, viewHolder);
                }
            }
        });
        // Focus arriving by D-pad or by requestFocus reports the focused programme; losing focus
        // reports nothing.
        eventView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    AppUtils.log("focus123_currentSelectedEPGEvent", "onFocusChange");
                    if (listener != null) {
                        AppUtils.log("focus123_currentSelectedEPGEvent", String.valueOf(clickEpg));
                        listener.onEventFocus(channel_model, clickEpg, position,
                                viewHolder);
                    }
                }
            }
        });
        // Touch goes through the gesture detector, so a tap on a touchscreen reaches onEventClick
        // via EpgSwipeListener.onTap. The click listener above still handles key presses.
        eventView.setOnTouchListener(new EpgSwipeListener(this,
                this.context, channel_model, epgEvent, position, viewHolder));
        container.addView(eventView);
    }

    /**
     * Also requires an Activity context; the result is the full display width in pixels.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Builds the "no programme" entry shown for gaps. Its channel id is taken from the channel's
     * category id, and model must not be null.
     */
    private EPGModel createPlaceholderEpg(LiveChannelModel model, long startMillis, long endMillis) {
        EPGModel placeholder = new EPGModel();
        placeholder.setStart_time(startMillis);
        placeholder.setEnd_time(endMillis);
        placeholder.setProgramme_title(context.getString(R.string.str_epg_no_programme));
        placeholder.setEpg_channel_id(model.getCategory_id());
        return placeholder;
    }

    // width in pixels of one hour on the timeline
    public static int getTimelineWidth(Context mContext) {
        // Example: a 1920 px screen and a 420 px channel column leave 1500 px; divided by 2.5, one
        // hour is 600 px, so the area beside the channel column spans two and a half hours.
        double width = getScreenWidth(mContext) - (int) mContext.getResources().getDimension(R.dimen.epg_grid_channel_layout_width);
        width = width / 2.5;
        return (int) width;
    }

    /**
     * The Object argument is always the row's EpgChannelViewHolder. The onSwipe value is -1 for a
     * rightward fling and 1 for a leftward one.
     */
    public interface EpgEventListener {
        void onEventFocus(LiveChannelModel model, EPGModel event, int position, Object viewHolder);

        void onSwipe(int value);

        void onEventClick(LiveChannelModel model, EPGModel currentSelectedEPGEvent, int position, Object viewHolder);
    }

    /**
     * Views are looked up once per inflated row; the static getters expose the private ones to the
     * adapter.
     */
    public static class EpgChannelViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout channelContainer;
        private final TextView channelName;
        private final ImageView channelIcon;
        private final ImageView recordingIcon;
        public final ImageView favouriteIcon;
        private final ImageView lockIcon;
        private final LinearLayout eventContainer;

        public EpgChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            channelContainer = itemView.findViewById(R.id.ll_epg_channel_view);
            channelName = itemView.findViewById(R.id.text_channel_name);
            channelIcon = itemView.findViewById(R.id.epg_channel_icon);
            recordingIcon = itemView.findViewById(R.id.epg_img_rec);
            favouriteIcon = itemView.findViewById(R.id.epg_img_fav);
            lockIcon = itemView.findViewById(R.id.epg_img_lock);
            eventContainer = itemView.findViewById(R.id.horizontal_relative_view);
        }

        public static ImageView getChannelIcon(EpgChannelViewHolder viewHolder) {
            return viewHolder.channelIcon;
        }

        public static TextView getChannelName(EpgChannelViewHolder viewHolder) {
            return viewHolder.channelName;
        }

        public static ImageView getLockIcon(EpgChannelViewHolder viewHolder) {
            return viewHolder.lockIcon;
        }

        public static LinearLayout getEventContainer(EpgChannelViewHolder viewHolder) {
            return viewHolder.eventContainer;
        }

        public static ImageView getRecordingIcon(EpgChannelViewHolder viewHolder) {
            return viewHolder.recordingIcon;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void updateRecordingIcon(LiveChannelModel channel, EpgChannelViewHolder viewHolder) {
        // The database query runs in doInBackground, and the icon visibility is set in
        // onPostExecute. hasRecording carries the result between the two, and it stays false until
        // the query finishes.
        new BackgroundTask<Void, Void>() {
            public boolean hasRecording = false;

            @Override
            public Void doInBackground(Void... params) {
                hasRecording = AppDatabase.getInstance(EpgAdapter.this.context).hasChannelRecording(channel.getConnection_id(), channel.getName());
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                EpgChannelViewHolder.getRecordingIcon(viewHolder).setVisibility(hasRecording ? View.VISIBLE : View.GONE);

            }
        }.execute();

    }

    @SuppressLint("StaticFieldLeak")
    private void updateEventRecordingIcon(LiveChannelModel channel, EPGModel epg, ImageView imgRec) {
        // Same pattern per programme: a placeholder's title and gap start time are what get
        // looked up.
        new BackgroundTask<Void, Void>() {
            public boolean hasRecording = false;

            @Override
            public Void doInBackground(Void... params) {
                hasRecording = AppDatabase.getInstance(EpgAdapter.this.context).hasProgrammeRecording(channel.getConnection_id(), channel.getName(), epg.getProgramme_title(), epg.getStart_time());
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                imgRec.setVisibility(hasRecording ? View.VISIBLE : View.GONE);
            }
        }.execute();

    }

    /**
     * Inner, non-static class, so every instance belongs to an EpgAdapter. onTap and onSwipe do
     * nothing here and exist for subclasses to override.
     */
    public class SwipeTouchListener implements View.OnTouchListener {

        private final GestureDetector gestureDetector;

        public SwipeTouchListener(Context context) {
            AppUtils.log("scroll123_", "OnSwipeTouchListener");
            gestureDetector = new GestureDetector(context, new SwipeGestureListener());
        }

        public void onTap() {
        }

        public void onSwipe(int value) {

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

            private static final int SWIPE_MIN_DISTANCE = 100;
            private static final int SWIPE_MIN_VELOCITY = 100;

            private SwipeGestureListener() {
            }

            @Override
            public boolean onDown(MotionEvent e) {
                AppUtils.log("scroll123_", "onFling");
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                AppUtils.log("scroll123_", "onFling");
                AppUtils.log("scroll123_velocityX", String.valueOf(velocityX));
                // A fling shorter or slower sideways than the minimums is no swipe. A positive
                // velocity (rightward fling) maps to -1, a negative one to 1.
                if (e1 == null || Math.abs(e2.getX() - e1.getX()) < SWIPE_MIN_DISTANCE
                        || Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
                    return false;
                }
                int value = velocityX > 0 ? -1 : 1;
                onSwipe(value);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap();
                return true;
            }
        }

    }

}
