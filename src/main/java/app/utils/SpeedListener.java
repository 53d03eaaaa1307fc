package app.utils;

/**
 * Receives network rates from SpeedMonitor, in bytes per second, on its worker thread.
 */
public interface SpeedListener {
    void onSpeedUpdate(double download, double upload);
}
