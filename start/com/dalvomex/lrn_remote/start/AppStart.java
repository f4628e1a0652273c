// The start: runs the app under Robolectric as its host, outside the test run. It starts the web
// server stand-in, launches MainActivity, holds a node stand-in to it as Android's foreground
// dispatch does, presses Read info and prints the visible texts of the page after each step.
package com.dalvomex.lrn_remote.start;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalvomex.lrn_remote.MainActivity;
import com.dalvomex.lrn_remote.R;
import com.dalvomex.lrn_remote.stubs.NodeStub;
import com.dalvomex.lrn_remote.stubs.WebServerStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        // Going through JUnitCore lets the Robolectric runner set up the Android environment that
        // MainActivity needs.
        org.junit.runner.Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the run passed, so a failure also shows up to the caller.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        WebServerStub server = new WebServerStub();
        server.addNode("70B3D57ED0001A2B", "NFCKEY01", "A1B2C3D4", "000102030405060708090A0B0C0D0E0F");
        server.start();
        // These keys match the server's entry for the node, so the keys the app fetches fit this
        // node.
        NodeStub node = new NodeStub("70B3D57ED0001A2B", "NFCKEY01", "A1B2C3D4", "000102030405060708090A0B0C0D0E0F", 1, 2, 3, 0);

        ActivityController<MainActivity> controller = launch();
        System.out.println("== After launch ==\n" + pageText(controller.get()));
        tap(controller, node.tag());
        controller.get().findViewById(R.id.btnReadInfo).performClick();
        // Runs the UI work that the click posted, so the printed text shows its result.
        shadowOf(getMainLooper()).idle();
        System.out.println("== After Read info ==\n" + pageText(controller.get()));
        server.stop();
    }

    /** Launches MainActivity on a phone with NFC. */
    public static ActivityController<MainActivity> launch() {
        // This is set before the activity is built, so its setup already sees NFC.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Delivers a tag as foreground dispatch does and waits for the thread that the activity starts
     * for it.
     */
    public static void tap(ActivityController<?> controller, Tag tag) throws InterruptedException {
        // A snapshot of the running threads, so that only threads started for this intent are
        // joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        controller.newIntent(intent);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // "Thread-N" is the default name of an unnamed Thread. Named and pooled threads are
            // not waited on, and a thread still running after 30 s is left alone.
            if (!before.contains(thread) && thread.getName().matches("Thread-\\d+")) {
                thread.join(30000);
            }
        }
        // Lets the updates that the worker thread posted to the main thread run.
        shadowOf(getMainLooper()).idle();
    }

    /** The page title and the visible texts of the current page, a line each; buttons in brackets. */
    public static String pageText(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        StringBuilder text = new StringBuilder("[" + pager.getAdapter().getPageTitle(pager.getCurrentItem()) + "]\n");
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only the page the pager shows. The pager also keeps neighbouring pages with views.
            if (fragment.getView() != null && fragment.getUserVisibleHint()) {
                collect(fragment.getView(), text);
            }
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // isShown is false if this view or any ancestor is hidden, so the whole subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String line = ((TextView) view).getText().toString();
            // Button extends TextView, so buttons are told apart here.
            text.append(view instanceof Button ? "[" + line + "]" : line).append('\n');
        }
    }
}
