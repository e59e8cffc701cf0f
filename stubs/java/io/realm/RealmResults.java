// Stand-in for io.realm.RealmResults (Realm Java): the live result of a RealmQuery. It runs the
// query again after each change to the in-memory store, and its change listeners are told after
// each commit.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> mQuery;
    private final List<RealmChangeListener<RealmResults<E>>> mListeners = new ArrayList<>();
    private List<E> mRows;
    private int mVersion;

    RealmResults(RealmQuery<E> query) {
        mQuery = query;
    }

    private List<E> rows() {
        synchronized (Realm.LOCK) {
            if (mRows == null || mVersion != Realm.sVersion) {
                mRows = mQuery.run();
                mVersion = Realm.sVersion;
            }
            return mRows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        mListeners.add(listener);
        Realm.watch(this, true);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        mListeners.remove(listener);
        Realm.watch(this, !mListeners.isEmpty());
    }

    public void removeAllChangeListeners() {
        mListeners.clear();
        Realm.watch(this, false);
    }

    void notifyListeners() {
        for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(mListeners)) {
            if (mListeners.contains(listener)) {
                listener.onChange(this);
            }
        }
    }
}
