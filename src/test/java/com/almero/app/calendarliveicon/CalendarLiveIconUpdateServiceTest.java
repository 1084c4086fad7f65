/*
 * Drives CalendarLiveIconUpdateService under Robolectric against LiveIconProvider and checks what
 * it writes into row _id 4 of each of the five live-icon tables. Each test pins the default zone
 * to Seoul and the locale to US, moves Robolectric's clock with setDate, and starts the service.
 * It then decodes the icon01 PNG and samples one pixel at the centre of where each weekday or
 * digit image should be drawn. The Style entries hold the drawables and draw coordinates those
 * samples depend on, and tearDown restores the JVM defaults captured when the instance was built.
 */
package com.almero.app.calendarliveicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.almero.app.provider.LiveIconProvider;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.almero.app.calendarliveicon")
public class CalendarLiveIconUpdateServiceTest {
    /**
     * One fixed zone serves both as the default the service reads and as the zone midnight() uses,
     * so the expected trigger times match the service's idea of local midnight.
     */
    private static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    /**
     * Broadcast actions that the service's receiver is expected to answer with a redraw and an
     * alarm re-arm; the last one is a plain action string rather than an Intent constant.
     */
    private static final String[] LISTED = {
        Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED,
        Intent.ACTION_LOCALE_CHANGED, Intent.ACTION_BOOT_COMPLETED, "vegahome.action.LIVE_ICON_DB_INITIALIZED"
    };

    /** A style: its table, background, Tuesday's weekday image (English, Korean), digits 1 and 5. */
    private static final class Style {
        final String table;
        final int background, english, korean, one, five;
        /**
         * Coordinates are the top-left positions, in icon pixels, where the weekday image and the
         * digits go: formerX and latterX take the two digits of a two-digit day, middleX a lone
         * digit, and digitY is shared by all digits.
         */
        final float weekX, weekY, formerX, latterX, middleX, digitY;

        Style(String table, int background, int english, int korean, int one, int five,
                float weekX, float weekY, float formerX, float latterX, float middleX, float digitY) {
            this.table = table; this.background = background; this.english = english; this.korean = korean;
            this.one = one; this.five = five; this.weekX = weekX; this.weekY = weekY;
            this.formerX = formerX; this.latterX = latterX; this.middleX = middleX; this.digitY = digitY;
        }
    }

    /**
     * Order follows the tables the service writes; FACADE below picks its entry by index, so
     * reordering must keep the two in step.
     */
    private static final Style[] STYLES = {
        new Style("liveicons_unique", R.drawable.n_shortcut_calendar_theme_icon_bg, R.drawable.n_shortcut_calendar_theme_eng_02,
                R.drawable.n_shortcut_calendar_theme_kor_02, R.drawable.n_shortcut_calendar_theme_number_01,
                R.drawable.n_shortcut_calendar_theme_number_05, 40.5f, 12, 27, 72, 49.5f, 36),
        new Style("liveicons_modern", R.drawable.n_shortcut_calendar_modern_icon_bg, R.drawable.n_shortcut_calendar_modern_eng_02,
                R.drawable.n_shortcut_calendar_modern_kor_02, R.drawable.n_shortcut_calendar_modern_number_01,
                R.drawable.n_shortcut_calendar_modern_number_05, 43.5f, 39, 30, 72, 51, 66),
        new Style("liveicons_limited", R.drawable.n_shortcut_calendar_limited_icon_bg, R.drawable.n_shortcut_calendar_limited_eng_02,
                R.drawable.n_shortcut_calendar_limited_kor_02, R.drawable.n_shortcut_calendar_limited_number_01,
                R.drawable.n_shortcut_calendar_limited_number_05, 43.5f, 51, 34.5f, 67.5f, 51, 72),
        new Style("liveicons_miroo", R.drawable.n_shortcut_calendar_miroo_icon_bg, R.drawable.n_shortcut_calendar_miroo_eng_02,
                R.drawable.n_shortcut_calendar_miroo_kor_02, R.drawable.n_shortcut_calendar_miroo_number_01,
                R.drawable.n_shortcut_calendar_miroo_number_05, 43.5f, 51, 39, 72, 55.5f, 72),
        new Style("liveicons_facade", R.drawable.icon_modern_g_bg, R.drawable.week_02_eng, R.drawable.week_02,
                R.drawable.num_01_g, R.drawable.num_05_g, 31, 13, 28, 76, 52, 55),
    };
    private static final Style FACADE = STYLES[4];

