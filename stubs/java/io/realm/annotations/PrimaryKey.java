// Stand-in for io.realm.annotations.PrimaryKey (Realm Java): marks the field the in-memory store
// of io.realm.Realm uses to upsert rows.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
