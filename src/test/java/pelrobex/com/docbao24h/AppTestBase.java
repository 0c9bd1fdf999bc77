package pelrobex.com.docbao24h;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import newsfeed.NewsFeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app against the news stand-in, serving a copy of its data file that a test may change.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Path data;
    protected NewsFeedServer server;
    private HttpServer other;
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void startServer() throws Exception {
        data = Files.createTempFile("articles", ".tsv");
        Files.copy(NewsFeedServer.DATA, data, StandardCopyOption.REPLACE_EXISTING);
        server = new NewsFeedServer(data);
        server.useAsProxy();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Picasso's singleton would keep the dispatcher thread that ended with an earlier test
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        if (other != null) {
            other.stop(0);
        }
        background.shutdown();
        Files.deleteIfExists(data);
    }

    /** Runs the app's downloads and the main looper until both are done. */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (background.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sends the app's requests to a server that answers each of them with 200 and this body. */
    protected void answerAllWith(String body) throws IOException {
        server.stop();
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        });
        other.start();
        System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
        // an idle pooled connection would still go to the news stand-in
        ConnectionPool.getDefault().evictAll();
    }

    protected ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    protected static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.listArticles);
    }

    protected long requests(String part) {
        return server.requests.stream().filter(uri -> uri.contains(part)).count();
    }
}
