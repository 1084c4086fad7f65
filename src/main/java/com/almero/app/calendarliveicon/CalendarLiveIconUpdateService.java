/*
 * Keeps a launcher calendar icon showing today's date by drawing it in five visual styles and
 * writing each one as PNG bytes into a content provider. On creation the service registers a
 * broadcast receiver. Date, time, time zone, locale and one custom broadcast each cancel and
 * re-arm a one-shot alarm for the next local midnight, then redraw at once. That alarm starts this
 * same service, and its onStartCommand redraws without re-arming; the next alarm is set only when
 * the receiver gets one of its broadcasts. updateLiveIcon does the drawing. It reads today's day
 * of month and weekday, picks digit and weekday images from the resource tables, composes them
 * over a background, and updates row _id 4 in each style's provider table. registerAlarm and
 * unregisterAlarm are static and share requestCode, so a cancel matches an alarm that was set with
 * the same code.
 */
package com.almero.app.calendarliveicon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Locale;

public class CalendarLiveIconUpdateService extends Service {
    private static final String TAG = "CalendarLiveIconUpdateService";
    private static final boolean DEBUG = false;

    /**
     * Each URI names one table of the same provider, one table per icon style. updateLiveIcon
     * writes the matching ContentValues to these tables in the order they are declared here.
     */
    private static final String UNIQUE_CONTENT_URI = "content://com.almero.app.provider.liveicon2/liveicons_unique";
    private static final String MODERN_CONTENT_URI = "content://com.almero.app.provider.liveicon2/liveicons_modern";
    private static final String LIMITED_CONTENT_URI = "content://com.almero.app.provider.liveicon2/liveicons_limited";
    private static final String MIROO_CONTENT_URI = "content://com.almero.app.provider.liveicon2/liveicons_miroo";
    private static final String FACADE_CONTENT_URI = "content://com.almero.app.provider.liveicon2/liveicons_facade";
    