    /**
     * Captured when JUnit builds the instance, before setUp replaces the defaults, so tearDown can
     * put back whatever the JVM had.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();
    private Application context;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone(SEOUL));
        Locale.setDefault(Locale.US);
        context = RuntimeEnvironment.getApplication();
        alarms = context.getSystemService(AlarmManager.class);
        // A new provider instance gets its own database, so every test starts with row 4 present
        // and icon01 null in all five tables.
        Robolectric.setupContentProvider(LiveIconProvider.class, LiveIconProvider.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Restoring matters because TimeZone and Locale defaults are JVM-wide and would leak into
        // later test classes.
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    // The launcher starts the service, which writes today's five icons and stays sticky.
    // 15 December 2026 is a Tuesday with a two-digit day.
    @Test
    public void startDrawsTodaysIconIntoEveryTable() {
        // The clock must be set before create, because the service reads the date when it draws.
        setDate(2026, 12, 15);
        ServiceController<CalendarLiveIconUpdateService> service =
                Robolectric.buildService(CalendarLiveIconUpdateService.class).create();
        // Calling onStartCommand directly with a null intent requires the service to cope with
        // having no intent.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));

        for (Style style : STYLES) {
            try (Cursor row = row(style.table)) {
                assertEquals("{com.android.calendar/com.android.calendar.AllInOneActivity}",
                        row.getString(row.getColumnIndexOrThrow("packagename")));
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow("badgecount")));
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow("isnew")));
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow("framecount")));
            }
            Bitmap icon = icon(style.table);
            Bitmap background = bitmap(style.background);
            // Equal size and an equal top-left colour show the background is drawn unscaled at the
            // origin.
            assertEquals(background.getWidth(), icon.getWidth());
            assertEquals(background.getHeight(), icon.getHeight());
            assertEquals(colour(style.background), icon.getPixel(0, 0));
            assertDrawn(icon, style.english, style.weekX, style.weekY);
            assertDrawn(icon, style.one, style.formerX, style.digitY);
            assertDrawn(icon, style.five, style.latterX, style.digitY);
        }
    }

    // 1 December 2026 is a Tuesday too: its one digit stands at the middle, and nothing at the two places.
    @Test
    public void oneDigitDayDrawsOneDigitAtTheMiddle() {
        startOn(2026, 12, 1);
        for (Style style : STYLES) {
            Bitmap icon = icon(style.table);
            assertDrawn(icon, style.one, style.middleX, style.digitY);
            // The background's colour at the centre of where a "1" would stand at the two-digit
            // places shows that nothing was drawn there.
            assertAt(icon, style.background, style.one, style.formerX, style.digitY);
            assertAt(icon, style.background, style.one, style.latterX, style.digitY);
        }
    }

    // Facade: Saturday (weekday index 6) takes the blue set and background, Sunday (index 0) the red
    // ones, in the one-digit and the two-digit branch. Robolectric's clock only moves forward.
    @Test
    public void facadeColourFollowsSundayAndSaturday() {
        // 15 December is a Tuesday, so the 5th and 12th are Saturdays and the 6th and 13th
        // Sundays; the rows must stay in ascending order because the clock cannot go back.
        int[][] days = { // day, background, weekday, last digit
            {5, R.drawable.icon_modern_b_bg, R.drawable.week_06_eng, R.drawable.num_05_b},
            {6, R.drawable.icon_modern_r_bg, R.drawable.week_07_eng, R.drawable.num_06_r},
            {12, R.drawable.icon_modern_b_bg, R.drawable.week_06_eng, R.drawable.num_02_b},
            {13, R.drawable.icon_modern_r_bg, R.drawable.week_07_eng, R.drawable.num_03_r},
        };
        for (int[] day : days) {
            startOn(2026, 12, day[0]);
            Bitmap icon = icon(FACADE.table);
            assertEquals(colour(day[1]), icon.getPixel(0, 0));
            assertDrawn(icon, day[2], FACADE.weekX, FACADE.weekY);
            // A day below 10 is a single digit at middleX (5 puts num_05_b there), while 12 puts
            // its last digit, num_02_b, at latterX.
            assertDrawn(icon, day[3], day[0] < 10 ? FACADE.middleX : FACADE.latterX, FACADE.digitY);
        }
    }

    @Test
    public void koreanLocalesTakeKoreanWeekdays() {
        // Both a language-only and a language-plus-country locale are tried, so the service must
        // pick Korean images from the language alone.
        for (Locale korean : new Locale[]{Locale.KOREA, Locale.KOREAN}) {
            Locale.setDefault(korean);
            // Setting the same instant again is allowed, since it does not move the clock
            // backwards.
            startOn(2026, 12, 15);
            for (Style style : STYLES) {
                assertDrawn(icon(style.table), style.korean, style.weekX, style.weekY);
            }
        }
    }

    @Test
    public void missingOrRefusingProviderLeavesServiceRunning() {
        // With no provider registered the resolver finds nothing, and starting the service must
        // still not throw.
        ShadowContentResolver.registerProviderInternal(LiveIconProvider.AUTHORITY, null);
        startOn(2026, 12, 15);

        // The refusing provider replaces the null entry for the same authority, so the service's
        // write now meets a SecurityException, which it has to catch and log under its class-name
        // tag.
        Robolectric.setupContentProvider(RefusingProvider.class, LiveIconProvider.AUTHORITY);
        ServiceController<CalendarLiveIconUpdateService> service = startOn(2026, 12, 15);
        assertTrue(ShadowLog.getLogsForTag("CalendarLiveIconUpdateService").stream()
                .anyMatch(log -> log.msg.contains("LIVEICON :: Exception = java.lang.SecurityException")));
        service.destroy();
    }

    /** A provider that refuses every write, as a launcher without the permission would. */
    public static class RefusingProvider extends LiveIconProvider {
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Every update throws, whatever the URI or values.
            throw new SecurityException("refused");
        }
    }

    // Each listed broadcast re-arms the midnight alarm from the current clock and redraws
    // all five icons; the date changed after the start shows in the icons. Other actions reach nothing.
    @Test
    public void listedBroadcastsRearmAlarmAndRedraw() {
        startOn(2026, 12, 15);
        // Moving to the 16th after the start means a redraw can be told apart from the icons drawn
        // at start.
        setDate(2026, 12, 16);
        for (String action : LISTED) {
            // Clearing first means a non-null icon after the broadcast proves that this very
            // broadcast redrew it.
            clearIcons();
            context.sendBroadcast(new Intent(action));
            // Idling the main looper delivers the broadcast to the registered receiver.
            shadowOf(Looper.getMainLooper()).idle();
            for (Style style : STYLES) {
                assertNotNull(action, icon(style.table));
            }
            List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
            // Exactly one alarm after each broadcast shows re-arming replaces the earlier alarm
            // instead of adding another.
            assertEquals(1, scheduled.size());
            // From 10:00 on 16 December the next local midnight is 00:00 on 17 December.
            assertEquals(midnight(2026, 12, 17), scheduled.get(0).getTriggerAtMs());
        }
        // The 16th puts "6" at the second digit place, and Wednesday gives the _03 English weekday
        // image.
        assertDrawn(icon(STYLES[0].table), R.drawable.n_shortcut_calendar_theme_number_06, STYLES[0].latterX, STYLES[0].digitY);
        assertDrawn(icon(STYLES[0].table), R.drawable.n_shortcut_calendar_theme_eng_03, STYLES[0].weekX, STYLES[0].weekY);

        clearIcons();
        // Screen-on is not in LISTED, so the cleared icon has to stay null.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(icon(STYLES[0].table));
    }

    // One RTC alarm at the next local midnight, here across the end of the month and year,
    // that starts this service; unregisterAlarm cancels that very alarm.
    @Test
    public void alarmArmsNextMidnightAndCancels() {
        // At 10:00 on 31 December the next midnight falls in the next month and year, 1 January
        // 2027.
        setDate(2026, 12, 31);
        CalendarLiveIconUpdateService.registerAlarm(context);

        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(midnight(2027, 1, 1), alarm.getTriggerAtMs());
        // The alarm's PendingIntent must start a service, and the check below names which one.
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(CalendarLiveIconUpdateService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        CalendarLiveIconUpdateService.unregisterAlarm(context);
        // Cancelling needs a PendingIntent matching the one registered, so the scheduled list ends
        // empty.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    // Destroy unregisters the receiver and cancels the alarm; the service cannot be bound.
    @Test
    public void destroyStopsBroadcastsAndAlarm() {
        ServiceController<CalendarLiveIconUpdateService> service = startOn(2026, 12, 15);
        assertNull(service.get().onBind(new Intent()));
        // An alarm is armed explicitly so destroy's cancellation has something to remove.
        CalendarLiveIconUpdateService.registerAlarm(context);

        service.destroy();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        clearIcons();
        // After destroy the receiver is gone, so a date change must not redraw the cleared icon.
        context.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(icon(STYLES[0].table));
    }

    private ServiceController<CalendarLiveIconUpdateService> startOn(int year, int month, int day) {
        setDate(year, month, day);
        // startCommand passes flags 0 and start id 1 after create, as a real start would.
        return Robolectric.buildService(CalendarLiveIconUpdateService.class).create().startCommand(0, 1);
    }

    /** Ten in the morning, Seoul time, of the given day; Robolectric's clock only moves forward. */
    private static void setDate(int year, int month, int day) {
        // Ten hours is 36,000,000 ms after local midnight, far from the day boundary, so the next
        // midnight is always 14 hours ahead.
        SystemClock.setCurrentTimeMillis(midnight(year, month, day) + 10 * 3600_000L);
    }

    private static long midnight(int year, int month, int day) {
        return LocalDate.of(year, month, day).atStartOfDay(SEOUL).toInstant().toEpochMilli();
    }

    private static Uri uri(String table) {
        return Uri.parse("content://" + LiveIconProvider.AUTHORITY + "/" + table);
    }

    private Cursor row(String table) {
        // Row 4 is the only row each table holds; the caller owns the cursor and closes it.
        Cursor row = context.getContentResolver().query(uri(table), null, "_id = ?", new String[]{"4"}, null);
        row.moveToFirst();
        return row;
    }

    private Bitmap icon(String table) {
        try (Cursor row = row(table)) {
            byte[] png = row.getBlob(row.getColumnIndexOrThrow("icon01"));
            // A null blob gives a null bitmap, which is how the tests see a cleared or never-drawn
            // icon.
            return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        }
    }

    private void clearIcons() {
        ContentValues values = new ContentValues();
        values.putNull("icon01");
        for (Style style : STYLES) {
            context.getContentResolver().update(uri(style.table), values, "_id = 4", null);
        }
    }

    private Bitmap bitmap(int drawable) {
        // The cast holds only for bitmap drawables; any other drawable type makes it throw.
        return ((BitmapDrawable) context.getResources().getDrawable(drawable)).getBitmap();
    }

    private int colour(int drawable) {
        // An image is represented by its top-left pixel, so the checks assume that pixel is the
        // colour seen at its centre.
        return bitmap(drawable).getPixel(0, 0);
    }

    private void assertDrawn(Bitmap icon, int drawable, float x, float y) {
        assertAt(icon, drawable, drawable, x, y);
    }

    /** At the middle of where the image placed would stand when drawn at (x, y), the icon shows expected's colour. */
    private void assertAt(Bitmap icon, int expected, int placed, float x, float y) {
        Bitmap image = bitmap(placed);
        // The sample point is x plus half the placed image's width and y plus half its height,
        // truncated; a 20-pixel-wide digit at middleX 52 is sampled at column 62. The message
        // names the expected drawable when the colours differ.
        assertEquals(context.getResources().getResourceEntryName(expected), colour(expected),
                icon.getPixel((int) (x + image.getWidth() / 2f), (int) (y + image.getHeight() / 2f)));
    }
}
