package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pml.media.player.R;

import com.purple.iptv.player.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import stubs.server.IptvServer;

/**
 * The start of the program (a host stand-in, not app code): runs the stand-in IPTV server, starts
 * SplashActivity under Robolectric as Android would, follows every activity the app opens, then
 * prints the last screen's visible text and saves it as target/screen.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dserver.port=8080]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        IptvServer server = startServer(Integer.getInteger("server.port", 8080));
        try {
            Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            for (Activity next = follow(screen, 15000); next != null; next = follow(screen, 3000)) {
                screen = next;
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            System.out.println(visibleText(screen.getWindow().getDecorView()));
            File png = new File("target/screen.png");
            savePng(screen, png);
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Starts the stand-in server on the port (0: a free one) and points the app's config URL at it. */
    public static IptvServer startServer(int port) throws IOException {
        return startServer(port, Paths.get("stubs/server/data"));
    }

    /** The same with the server's data read from another folder (e.g. a copy with an edited config). */
    public static IptvServer startServer(int port, Path data) throws IOException {
        IptvServer server = new IptvServer(port, data).start();
        System.setProperty("config.url", "http://127.0.0.1:" + server.port() + "/config");
        return server;
    }

    /** A copy of the server's data folder whose config.json text is changed by the edit. */
    public static Path dataWith(UnaryOperator<String> configEdit) throws IOException {
        Path data = Files.createTempDirectory("server-data");
        try (Stream<Path> files = Files.list(Paths.get("stubs/server/data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(file.getFileName()));
            }
        }
        Path config = data.resolve("config.json");
        Files.write(config, configEdit.apply(new String(Files.readAllBytes(config), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds or the time is up. */
    public static boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * From SplashActivity through the login screen it opens (the config's one server), the account
     * typed in and the login button pressed, to the FetchDataActivity that the login starts.
     */
    public static Activity logIn(String username, String password) throws Exception {
        Activity login = follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 10000);
        if (!waitUntil(() -> login.findViewById(R.id.btn_login) != null && login.findViewById(R.id.btn_login).isShown(), 5000)) {
            throw new AssertionError("no login form on " + login);
        }
        ((EditText) login.findViewById(R.id.et_user_name)).setText(username);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return follow(login, 10000);
    }

    /** Waits for the activity to start another one and creates that one as Android would; null if none. */
    public static Activity follow(Activity from, long millis) throws Exception {
        if (!waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, millis)) {
            return null;
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity next = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    /** The text of every visible TextView under the view, one per line. */
    public static String visibleText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(visibleText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
