package com.prirevia.wisuki.shared_prefereces;

import com.prirevia.wisuki.singletons.WkUtilities;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/* DTO Class to store preferences selected by the user for wind, temperature, distance and wave units to use */
public class Units{

    /* Constants for unit values */
    // Wave, distance, use fot both units
    public static final String METERS="me";
    public static final String FEET="ft";
    public static final String KILOMETERS="km";
    public static final String MILES="mi";

    // Wind
    public static final String KNOCKS ="kn";
    public static final String METERS_PER_SECOND ="ms";
    public static final String KILOMETERS_PER_HOUR ="kh";
    public static final String MILES_PER_HOUR ="mh";
    public static final String BEAUFORT ="bf";

    //Temperature
    public static final String CELSIUS="c";
    public static final String FAHRENHEIT="f";


    /* DTO attributes */
    private String waves;
    private String temp;
    private String distance;
    private String wind;

    /* Constructor
    * Detects the country of the device, setting imperial units for USA, CANADA & UK and metric units elsewhere
    * */
    public Units(){
        // getISO3Country throws MissingResourceException when the locale's country has no
        // three-letter code. The catch then falls back to the same metric set used for every other
        // country.
        Locale localeDevice = Locale.getDefault();
        try {
            // Only USA, CAN and GBR get feet, Fahrenheit and miles. Wind defaults to knots in
            // every branch.
            if(localeDevice.getISO3Country().equals("USA") ||
                    localeDevice.getISO3Country().equals("CAN") ||
                    localeDevice.getISO3Country().equals("GBR"))
                setWind(Units.KNOCKS).setWaves(Units.FEET).setTemp(Units.FAHRENHEIT).setDistance(Units.MILES);
            else
                setWind(Units.KNOCKS).setWaves(Units.METERS).setTemp(Units.CELSIUS).setDistance(Units.KILOMETERS);
        }
        catch (MissingResourceException er){
            setWind(Units.KNOCKS).setWaves(Units.METERS).setTemp(Units.CELSIUS).setDistance(Units.KILOMETERS);
        }

    }

    /**
     * All four keys must be present, or getString throws JSONException and no object is built. The
     * codes are stored as given and are not checked against the constants above.
     */
    public Units(JSONObject units) throws JSONException {
        String radius = units.getString("radius_unit");
        String temp = units.getString("temp_unit");
        String wind = units.getString("wind_unit");
        String wave = units.getString("wave_unit");

        setDistance(radius)
                .setTemp(temp)
                .setWind(wind)
                .setWaves(wave);
    }

    public String getWaves() {
        return waves;
    }

    public Units setWaves(String waves) {
        this.waves = waves;
        return this;
    }

    public String getTemp() {
        return temp;
    }

    public Units setTemp(String temp) {
        this.temp = temp;
        return this;
    }

    public String getDistance() {
        return distance;
    }

    public Units setDistance(String distance) {
        this.distance = distance;
        return this;
    }

    public String getWind() {
        return wind;
    }

    public Units setWind(String wind) {
        this.wind = wind;
        return this;
    }

    /**
     * Gets wind value depending on the user selection
     * @param ms Wind value in m/s, as wisuki delivers winds in m/s as a default
     * @return the wind's value depending on the unit selected
     */
    public double getWindValue(double ms){
        // wind must be non-null. Example at 5 m/s: 18 km/h, 11 mph, 10 kn. The m/s value is
        // returned unrounded. Any unrecognised code is treated as knots.
        if (wind.equals(Units.METERS_PER_SECOND))
            return ms;
        else if(wind.equals(Units.KILOMETERS_PER_HOUR)){
            return Math.round(ms *(18.0/5));
        } else if (wind.equals(Units.MILES_PER_HOUR))
            return Math.round(ms * 2.236);
        else if(wind.equals(Units.BEAUFORT)){
            // toBft receives km/h rounded to an int, so 5 m/s becomes 18.
            return WkUtilities.toBft((int)Math.round(ms*(18.0/5))); // TODO: Why we convert to kmh first?
        }
        else if(wind.equals(Units.KNOCKS))
            return Math.round(ms * 1.943);
        else
            return Math.round(ms * 1.943);
    }

