/*
 * Answers Robolectric's geocode-by-name requests from the "stations" array of world.json, found
 * under the directory named by the system property standin.data (default stubs/server/data). Each
 * town whose folded name contains the folded, trimmed query becomes an Address with its name,
 * latitude and longitude. At most maxResults addresses go to the listener, in file order, and the
 * bounding-box arguments have no effect on which towns match.
 */
package com.prirevia.wisuki;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's geocoder, which has no service under Robolectric: a place name is looked up among the
 * towns of the stand-in world (its tide stations in stubs/server/data/world.json), accents and case aside.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    @Implementation
    protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
            double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) throws Exception {
        // The file is read again on every call, so a change to world.json shows up on the next
        // lookup.
        JSONArray towns = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data",
                "stubs/server/data"), "world.json")), StandardCharsets.UTF_8)).getJSONArray("stations");
        List<Address> found = new ArrayList<>();
        // The loop stops once maxResults addresses are found, so a maxResults of zero or less
        // gives an empty list.
        for (int i = 0; i < towns.length() && found.size() < maxResults; i++) {
            JSONObject town = towns.getJSONObject(i);
            // A query that is empty after trim matches every town, because every string contains
            // the empty string.
            if (fold(town.getString("name")).contains(fold(name.trim()))) {
                Address address = new Address(Locale.getDefault());
                address.setFeatureName(town.getString("name"));
                address.setLatitude(town.getDouble("lat"));
                address.setLongitude(town.getDouble("lon"));
                found.add(address);
            }
        }
        // The listener is called synchronously on the calling thread, with an empty list when
        // nothing matches.
        listener.onGeocode(found);
    }

    private static String fold(String s) {
        // NFD splits "á" into "a" plus a combining accent, \p{M} drops the accent, and
        // lower-casing in Locale.ROOT avoids locale-specific case rules, so "Cádiz" folds to
        // "cadiz".
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
