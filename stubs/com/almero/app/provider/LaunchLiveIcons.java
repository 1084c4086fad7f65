/*
 * A JUnit test with no assertions; a row whose icon01 is null makes the Files.write call throw.
 */
package com.almero.app.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.almero.app.calendarliveicon.CalendarLiveIconUpdateService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the launcher's part under Robolectric. It installs the stand-in provider, starts
 * the service, prints the five rows it wrote and saves each icon to target/liveicons/TABLE.png.
 * Run it with: mvn -B -q test -Dtest=LaunchLiveIcons
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchLiveIcons {
    @Test
    public void launch() throws Exception {
        Robolectric.setupContentProvider(LiveIconProvider.class, LiveIconProvider.AUTHORITY);
        Robolectric.buildService(CalendarLiveIconUpdateService.class).create().startCommand(0, 1);

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File dir = new File("target/liveicons");
        dir.mkdirs();
        for (String table : LiveIconProvider.TABLES) {
            try (Cursor c = resolver.query(Uri.parse("content://" + LiveIconProvider.AUTHORITY + "/" + table),
                    null, "_id = ?", new String[]{"4"}, null)) {
                c.moveToFirst();
                byte[] png = c.getBlob(c.getColumnIndexOrThrow("icon01"));
                File file = new File(dir, table + ".png");
                Files.write(file.toPath(), png);
                System.out.println(table + ": packagename=" + c.getString(c.getColumnIndexOrThrow("packagename"))
                        + " badgecount=" + c.getInt(c.getColumnIndexOrThrow("badgecount"))
                        + " isnew=" + c.getInt(c.getColumnIndexOrThrow("isnew"))
                        + " framecount=" + c.getInt(c.getColumnIndexOrThrow("framecount"))
                        + " icon01=" + png.length + " bytes -> " + file);
            }
        }
    }
}
