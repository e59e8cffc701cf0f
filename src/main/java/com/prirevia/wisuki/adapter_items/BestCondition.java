/*
 * Carries a forecast condition plus two separate times, one for waves and one for wind. It
 * overrides the inherited date accessors so that the date, the day of month and the formatted date
 * all come from the wind time. It is Parcelable through CREATOR, which calls the private Parcel
 * constructor; that constructor reads the superclass fields first and then both times as
 * serializables.
 */
package com.prirevia.wisuki.adapter_items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BestCondition extends ForecastCondition {

    private DateTime waveDateTime;
    private DateTime windDateTime;

    public static final Parcelable.Creator<BestCondition> CREATOR = new Parcelable.Creator<BestCondition>() {
        @Override
        public BestCondition createFromParcel(Parcel in) {
            return new BestCondition(in);
        }

        @Override
        public BestCondition[] newArray(int size) {
            return new BestCondition[size];
        }
    };

    public DateTime getWaveDateTime() {
        return waveDateTime;
    }

    public void setWaveDateTime(DateTime waveDateTime) {
        this.waveDateTime = waveDateTime;
    }

    @Override
    public DateTime getDate(){
        return windDateTime;
    }

    public DateTime getWindDateTime() {
        return windDateTime;
    }

    public void setWindDateTime(DateTime windDateTime) {
        this.windDateTime = windDateTime;
    }

    public BestCondition() {
    }

    private BestCondition(Parcel in) {
        readFromParcel(in);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        waveDateTime=(DateTime)in.readSerializable();
        windDateTime=(DateTime)in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(waveDateTime);
        dest.writeSerializable(windDateTime);
    }

    @Override
    public int getDay(){
        return windDateTime.getDayOfMonth();
    }

    public String getWindHour(){
        // The Joda pattern gives 24-hour time, so 7:05 pm becomes "19:05".
        return windDateTime.toString("HH:mm");
    }

    public String getWaveHour(){
        return waveDateTime.toString("HH:mm");
    }

    @Override
    public String getFormattedDate(Context context){
        // Five or more E letters print the full weekday name in the device locale, followed by the
        // day and month with two digits each.
        DateTimeFormatter format = DateTimeFormat.forPattern("EEEEE, dd/MM").withLocale(context.getResources().getConfiguration().locale);
        return windDateTime.toString(format);
    }
}
