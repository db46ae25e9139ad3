package app.state;

/** The source whose state a {@link app.broadcast.StateBroadcaster} tracks. */
public interface StateSource {
}
