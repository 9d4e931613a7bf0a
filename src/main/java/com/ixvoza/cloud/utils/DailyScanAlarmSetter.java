/*
 * Schedules a repeating daily wakeup alarm that broadcasts to DailyScanAlarmReceiver, and cancels
 * it. Both methods build the same PendingIntent and keep it in a static field, so cancel matches
 * the alarm that was set earlier.
 */
package com.ixvoza.cloud.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class DailyScanAlarmSetter {

	private static PendingIntent pendingIntent = null;

	public static void scheduleDailyScan(Context context, int startTimeInMinutes, int scanIntervallMinutes) {
		// Picks a random minute in [start, start + interval); for example, start 120 and interval
		// 240 give a minute from 120 to 359, which is 2:00 to 5:59.
		int randomStartTimeInMinutes = (int) (startTimeInMinutes + (Math.random() * scanIntervallMinutes));

		int hour = (randomStartTimeInMinutes / 60);
		int min = (randomStartTimeInMinutes % 60);
		AppLogger.info("DailyScanAlarmSetter, set start time (h:m): " + hour + ":" + min);

		Calendar calendar = Calendar.getInstance();
		// The first run is tomorrow and keeps the current seconds. Hour values of 24 or more roll
		// into the next day because Calendar is lenient by default.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		AppLogger.info("DailyScanAlarmSetter: Time in miliseconds: " + calendar.getTimeInMillis());

		pendingIntent = PendingIntent.getBroadcast(context, 810528, new Intent(context, DailyScanAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancels any alarm set earlier with this PendingIntent, so only one repeating alarm stays
		// registered.
		cancelDailyScan(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	public static void cancelDailyScan(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (pendingIntent == null) {
			pendingIntent = PendingIntent.getBroadcast(context, 810528, new Intent(context, DailyScanAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		alarmManager.cancel(pendingIntent);
	}

}
