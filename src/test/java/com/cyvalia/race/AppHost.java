/*
 * Test helper that runs the app the way a host device would under Robolectric. Each test calls
 * setUp, which clears the app's static state by reflection and points the SERVER_PROPERTY system
 * property at a local SportsDataServer; a test may then repoint the property to a closed port, to
 * error answers or to a held server. startMain builds MainActivity and runs the DataService it
 * starts to completion on its real thread. It then steps the main looper by hand, because the
 * countdown reposts itself and the looper never goes idle. The other helpers tap rows, read texts,
 * draw frames and open further screens.
 */
package com.cyvalia.race;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvalia.race.model.State;
import com.cyvalia.race.services.DataService;
import com.cyvalia.race.util.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import com.sun.net.httpserver.HttpServer;

import sportsdata.SportsDataServer;

/**
 * Does the host's part around the app under Robolectric: the data API stand-in, the services that
 * the app starts, the main looper, and a fresh start of the app's process-wide state.
 */
final class AppHost {
    /**
     * Every helper that changes which server answers does so only by setting this system property.
     */
    static final String SERVER_PROPERTY = "race.api.server";
    /**
     * Base address of the local season server. It is found once per JVM and reused by every later
     * test, so one server serves the whole run.
     */
    private static String sStandIn;
    /**
     * The main screen last built by startMain. The next startMain tears it down, and openScreen
     * drops it once it is paused.
     */
    private static ActivityController<MainActivity> sMain;

    private AppHost() {
    }

    /** A test's start: a new process of the app, pointed at the stand-in. */
    static void setUp() throws Exception {
        // Forgets the previous test's screen, so that startMain does not pause or destroy it.
        sMain = null;
        freshProcess();
        useStandIn();
    }

    /** Points the app at the stand-in, started once on a free port unless the property names one. */
    static void useStandIn() throws IOException {
        if (sStandIn == null) {
            // If the property already names a server, that server is kept and no local one starts.
            sStandIn = System.getProperty(SERVER_PROPERTY);
            if (sStandIn == null) {
                // Port 0 lets the system pick a free port.
                int port = SportsDataServer.start(0, Paths.get("stubs/server/season.txt")).getAddress().getPort();
                sStandIn = "http://127.0.0.1:" + port;
            }
        }
        // Set again on every call, because useClosedPort, useErrorAnswers and the tests overwrite
        // the property.
        System.setProperty(SERVER_PROPERTY, sStandIn);
    }

