/*
 * Checks that DataStorage.compareVersion gives 0 for equal four-part versions, -1 when the first
 * is newer and 1 when the second is, decided by the first part that differs.
 */
package com.dalvomex.lrn_remote.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DataStorageTest {
    @Test
    public void compareVersionTellsWhichIsNewerByTheFirstPartThatDiffers() {
        assertEquals(0, DataStorage.compareVersion(1, 2, 3, 4, 1, 2, 3, 4));
        assertEquals(-1, DataStorage.compareVersion(2, 0, 0, 0, 1, 9, 9, 9));
        assertEquals(1, DataStorage.compareVersion(1, 2, 3, 0, 1, 3, 0, 0));
        assertEquals(-1, DataStorage.compareVersion(1, 2, 4, 0, 1, 2, 3, 9));
        assertEquals(1, DataStorage.compareVersion(1, 2, 3, 1, 1, 2, 3, 2));
    }
}
