/*
 * Two counters are changed through increment and reset methods, and each change pushes the new
 * values to all three listener sets in order: sum, private, news. Subscribing does not deliver the
 * current count; a new subscriber hears nothing until the next change, and the getters give the
 * current values.
 */
package com.prirevia.wisuki.community.util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Unread private notifications and news, shared by the whole app. Subscribers are told each new
 * count: private, news, or their sum. They are held weakly, so a badge that is gone drops out.
 */
public class WisukiNotificationManager {

    private static WisukiNotificationManager sInstance;

    private int mPrivateNotifications;
    private int mNewsNotifications;

    /**
     * Adding the same listener twice keeps one entry; a listener referenced nowhere else can be
     * collected and is then no longer called, so subscribers must keep their own reference.
     */
    private final Set<NotificationsCountListener> mListeners = newWeakSet();
    private final Set<NotificationsCountListener> mPrivateListeners = newWeakSet();
    private final Set<NotificationsCountListener> mNewsListeners = newWeakSet();

    public interface NotificationsCountListener {
        void onNewNotificationsCount(int count);
    }

    public static synchronized WisukiNotificationManager getInstance() {
        if (sInstance == null) {
            sInstance = new WisukiNotificationManager();
        }
        return sInstance;
    }

    private static Set<NotificationsCountListener> newWeakSet() {
        // newSetFromMap stores Boolean.TRUE as every value; only the weakly held keys matter.
        return Collections.newSetFromMap(new WeakHashMap<NotificationsCountListener, Boolean>());
    }

    public void incrementPrivateNotifications(int count) {
        // count is added as given with no range check, so a negative value lowers the counter.
        mPrivateNotifications += count;
        notifyListeners();
    }

    public void incrementNewsNotifications(int count) {
        mNewsNotifications += count;
        notifyListeners();
    }

    public void resetPrivateNotifications() {
        mPrivateNotifications = 0;
        notifyListeners();
    }

    public void resetNewsNotifications() {
        mNewsNotifications = 0;
        notifyListeners();
    }

    /**
     * Both counters are cleared before a single notification, so listeners get one update rather
     * than two.
     */
    public void reset() {
        mPrivateNotifications = 0;
        mNewsNotifications = 0;
        notifyListeners();
    }

    public boolean hasNewsNotifications() {
        return mNewsNotifications > 0;
    }

    /**
     * Example: 3 private and 2 news give 5, the value sent to general subscribers.
     */
    public int getCurrentPendingNotifications() {
        return mPrivateNotifications + mNewsNotifications;
    }

    public int getCurrentPrivateNotifications() {
        return mPrivateNotifications;
    }

    public int getCurrentNewsNotifications() {
        return mNewsNotifications;
    }

    public void subscribeToNotifications(NotificationsCountListener listener) {
        mListeners.add(listener);
    }

    public void subscribeToPrivateNotifications(NotificationsCountListener listener) {
        mPrivateListeners.add(listener);
    }

    public void subscribeToNewsNotifications(NotificationsCountListener listener) {
        mNewsListeners.add(listener);
    }

    /**
     * A listener registered in several sets is called once per set, each time with that set's
     * value.
     */
    private void notifyListeners() {
        for (NotificationsCountListener listener : mListeners) {
            listener.onNewNotificationsCount(getCurrentPendingNotifications());
        }
        for (NotificationsCountListener listener : mPrivateListeners) {
            listener.onNewNotificationsCount(mPrivateNotifications);
        }
        for (NotificationsCountListener listener : mNewsListeners) {
            listener.onNewNotificationsCount(mNewsNotifications);
        }
    }
}
