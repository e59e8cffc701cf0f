// Stand-in for io.realm.RealmObject (Realm Java): base class of the objects that io.realm.Realm
// keeps in its in-memory store.
package io.realm;

public abstract class RealmObject {
}