    /**
    * Gets Wave value depending on the user selection
    * @param m wisuki delivers the wave height in meters, if the user has selected to use feet, it will make the conversion
    * @return a double with the wave's height in meters or feet (depending on the user selection)
    */
    public double getWaveValue(double m){
        // Feet are rounded to one decimal. For example, 1.5 m gives 4.92, times 10 is 49.2,
        // rounded to 49, so 4.9 ft. Any code other than FEET returns the meters unchanged.
        return (waves.equals(Units.FEET))? Math.round(m*3.28*10)/(double)10 : m;
    }

    /**
     * Gets distance in Kms value
     * @param m distance in meters, it will convert it to Kilometers
     * @return a double with the distance in Kilometers
     * */
    public static double getKilometers(int m){
        return (m/1000.0);
    }

    /**
     * Gets distance value in Kms or miles (based on the user preferences)
     * @param m distance in meters, it will convert it to Kilometers or miles (depending on the user preferences)
     * @return a double with the distance in Kilometers or miles (depending on the user selection)
     * */
    public double getDistanceValue(int m){
        // Both branches round to one decimal. For 1500 m, miles give 0.93195, which becomes 0.9,
        // and kilometers give 1.5. Any code other than MILES yields kilometers.
        return ((distance.equals(Units.MILES))? Math.round(m*0.0006213*10): Math.round(m*0.001*10))/(double)10 ;
    }

    /**
     * Gets rain unit string. We don't have the option for metric Vs imperial. If implemented it would make it here
     * @return and string with the appropriate unit for rain, depending on the type of unit selected by the user. For now, the unit is fixed to mm/h everywhere in the app
     * */
    public String getRainUnitString(){
        return "mm/h";
    }

    /**
     * Convert temperature in celsius degrees to fahrenheit
     * @param c temperature in celsius degrees
     * @return a double with the conversion either in ºC or ºF (depending on the user selection)
     */
    public double getTemperatureValue(double c){
        // Any code other than CELSIUS is treated as Fahrenheit and rounded to whole degrees, so 20
        // °C becomes 68.
        return (temp.equals(Units.CELSIUS))? c : Math.round(c* (9.0/5) + 32);
    }

    /**
     * Gets string for wind units
     * @return string with the units for wind based on user selection
     * TODO: We need i18n localised units
     */
    public String getWindUnitString(){
        if(wind.equals(Units.METERS_PER_SECOND))
            return "m/s";
        else if(wind.equals(Units.KILOMETERS_PER_HOUR))
            return "km/h";
        else if (wind.equals(Units.MILES_PER_HOUR))
            return "mph";
        else if(wind.equals(Units.BEAUFORT))
            return "Bft";
        else if (wind.equals(Units.KNOCKS))
            return "kn";
        else
            return "kn";
    }

    /**
     * Gets the string for temperature units
     * @return string with the units for temperature based on user selection
     * TODO: We need i18n localised units
     */
    public String getTemperatureUnitString(){
        return (temp.equals(Units.CELSIUS))? "\u00BAC" : "\u00BAF";
    }

    /**
     * Gets string for waves units
     * @return string with the units for wave height based on user selection
     * TODO: We need i18n localised units
     */
    public String getWaveUnitString(){
        return (waves.equals(Units.FEET))? "ft" : "m";
    }

    /**
     * Gets string for distance units
     * @return string with the units for distance based on user selection
     * TODO: We need i18n localised units
     */
    public String getDistanceUnitString(){
        // Any code other than KILOMETERS is labelled miles.
        return (distance.equals(Units.KILOMETERS))? "km": "mi";
    }

    /**
     * Compares all four unit codes. This object's codes must be non-null.
     */
    @Override
    public boolean equals(Object obj){
        if (!(obj instanceof Units)) {
            return false;
        }
        Units u = (Units) obj;

        return (getDistance().equals(u.getDistance())
                && getWind().equals(u.getWind())
                && getWaves().equals(u.getWaves())
                && getTemp().equals(u.getTemp()));

    }

    @Override
    public int hashCode() {
        return Objects.hash(getDistance(), getWind(), getWaves(), getTemp());
    }


}
