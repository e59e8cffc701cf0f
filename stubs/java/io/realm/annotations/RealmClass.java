// Stand-in for io.realm.annotations.RealmClass (Realm Java): a marker; the in-memory store
// of io.realm.Realm keeps any RealmObject subclass.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
}
