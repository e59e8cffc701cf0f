/*
 * Holds a sponsorship read from a JSON object: an id, a business name, an expiration, a show flag,
 * a product name and a product period. The JSON constructor converts the expiration from seconds
 * to milliseconds, and getExpiration turns the stored milliseconds into a Joda DateTime. Two
 * sponsorships are equal when their ids and expiration instants match, and hashCode is built from
 * the same two fields.
 */
package com.prirevia.wisuki.objects;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class Sponsorship{

    private int id;
    /**
     * Milliseconds since the epoch. getExpiration wraps this value, so setExpiration must also be
     * given milliseconds.
     */
    private long expiration;
    private String businessName;
    private boolean showSponsorship;
    private String productName;
    private int productPeriod;
    public static final String SPONSORSHIP_TAG = "sponsorship";
    public static final String SPONSORSHIP_ID_TAG = "sponsorship_id";
    public static final String BUSINESS_NAME_TAG = "business_name";
    public static final String EXPIRATION_TAG = "expiration";
    public static final String PRODUCT_TAG = "product";
    public static final String SHOW_SPONSORSHIP_TAG = "show_sponsorship";
    public static final String PRODUCT_NAME_TAG = "product_name";
    public static final String PRODUCT_PERIOD_TAG = "product_period";


    public Sponsorship(){
    }

    /**
     * Every key is read with a throwing getter, so a missing or mistyped key raises JSONException
     * and the object is left partly set.
     */
    public Sponsorship(JSONObject spots) throws JSONException{
        setId(spots.getInt(SPONSORSHIP_ID_TAG));
        setBusinessName(spots.getString(BUSINESS_NAME_TAG));
        // The value arrives in seconds, so 90 becomes 90000 ms. The multiply uses long arithmetic,
        // so it cannot wrap around int.
        setExpiration(spots.getLong(EXPIRATION_TAG) * 1000L);
        // Only the value 1 gives true. A value of 0 or 2 gives false.
        setShowSponsorship(spots.getInt(SHOW_SPONSORSHIP_TAG) == 1);
        setProductName(spots.getString(PRODUCT_NAME_TAG));
        setProductPeriod(spots.getInt(PRODUCT_PERIOD_TAG));
    }

    public int getId() {
        return id;
    }

    public DateTime getExpiration() {
        // Builds a new DateTime on every call, in the default time zone.
        return new DateTime(expiration);
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public int getProductPeriod() {
        return productPeriod;
    }

    public void setProductPeriod(int productPeriod) {
        this.productPeriod = productPeriod;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public boolean isShowSponsorship() {
        return showSponsorship;
    }

    public void setShowSponsorship(boolean showSponsorship) {
        this.showSponsorship = showSponsorship;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Sponsorships can be equal only if both id and expiration match.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Sponsorship)) {
            return false;
        }
        Sponsorship sponsorship = (Sponsorship) o;
        // Both DateTimes come from getExpiration in the same default zone, so this comparison
        // comes down to equal milliseconds.
        return (this.getId() == sponsorship.getId() && this.getExpiration().equals(sponsorship.getExpiration()));
    }

    @Override
    public int hashCode() {
        // Folds the long expiration the way Long.hashCode does, so equal ids and milliseconds give
        // equal hashes. For example, id 2 with expiration 5 gives 31 * 2 + 5 = 67.
        return 31 * id + (int) (expiration ^ (expiration >>> 32));
    }
}
