/*
 * Extends CheckBoxPreference with a calculation of one of four six-hourly cycle hours (0, 6, 12 or
 * 18) and a matching date, based on the device's default time zone. Each prepare method recomputes
 * from scratch: the first cycle is picked by scanning the day, and the second, third and fourth
 * each step the previous result forward by six hours. getUtcCycle and getLocalDate read the state
 * the latest prepare call left; before any call they give "00" and null.
 */
package com.prirevia.wisuki.objects;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CycleCheckBoxPreference extends CheckBoxPreference{
	
	private Date mLocalDate;
	private int mUtcCycle;

	public CycleCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public CycleCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CycleCheckBoxPreference(Context context) {
		super(context);
	}
	
	/**
	 * Starts from today's local midnight and adds six hours before each check, shifts by the
	 * offset, and keeps the candidate with the lowest hour of day, ties keeping the earlier one;
	 * the cycle is i times six. Example with an offset of +2: candidates land at 08, 14, 20 and 02
	 * the next day, so the cycle is 18 and the date is 02:00 tomorrow.
	 */
	private void getFirstUtcCycle() {
				
		TimeZone tz = TimeZone.getDefault();
		Date now = new Date();
		// Offset from UTC rounded to the nearest hour
		int offsetFromUtc = Math.round(tz.getOffset(now.getTime()) / 1000 / 3600.0F);
		
		int localHour = 1000;
		int currentHour = 0;
		Date currentDate;
		
		Calendar currentCal = Calendar.getInstance();
		currentCal.set(Calendar.MILLISECOND, 0);
		currentCal.set(Calendar.SECOND, 0);
		currentCal.set(Calendar.MINUTE, 0);
		currentCal.set(Calendar.HOUR_OF_DAY, 0);
		
		for (int i=0; i < 4; i++) {
			currentCal.add(Calendar.HOUR, 3*2);
			currentDate = new Date(currentCal.getTimeInMillis() + offsetFromUtc * 3600 * 1000);
			Calendar tempCal = Calendar.getInstance();
			tempCal.setTime(currentDate);

			if (localHour>tempCal.get(Calendar.HOUR_OF_DAY)) {
				localHour = tempCal.get(Calendar.HOUR_OF_DAY);
				currentHour = i * 3 * 2;
				this.mLocalDate = currentDate;
			}
		}

		this.mUtcCycle = currentHour;
	}
	
	private void getSecondUtcCycle() {
				
		getFirstUtcCycle();
		int h = this.mUtcCycle;
		// Adding six past 23 wraps by subtracting 18 from the old value, so 18 becomes 0 and the
		// cycle stays within 0, 6, 12 and 18.
		if((this.mUtcCycle = h + 3 * 2) > 23) {
			this.mUtcCycle = h - 3 * 2 * 3;
		}
		// The date moves forward six hours in step with the cycle.
		Calendar c = Calendar.getInstance();
		c.setTime(mLocalDate);
		c.add(Calendar.HOUR, 3 * 2);
		this.mLocalDate = c.getTime();
	}
	
	private void getThirdUtcCycle() {
				
		getSecondUtcCycle();
		int h = this.mUtcCycle;
		if((this.mUtcCycle = h + 3 * 2) > 23) {
			this.mUtcCycle = h - 3 * 2 * 3;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(mLocalDate);
		c.add(Calendar.HOUR, 3 * 2);
		this.mLocalDate = c.getTime();
	}
	
	private void getFourthUtcCycle() {
		
		getThirdUtcCycle();
		int h = this.mUtcCycle;
		if((this.mUtcCycle = h + 3 * 2) > 23) {
			this.mUtcCycle = h - 3 * 2 * 3;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(mLocalDate);
		c.add(Calendar.HOUR, 3 * 2);
		this.mLocalDate = c.getTime();
		
	}
	
	public void prepareFirstCheckBox() {
		getFirstUtcCycle();
	}
	
	public void prepareSecondCheckBox() {
		getSecondUtcCycle();
	}
	
	public void prepareThirdCheckBox() {
		getThirdUtcCycle();
	}
	
	public void prepareFourthCheckBox() {
		getFourthUtcCycle();
	}
	
	/**
	 * Zero-pads single digits, so 6 gives "06".
	 */
	public String getUtcCycle() {
		if (this.mUtcCycle < 10) {
			return "0" + this.mUtcCycle;
		}
		else {
			return Integer.toString(this.mUtcCycle);
		}
	}
	
	public Date getLocalDate() {
		return this.mLocalDate;
	}


}
