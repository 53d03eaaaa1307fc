/*
 * Measures network throughput by sampling TrafficStats byte counters on a private scheduled
 * thread. start records a baseline and schedules sample once per second. Each sample turns the
 * counter differences into rates, keeps the new readings as the next baseline and calls every
 * listener on that thread. One lock guards the running flag, the executor and the baseline, and
 * sample holds it while calling listeners, so stop waits for a sample under way before it returns.
 */
package app.utils;

import android.net.TrafficStats;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Samples the device's total received and sent bytes once a second on a worker thread and
 * reports the rates, in bytes per second, to its listeners on that thread.
 */
public class SpeedMonitor {

    public enum SpeedMode {
        ALL, DOWNLOAD, UPLOAD
    }

    private static final long INTERVAL_MS = 1000L;

    private final SpeedMode mode;
    /**
     * addIfAbsent keeps each listener once, and the loop in sample walks a snapshot, so a listener
     * added or removed from another thread does not change a loop already under way.
     */
    private final CopyOnWriteArrayList<SpeedListener> listeners = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();

    private ScheduledExecutorService executor;
    private boolean running;
    private long lastRx;
    private long lastTx;
    private long lastTime;

    public SpeedMonitor(SpeedMode mode) {
        this.mode = mode == null ? SpeedMode.ALL : mode;
    }

    /**
     * Starts sampling; does nothing while already running.
     */
    public void start() {
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
            // The baseline is taken here so the first rate, one interval later, covers only time
            // since start; a restart after stop takes a fresh one.
            lastRx = readBytes(TrafficStats.getTotalRxBytes());
            lastTx = readBytes(TrafficStats.getTotalTxBytes());
            lastTime = SystemClock.elapsedRealtime();
            executor = Executors.newSingleThreadScheduledExecutor();
            executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    sample();
                }
            }, INTERVAL_MS, INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops sampling. No listener is called after this returns.
     */
    public void stop() {
        synchronized (lock) {
            // Clearing the flag under the lock makes a sample that is already waiting for the lock
            // return without reporting.
            running = false;
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    public void addListener(SpeedListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(SpeedListener listener) {
        listeners.remove(listener);
    }

    private void sample() {
        synchronized (lock) {
            if (!running) {
                return;
            }
            long rx = readBytes(TrafficStats.getTotalRxBytes());
            long tx = readBytes(TrafficStats.getTotalTxBytes());
            long now = SystemClock.elapsedRealtime();
            double seconds = (now - lastTime) / 1000.0;

            double download = 0;
            double upload = 0;
            if (seconds > 0) {
                // A counter that went backwards gives 0 rather than a negative rate; 5,000,000 new
                // bytes over 1.25 seconds gives 4,000,000 bytes per second.
                download = Math.max(0, rx - lastRx) / seconds;
                upload = Math.max(0, tx - lastTx) / seconds;
            }
            lastRx = rx;
            lastTx = tx;
            lastTime = now;

            if (mode == SpeedMode.DOWNLOAD) {
                upload = 0;
            } else if (mode == SpeedMode.UPLOAD) {
                download = 0;
            }
            for (SpeedListener listener : listeners) {
                listener.onSpeedUpdate(download, upload);
            }
        }
    }

    private static long readBytes(long value) {
        // TrafficStats returns a negative value where the counters are unsupported; it is read as
        // 0.
        return value < 0 ? 0 : value;
    }
}
