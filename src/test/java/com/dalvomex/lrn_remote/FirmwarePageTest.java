/*
 * Tests run the Firmware page against a stub server and a stub node. The helper `image` builds a
 * firmware image whose first four bytes hold its version, and the server is told to offer that
 * image for the node's EUI. `check` waits for the upload button to show a given label.
 * `uploadInfo` clicks the button and waits until the progress text reaches a final message. The
 * tests then compare the node's stored firmware, version and reboot count. The server's offer and
 * the node's flags can be changed between checks, so a single test can cover several outcomes in
 * turn.
 */
package com.dalvomex.lrn_remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvomex.lrn_remote.communication.RetrofitClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirmwarePageTest extends AppTestBase {
    /** An image of 129 bytes, three blocks with a partial last one, that starts with its version. */
    private static byte[] image(int... version) {
        // The upload tests rely on this length: the node reports "3/3" blocks after a full write,
        // and "1/3" (33%) when it is taken away after one block.
        byte[] image = new byte[129];
        // `i * 7` is truncated to a byte, so for example i = 37 gives 259, which is stored as 3.
        // Neighbouring bytes differ, so a misplaced block would fail the `assertArrayEquals` on
        // `node.firmware`.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        // The caller must pass at least four numbers, or this line throws
        // `ArrayIndexOutOfBoundsException`. The version overwrites the first four bytes of the
        // pattern.
        for (int i = 0; i < 4; i++) image[i] = (byte) version[i];
        return image;
    }

    /** Opens the Firmware page anew, so that it checks the server, and waits for the answer. */
    private Button check(String expected) throws InterruptedException {
        page(4, InfoDetailsFragment.class);
        Button upload = page(2, FirmwareFragment.class).findViewById(R.id.btnUploadFirmware);
        // The label is compared exactly. An offer of "1.3.0b0" is expected as "Update to: 1.3.0",
        // while "1.2.3b2" keeps its suffix.
        waitFor(() -> upload.getText().toString().equals(expected));
        return upload;
    }

    private static String uploadInfo(Button upload) throws InterruptedException {
        TextView info = ((View) upload.getParent()).findViewById(R.id.txtViewInfoUpload);
        // The info text is cleared first, so that a final message left by an earlier upload cannot
        // satisfy the wait at once. The third test uploads twice.
        info.setText("");
        upload.performClick();
        // `(?s)` lets `.` span the newlines of the multi-line report. `matches` needs the whole
        // text, so the report must end with one of the final phrases.
        waitFor(() -> info.getText().toString().matches("(?s).*(Device rebooted|corrupt|interrupted|failed|from node)"));
        return info.getText().toString();
    }

    @Test
    public void newerFirmwareIsOfferedAndUploaded() throws Exception {
        byte[] image = image(1, 3, 0, 0);
        server.offerFirmware(EUI, "1.3.0b0", image);
        launchAndTap();
        Button upload = check("Update to: 1.3.0");
        assertTrue(upload.isEnabled());

        String info = uploadInfo(upload);
        assertTrue(info, info.startsWith("Progress: 100%\nBlock written: 3/3\n\nUpload succeeded!\n\nDuration: "));
        assertTrue(info, info.contains(" bytes/sec\n\nDevice rebooted"));
        // After a full upload, the node holds every byte of the image.
        assertArrayEquals(image, node.firmware);
        // The node's version is now the first four bytes of the image it received.
        assertArrayEquals(new int[] {1, 3, 0, 0}, node.version);
        assertEquals(1, node.reboots);
    }

    @Test
    public void theButtonFollowsTheServersAnswer() throws Exception {
        server.offerFirmware(EUI, "1.2.3b2", image(1, 2, 3, 2));
        launchAndTap();
        // After `launchAndTap`, the node reports version 1.2.3 with build 0 (see the version
        // asserted after the failed upload below). So 1.2.3b2 is newer, 1.2.3b0 is equal and
        // 1.1.9b0 is older.
        assertTrue(check("Update to: 1.2.3b2").isEnabled());
        server.offerFirmware(EUI, "1.2.3b0", image(1, 2, 3, 0));
        assertFalse(check("Node is up-to-date").isEnabled());
        server.offerFirmware(EUI, "1.1.9b0", image(1, 1, 9, 0));
        assertFalse(check("Node has newer firmware than app").isEnabled());

        // A node unknown to the server yields error code 1 instead of a button label.
        server.removeNode(EUI);
        page(4, InfoDetailsFragment.class);
        TextView error = page(2, FirmwareFragment.class).findViewById(R.id.firmwareFragmentErrorText);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Code 1: Invalid server response", error.getText().toString());

        // A server that does not answer, at the address that the page was given
        String address = System.getProperty(RetrofitClient.SERVER_PROPERTY);
        // The address is set again after `stop`, so the page keeps calling the stopped server
        // whatever `stop` does to the property. This gives error code 2.
        server.stop();
        System.setProperty(RetrofitClient.SERVER_PROPERTY, address);
        page(4, InfoDetailsFragment.class);
        TextView noAnswer = page(2, FirmwareFragment.class).findViewById(R.id.firmwareFragmentErrorText);
        waitFor(() -> noAnswer.getText().toString().equals("Code 2: No answer from server"));
        assertEquals(View.VISIBLE, noAnswer.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, the page shows a toast instead of contacting the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page(4, InfoDetailsFragment.class);
        page(2, FirmwareFragment.class);
        assertEquals("No internet connection.\nPlease check your network settings.", toast());
    }

    @Test
    public void uploadReportsACorruptImageAndANodeTakenAway() throws Exception {
        server.offerFirmware(EUI, "1.3.0b0", image(1, 3, 0, 0));
        launchAndTap();
        Button upload = check("Update to: 1.3.0");
        // A failed flash check ends the upload with the CRC message, and the node's version stays
        // at 1.2.3.0.
        node.flashOk = false;
        assertTrue(uploadInfo(upload).endsWith("CRC not valid, data corrupt"));
        assertArrayEquals(new int[] {1, 2, 3, 0}, node.version);

        node.flashOk = true;
        // Removing the node after its first of three blocks stops the upload at 1/3, shown as 33%.
        // The node is not rebooted.
        node.removeAfterBlocks = 1;
        String info = uploadInfo(upload);
        assertTrue(info, info.startsWith("Progress: 33%\nBlock written: 1/3\n\n"));
        assertTrue(info, info.endsWith("Uploading interrupted"));
        assertEquals(0, node.reboots);
    }
}
