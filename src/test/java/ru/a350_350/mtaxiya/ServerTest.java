/*
 * Runs each Robolectric test against a local MockWebServer that stands in for the dispatch server,
 * and resets the app's static state first. Before each test, the dispatcher is installed, the
 * server is started, MainActivity.Path is pointed at it, and the token, file directory, log level
 * and last location are reset. After each test, the server is shut down. Subclasses register
 * canned responses with answer(), drain what arrived with requests(), and launch MainActivity with
 * startApp().
 */
package ru.a350_350.mtaxiya;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A MockWebServer as the dispatch server: it answers each path as answer() set it, and any other
 * with 200 and no body.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected final MockWebServer server = new MockWebServer();
    /**
     * Keyed by "/" plus the path without its query, so registering the same path again replaces
     * the earlier response.
     */
    private final HashMap<String, MockResponse> answers = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                // Drops everything from "?" on, so "/BK/saveGpsData.php?token=T" finds the
                // response stored under "/BK/saveGpsData.php".
                MockResponse answer = answers.get(request.getPath().replaceFirst("\\?.*", ""));
                return answer != null ? answer : new MockResponse();
            }
        });
        server.start();
        // The base URL ends in "/", so the app appends paths such as "BK/log.php" or "flag/T"
        // directly.
        MainActivity.Path = server.url("/").toString();
        MainActivity.Token = "T";
        MainActivity.isShow = false;
        // These statics outlive a single test in the same JVM, so each one is set here to keep one
        // test's leftovers out of the next.
        MyFileManager.filePath = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        MyFileManager.TypeLog = 0;
        GpsService.LastLocation = null;
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected void answer(String path, int code, String body) {
        answers.put("/" + path, new MockResponse().setResponseCode(code).setBody(body));
    }

    /** The requests the server got since the last call, path and body. */
    protected List<String> requests() throws InterruptedException {
        List<String> list = new ArrayList<>();
        RecordedRequest request;
        // takeRequest gives null once 100 ms pass with nothing queued, which ends the loop. Each
        // call therefore waits at least that long and removes what it returns.
        while ((request = server.takeRequest(100, TimeUnit.MILLISECONDS)) != null) {
            list.add(request.getPath() + " " + request.getBody().readUtf8());
        }
        return list;
    }

    /** The app's start, with Path pointed back at this server. */
    protected MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Path = server.url("/").toString();
        return activity;
    }
}
