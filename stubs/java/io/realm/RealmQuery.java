// Stand-in for io.realm.RealmQuery (Realm Java): equality filters and one sort over the rows of
// one class in the in-memory store of io.realm.Realm.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> mClass;
    private final List<Field> mFilterFields = new ArrayList<>();
    private final List<Object> mFilterValues = new ArrayList<>();
    private Field mSortField;
    private Sort mSortOrder;

    RealmQuery(Class<E> clazz) {
        mClass = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return filter(fieldName, value);
    }

    private RealmQuery<E> filter(String fieldName, Object value) {
        // A field name with a dot, such as a field of a linked object, throws
        // IllegalArgumentException here, unlike Realm Java, which follows the link.
        mFilterFields.add(Realm.field(mClass, fieldName));
        mFilterValues.add(value);
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        mSortField = Realm.field(mClass, fieldName);
        mSortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The matching rows now, in store order or sorted. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    List<E> run() {
        List<E> rows = new ArrayList<>();
        synchronized (Realm.LOCK) {
            for (RealmObject row : Realm.table(mClass)) {
                boolean match = true;
                for (int i = 0; i < mFilterFields.size() && match; i++) {
                    match = Objects.equals(Realm.read(mFilterFields.get(i), row), mFilterValues.get(i));
                }
                if (match) {
                    rows.add((E) row);
                }
            }
        }
        if (mSortField != null) {
            Collections.sort(rows, (a, b) -> {
                Comparable x = (Comparable) Realm.read(mSortField, a);
                Comparable y = (Comparable) Realm.read(mSortField, b);
                int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                return mSortOrder == Sort.DESCENDING ? -order : order;
            });
        }
        return rows;
    }
}
