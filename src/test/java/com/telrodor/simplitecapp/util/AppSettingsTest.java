/*
 * Checks that AppSettings writes its values through to the database, by dropping the singleton's
 * cached settings and database handle between writing and reading.
 */
package com.telrodor.simplitecapp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /** Drops the process-wide cache, as a new process would start without it. */
    private static void forgetCache() {
        AppSettings.getInstance().settings = null;
        AppSettings.getInstance().database = null;
    }

    @Before
    public void setUp() {
        // The singleton outlives each test instance, so its cache is cleared before every test.
        forgetCache();
    }

    @Test
    public void settingsRowPersistsAcrossInstances() {
        AppSettings.getInstance().setName("spring");
        AppSettings.getInstance().setLimit(1234L);
        AppSettings.getInstance().setEnabled(false);

        forgetCache();

        // setName, setLimit and setEnabled are read back as message, end time and enabled of the
        // settings row.
        assertEquals("spring", AppSettings.getInstance().getSettings().getMessage());
        assertEquals(1234L, AppSettings.getInstance().getSettings().getEndTime());
        assertEquals(false, AppSettings.getInstance().getSettings().getEnabled());
    }
}
