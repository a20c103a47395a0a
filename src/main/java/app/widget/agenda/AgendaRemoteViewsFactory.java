/*
 * Supplies a home-screen collection widget with a single row whose content is one bitmap that
 * draws the shown day's appointments on a time grid. onCreate and onDataSetChanged refill a
 * one-entry item list, and getCount reports its size. getViewAt does all the work: it reads the
 * slot length from config and loads the day's appointments, then works out the time span to show.
 * It draws time labels, a frame, and gradient-filled appointment slots with reminder icons and
 * shortened labels, then puts the bitmap into a RemoteViews with a fill-in intent. It returns a
 * plain row layout when there are no servants, the computed height is under one row, or the bitmap
 * cannot be created.
 */
package app.widget.agenda;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import gmin.app.reservations.hr.free.R;
import gmin.app.reservations.hr.free.wdg.MyAppWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.TimeFormat;
import app.backup.DatabaseSetup;
import app.backup.ServantDao;
import app.backup.UserStore;
import app.backup.AppointmentDao;

/**
 * Factory for the widget's list; getViewAt rebuilds the whole picture on each call rather than
 * caching it.
 */
public class AgendaRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context = null;
	private int appWidgetId;
	/**
	 * Only the size of this list is read: it holds one entry after reload and none after
	 * onDestroy.
	 */
	private List<Integer> itemIds = new ArrayList<Integer>();
	String prefixD = "tdp", prefixE = "lm";

	public AgendaRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
		// Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id extra.
		this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	/**
	 * Builds the entries in a temporary list, then copies them in after clearing; the stored
	 * values are placeholders, since only the count matters.
	 */
	private void resetItems(Context ctx) {
		ArrayList<Integer> tmpIdLst = new ArrayList<Integer>();
		itemIds.clear();
		// the whole day is drawn as a single row
		for (int j=0;j<1;j++)
			tmpIdLst.add(j, 0);
		itemIds.addAll(tmpIdLst);
	}

	/**
	 * Fallback view: the normal row layout with no bitmap set on it.
	 */
	private RemoteViews createEmptyRow() {
		return new RemoteViews(context.getPackageName(), R.layout.app_widget_row);
	}

	/**
	 * Callers call length() on the result, so it must not return null.
	 */
	private static String getListText(Context ctx, ReservationDbHelper dbHelper, long userId) {
		return UserStore.getDisplayName(ctx, dbHelper, userId, 2);
	}

	/**
	 * Picks the text shown inside an appointment slot. It uses the label option from config,
	 * falling back to the servant name passed in. Example: with the title option, an empty title
	 * and a user name "Ann" gives "Ann"; if both are empty, the servant name is kept.
	 */
	private String getAppointmentPrefix(Context ctx, ReservationDbHelper dbHelper, long rsvId, String currPrefix, long userId, String servantName) {
		int showFieldValue = -1;
		String tmpStr = "";
		// A non-numeric config value throws NumberFormatException, which is not caught here and
		// reaches getViewAt.
		showFieldValue = Integer.parseInt(DatabaseSetup.getConfigValue(ctx, ctx.getString(R.string.app_cfg_param_use_as_label)));
		// Title option: the appointment title first, else the user's display name, else the
		// servant name.
		if (showFieldValue == ctx.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
			tmpStr = currPrefix;
			if (tmpStr.length() == 0) {
				tmpStr = getListText(ctx, dbHelper, userId);
			}
			if (tmpStr.length() != 0)
				servantName = tmpStr;
		} else if (showFieldValue == ctx.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
			tmpStr = getListText(ctx, dbHelper, userId);
			if (tmpStr.length() != 0)
				servantName = tmpStr;
		}
		// Never returns null, so measureText and drawText in getViewAt always get a string.
		if (servantName == null)
			servantName = "";
		return servantName;
	}

	/**
	 * Fills the three gradient colours for a servant group: index 0 gets the group's hColor and
	 * indices 1 and 2 its lColor. With stops {0, 0.38, 1}, the slot fades from hColor at the top
	 * to lColor by 38% of its height and stays there. An unmatched constant leaves the array as it
	 * was: the previous appointment's colours, or zeros for the first.
	 */
	private void setTextColors(int groupColors[], int grp_const) {
		if (grp_const == context.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group1_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group1_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group1_lColor);
		} else if (grp_const == context.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group2_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group2_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group2_lColor);
		} else if (grp_const == context.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group3_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group3_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group3_lColor);
		} else if (grp_const == context.getResources().getInteger(R.integer.SERVANT4_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group4_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group4_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group4_lColor);
		} else if (grp_const == context.getResources().getInteger(R.integer.SERVANT5_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group5_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group5_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group5_lColor);
		} else if (grp_const == context.getResources().getInteger(R.integer.SERVANT6_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group6_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group6_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group6_lColor);
		} else if (grp_const == context.getResources().getInteger(R.integer.SERVANT7_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group7_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group7_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group7_lColor);
		} else if (grp_const == context.getResources().getInteger(R.integer.SERVANT8_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group8_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group8_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group8_lColor);
		} else if (grp_const == context.getResources().getInteger(R.integer.SERVANT9_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group9_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group9_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group9_lColor);
		} else if (grp_const == context.getResources().getInteger(R.integer.SERVANT10_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group10_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group10_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group10_lColor);
		} else if (grp_const == context.getResources().getInteger(R.integer.SERVANT11_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group11_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group11_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group11_lColor);
		} else if (grp_const == context.getResources().getInteger(R.integer.SERVANT12_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group12_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group12_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group12_lColor);
		} else if (grp_const == context.getResources().getInteger(R.integer.SERVANT13_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group13_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group13_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group13_lColor);
		} else if (grp_const == context.getResources().getInteger(R.integer.SERVANT14_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group14_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group14_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group14_lColor);
		} else if (grp_const == context.getResources().getInteger(R.integer.SERVANT15_CONST_ID)) {
			groupColors[0] = context.getResources().getColor(R.color.cu_group15_hColor);
			groupColors[1] = context.getResources().getColor(R.color.cu_group15_lColor);
			groupColors[2] = context.getResources().getColor(R.color.cu_group15_lColor);
		}
	}

	/**
	 * Shared by onCreate and onDataSetChanged; drawing data is read fresh in getViewAt, not here.
	 */
	private void reload() {
		resetItems(context);
	}
	
	@Override
	public int getCount() {
		return itemIds.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id; with one row this is 0.
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the framework show its default loading view.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		Paint normalPaint = null;
		Calendar today=null;
		Typeface tfBold=null, tfRegular=null;
		int rowWidth = 0, rowHeight = 0, linHeight = 0, rowInMinutes = -1;
		// rowWidth becomes the bitmap width; the widget height is used only to size an empty day.
		rowWidth = MyAppWidgetProvider.getWidgetWidth(context);
		linHeight = MyAppWidgetProvider.getWidgetHeight(context);
		tfBold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
		tfRegular = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		rowHeight = context.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight); // row height in pixels
		int appRowMarginInPixels = context.getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin); // row margin in pixels
		try {
			// Slot length in minutes; any failure to read or parse the config gives 30.
			rowInMinutes = Integer.parseInt(DatabaseSetup.getConfigValue(context, context.getString(R.string.app_cfg_param_time_slot_size)));
		} catch(Exception ex) {
			rowInMinutes = 30;
		}
		// Captures the current date and time before the calendar is moved to the shown day, so
		// that isToday compares year and day-of-year against the real today.
		today=Calendar.getInstance();
		int currentYear = today.get(Calendar.YEAR);
		int currentDay = today.get(Calendar.DAY_OF_YEAR);
		int currentHour = today.get(Calendar.HOUR_OF_DAY);
		int currentMinute = today.get(Calendar.MINUTE);
		today.setTimeInMillis(MyAppWidgetProvider.getShownDayMillis());
		boolean isToday = false;
		if (today.get(Calendar.YEAR) == currentYear) {
			if (today.get(Calendar.DAY_OF_YEAR) == currentDay) {
				isToday = true;
			}
		}
		// stdStart is the shown day at 09:00:00, used as a base to reset the calendar so the end
		// time lands on the same date; the hour itself is always overwritten later.
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.HOUR_OF_DAY, 9);
		long stdStart = today.getTimeInMillis();
		// This helper must be closed before each return below.
		ReservationDbHelper dbHelper = new ReservationDbHelper(context);
		HashMap<Long,Integer> servantList = null;
		HashMap<Long,String> servantNames = null;
		// No servants, or a failure in the first query, leads to the empty row.
		try {
			servantList = ServantDao.getServantConstIdMap(context, dbHelper);
			servantNames = ServantDao.getServantNameMap(context, dbHelper);
		} catch(Exception ex) {
			servantNames = null;
		}
		if (servantList == null || servantList.size() == 0) {
			dbHelper.close();
			return createEmptyRow();
		}
		ArrayList<RowEntry> dayAppointments = null;
		// Sentinels in minutes since midnight: the loop lowers dsStart and raises dsEnd.
		int dsStart = 1440;
		int dsEnd = 0;
		boolean hasAlarms = false, hasSmsAlarms = false;
		int sTime, eTime;
		dayAppointments = AppointmentDao.getDayAppointments(context, dbHelper, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		// One pass sets the icon flags (a reminder mode above -1 counts as set) and finds the
		// span. Example: 09:30-10:15 and 14:00-15:00 give dsStart 570 and dsEnd 900.
		for (RowEntry app : dayAppointments) {
			// check if alarms exist
			if (app.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1) {
				hasAlarms = true;
			}
			if (app.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1) {
				hasSmsAlarms = true;
			}
			// find smallest start time
			sTime = app.getValues().getAsInteger(context.getString(R.string.tc_rsv_hour)) * 60 + app.getValues().getAsInteger(context.getString(R.string.tc_rsv_minute));
			if (sTime < dsStart) {
				dsStart = sTime;
			}
			eTime = sTime + TimeFormat.minutesBetween(app.getValues().getAsInteger(context.getString(R.string.tc_rsv_hour)), app.getValues().getAsInteger(context.getString(R.string.tc_rsv_minute)), app.getValues().getAsInteger(context.getString(R.string.tc_rsv_end_hour)), app.getValues().getAsInteger(context.getString(R.string.tc_rsv_end_minute)));
			// End times past midnight are clamped to 1440.
			if (eTime > 1440) {
				eTime = 1440;
			}
			// find greatest end time
			if (eTime > dsEnd) {
				dsEnd = eTime;
			}
		}
		// find appropriate start point
		int startH = dsStart / 60;
		int startM = dsStart % 60;
		int endH = dsEnd / 60;
		int endM = dsEnd % 60;
		// With no appointments, the span starts at the configured hour (the part before ":") and
		// covers six slots. Example: "8:00" with 30-minute slots gives 480 to 660, that is 8:00 to
		// 11:00. If parsing fails, the sentinels left startM and endM at 0, so the span is 10:00
		// to 18:00.
		if (dayAppointments.size() == 0) {
			try {
				// get start time from config, show six slots
				startH = Integer.parseInt(DatabaseSetup.getConfigValue(context, context.getString(R.string.app_cfg_param_show_from_hour)).split(":")[0].trim());
				startM = 0;
				dsStart = startH * 60 + startM;
				dsEnd = dsStart + (rowInMinutes * 6);
				endH = dsEnd / 60;
				endM = dsEnd % 60;
			} catch (Exception ex) {
				startH = 10; // 10:00
				endH = 18;
			}
		}
		// Both timestamps are on the shown day; the calendar is reset to stdStart between them and
		// afterwards.
		today.set(Calendar.MINUTE, startM);
		today.set(Calendar.HOUR_OF_DAY, startH);
		long startTS = today.getTimeInMillis();
		today.setTimeInMillis(stdStart);
		today.set(Calendar.MINUTE, endM);
		today.set(Calendar.HOUR_OF_DAY, endH);
		long endTS = today.getTimeInMillis();
		today.setTimeInMillis(stdStart);
		int rowHeights = 0;
		// Number of whole slots in the span, plus half a row of margin. Example: 570 to 900 is 330
		// minutes; at 30 minutes that is 11 slots, and with 40 px rows the height is 11 * 40 + 20
		// = 460.
		int partialRes = (int)((endTS - startTS) / 60000) / rowInMinutes;
		rowHeights = partialRes * rowHeight + (rowHeight / 2);
		// An empty day in a widget taller than two rows fills the widget height minus one and a
		// half rows.
		if (dayAppointments.size() == 0 && linHeight > (rowHeight * 2)) {
			rowHeights = linHeight - (int)(rowHeight * 1.5);
		}
		// Also guards a zero rowHeight, which would give a zero-height bitmap.
		if (rowHeights < rowHeight || rowHeights == 0 || rowHeight == 0) {
			dbHelper.close();
			return createEmptyRow();
		} else {
			// inScaled false decodes the icons at their stored pixel size; they are scaled into
			// dstRect when drawn.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			RectF dstRect = new RectF();
			Bitmap smsBmp = null, alarmBmp = null;
			// Icons are decoded only when some appointment uses them; the drawing code checks for
			// null.
			if (hasAlarms)
				alarmBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.bell, options);
			if (hasSmsAlarms)
				smsBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.auto_sms_gray, options);
			normalPaint = new Paint();
			normalPaint.setColor(Color.WHITE);
			normalPaint.setStyle(Paint.Style.FILL);
			// Right alignment makes the x passed to drawText the right edge of the time column.
			normalPaint.setTextAlign(Paint.Align.RIGHT);
			normalPaint.setTextSize((int)(1 * context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)));
			normalPaint.setAntiAlias(true);
			today.setTimeInMillis(startTS);
			// On today, labels are measured with the larger bold font so the highlighted label
			// also fits the column.
			if (isToday) {
				normalPaint.setTypeface(tfBold);
				normalPaint.setTextSize((int)(1.1 * context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)));
			}
			// widest time label
			int maxValue = 0;
			// Visits each slot from startTS to endTS inclusive and keeps the widest label;
			// objectWidth adds padding to it.
			for (;today.getTimeInMillis() <= endTS;) {
				if (maxValue < normalPaint.measureText(TimeFormat.formatClockTime(context, today))) {
					maxValue = (int)normalPaint.measureText(TimeFormat.formatClockTime(context, today));
				}
				today.add(Calendar.MINUTE, rowInMinutes);
			}
			if (isToday) {
				normalPaint.setTypeface(tfRegular);
				normalPaint.setTextSize((int)(1 * context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)));
			}
			int objectWidth = maxValue + context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
			today.setTimeInMillis(startTS);
			Bitmap emptyImage = null;
			Canvas canvas = null;
			try {
				// If bitmap creation throws, the empty row is returned instead.
				emptyImage = Bitmap.createBitmap(rowWidth, rowHeights, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(emptyImage);
			} catch(Exception ex) {
				dbHelper.close();
				return createEmptyRow();
			}
			// Labels stop at midnight, so they never run into the next day.
			int currDay = today.get(Calendar.DAY_OF_MONTH);
			int rowCounter = 0;
			boolean timeMarked = false;
			// draw time labels
			while (today.get(Calendar.HOUR_OF_DAY) <= endH && today.get(Calendar.DAY_OF_MONTH) == currDay) {
				rowCounter++;
				if (rowCounter > 350) {
					break;
				}
				int minutesDay = today.get(Calendar.HOUR_OF_DAY) * 60 + today.get(Calendar.MINUTE);
				if (dayAppointments.size() == 0) {
					normalPaint.setColor(Color.LTGRAY);
					normalPaint.setTypeface(tfRegular);
				} else if (isToday && !timeMarked && minutesDay >= (currentHour * 60 + currentMinute)) {
					normalPaint.setColor(0xFFAAE7FF);
					normalPaint.setTypeface(tfBold);
					normalPaint.setTextSize((int)(1.1 * context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)));
					timeMarked = true;
				} else {
					normalPaint.setColor(Color.WHITE);
					normalPaint.setTypeface(tfRegular);
					normalPaint.setTextSize((int)(1 * context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)));
				}
				// An empty day shows times for the first three rows and "..." from the fourth on.
				if (dayAppointments.size() == 0 && rowCounter >= 4) {
					canvas.drawText("...", objectWidth, (rowCounter * rowHeight), normalPaint);
				} else {
					canvas.drawText(TimeFormat.formatClockTime(context, today), objectWidth, (rowCounter * rowHeight), normalPaint);
				}
				today.add(Calendar.MINUTE, rowInMinutes);
			}
			// draw frame
			Paint linPaint = new Paint();
			linPaint.setStyle(Paint.Style.STROKE);
			linPaint.setStrokeCap(Paint.Cap.ROUND);
			linPaint.setStrokeWidth(1);
			linPaint.setColor(Color.WHITE);
			linPaint.setStrokeJoin(Paint.Join.ROUND);
			linPaint.setStrokeCap(Paint.Cap.ROUND);
			linPaint.setAntiAlias(true);
			int zoomStart = context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
			// The frame runs from one padding right of the time column to 2 px short of the bitmap
			// width, and from 1.9 px at the top to just above the bottom.
			float startX = (float)(zoomStart + objectWidth), startY = (float)rowHeights - 0.4f, endX = (float)rowWidth - 2, endY = 1.9f;
			Path lines = new Path();
			lines.moveTo(startX, startY); // start point
			lines.lineTo(startX, endY);
			lines.lineTo(endX, endY);
			lines.lineTo(endX, startY);
			lines.lineTo(startX, startY); // last segment	
			lines.close();
			canvas.drawPath(lines, linPaint);
			// draw appointments
			normalPaint = new Paint();
			normalPaint.setColor(Color.WHITE);
			normalPaint.setStyle(Paint.Style.FILL);
			normalPaint.setTextAlign(Paint.Align.RIGHT);
			normalPaint.setTextSize((int)(0.9 * context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)));
			normalPaint.setAntiAlias(true);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			int groupColors[] = new int[3];
			float[] stops = { 0f, 0.38f, 1f };
			// Slots begin two paddings right of the frame's left edge.
			int marLeft = objectWidth + (3 * zoomStart); // left end of a slot
			paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize));
			int rightEdgeX = rowWidth - 10;
			String label = null;
			// Icon sizes follow the row height. Example: 40 px rows give an SMS icon of 16 px and
			// an alarm icon of 19 px.
			int smsBmpHeight = (int)(0.41 * (double)rowHeight), alarmBmpHeight = (int)(0.48 * (double)rowHeight);
			for (RowEntry app : dayAppointments) {
				setTextColors(groupColors, servantList.get(app.getValues().getAsLong(context.getString(R.string.tc_rsv_grp_id))));
				// Slot index counted from the span start. Example: a start of 9:30, an appointment
				// at 11:00 and 30-minute slots give (120 + 0 - 30) / 30 = 3.
				rowCounter = ((app.getValues().getAsInteger(context.getString(R.string.tc_rsv_hour)) - startH) * 60 + app.getValues().getAsInteger(context.getString(R.string.tc_rsv_minute)) - startM) / rowInMinutes;
				sTime = app.getValues().getAsInteger(context.getString(R.string.tc_rsv_hour)) * 60 + app.getValues().getAsInteger(context.getString(R.string.tc_rsv_minute));
				// Here eTime is a duration, not an end time.
				eTime = TimeFormat.minutesBetween(app.getValues().getAsInteger(context.getString(R.string.tc_rsv_hour)), app.getValues().getAsInteger(context.getString(R.string.tc_rsv_minute)), app.getValues().getAsInteger(context.getString(R.string.tc_rsv_end_hour)), app.getValues().getAsInteger(context.getString(R.string.tc_rsv_end_minute)));
				// Trims the duration so the slot ends at midnight. Example: 23:00 (1380) lasting
				// 120 minutes makes sTime 60 and eTime 60.
				if (sTime + eTime > 1440) {
					// cut at the end of the day
					sTime += eTime;
					sTime -= 1440;
					eTime -= sTime;
					if (eTime < 0) {
						eTime = 0;
					}
				}
				// The top sits a third of a row below the slot line; the height is the duration
				// scaled to pixels, minus the margin. Example: row 3, 40 px rows, 30-minute slots,
				// 45 minutes and a 2 px margin give top 133 and bottom 191.
				int slotTop = rowCounter * rowHeight + (rowHeight / 3);
				int slotBottom = eTime * rowHeight / rowInMinutes + slotTop - appRowMarginInPixels;
				startY = (float)slotTop;
				endY = (float)slotBottom;
				// Vertical gradient from the slot top to its bottom; CLAMP holds the end colours
				// outside that range.
				paint.setShader(new LinearGradient(marLeft, startY, marLeft, endY, groupColors, stops, Shader.TileMode.CLAMP));
				lines = new Path();
				lines.moveTo(marLeft, endY); // start point
				lines.lineTo(marLeft, startY);
				lines.lineTo(rightEdgeX, startY);
				lines.lineTo(rightEdgeX, endY);
				lines.lineTo(marLeft, endY); // last segment	
				lines.close();
				canvas.drawPath(lines, paint);
				// The alarm icon goes at the slot's top-left, inset by one margin; drawing errors
				// are ignored.
				if (app.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1) {
					if (alarmBmp != null) {
						int iconLeft = marLeft + appRowMarginInPixels;
						int iconTop = appRowMarginInPixels + slotTop;
						try {
							dstRect.set(iconLeft, iconTop, iconLeft + alarmBmpHeight, iconTop + alarmBmpHeight); // left, top, right, bottom
							canvas.drawBitmap(alarmBmp, null, dstRect, normalPaint);
						} catch(Exception ex) {
						}
					}
				}
				// The SMS icon goes below where the alarm icon would be: one icon height plus
				// three margins from the top.
				if (app.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1) {
					if (smsBmp != null) {
						int iconLeft = 2 * appRowMarginInPixels + marLeft;
						int iconTop = slotTop + smsBmpHeight + 3 * appRowMarginInPixels;
						try {
							dstRect.set(iconLeft, iconTop, iconLeft + smsBmpHeight, iconTop + smsBmpHeight); // left, top, right, bottom
							canvas.drawBitmap(smsBmp, null, dstRect, normalPaint);
						} catch(Exception ex) {
						}
					}
				}
				// The label may use the slot width minus one row height, and minus the SMS icon
				// size when any reminder is set; a negative result becomes 0.
				int slotWidth = rightEdgeX - marLeft;
				int maxLabelWidth = slotWidth - rowHeight;
				if (app.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1 || app.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1) {
					// leave room for the icons
					maxLabelWidth = slotWidth - smsBmpHeight - rowHeight;
				}
				if (maxLabelWidth < 0)
					maxLabelWidth = 0;
				label = getAppointmentPrefix(context, dbHelper, app.getRowId(), app.getValues().getAsString(context.getString(R.string.tc_rsv_title)), app.getValues().getAsLong(context.getString(R.string.tc_rsv_user_id)), servantNames.get(app.getValues().getAsLong(context.getString(R.string.tc_rsv_grp_id))));
				int textWidth = (int)normalPaint.measureText(label);
				int loopCount = 0;
				boolean crop = false;
				// shorten the label until it fits
				while (textWidth > maxLabelWidth) {
					loopCount++;
					if (loopCount > 1000)
						break;
					if (label.length() < 3) {
						label = "";
					} else {
						label = label.substring(0, label.length()-2);
					}
					textWidth = (int)normalPaint.measureText(label);
					crop = true;
				}
				if (crop)
					label = label + "...";
				// Right-aligned text is drawn at the slot's centre plus half the label width,
				// which centres it. Without icons it is shifted right by one padding; with icons
				// it is centred in the area right of twice the SMS icon size. The baseline is the
				// vertical middle plus half the text size.
				if (app.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) <= -1 && app.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) <= -1) {
					canvas.drawText(label, marLeft + slotWidth / 2 + textWidth / 2 + zoomStart, slotTop + (slotBottom - slotTop) / 2 + normalPaint.getTextSize() / 2.0f, normalPaint);
				} else {
					int textLeft = smsBmpHeight * 2 + marLeft;
					canvas.drawText(label, textLeft + (rightEdgeX - textLeft) / 2 + textWidth / 2, slotTop + (slotBottom - slotTop) / 2 + normalPaint.getTextSize() / 2.0f, normalPaint);
				}
			}
			// Closes the database before the view is built.
			dbHelper.close();
			RemoteViews mv = new RemoteViews(context.getPackageName(), R.layout.app_widget_row);
			// The image view is hidden, given the new bitmap, then made visible again.
			mv.setViewVisibility(R.id.widget_row_image, View.GONE);
			mv.setImageViewBitmap(R.id.widget_row_image, emptyImage);
			mv.setViewVisibility(R.id.widget_row_image, View.VISIBLE);
			Bundle extras = new Bundle();
			// The fill-in intent carries the row position under the key "132" and is merged into
			// the click template for the image.
			extras.putInt("132", position);
			Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			mv.setOnClickFillInIntent(R.id.widget_row_image, fillInIntent);
			return mv;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		// Both the empty row and the drawn row use the same layout.
		return 1;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public void onCreate() {
		reload();
	}
	
	@Override
	public void onDataSetChanged() {
		reload();
	}
	
	@Override
	public void onDestroy() {
		// Empties the list, so getCount returns 0 after destruction.
		itemIds.clear();
	}
}
