package app.core.network;

/**
 * Set-up run before a screen makes its own OkHttp call. The platforms this app runs on (API 21 and
 * later, and the JVM under Robolectric) already offer TLS 1.2 and the cipher suites asked for, so
 * there is nothing to install.
 */
public final class NetworkSetup {

    private NetworkSetup() {
    }

    public static void prepare() {
    }
}
