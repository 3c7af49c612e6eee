/*
 * A base for the Robolectric tests: before any test class runs it makes sure a server listens on
 * port 8443, and it gives the tests helpers to open a screen with credentials, wait for background
 * results, click rows, press Enter and pick header menu items. The server process is held in a
 * static field and is killed only when the JVM exits, so every later test class finds it answering
 * and reuses it.
 */
package com.zalnero.micmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

import com.zalnero.micmobile.LookUp.row_object;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server of stubs/ and waits for the screens' background posts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    private static Process server;

    /** Starts the stand-in in a process of its own, unless one already answers on its port. */
    @BeforeClass
    public static synchronized void startServer() throws Exception {
        // Any listener already on the port counts, whether an earlier test class started it or it
        // was started by hand.
        if (answers()) return;
        // Runs stubs/StubServer.java in the source-file mode of the same JVM's java launcher. The
        // path is relative, so the tests must run from the project root, and inheritIO puts the
        // server's output in the test log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (!answers()) {
            // Polls every 200 ms for up to 60 seconds, and fails at once if the process has
            // already exited.
            if (System.currentTimeMillis() > end || !server.isAlive()) fail("the stand-in server did not start");
            Thread.sleep(200);
        }
    }

    private static boolean answers() {
        // Only opens a plain TCP connection and closes it; no TLS handshake or request is made.
        try (Socket socket = new Socket("localhost", 8443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, while the posts go on in the background. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Running the main looper's queued tasks is what lets callbacks posted from background
            // threads reach the views; without it the condition would never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // 15 seconds is the limit whatever the condition; the 20 ms sleep leaves the background
        // work time to run between checks.
        fail("timed out");
    }

    public static <T extends Activity> T open(Class<T> screen, String login, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("login", login).putExtra("password", password);
        // setup runs the full create, start and resume lifecycle, so the screen may already have
        // posted its first requests.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The label of a row of a list whose adapter holds Look Up rows or strings. */
    public static String label(ListView list, int position) {
        Object item = list.getAdapter().getItem(position);
        // Expects a non-null item at that position.
        return item instanceof row_object ? ((row_object) item).getpart_number() : item.toString();
    }

    public static void click(ListView list, int position) {
        // Builds a new row view for the click and passes the position as the row id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    public static void pressEnter(android.view.View box) {
        // Sends only ACTION_DOWN, with no ACTION_UP.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Opens the header's menu and picks the item with this title. */
    public static void menu(Activity screen, String title) {
        screen.findViewById(R.id.main_header_popup).performClick();
        // Expects the latest popup window's content to be a ListView whose items are MenuItems;
        // the titles are matched exactly.
        ListView items = (ListView) shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(title)) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu item " + title);
    }
}
