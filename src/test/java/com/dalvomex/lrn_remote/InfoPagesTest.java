/*
 * Tests cover the Info and Info details pages after `launchAndTap`, and a launch with no tag at
 * all. On the Info page, the website button is tinted as disabled until the node's info is read.
 * After the read, the button opens a view intent built from the EUI, the short version and the NFC
 * key, and the reboot button increments the node's reboot count. The details page lists every node
 * property line by line. Its test-mode and flash-state lines follow what the node reports on the
 * next read.
 */
package com.dalvomex.lrn_remote;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.dalvomex.lrn_remote.start.AppStart;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoPagesTest extends AppTestBase {
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void infoPageReadsRebootsAndOpensTheNodesWebsite() throws Exception {
        MainActivity activity = launchAndTap();
        View info = page(0, InfoFragment.class);
        View website = info.findViewById(R.id.btnOpenWebsite);
        // Enablement is checked through the default colour of the button's tint list. Before any
        // read, it carries the disabled accent colour.
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccentDisabled), website.getBackgroundTintList().getDefaultColor());

        click(info, R.id.btnReadInfo);
        assertEquals(EUI, text(info, R.id.txtInfoDevEui));
        // The Info page shows the version without its build suffix, while the details page below
        // shows "1.2.3b0".
        assertEquals("1.2.3", text(info, R.id.txtInfoFirmVersion));
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), website.getBackgroundTintList().getDefaultColor());

        click(info, R.id.btnOpenWebsite);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The intent's data carries the EUI, the short version and the NFC key as query
        // parameters.
        assertEquals("https://app.demo.iot.example/node?eui=" + EUI + "&version=1.2.3&key=" + NFC_KEY, view.getDataString());

        click(info, R.id.btnReboot);
        assertEquals("Reboot succeeded!", toast());
        assertEquals(1, node.reboots);

        click(info, R.id.btnInfoFragmentOpenSettingsUpdateHistory);
        assertEquals(UpdateHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutANodeReadInfoAndRebootSayNoTagFound() {
        // `AppStart.launch()` is called without a tag tap, so every node action on the page has no
        // tag to talk to.
        controller = AppStart.launch();
        View info = page(0, InfoFragment.class);
        click(info, R.id.btnReadInfo);
        assertEquals("No NFC tag found", toast());
        click(info, R.id.btnOpenWebsite);
        // Without a read, the website button starts no activity at all.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        click(info, R.id.btnReboot);
        assertEquals("No NFC tag found", toast());
        // The failed reboot must not reach the node.
        assertEquals(0, node.reboots);
    }

    @Test
    public void infoDetailsShowTheNodeAndSetTestMode() throws Exception {
        launchAndTap();
        View details = page(4, InfoDetailsFragment.class);
        click(details, R.id.btnShowInfoDetail);
        String shown = text(details, R.id.txtViewInfo);
        assertTrue(shown, shown.startsWith("Fw version: 1.2.3b0\n"));
        for (String line : new String[] {"DevEui: " + EUI, "Prod nr: 12", "Snr: 4711", "DI snr: 3001.815", "Testmode: 0",
                "Accelero calibration: x= 2 y= -1 z= 3", "Internal temp: 21.5", "Battery voltage: 3.6", "Pt1000 temp: 21.5",
                "Pt1000 Offset calibration: 2.0", "Flash Ok: Flash Ok"}) {
            assertTrue(line, shown.contains(line));
        }

        click(details, R.id.btnSetModeTest);
        assertEquals("Device is set to test mode!", toast());
        // The node's flash state is read anew by the next details request. Its test mode stays set
        // from the click above, so both changed lines appear together.
        node.flashOk = false;
        click(details, R.id.btnShowInfoDetail);
        shown = text(details, R.id.txtViewInfo);
        assertTrue(shown, shown.contains("Testmode: 1") && shown.contains("Flash Ok: Flash ERROR!!!"));
    }
}
