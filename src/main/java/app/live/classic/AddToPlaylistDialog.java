/*
 * Shows a plain info dialog for one card of a movie, series or episode list: the title and a
 * category or season line come from the card's model, Close only dismisses, and Play hands the
 * card to AppUtils.playStream with the caller's player choice.
 */
package app.live.classic;

import android.app.AlertDialog;
import android.content.Context;

import com.pml.media.player.R;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.SeriesInfoModel;
import com.purple.iptv.player.models.SeriesModel;
import com.purple.iptv.player.models.VodModel;

import java.util.List;

import app.util.AppUtils;

/** The info dialog of a movie, series or episode card, with Play for what can be played. */
public class AddToPlaylistDialog {

    /** Cards per row in the movie and series grids. */
    public static final int COLUMN_COUNT = 5;

    /**
     * position must be a valid index into items; the card is read once here and captured by the
     * Play handler.
     */
    public void openInfo(Context ctx, ConnectionInfoModel connection, List<BaseModel> items, int position, String playerPackage) {
        BaseModel item = items.get(position);
        String title;
        String message;
        if (item instanceof VodModel) {
            title = ((VodModel) item).getName();
            message = ((VodModel) item).getCategory_name();
        } else if (item instanceof SeriesModel) {
            title = ((SeriesModel) item).getName();
            message = ((SeriesModel) item).getCategory_name();
        } else {
            // Any card that is not a movie or a series is cast to an episode, so items may only
            // hold these three kinds; an episode of season 2 shows "Season 2".
            title = ((SeriesInfoModel.Episodes) item).getTitle();
            message = "Season " + ((SeriesInfoModel.Episodes) item).getSeason();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
                .setNegativeButton(R.string.vod_close, null);
        // A whole series has no single stream to play, so its dialog offers only Close.
        if (!(item instanceof SeriesModel)) {
            builder.setPositiveButton(R.string.longpressed_popup_play,
                    (dialog, which) -> AppUtils.playStream(ctx, connection, item, playerPackage, null, false));
        }
        builder.show();
    }
}
