package app.event;

/** Posted on EventBus's default bus after the favourites have changed, so open lists reload them. */
public class FavouritesChangedEvent {
}
