// Stand-in for io.realm.RealmObject (Realm Java): base class of the objects that io.realm.Realm
// keeps in its in-memory store.
package io.realm;

public abstract class RealmObject {

    /** Removes the stored row from its table; the caller holds a write transaction. */
    public static <E extends RealmObject> void deleteFromRealm(E object) {
        synchronized (Realm.LOCK) {
            Realm.remove(object);
        }
    }
}
