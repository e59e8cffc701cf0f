// Stand-in for io.realm.RealmChangeListener (Realm Java): told after a write transaction is
// committed.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
