package com.purple.iptv.player.models;

/** What get_series_info answers for one series; the episodes are listed as cards. */
public class SeriesInfoModel {

    /** One episode of a series (from get_series_info). */
    public static class Episodes extends BaseModel {

        private String id;
        private String series_id;
        private String title;
        private String season;
        private String movie_image;
        private String container_extension;

        /** The episode's stream id, used in /series/U/P/ID.ext. */
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /** The id of the series the episode belongs to; recents keep the series under it. */
        public String getSeries_id() {
            return series_id;
        }

        public void setSeries_id(String series_id) {
            this.series_id = series_id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSeason() {
            return season;
        }

        public void setSeason(String season) {
            this.season = season;
        }

        public String getMovie_image() {
            return movie_image;
        }

        public void setMovie_image(String movie_image) {
            this.movie_image = movie_image;
        }

        public String getContainer_extension() {
            return container_extension;
        }

        public void setContainer_extension(String container_extension) {
            this.container_extension = container_extension;
        }
    }
}
