/*
 * Holds a user's alert settings: which weekdays and which of four daily cycles to notify on, plus
 * on/off strings for email and push. Settings come either from defaults (both off, cycle C00,
 * Saturday and Sunday) or from a JSON object. That object's '|'-separated day digits and cycle
 * codes are parsed into the two lists, and daysToString and cyclesToString write the lists back in
 * the same format. getFirstCycleHour and getFirstCycle shift each cycle hour by the device's UTC
 * offset plus two hours to find the earliest local hour.
 */
package com.prirevia.wisuki.shared_prefereces;

import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications
{
    public enum NotificationDays
    {
        SUNDAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY
    }

    public enum NotificationCycles
    {
        C00,
        C06,
        C12,
        C18
    }

    /**
     * Both lists keep insertion order and accept duplicates, and the string forms follow that
     * order.
     */
    private ArrayList<NotificationCycles> notificationCycles;
    private ArrayList<NotificationDays> notificationDays;
    /**
     * The setters store "on" or "off"; the JSON constructor keeps whatever string the server sent,
     * and hasNotificationsOn matches only "on".
     */
    private String emailNotifications;
    private String pushNotifications;

    public Notifications()
	{
        notificationDays = new ArrayList<>();
        notificationCycles = new ArrayList<>();

        // notifications off
        emailNotifications = "off";
        pushNotifications = "off";

        // default values
        notificationCycles.add(NotificationCycles.C00);
        notificationDays.add(NotificationDays.SATURDAY);
        notificationDays.add(NotificationDays.SUNDAY);

    }
	
	public Notifications(JSONObject jsonNotifications) throws JSONException
	{
		notificationDays = new ArrayList<>();
		notificationCycles = new ArrayList<>();
		
		// getString throws JSONException when a key is missing, so all four keys are required.
		// StringTokenizer skips empty tokens, so an empty string adds no entries and "0||6" adds
		// only two.
		String notify_days = jsonNotifications.getString("notify_days");
		String cycles = jsonNotifications.getString("cicles");
		
		StringTokenizer st = new StringTokenizer(notify_days, "|");
		while (st.hasMoreTokens())
			addNotificationDay(stringToDay(st.nextToken()));
		
		st = new StringTokenizer(cycles, "|");
		while (st.hasMoreTokens())
			addNotificationCycle(stringToCycle(st.nextToken()));
			
		emailNotifications = jsonNotifications.getString("notifications");
        pushNotifications = jsonNotifications.getString("push_notifications");
	}

    public String getEmailNotificationsSwitch() {
        return emailNotifications;
    }

    /**
     * Maps "0" through "6" onto Sunday through Saturday; any other token also becomes SUNDAY.
     */
    private NotificationDays stringToDay(String day) {
		
		if (day.equals("0"))
			return NotificationDays.SUNDAY;
		if (day.equals("1"))
			return NotificationDays.MONDAY;
		if (day.equals("2"))
			return NotificationDays.TUESDAY;
		if (day.equals("3"))
			return NotificationDays.WEDNESDAY;
		if (day.equals("4"))
			return NotificationDays.THURSDAY;
		if (day.equals("5"))
			return NotificationDays.FRIDAY;
		if (day.equals("6"))
			return NotificationDays.SATURDAY;
		
		return NotificationDays.SUNDAY;		
	}
	
	/**
	 * Joins the digits with '|' and drops the trailing separator. The default list gives "6|0",
	 * and an empty list gives an empty string.
	 */
	public String daysToString() {
		String daysString = "";
		
		for(NotificationDays day : this.notificationDays) 
		{
			switch(day)
			{
			case SUNDAY:
				daysString += "0|";
				break;
			case MONDAY :
				daysString += "1|";
				break;
			case TUESDAY :
				daysString += "2|";
				break;
			case WEDNESDAY :
				daysString += "3|";
				break;
			case THURSDAY :
				daysString += "4|";
				break;
			case FRIDAY :
				daysString += "5|";
				break;
			case SATURDAY :
				daysString += "6|";
				break;
			}
		}
		
		if (daysString.length()>0)
			daysString = daysString.substring(0, daysString.length()-1);
		
		return daysString;	
	}
	
	/**
	 * Each cycle start hour, plus the offset, plus two, is wrapped to 0–23 by getHourOfDay, and
	 * the smallest result is returned. With a UTC+1 offset: 6→9, 12→15, 18→21, and 24→27, which
	 * wraps to 3, so the result is 3. The offset is in whole hours, truncated toward zero.
	 */
	public int getFirstCycleHour() {

        DateTimeFormatter formatTime = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
        DateTime today = formatTime.parseDateTime("01/01/2000 00:00:00");

        int hours_from_utc = TimeZone.getDefault().getOffset(new Date().getTime()) / 3600000;

        int c6hour = today.plusHours(6).plusHours(hours_from_utc).plusHours(2).getHourOfDay(); // plus two extra hours
        int c12hour = today.plusHours(12).plusHours(hours_from_utc).plusHours(2).getHourOfDay();
        int c18hour = today.plusHours(18).plusHours(hours_from_utc).plusHours(2).getHourOfDay();
        int c00hour = today.plusHours(24).plusHours(hours_from_utc).plusHours(2).getHourOfDay();

        return Math.min(Math.min(c6hour, c18hour), Math.min(c12hour, c00hour));

    }

    /**
     * Computes the same hours as getFirstCycleHour, then matches the earliest against the four
     * values in order and maps it to a cycle. With UTC+1 the minimum, 3, comes from c00hour, so
     * C18 is returned. The four hours are six apart modulo 24, so no two are equal.
     */
    public NotificationCycles getFirstCycle() {

        DateTimeFormatter formatTime = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
        DateTime today = formatTime.parseDateTime("01/01/2000 00:00:00");

        int hours_from_utc = TimeZone.getDefault().getOffset(new Date().getTime()) / 3600000;

        int c6hour = today.plusHours(6).plusHours(hours_from_utc).plusHours(2).getHourOfDay(); // plus two extra hours
        int c12hour = today.plusHours(12).plusHours(hours_from_utc).plusHours(2).getHourOfDay();
        int c18hour = today.plusHours(18).plusHours(hours_from_utc).plusHours(2).getHourOfDay();
        int c00hour = today.plusHours(24).plusHours(hours_from_utc).plusHours(2).getHourOfDay();

        int minor = Math.min(Math.min(c6hour, c18hour), Math.min(c12hour, c00hour));

        if (minor == c6hour)
            return NotificationCycles.C00;
        if (minor == c12hour)
            return NotificationCycles.C06;
        if (minor == c18hour)
            return NotificationCycles.C12;
        if (minor == c00hour)
            return NotificationCycles.C18;

        return NotificationCycles.C00;
    }
	
	/**
	 * Codes that match none of the four, including upper-case ones, map to C00.
	 */
	public NotificationCycles stringToCycle(String cycle) {
		
		if (cycle.equals("c00"))
			return NotificationCycles.C00;
		if (cycle.equals("c06"))
			return NotificationCycles.C06;
		if (cycle.equals("c12"))
			return NotificationCycles.C12;
		if (cycle.equals("c18"))
			return NotificationCycles.C18;
		
		return NotificationCycles.C00;		
	}

    public String getEmailNotifications() {
        return emailNotifications;
    }

    public void setEmailNotificationsOn(boolean on) {
        this.emailNotifications = on ? "on" : "off";
    }

    public String getPushNotification() {
        return pushNotifications;
    }

    public void setPushNotificationsOn(boolean on) {
        this.pushNotifications = on ? "on" : "off";
    }

    public boolean hasNotificationsOn() {
        return emailNotifications.equals("on") || pushNotifications.equals("on");
    }
	
	/**
	 * Returns the live list, so changes made by the caller alter this object.
	 */
	public ArrayList<NotificationDays> getNotificationDays() {
		return notificationDays;
	}

    public void addNotificationDay(NotificationDays notificationDays) {
        this.notificationDays.add(notificationDays);
    }

    /**
     * Removes only the first equal entry.
     */
    public void removeNotificationDay(NotificationDays notificationDays) {
        this.notificationDays.remove(notificationDays);
    }

    public ArrayList<NotificationCycles> getNotificationCycles() {
		return notificationCycles;
	}

	public void addNotificationCycle(NotificationCycles notificationCycle) {
		this.notificationCycles.add(notificationCycle);
	}

    public void removeNotificationCycle(NotificationCycles notificationCycle) {
        this.notificationCycles.remove(notificationCycle);
    }

    /**
     * Same format as daysToString; the default list gives "c00".
     */
    public String cyclesToString() {
		String cyclesString = "";
		
		for(NotificationCycles cycle : this.notificationCycles) 
		{
			switch(cycle)
			{
			case C00 :
				cyclesString += "c00|";
				break;
			case C06 :
				cyclesString += "c06|";
				break;
			case C12 :
				cyclesString += "c12|";
				break;
			case C18 :
				cyclesString += "c18|";
				break;
			}
		}
		
		if (cyclesString.length()>0)
			cyclesString = cyclesString.substring(0, cyclesString.length()-1);
		
		return cyclesString;
	}
}
