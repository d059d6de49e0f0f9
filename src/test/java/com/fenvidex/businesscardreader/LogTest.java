/*
 * Robolectric tests of Log. Lines go into a per-day file in Log.FULL_STORAGE_PATH, and a level
 * argument filters them. sendLogsByEmail zips the folder and offers it to a mail app through a
 * chooser. clearOldLogs deletes aged log files and other files. setUp points Robolectric's
 * external files directory at the root of that path, sets bcr.aws.proxy to a port nobody listens
 * on, and empties the folder so each test starts with no files.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Log's folder was fixed in the first test's storage when the class loaded: this test's
        // external files are put there, as they are one folder in the app
        java.lang.reflect.Field files = ShadowEnvironment.class.getDeclaredField("EXTERNAL_FILES_DIR");
        files.setAccessible(true);
        // Everything before "/Android/data/" in Log's path is the storage root that
        // ShadowEnvironment must report for paths to line up.
        files.set(null, java.nio.file.Paths.get(Log.FULL_STORAGE_PATH.substring(0, Log.FULL_STORAGE_PATH.indexOf("/Android/data/"))));
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        s.close();
        System.setProperty("bcr.aws.proxy", "127.0.0.1:" + s.getLocalPort());
        // Only plain files are removed; the folder itself stays.
        File dir = new File(Log.FULL_STORAGE_PATH);
        if (dir.isDirectory())
            for (File f : dir.listFiles())
                f.delete();
    }

    @After
    public void tearDown() {
        System.clearProperty("bcr.aws.proxy");
    }

    @Test
    public void logLinesReachTodaysFileAndSendingZipsTheFolder() throws Exception {
        // The third argument is a detail level: 3 is written and 11 is dropped, as the asserts
        // below check.
        Log.d("Test", "first line", 3);
        Log.e("Test", "second line");
        Log.d("Test", "too detailed", 11);
        // The day's file is named Log.getDate() + ".log".
        String today = new String(Files.readAllBytes(new File(Log.FULL_STORAGE_PATH + Log.getDate() + ".log").toPath()));
        // Each line holds the level letter, a colon, the tag, "->" and the message.
        assertTrue(today.contains("d:Test->first line"));
        assertTrue(today.contains("e:Test->second line"));
        assertFalse(today.contains("too detailed"));

        AboutActivity screen = org.robolectric.Robolectric.setupActivity(AboutActivity.class);
        Log.sendLogsByEmail(screen);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri zipUri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The archive is shared through a content URI, and the read-grant flag lets the chosen app
        // open it.
        assertEquals("the mail app reads the archive through a granted content URI", "content", zipUri.getScheme());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The archive ends in ".zip.doc". Its last path segment is its file name in the log
        // folder, which is how the test opens it.
        assertTrue(zipUri.getPath().endsWith(".zip.doc"));
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(Log.FULL_STORAGE_PATH + zipUri.getLastPathSegment())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries()))
                names.add(e.getName());
            // The archive also holds device_info.txt, which records the CRM type.
            assertTrue(new String(zip.getInputStream(zip.getEntry("device_info.txt")).readAllBytes()).contains("CRM_TYPE - multicrm"));
        }
        assertTrue(names.contains(Log.getDate() + ".log"));
    }

    @Test
    public void clearOldLogsKeepsOnlyRecentLogFiles() throws Exception {
        File dir = new File(Log.FULL_STORAGE_PATH);
        dir.mkdirs();
        // Both names look like dated logs, but only the modification time decides their age.
        File recent = new File(dir, "2026_12_10.log");
        File old = new File(dir, "2026_11_01.log");
        File other = new File(dir, "device_info.txt");
        for (File f : new File[]{recent, old, other})
            f.createNewFile();
        // The 40L keeps the product in long: 40 × 24 × 3600 × 1000 = 3,456,000,000, above int's
        // maximum.
        old.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
        recent.setLastModified(System.currentTimeMillis() - 2L * 24 * 3600 * 1000);

        // With a 30-day limit the 40-day-old file goes, the 2-day-old one stays, and
        // device_info.txt goes although it is new.
        Log.clearOldLogs(30);

        assertTrue(recent.exists());
        assertFalse(old.exists());
        assertFalse(other.exists());
    }
}