    /**
     * Digit images are indexed by the digit itself, 0 to 9. A one-digit day such as 7 uses index 7
     * directly. A two-digit day such as 25 uses index 2 for the left image and index 5 for the
     * right one.
     */
    private static final int[] THEME_DATE_NUMBER_RESOURCE_ID = new int[]{
        R.drawable.n_shortcut_calendar_theme_number_00, R.drawable.n_shortcut_calendar_theme_number_01, R.drawable.n_shortcut_calendar_theme_number_02, R.drawable.n_shortcut_calendar_theme_number_03, R.drawable.n_shortcut_calendar_theme_number_04, R.drawable.n_shortcut_calendar_theme_number_05, R.drawable.n_shortcut_calendar_theme_number_06
        , R.drawable.n_shortcut_calendar_theme_number_07, R.drawable.n_shortcut_calendar_theme_number_08, R.drawable.n_shortcut_calendar_theme_number_09 
    };
    /**
     * Weekday images are indexed by Calendar.DAY_OF_WEEK minus one. Index 0, the resource with
     * suffix 07, is drawn on Sunday, and index 1, suffix 01, on Monday. Every weekday table below
     * keeps this seven-entry layout.
     */
    private static final int[] THEME_DAY_WEEK_KOR_RESOURCE_ID = new int[]{
        R.drawable.n_shortcut_calendar_theme_kor_07, R.drawable.n_shortcut_calendar_theme_kor_01, R.drawable.n_shortcut_calendar_theme_kor_02, R.drawable.n_shortcut_calendar_theme_kor_03, R.drawable.n_shortcut_calendar_theme_kor_04, R.drawable.n_shortcut_calendar_theme_kor_05, R.drawable.n_shortcut_calendar_theme_kor_06
    };
    private static final int[] THEME_DAY_WEEK_ENG_RESOURCE_ID = new int[]{
        R.drawable.n_shortcut_calendar_theme_eng_07, R.drawable.n_shortcut_calendar_theme_eng_01, R.drawable.n_shortcut_calendar_theme_eng_02, R.drawable.n_shortcut_calendar_theme_eng_03, R.drawable.n_shortcut_calendar_theme_eng_04, R.drawable.n_shortcut_calendar_theme_eng_05, R.drawable.n_shortcut_calendar_theme_eng_06
    };
    /**
     * This table and the limited and miroo digit tables below keep the same 0-to-9 layout as the
     * theme digits; only the artwork differs per style.
     */
    private static final int[] MODERN_DATE_NUMBER_RESOURCE_ID = new int[]{
        R.drawable.n_shortcut_calendar_modern_number_00, R.drawable.n_shortcut_calendar_modern_number_01, R.drawable.n_shortcut_calendar_modern_number_02, R.drawable.n_shortcut_calendar_modern_number_03, R.drawable.n_shortcut_calendar_modern_number_04, R.drawable.n_shortcut_calendar_modern_number_05, R.drawable.n_shortcut_calendar_modern_number_06
        , R.drawable.n_shortcut_calendar_modern_number_07, R.drawable.n_shortcut_calendar_modern_number_08, R.drawable.n_shortcut_calendar_modern_number_09 
    };
    private static final int[] MODERN_DAY_WEEK_KOR_RESOURCE_ID = new int[]{
        R.drawable.n_shortcut_calendar_modern_kor_07, R.drawable.n_shortcut_calendar_modern_kor_01, R.drawable.n_shortcut_calendar_modern_kor_02, R.drawable.n_shortcut_calendar_modern_kor_03, R.drawable.n_shortcut_calendar_modern_kor_04, R.drawable.n_shortcut_calendar_modern_kor_05, R.drawable.n_shortcut_calendar_modern_kor_06
    };
    private static final int[] MODERN_DAY_WEEK_ENG_RESOURCE_ID = new int[]{
        R.drawable.n_shortcut_calendar_modern_eng_07, R.drawable.n_shortcut_calendar_modern_eng_01, R.drawable.n_shortcut_calendar_modern_eng_02, R.drawable.n_shortcut_calendar_modern_eng_03, R.drawable.n_shortcut_calendar_modern_eng_04, R.drawable.n_shortcut_calendar_modern_eng_05, R.drawable.n_shortcut_calendar_modern_eng_06
    };
    private static final int[] LIMITED_DATE_NUMBER_RESOURCE_ID = new int[]{
        R.drawable.n_shortcut_calendar_limited_number_00, R.drawable.n_shortcut_calendar_limited_number_01, R.drawable.n_shortcut_calendar_limited_number_02, R.drawable.n_shortcut_calendar_limited_number_03, R.drawable.n_shortcut_calendar_limited_number_04, R.drawable.n_shortcut_calendar_limited_number_05, R.drawable.n_shortcut_calendar_limited_number_06
        , R.drawable.n_shortcut_calendar_limited_number_07, R.drawable.n_shortcut_calendar_limited_number_08, R.drawable.n_shortcut_calendar_limited_number_09 
    };
    private static final int[] LIMITED_DAY_WEEK_KOR_RESOURCE_ID = new int[]{
        R.drawable.n_shortcut_calendar_limited_kor_07, R.drawable.n_shortcut_calendar_limited_kor_01, R.drawable.n_shortcut_calendar_limited_kor_02, R.drawable.n_shortcut_calendar_limited_kor_03, R.drawable.n_shortcut_calendar_limited_kor_04, R.drawable.n_shortcut_calendar_limited_kor_05, R.drawable.n_shortcut_calendar_limited_kor_06
    };
    private static final int[] LIMITED_DAY_WEEK_ENG_RESOURCE_ID = new int[]{
        R.drawable.n_shortcut_calendar_limited_eng_07, R.drawable.n_shortcut_calendar_limited_eng_01, R.drawable.n_shortcut_calendar_limited_eng_02, R.drawable.n_shortcut_calendar_limited_eng_03, R.drawable.n_shortcut_calendar_limited_eng_04, R.drawable.n_shortcut_calendar_limited_eng_05, R.drawable.n_shortcut_calendar_limited_eng_06
    };
    private static final int[] MIROO_DATE_NUMBER_RESOURCE_ID = new int[]{
        R.drawable.n_shortcut_calendar_miroo_number_00, R.drawable.n_shortcut_calendar_miroo_number_01, R.drawable.n_shortcut_calendar_miroo_number_02, R.drawable.n_shortcut_calendar_miroo_number_03, R.drawable.n_shortcut_calendar_miroo_number_04, R.drawable.n_shortcut_calendar_miroo_number_05, R.drawable.n_shortcut_calendar_miroo_number_06
        , R.drawable.n_shortcut_calendar_miroo_number_07, R.drawable.n_shortcut_calendar_miroo_number_08, R.drawable.n_shortcut_calendar_miroo_number_09 
    };
    private static final int[] MIROO_DAY_WEEK_KOR_RESOURCE_ID = new int[]{
        R.drawable.n_shortcut_calendar_miroo_kor_07, R.drawable.n_shortcut_calendar_miroo_kor_01, R.drawable.n_shortcut_calendar_miroo_kor_02, R.drawable.n_shortcut_calendar_miroo_kor_03, R.drawable.n_shortcut_calendar_miroo_kor_04, R.drawable.n_shortcut_calendar_miroo_kor_05, R.drawable.n_shortcut_calendar_miroo_kor_06
    };
    private static final int[] MIROO_DAY_WEEK_ENG_RESOURCE_ID = new int[]{
        R.drawable.n_shortcut_calendar_miroo_eng_07, R.drawable.n_shortcut_calendar_miroo_eng_01, R.drawable.n_shortcut_calendar_miroo_eng_02, R.drawable.n_shortcut_calendar_miroo_eng_03, R.drawable.n_shortcut_calendar_miroo_eng_04, R.drawable.n_shortcut_calendar_miroo_eng_05, R.drawable.n_shortcut_calendar_miroo_eng_06
    };
    /**
     * Facade digits come in three colour sets with the same 0-to-9 layout. Sunday uses this set,
     * Saturday the _B set, and every other day the _G set.
     */
    private static final int[] FACADE_DATE_NUMBER_RESOURCE_ID_R = new int[]{
        R.drawable.num_00_r, R.drawable.num_01_r, R.drawable.num_02_r, R.drawable.num_03_r, R.drawable.num_04_r, R.drawable.num_05_r, R.drawable.num_06_r
        , R.drawable.num_07_r, R.drawable.num_08_r, R.drawable.num_09_r 
    };
    private static final int[] FACADE_DATE_NUMBER_RESOURCE_ID_G = new int[]{
        R.drawable.num_00_g, R.drawable.num_01_g, R.drawable.num_02_g, R.drawable.num_03_g, R.drawable.num_04_g, R.drawable.num_05_g, R.drawable.num_06_g
        , R.drawable.num_07_g, R.drawable.num_08_g, R.drawable.num_09_g 
    };
    private static final int[] FACADE_DATE_NUMBER_RESOURCE_ID_B = new int[]{
        R.drawable.num_00_b, R.drawable.num_01_b, R.drawable.num_02_b, R.drawable.num_03_b, R.drawable.num_04_b, R.drawable.num_05_b, R.drawable.num_06_b
        , R.drawable.num_07_b, R.drawable.num_08_b, R.drawable.num_09_b 
    };
    private static final int[] FACADE_DAY_WEEK_KOR_RESOURCE_ID = new int[]{
        R.drawable.week_07, R.drawable.week_01, R.drawable.week_02, R.drawable.week_03, R.drawable.week_04, R.drawable.week_05, R.drawable.week_06
    };
    private static final int[] FACADE_DAY_WEEK_ENG_RESOURCE_ID = new int[]{
        R.drawable.week_07_eng, R.drawable.week_01_eng, R.drawable.week_02_eng, R.drawable.week_03_eng, R.drawable.week_04_eng, R.drawable.week_05_eng, R.drawable.week_06_eng
    };
    /**
     * Facade backgrounds are indexed like the weekday tables. Sunday (index 0) gets the r
     * background, Saturday (index 6) the b background, and Monday to Friday the g one, matching
     * the digit colour chosen for the same day.
     */
    private static final int[] FACADE_DAY_WEEK_BG_RESOURCE_ID = new int[]{
        R.drawable.icon_modern_r_bg, R.drawable.icon_modern_g_bg, R.drawable.icon_modern_g_bg, R.drawable.icon_modern_g_bg, R.drawable.icon_modern_g_bg, R.drawable.icon_modern_g_bg, R.drawable.icon_modern_b_bg
    };
    
