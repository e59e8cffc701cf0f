package com.prirevia.wisuki.singletons;

import android.content.Context;

import com.prirevia.wisuki.community.models.realm_objects.UserNotifications;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Utility class to deal with Realm management
 */
public class RealmUtils {

    /**
     * Holds the instance most recently returned by buildDatabase. It is overwritten on every call.
     */
    private static Realm sRealm;

    /**
     * Builds database and clears older version data if migration is needed
     * @param context application context
     * @return the Realm instance
     */
    public synchronized static Realm buildDatabase(Context context) {
        // A schema change deletes the local database instead of migrating it, so stored data is
        // lost.
        return sRealm = Realm.getInstance(new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build());
    }

    /**
     * Clears realm database from info related to UserNotifications
     * @param context application context
     */
    public static void clearDatabase(Context context) {
        // Any failure is only logged. The caller gets no signal, and the delete may not have
        // happened.
        try {
            Realm realm = RealmUtils.buildDatabase(context);
            realm.beginTransaction();
            realm.delete(UserNotifications.class);
            realm.commitTransaction();
            realm.close();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Returns an ArrayList slice of the RealmResults set.
     *
     * @param realmResults The RealmResults that is sliced
     * @param startIndex Slice initial index
     * @param maxSize Slice maximum number of items
     * @param <T> Generic Type
     * @return An ArrayList with the sliced RealmResults
     */
    public static <T extends RealmObject> ArrayList<T> slice(RealmResults<T> realmResults, int startIndex, int maxSize) {
        ArrayList<T> arrayList = new ArrayList<>();

        // Indices at or past size are skipped, so the result may be shorter than maxSize. It is
        // empty when startIndex >= size. For example, size 5, start 3, max 4 returns items 3 and
        // 4.
        for (int index = startIndex; index < startIndex + maxSize; index++) {
            if(index < realmResults.size()) {
                arrayList.add(realmResults.get(index));
            }
        }

        return arrayList;
    }

}