    /** Points the app at a port where no server listens, as when the data server is down. */
    static void useClosedPort() throws IOException {
        // Binding port 0 reserves a free port, and leaving the try block closes the socket, so
        // connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(SERVER_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    /** Points the app at a server that answers every API request with an error status. */
    static void useErrorAnswers() throws IOException {
        useStandIn();
        System.setProperty(SERVER_PROPERTY, sStandIn + "/down");
    }

    /**
     * Starts a server that answers any request, with an image of the stand-in's, only once the test
     * releases a permit of answer; each request that reaches it releases a permit of arrived.
     */
    static HttpServer heldServer(Semaphore arrived, Semaphore answer) throws IOException {
        useStandIn();
        byte[] image;
        // The image is read before the server starts, so the handler's answer is ready and never
        // depends on the season server.
        try (InputStream in = new URL(sStandIn + "/img/held.png").openStream()) {
            image = in.readAllBytes();
        }
        // Port 0 again picks a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Releasing before acquiring tells the test that the request arrived while the answer
            // is still held. With no executor set, the handler runs on the server's own thread, so
            // while one request waits for its permit, later requests are not handled.
            arrived.release();
            answer.acquireUninterruptibly();
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The process-wide state that a new process of the app starts without. */
    static void freshProcess() throws Exception {
        // These names must match the app's private static fields; a rename makes getDeclaredField
        // throw NoSuchFieldException and fails every test at setUp.
        setStatic(Prefs.class, "mInstance", null);
        setStatic(State.class, "mDbState", null);
        setStatic(State.class, "mCalendarState", 0);
        setStatic(State.class, "mResultState", 0);
        ((List<?>) getStatic(State.class, "mStateListeners")).clear();
        setStatic(DataService.class, "mIsStart", false);
        setStatic(MainActivity.class, "mShowTimerOnCalendar", false);
        setStatic(MainActivity.class, "mShowTimerOnPilots", false);
        setStatic(MainActivity.class, "mShowTimerOnTeams", false);
        setStatic(MainActivity.class, "mCurrentMenu", 0);
        setStatic(NewsFragment.class, "showMarkIcon", true);
    }

    /** Runs the services that the app has started, as Android would, each to the end of its work. */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains the queue of started service intents; intents for any other service are taken off
        // and ignored.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (DataService.class.getName().equals(intent.getComponent().getClassName())) {
                // create and startCommand(0, 1) run onCreate and onStartCommand on the test
                // thread. The reflected mUpdateDataThread is then joined for up to 60 s, so the
                // data is stored before the loop looks for further starts.
                DataService service = Robolectric.buildService(DataService.class, intent).create().startCommand(0, 1).get();
                Field thread = DataService.class.getDeclaredField("mUpdateDataThread");
                thread.setAccessible(true);
                ((Thread) thread.get(service)).join(60000);
            }
        }
    }

    /** Starts the app at its launcher activity and loads the season from the stand-in. */
    static MainActivity startMain() throws Exception {
        if (sMain != null) {
            // The previous main screen goes through pause, stop and destroy before a new one is
            // built, as on a new launch.
            sMain.pause().stop().destroy();
        }
        sMain = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the DataService start that RoyalApplication.onCreate queued, plus any started
        // during setup, before 500 ms of looper time lets the screen react to the new data.
        runStartedServices();
        run(500);
        return sMain.get();
    }

    /** The main screen that startMain started, to take it through leaving and coming back. */
    static ActivityController<MainActivity> mainScreen() {
        return sMain;
    }

    /** Starts the app and picks a section in its drawer. */
    static MainActivity startAt(int section) throws Exception {
        MainActivity main = startMain();
        tap((ListView) main.findViewById(R.id.navigation_drawer), section);
        frames(main);
        return main;
    }

    /**
     * Opens the screen that an intent names, pausing the main screen first as Android would: its
     * countdown never lets the looper empty, and a new screen's setup waits for an empty looper.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return openScreen(screen, intent).get();
    }

    /**
     * An unfinished main screen is paused, stopped and forgotten, so a later startMain builds a
     * new one instead of destroying this one.
     */
    static <T extends Activity> ActivityController<T> openScreen(Class<T> screen, Intent intent) {
        if (sMain != null && !sMain.get().isFinishing()) {
            sMain.pause().stop();
            sMain = null;
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Opens the screen that an activity started last. */
    static Activity openStarted(Activity from) throws Exception {
        return openStartedScreen(from).get();
    }

    static ActivityController<? extends Activity> openStartedScreen(Activity from) throws Exception {
        // Takes the oldest started activity not yet consumed; a start must be queued for this to
        // work.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return openScreen(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Taps a row of a list, as a user would. */
    static void tap(ListView list, int row) {
        // Builds a fresh row view for the click, so the row need not be on screen; the list's item
        // click listener then runs as it would for a user's tap.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
    }

    /**
     * Lets the main looper run through the given time. The countdown posts itself again at once, so
     * the looper never empties: each step runs a bounded number of due tasks.
     */
    static void run(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Works in 50 ms slices: the clock moves first so that posted delays fall due, then the
        // due tasks run; 500 ms is 10 slices.
        for (long t = 0; t < millis; t += 50) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            // The cap of 50 tasks keeps a task that reposts itself from spinning one slice
            // forever.
            for (int i = 0; i < 50 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
        }
    }

    /** Lets real time pass for background threads, running the main looper meanwhile. */
    static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of a 20 ms sleep plus 50 ms of looper time: about 6 s of wall clock and
        // 15 s of looper clock.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            run(50);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Whether an image view shows the given drawable resource. */
    static boolean shows(ImageView view, int drawable) {
        // Drawables loaded from the same resource share one ConstantState, so comparing states
        // tells that resource apart from a merely similar image.
        return view.getDrawable() != null
                && view.getDrawable().getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
    }

    /** Lays out and draws the window a few frames on, as a display would, so that animations run. */
    static void frames(Activity activity) {
        // 40 frames of 50 ms give 2 s of looper time, each followed by a layout and a draw.
        for (int i = 0; i < 40; i++) {
            run(50);
            draw(activity);
        }
    }

    /** The texts of a list's rows, a row an entry. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /**
     * Walks the tree depth first and joins the non-empty TextView texts with " | "; a row holding
     * "1", "Bahrain" and an empty TextView reads "1 | Bahrain".
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    s.append(s.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return s.toString();
    }

    static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A fixed window of 480 by 800 pixels, measured exactly, so layouts and screenshots do not
        // depend on the emulated display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void screenshot(Activity activity, File file) throws IOException {
        Bitmap bitmap = draw(activity);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * setAccessible lifts private access, and a null target selects the static field.
     */
    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
