/*
 * Launching the main activity must show the app's name and version, and a pager of five pages. The
 * loop compares each page's title and the type of fragment the adapter returns for it, by
 * position.
 */
package com.dalvomex.lrn_remote;

import android.support.v4.view.ViewPager;

import com.dalvomex.lrn_remote.start.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchesWithItsFivePages() {
        MainActivity activity = AppStart.launch().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        String[] titles = {"Info", "Settings", "Firmware", "Batch update", "Info details"};
        Class<?>[] pages = {InfoFragment.class, SettingsFragment.class, FirmwareFragment.class, BatchUpdateFragment.class, InfoDetailsFragment.class};
        assertTrue(AppStart.pageText(activity).contains("LRN Remote: 1.0"));
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // Each page is selected before its title and fragment type are checked. `false` turns
            // off the scroll animation.
            pager.setCurrentItem(i, false);
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            // `getItem` is reached by casting the adapter to `FragmentPagerAdapter`, which throws
            // if the pager uses another adapter type.
            assertTrue(pages[i].isInstance(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i)));
        }
    }
}
