/*
 * Plain record of one purchase with chained setters. setName also splits a parenthesised sponsor
 * off the name it is given.
 */
package com.prirevia.wisuki.adapter_items;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class PurchaseItem {

    private String sponsor;
    private String business;
    private String sku;
    private String name;
    private DateTime date;

    public String getSponsor() {
        return sponsor;
    }

    public String getBusiness() {
        return business;
    }

    public PurchaseItem setBusiness(String business) {
        this.business = business;
        return this;
    }

    public String getSku() {
        return sku;
    }

    public PurchaseItem setSku(String sku) {
        this.sku = sku;
        return this;
    }

    public String getName() {
        return name;
    }

    public PurchaseItem setName(String name) {
        // Example: "Gold Plan (Surf Club)" sets sponsor to "Surf Club" and name to "Gold Plan".
        // With several parenthesised groups, the last one wins as sponsor; with none, sponsor
        // keeps its earlier value.
        Pattern pattern = Pattern.compile("\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(name);
        while(matcher.find()){
            sponsor = matcher.group(1);
        }
        int i = name.indexOf("(");
        if(i >= 0) {
            // Cuts at the first "(" and also drops the character just before it, which is the
            // space in the example above.
            this.name = name.substring(0, i - 1);
        }else{
            this.name = name;
        }
        return this;
    }

    public DateTime getDate() {
        return date;
    }

    public PurchaseItem setDate(DateTime date) {
        this.date = date;
        return this;
    }
}
