package com.dalvomex.lrn_remote;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalvomex.lrn_remote.database.DatabaseHelper;
import com.dalvomex.lrn_remote.models.DeviceCommunicationInfo;
import com.dalvomex.lrn_remote.start.AppStart;
import com.dalvomex.lrn_remote.stubs.NodeStub;
import com.dalvomex.lrn_remote.stubs.WebServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web server stand-in with one node in its table, that node's stand-in, and MainActivity.
 * The app's process-wide singletons and static flags start anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String EUI = "70B3D57ED0001A2B";
    static final String NFC_KEY = "NFCKEY01";
    static final String PASSWORD = "A1B2C3D4";
    static final String CONFIG_KEY = "000102030405060708090A0B0C0D0E0F";

    WebServerStub server;
    NodeStub node;
    ActivityController<MainActivity> controller;

    @Before
    public void startStandIns() throws Exception {
        // Each class must have a static field named "instance". Clearing it drops any state an
        // earlier test left behind.
        for (Class<?> singleton : new Class<?>[] {DeviceCommunicationInfo.class, DatabaseHelper.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The pages' validation flags are static too
        for (Class<?> page : new Class<?>[] {SettingsFragment.class, BatchUpdateFragment.class}) {
            // getFields sees only public fields, and only the boolean ones are reset to false.
            for (Field flag : page.getFields()) {
                if (flag.getType() == boolean.class) {
                    flag.setBoolean(null, false);
                }
            }
        }
        server = new WebServerStub();
        // The server and the node share the same EUI and keys, so the key lookup after a tap
        // succeeds.
        server.addNode(EUI, NFC_KEY, PASSWORD, CONFIG_KEY);
        server.start();
        node = new NodeStub(EUI, NFC_KEY, PASSWORD, CONFIG_KEY, 1, 2, 3, 0);
    }

    @After
    public void stopServer() {
        // The server is stopped after every test so the next test can start its own.
        server.stop();
    }

    MainActivity launchAndTap() throws InterruptedException {
        controller = AppStart.launch();
        AppStart.tap(controller, node.tag());
        return controller.get();
    }

    /** Shows the page of the pager that holds a fragment of the given class and returns its view. */
    View page(int index, Class<? extends Fragment> type) {
        ViewPager pager = controller.get().findViewById(R.id.pager);
        // The page is switched without smooth scrolling, and idling attaches its fragment before
        // the search below.
        pager.setCurrentItem(index, false);
        shadowOf(getMainLooper()).idle();
        // The first attached fragment of the wanted class is returned.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    static void click(View view, int id) {
        view.findViewById(id).performClick();
        // Idling runs whatever the click posted to the UI thread before the test goes on.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the UI thread, its clock going on 10 ms a step, until the condition holds, for work
     * that other threads post to it.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 3000 steps of 10 ms, which is about 30 s of real sleep and 30 s of UI clock.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // The sleep gives background threads time to work, and idleFor moves the clock and
            // runs the messages that have come due.
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