    /**
     * registerAlarm and unregisterAlarm both build their PendingIntent with this value and an
     * equal Intent. If the value changed between a register and a later unregister, the cancel
     * would not match and the earlier alarm would stay armed.
     */
    public static int requestCode = 0;
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// The receiver listens only while the service lives: it is registered here and
    	// unregistered in onDestroy.
    	IntentFilter mFilter = new IntentFilter();
    	mFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
    	mFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    	mFilter.addAction(Intent.ACTION_DATE_CHANGED);
    	mFilter.addAction(Intent.ACTION_TIME_CHANGED);
    	mFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
    	// Besides the system time, date, zone and locale changes, a broadcast with this custom
    	// action also re-arms the alarm and triggers a redraw.
    	mFilter.addAction("vegahome.action.LIVE_ICON_DB_INITIALIZED");
    	
    	registerReceiver(mReceiver, mFilter);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Unregistering the receiver and cancelling the alarm together end both sources of redraws
    	// that this service sets up.
    	unregisterReceiver(mReceiver);
    	unregisterAlarm(this);
    }	

    /**
     * Binding is not supported; the service works only through being started.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }
    
    /**
     * Runs on an explicit start and when the midnight alarm fires, because the alarm's
     * PendingIntent targets this service. The Intent is not read, so the null Intent that
     * START_STICKY can deliver after a restart changes nothing. This method does not re-arm the
     * alarm; only the receiver does that.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateLiveIcon(CalendarLiveIconUpdateService.this);
        return START_STICKY;
    }
    
    /**
     * Every action handled here ends in the same steps: cancel the alarm, set a new one, redraw.
     * The only exception is the tick case, which does this just once a day.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		// Every received action is logged at error level, whatever it is.
    		Log.e(TAG , "BroadcastReceiver LiveIcon :: action = " + action);

    		// A tick redraws only when the local clock reads 00:00. A once-a-minute broadcast
    		// therefore leads to one redraw a day.
    		if (action.equals(Intent.ACTION_TIME_TICK)) {	
    			Time mTime = new Time();
    			mTime.set(System.currentTimeMillis());
    			mTime.timezone = Time.getCurrentTimezone();
    			
    			// Only refresh on the tick at midnight
    			if (mTime.hour == 0 && mTime.minute == 0) {
    				unregisterAlarm(CalendarLiveIconUpdateService.this);
        	        registerAlarm(CalendarLiveIconUpdateService.this);
        			
    				updateLiveIcon(context);
    			}
    		} else {
                // Cancelling first leaves at most one midnight alarm pending. The new trigger time
                // is then computed from the clock, zone or date as they stand after the change,
                // and the icons are redrawn immediately.
                unregisterAlarm(CalendarLiveIconUpdateService.this);
                registerAlarm(CalendarLiveIconUpdateService.this);
    			
    			updateLiveIcon(context);
    		}
    	}
    };
    
    /**
     * Builds the five icons for today and stores them. The method reads the current date once, so
     * all five styles always show the same day. It renders either a one-digit or a two-digit
     * layout per style, encodes each result as PNG, and updates row 4 of each style's table.
     */
    private void updateLiveIcon(Context context) {
    	ContentResolver cr = context.getContentResolver();

    	ContentValues mThemeValues = new ContentValues();
    	ContentValues mModernValues = new ContentValues();
    	ContentValues mLimitedValues = new ContentValues();
    	ContentValues mMirooValues = new ContentValues();
    	ContentValues mFacadeValues = new ContentValues();
    	
    	// Every style's row gets the same component string, a badge count of 1 and the new flag
    	// set to 1; only the icon bytes differ between the five.
    	mThemeValues.put("packagename", "{com.android.calendar/com.android.calendar.AllInOneActivity}");
    	mThemeValues.put("badgecount", 1);
    	mThemeValues.put("isnew", 1);

    	mModernValues.put("packagename", "{com.android.calendar/com.android.calendar.AllInOneActivity}");
    	mModernValues.put("badgecount", 1);
    	mModernValues.put("isnew", 1);
    	
    	mLimitedValues.put("packagename", "{com.android.calendar/com.android.calendar.AllInOneActivity}");
    	mLimitedValues.put("badgecount", 1);
    	mLimitedValues.put("isnew", 1);
    	
    	mMirooValues.put("packagename", "{com.android.calendar/com.android.calendar.AllInOneActivity}");
    	mMirooValues.put("badgecount", 1);
    	mMirooValues.put("isnew", 1);
    	
    	mFacadeValues.put("packagename", "{com.android.calendar/com.android.calendar.AllInOneActivity}");
    	mFacadeValues.put("badgecount", 1);
    	mFacadeValues.put("isnew", 1);
    	
    	Resources mResources = context.getResources();
    	
    	Time mTime = getCurrentTime(context);

    	// monthDay runs from 1 to 31. Its decimal string decides below whether one or two digit
    	// images are drawn.
    	int mDate = mTime.monthDay;
    	String mDateString = Integer.toString(mDate);
    	// mDayWeek runs from 1 (Sunday) to 7 (Saturday), and every weekday table is indexed as
    	// mDayWeek - 1.
    	int mDayWeek = getCurrentDayWeek(mTime);
    	
    	// A frame count of 1 goes with filling only the icon01 column.
    	mThemeValues.put("framecount", 1);
    	mModernValues.put("framecount", 1);
    	mLimitedValues.put("framecount", 1);
    	mMirooValues.put("framecount", 1);
    	mFacadeValues.put("framecount", 1);
    	
    	BitmapDrawable mThemeDayWeekDrawable;
    	BitmapDrawable mModernDayWeekDrawable;
    	BitmapDrawable mLimitedDayWeekDrawable;
    	BitmapDrawable mMirooDayWeekDrawable;
    	BitmapDrawable mFacadeDayWeekDrawable;
    	
    	// Locale equality is exact, so only ko_KR or plain ko picks the Korean weekday images.
    	// Korean with another country, and any other locale, falls through to the English set. A
    	// locale-change broadcast redraws with the new choice.
    	if (Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN)) {
    		mThemeDayWeekDrawable = (BitmapDrawable) mResources.getDrawable(THEME_DAY_WEEK_KOR_RESOURCE_ID[mDayWeek - 1]);
    		mModernDayWeekDrawable = (BitmapDrawable) mResources.getDrawable(MODERN_DAY_WEEK_KOR_RESOURCE_ID[mDayWeek - 1]);
    		mLimitedDayWeekDrawable = (BitmapDrawable) mResources.getDrawable(LIMITED_DAY_WEEK_KOR_RESOURCE_ID[mDayWeek - 1]);
    		mMirooDayWeekDrawable = (BitmapDrawable) mResources.getDrawable(MIROO_DAY_WEEK_KOR_RESOURCE_ID[mDayWeek - 1]);
    		mFacadeDayWeekDrawable = (BitmapDrawable) mResources.getDrawable(FACADE_DAY_WEEK_KOR_RESOURCE_ID[mDayWeek - 1]);
    	} else {
    		mThemeDayWeekDrawable = (BitmapDrawable) mResources.getDrawable(THEME_DAY_WEEK_ENG_RESOURCE_ID[mDayWeek - 1]);    		
    		mModernDayWeekDrawable = (BitmapDrawable) mResources.getDrawable(MODERN_DAY_WEEK_ENG_RESOURCE_ID[mDayWeek - 1]);    		
    		mLimitedDayWeekDrawable = (BitmapDrawable) mResources.getDrawable(LIMITED_DAY_WEEK_ENG_RESOURCE_ID[mDayWeek - 1]);    		
    		mMirooDayWeekDrawable = (BitmapDrawable) mResources.getDrawable(MIROO_DAY_WEEK_ENG_RESOURCE_ID[mDayWeek - 1]);    		
    		mFacadeDayWeekDrawable = (BitmapDrawable) mResources.getDrawable(FACADE_DAY_WEEK_ENG_RESOURCE_ID[mDayWeek - 1]);    		
    	}
    	
    	// The casts above require every weekday resource to decode to a BitmapDrawable. getBitmap
    	// then exposes the decoded bitmap that is drawn onto each canvas.
    	Bitmap mThemeDayWeekBitmap = mThemeDayWeekDrawable.getBitmap();
    	Bitmap mModernDayWeekBitmap = mModernDayWeekDrawable.getBitmap();
    	Bitmap mLimitedDayWeekBitmap = mLimitedDayWeekDrawable.getBitmap();
    	Bitmap mMirooDayWeekBitmap = mMirooDayWeekDrawable.getBitmap();
    	Bitmap mFacadeDayWeekBitmap = mFacadeDayWeekDrawable.getBitmap();
    	
    	// Two-digit days are split into tens and units. For day 25, mFormer is "2" and mLatter is
    	// "5", and each is parsed back into an index for the digit tables. Days 10, 20 and 30 use
    	// index 0 for the units image.
    	if (mDateString.length() > 1) {
    		String mFormer = mDateString.substring(0, 1);
    		String mLatter = mDateString.substring(1);
    		BitmapDrawable mThemeFormerDateDrawable = (BitmapDrawable) mResources.getDrawable(THEME_DATE_NUMBER_RESOURCE_ID[Integer.parseInt(mFormer)]);
    		BitmapDrawable mThemeLatterDateDrawable = (BitmapDrawable) mResources.getDrawable(THEME_DATE_NUMBER_RESOURCE_ID[Integer.parseInt(mLatter)]);
    		
    		Bitmap mThemeFormerDateBitmap = mThemeFormerDateDrawable.getBitmap();
    		Bitmap mThemeLatterDateBitmap = mThemeLatterDateDrawable.getBitmap();
    		
    		BitmapDrawable mModernFormerDateDrawable = (BitmapDrawable) mResources.getDrawable(MODERN_DATE_NUMBER_RESOURCE_ID[Integer.parseInt(mFormer)]);
    		BitmapDrawable mModernLatterDateDrawable = (BitmapDrawable) mResources.getDrawable(MODERN_DATE_NUMBER_RESOURCE_ID[Integer.parseInt(mLatter)]);
    		
    		Bitmap mModernFormerDateBitmap = mModernFormerDateDrawable.getBitmap();
    		Bitmap mModernLatterDateBitmap = mModernLatterDateDrawable.getBitmap();
    		
    		BitmapDrawable mLimitedFormerDateDrawable = (BitmapDrawable) mResources.getDrawable(LIMITED_DATE_NUMBER_RESOURCE_ID[Integer.parseInt(mFormer)]);
    		BitmapDrawable mLimitedLatterDateDrawable = (BitmapDrawable) mResources.getDrawable(LIMITED_DATE_NUMBER_RESOURCE_ID[Integer.parseInt(mLatter)]);
    		
    		Bitmap mLimitedFormerDateBitmap = mLimitedFormerDateDrawable.getBitmap();
    		Bitmap mLimitedLatterDateBitmap = mLimitedLatterDateDrawable.getBitmap();
    		
    		BitmapDrawable mMirooFormerDateDrawable = (BitmapDrawable) mResources.getDrawable(MIROO_DATE_NUMBER_RESOURCE_ID[Integer.parseInt(mFormer)]);
    		BitmapDrawable mMirooLatterDateDrawable = (BitmapDrawable) mResources.getDrawable(MIROO_DATE_NUMBER_RESOURCE_ID[Integer.parseInt(mLatter)]);

    		Bitmap mMirooFormerDateBitmap = mMirooFormerDateDrawable.getBitmap();
    		Bitmap mMirooLatterDateBitmap = mMirooLatterDateDrawable.getBitmap();
    		
    		BitmapDrawable mFacadeFormerDateDrawable;
    		BitmapDrawable mFacadeLatterDateDrawable;
    		
    		// Sunday and Saturday get their own digit colours; this mirrors the colour choice in
    		// FACADE_DAY_WEEK_BG_RESOURCE_ID.
    		if (mDayWeek == Calendar.SUNDAY) {
    			mFacadeFormerDateDrawable = (BitmapDrawable)
        		mResources.getDrawable(FACADE_DATE_NUMBER_RESOURCE_ID_R[Integer.parseInt(mFormer)]);
    			mFacadeLatterDateDrawable = (BitmapDrawable)
        		mResources.getDrawable(FACADE_DATE_NUMBER_RESOURCE_ID_R[Integer.parseInt(mLatter)]);
    		} else if (mDayWeek == Calendar.SATURDAY) {
    			mFacadeFormerDateDrawable = (BitmapDrawable)
        		mResources.getDrawable(FACADE_DATE_NUMBER_RESOURCE_ID_B[Integer.parseInt(mFormer)]);
    			mFacadeLatterDateDrawable = (BitmapDrawable)
        		mResources.getDrawable(FACADE_DATE_NUMBER_RESOURCE_ID_B[Integer.parseInt(mLatter)]);
    		} else {
    			mFacadeFormerDateDrawable = (BitmapDrawable)
        		mResources.getDrawable(FACADE_DATE_NUMBER_RESOURCE_ID_G[Integer.parseInt(mFormer)]);
    			mFacadeLatterDateDrawable = (BitmapDrawable)
        		mResources.getDrawable(FACADE_DATE_NUMBER_RESOURCE_ID_G[Integer.parseInt(mLatter)]);
    		}

    		Bitmap mFacadeFormerDateBitmap = mFacadeFormerDateDrawable.getBitmap();
    		Bitmap mFacadeLatterDateBitmap = mFacadeLatterDateDrawable.getBitmap();
    		
    		// Each style is composed the same way: a blank bitmap with the background's size and
    		// config, the background drawn at the origin, then the weekday image and the digit
    		// images at fixed pixel offsets that differ per style and per digit count.
    		BitmapDrawable themeBgDrawable = 
        			(BitmapDrawable) mResources.getDrawable(R.drawable.n_shortcut_calendar_theme_icon_bg);
        	
        	Bitmap bgBitmap = themeBgDrawable.getBitmap();
        	// Drawing onto this newly created mutable bitmap leaves the background resource's own
        	// bitmap unchanged.
        	Bitmap mThemeBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgBitmap.getConfig());
        	
        	Canvas themeCanvas = new Canvas(mThemeBitmap);
        	themeCanvas.drawBitmap(bgBitmap, 0, 0, null);
        	// Offsets are raw pixels in the background bitmap and are not scaled by screen
        	// density. Changing the size of a background image means revisiting every offset for
        	// that style.
        	themeCanvas.drawBitmap(mThemeDayWeekBitmap, 40.5f, 12, null);
        	// In the two-digit layout the tens digit sits left of the single-digit position and
        	// the units digit sits right of it. Here they are at x 27 and 72, compared with 49.5
        	// in the one-digit branch.
        	themeCanvas.drawBitmap(mThemeFormerDateBitmap, 27, 36, null);
        	themeCanvas.drawBitmap(mThemeLatterDateBitmap, 72, 36, null);
        	
    		BitmapDrawable modernBgDrawable = 
        			(BitmapDrawable) mResources.getDrawable(R.drawable.n_shortcut_calendar_modern_icon_bg);
        	
        	bgBitmap = modernBgDrawable.getBitmap();
        	Bitmap mModernBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgBitmap.getConfig());
        	
        	Canvas modernCanvas = new Canvas(mModernBitmap);
        	modernCanvas.drawBitmap(bgBitmap, 0, 0, null);
        	modernCanvas.drawBitmap(mModernDayWeekBitmap, 43.5f, 39, null);
        	modernCanvas.drawBitmap(mModernFormerDateBitmap, 30, 66, null);
        	modernCanvas.drawBitmap(mModernLatterDateBitmap, 72, 66, null);
        	
    		BitmapDrawable limitedBgDrawable = 
        			(BitmapDrawable) mResources.getDrawable(R.drawable.n_shortcut_calendar_limited_icon_bg);
        	
        	bgBitmap = limitedBgDrawable.getBitmap();
        	Bitmap mLimitedBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgBitmap.getConfig());
        	
        	Canvas limitedCanvas = new Canvas(mLimitedBitmap);
        	limitedCanvas.drawBitmap(bgBitmap, 0, 0, null);
        	limitedCanvas.drawBitmap(mLimitedDayWeekBitmap, 43.5f, 51, null);
        	limitedCanvas.drawBitmap(mLimitedFormerDateBitmap, 34.5f, 72, null);
        	limitedCanvas.drawBitmap(mLimitedLatterDateBitmap, 67.5f, 72, null);
        	
    		BitmapDrawable mirooBgDrawable = 
        			(BitmapDrawable) mResources.getDrawable(R.drawable.n_shortcut_calendar_miroo_icon_bg);
        	
        	bgBitmap = mirooBgDrawable.getBitmap();
        	Bitmap mMirooBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgBitmap.getConfig());
        	
        	Canvas mirooCanvas = new Canvas(mMirooBitmap);
        	mirooCanvas.drawBitmap(bgBitmap, 0, 0, null);
        	mirooCanvas.drawBitmap(mMirooDayWeekBitmap, 43.5f, 51, null);
        	mirooCanvas.drawBitmap(mMirooFormerDateBitmap, 39, 72, null);
        	mirooCanvas.drawBitmap(mMirooLatterDateBitmap, 72, 72, null);
        	
    		// Facade is the only style whose background varies. Its background is picked by
    		// weekday from FACADE_DAY_WEEK_BG_RESOURCE_ID with the same mDayWeek - 1 index.
    		BitmapDrawable facadeBgDrawable = 
        			(BitmapDrawable) mResources.getDrawable(FACADE_DAY_WEEK_BG_RESOURCE_ID[mDayWeek - 1]);
        	
        	bgBitmap = facadeBgDrawable.getBitmap();
        	Bitmap mFacadeBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgBitmap.getConfig());
        	
        	Canvas facadeCanvas = new Canvas(mFacadeBitmap);
        	facadeCanvas.drawBitmap(bgBitmap, 0, 0, null);
        	facadeCanvas.drawBitmap(mFacadeDayWeekBitmap, 31, 13, null);
        	facadeCanvas.drawBitmap(mFacadeFormerDateBitmap, 28, 55, null);
        	facadeCanvas.drawBitmap(mFacadeLatterDateBitmap, 76, 55, null);
        	
    		// Each composed bitmap is encoded to PNG bytes and stored under icon01. If
    		// getBitmapAsByteArray returns null, that null is what gets put into the values.
    		mThemeValues.put("icon01", getBitmapAsByteArray(mThemeBitmap));
    		mModernValues.put("icon01", getBitmapAsByteArray(mModernBitmap));
    		mLimitedValues.put("icon01", getBitmapAsByteArray(mLimitedBitmap));
    		mMirooValues.put("icon01", getBitmapAsByteArray(mMirooBitmap));
    		mFacadeValues.put("icon01", getBitmapAsByteArray(mFacadeBitmap));
    	} else { 
    		// Single-digit days index the digit tables directly with mDate, which is 1 to 9 here.
    		// Index 0 is reached only as a units digit in the two-digit branch.
    		BitmapDrawable mThemeDateDrawable = (BitmapDrawable) mResources.getDrawable(THEME_DATE_NUMBER_RESOURCE_ID[mDate]);
    		Bitmap mThemeDateBitmap = mThemeDateDrawable.getBitmap();
    		
    		BitmapDrawable mModernDateDrawable = (BitmapDrawable) mResources.getDrawable(MODERN_DATE_NUMBER_RESOURCE_ID[mDate]);
    		Bitmap mModernDateBitmap = mModernDateDrawable.getBitmap();
    		
    		BitmapDrawable mLimitedDateDrawable = (BitmapDrawable) mResources.getDrawable(LIMITED_DATE_NUMBER_RESOURCE_ID[mDate]);
    		Bitmap mLimitedDateBitmap = mLimitedDateDrawable.getBitmap();
    		
    		BitmapDrawable mMirooDateDrawable = (BitmapDrawable) mResources.getDrawable(MIROO_DATE_NUMBER_RESOURCE_ID[mDate]);
    		Bitmap mMirooDateBitmap = mMirooDateDrawable.getBitmap();
    		
    		BitmapDrawable mFacadeDateDrawable;
    		
    		// The facade colour choice repeats the two-digit branch: red set on Sunday, blue set
    		// on Saturday, green set otherwise.
    		if (mDayWeek == Calendar.SUNDAY) {
    			mFacadeDateDrawable = (BitmapDrawable)
        		mResources.getDrawable(FACADE_DATE_NUMBER_RESOURCE_ID_R[mDate]);
    		} else if (mDayWeek == Calendar.SATURDAY) {
    			mFacadeDateDrawable = (BitmapDrawable)
        		mResources.getDrawable(FACADE_DATE_NUMBER_RESOURCE_ID_B[mDate]);
    		} else {
    			mFacadeDateDrawable = (BitmapDrawable)
        		mResources.getDrawable(FACADE_DATE_NUMBER_RESOURCE_ID_G[mDate]);
    		}
    		
    		Bitmap mFacadeDateBitmap = mFacadeDateDrawable.getBitmap();
        	
    		BitmapDrawable themeBgDrawable = 
        			(BitmapDrawable) mResources.getDrawable(R.drawable.n_shortcut_calendar_theme_icon_bg);
        	
        	Bitmap bgBitmap = themeBgDrawable.getBitmap();
        	Bitmap mThemeBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgBitmap.getConfig());
        	
        	Canvas themeCanvas = new Canvas(mThemeBitmap);
        	themeCanvas.drawBitmap(bgBitmap, 0, 0, null);
        	themeCanvas.drawBitmap(mThemeDayWeekBitmap, 40.5f, 12, null);
        	// The lone digit is drawn at x 49.5, which lies between the tens (27) and units (72)
        	// positions of the two-digit theme layout.
        	themeCanvas.drawBitmap(mThemeDateBitmap, 49.5f, 36, null);
        	
        	BitmapDrawable modernBgDrawable = 
        			(BitmapDrawable) mResources.getDrawable(R.drawable.n_shortcut_calendar_modern_icon_bg);
        	
        	bgBitmap = modernBgDrawable.getBitmap();
        	Bitmap mModernBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgBitmap.getConfig());
        	
        	Canvas modernCanvas = new Canvas(mModernBitmap);
        	modernCanvas.drawBitmap(bgBitmap, 0, 0, null);
        	modernCanvas.drawBitmap(mModernDayWeekBitmap, 43.5f, 39, null);
        	// Modern, limited and miroo follow the same pattern: each single digit sits between
        	// that style's two-digit offsets, for example 51 between 30 and 72 here.
        	modernCanvas.drawBitmap(mModernDateBitmap, 51, 66, null);
        	
    		BitmapDrawable limitedBgDrawable = 
        			(BitmapDrawable) mResources.getDrawable(R.drawable.n_shortcut_calendar_limited_icon_bg);
        	
        	bgBitmap = limitedBgDrawable.getBitmap();
        	Bitmap mLimitedBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgBitmap.getConfig());
        	
        	Canvas limitedCanvas = new Canvas(mLimitedBitmap);
        	limitedCanvas.drawBitmap(bgBitmap, 0, 0, null);
        	limitedCanvas.drawBitmap(mLimitedDayWeekBitmap, 43.5f, 51, null);
        	limitedCanvas.drawBitmap(mLimitedDateBitmap, 51, 72, null);
        	
    		BitmapDrawable mirooBgDrawable = 
        			(BitmapDrawable) mResources.getDrawable(R.drawable.n_shortcut_calendar_miroo_icon_bg);
        	
        	bgBitmap = mirooBgDrawable.getBitmap();
        	Bitmap mMirooBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgBitmap.getConfig());
        	
        	Canvas mirooCanvas = new Canvas(mMirooBitmap);
        	mirooCanvas.drawBitmap(bgBitmap, 0, 0, null);
        	mirooCanvas.drawBitmap(mMirooDayWeekBitmap, 43.5f, 51, null);
        	mirooCanvas.drawBitmap(mMirooDateBitmap, 55.5f, 72, null);
        	
    		BitmapDrawable facadeBgDrawable = 
        			(BitmapDrawable) mResources.getDrawable(FACADE_DAY_WEEK_BG_RESOURCE_ID[mDayWeek - 1]);
        	
        	bgBitmap = facadeBgDrawable.getBitmap();
        	Bitmap mFacadeBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgBitmap.getConfig());
        	
        	Canvas facadeCanvas = new Canvas(mFacadeBitmap);
        	facadeCanvas.drawBitmap(bgBitmap, 0, 0, null);
        	facadeCanvas.drawBitmap(mFacadeDayWeekBitmap, 31, 13, null);
        	// The facade single digit at x 52 lies between the facade two-digit offsets 28 and 76.
        	facadeCanvas.drawBitmap(mFacadeDateBitmap, 52, 55, null);
        	
    		mThemeValues.put("icon01", getBitmapAsByteArray(mThemeBitmap));
    		mModernValues.put("icon01", getBitmapAsByteArray(mModernBitmap));
    		mLimitedValues.put("icon01", getBitmapAsByteArray(mLimitedBitmap));
    		mMirooValues.put("icon01", getBitmapAsByteArray(mMirooBitmap));
    		mFacadeValues.put("icon01", getBitmapAsByteArray(mFacadeBitmap));
    	}
    	
        // All five updates target the row whose _id is 4 in each table. They share one try block,
        // so an exception from one update skips every update after it. Any exception is only
        // logged, and the method returns normally.
        try {
    		cr.update(Uri.parse(UNIQUE_CONTENT_URI), mThemeValues, "_id = 4", null);
    		cr.update(Uri.parse(MODERN_CONTENT_URI), mModernValues, "_id = 4", null);
    		cr.update(Uri.parse(LIMITED_CONTENT_URI), mLimitedValues, "_id = 4", null);
    		cr.update(Uri.parse(MIROO_CONTENT_URI), mMirooValues, "_id = 4", null);
    		cr.update(Uri.parse(FACADE_CONTENT_URI), mFacadeValues, "_id = 4", null);
    	} catch (SQLiteException e) {
    		Log.e(TAG, "LIVEICON :: Exception = " + e.toString());
    	} catch (SecurityException e) {
    		Log.e(TAG, "LIVEICON :: Exception = " + e.toString());
    	} catch (Exception e) {
    		Log.e(TAG, "LIVEICON :: Exception = " + e.toString());
    	}
    }
    
    /**
     * Captures the current instant in the device's current time zone, which Time uses when no zone
     * is given.
     */
    private Time getCurrentTime (Context context) {
    	Time time = new Time();
		time.set(System.currentTimeMillis());
		
		return time;
    }
    
    /**
     * Turns the Time date into a weekday through Calendar. Both classes count months from 0, so
     * time.month passes through unchanged. set keeps the time-of-day fields from getInstance, and
     * these do not affect DAY_OF_WEEK.
     */
    private int getCurrentDayWeek(Time time) {
		Calendar cal = Calendar.getInstance();
		
		cal.set(time.year, time.month, time.monthDay);
		
		return cal.get(Calendar.DAY_OF_WEEK);	// SUNDAY = 1; SATURDAY = 7;	
	}
    
    /**
     * PNG is lossless, so the quality argument of 100 has no effect. The stream is in memory, so
     * flush and close do no I/O. On any exception the method returns null instead of bytes.
     */
    private byte[] getBitmapAsByteArray(Bitmap bitmap) {
    	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
        try {
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream); 
	        outputStream.flush(); 
	        outputStream.close(); 
        } catch(Exception e){
            return null;
        } 
        
        return outputStream.toByteArray(); 
    }
    
    /**
     * Schedules a start of this service at the next local midnight with a one-shot RTC alarm. RTC
     * does not wake the device; if the device is asleep, the alarm is delivered when it next
     * wakes.
     */
    public static void registerAlarm(Context context) {
    	Intent intent = new Intent(context, CalendarLiveIconUpdateService.class);
    	PendingIntent sender = PendingIntent.getService(context, requestCode, intent, 0);
    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	
    	// Next midnight
    	Time time = new Time();
		time.setToNow();
		// Moving monthDay past the end of the month is allowed because normalize rolls the date
		// over. For example, 31 December becomes 1 January of the next year at 00:00:00, returned
		// in epoch milliseconds. Passing true makes normalize ignore the stored DST flag and work
		// it out afresh.
		time.monthDay++;
		time.hour = 0;
		time.minute = 0;
		time.second = 0;
		long triggerTime = time.normalize(true);
    	
    	Log.d(TAG, "LiveIcon::registerAlarm date = " + time.toString());
    	
    	// On newer platform levels set is inexact, so the redraw it causes can arrive somewhat
    	// after midnight.
    	am.set(AlarmManager.RTC, triggerTime, sender);
    }
    
    /**
     * Rebuilds the same PendingIntent as registerAlarm, with the same component Intent,
     * requestCode and flags, so that AlarmManager.cancel matches and drops the pending alarm. When
     * no alarm is pending, the cancel has no effect.
     */
    public static void unregisterAlarm(Context context) {
    	Intent intent = new Intent(context, CalendarLiveIconUpdateService.class);
    	PendingIntent sender = PendingIntent.getService(context, requestCode, intent, 0);
    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	am.cancel(sender);
    }
}
