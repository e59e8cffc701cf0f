// Stand-in for io.realm.Realm (Realm Java; its native library cannot load on this machine).
// A small in-memory object store shared by the whole process: copyToRealmOrUpdate upserts a copy
// by @PrimaryKey (linked RealmObjects too), the copies it returns are the stored rows, queries read
// them live, and each commit tells the change listeners on the main looper.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Realm {

    static final Object LOCK = new Object();
    private static final Map<Class<?>, List<RealmObject>> TABLES = new HashMap<>();
    private static final Set<RealmResults<?>> WATCHED = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Bumped on every change, so live results know when to run their query again. */
    static int sVersion;

    private boolean mInTransaction;
    private boolean mClosed;

    private Realm() {
    }

    /** The application's set-up call; the in-memory store needs no files. */
    public static void init(Context context) {
    }

    /**
     * The configuration is ignored, and each call makes a new instance over the one process-wide
     * store, unlike Realm Java, which opens the database file that the configuration describes.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm();
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (mInTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        mInTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        mInTransaction = false;
        List<RealmResults<?>> watched;
        synchronized (LOCK) {
            sVersion++;
            watched = new ArrayList<>(WATCHED);
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (RealmResults<?> results : watched) {
            main.post(results::notifyListeners);
        }
    }

    /** Runs the transaction later on the main looper and commits it. */
    public void executeTransactionAsync(final Transaction transaction) {
        checkOpen();
        // The transaction runs on the main looper, not on a background thread as it does in Realm
        // Java, so the caller's code goes on before the transaction starts.
        new Handler(Looper.getMainLooper()).post(() -> {
            Realm realm = new Realm();
            realm.beginTransaction();
            try {
                transaction.execute(realm);
                realm.commitTransaction();
            } catch (RuntimeException e) {
                // The rows the failed transaction already stored stay in the store, because
                // nothing is rolled back here, unlike Realm Java, which cancels the transaction
                // and discards its changes.
                realm.mInTransaction = false;
                Log.e("Realm", "Async transaction failed", e);
            }
        });
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        synchronized (LOCK) {
            return upsert(object);
        }
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkInTransaction();
        List<E> stored = new ArrayList<>();
        synchronized (LOCK) {
            for (E object : objects) {
                stored.add(upsert(object));
            }
        }
        return stored;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        synchronized (LOCK) {
            table(clazz).clear();
            sVersion++;
        }
    }

    public void close() {
        mClosed = true;
    }

    public boolean isClosed() {
        return mClosed;
    }

    private void checkOpen() {
        if (mClosed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!mInTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    // --- the store (callers hold LOCK) ---

    static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = TABLES.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            TABLES.put(clazz, table);
        }
        return table;
    }

    static void remove(RealmObject row) {
        List<RealmObject> table = table(row.getClass());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == row) {
                table.remove(i);
                sVersion++;
                return;
            }
        }
    }

    static void watch(RealmResults<?> results, boolean watched) {
        synchronized (LOCK) {
            if (watched) {
                WATCHED.add(results);
            } else {
                WATCHED.remove(results);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E upsert(E object) {
        List<RealmObject> table = table(object.getClass());
        for (RealmObject row : table) {
            if (row == object) {
                return object;
            }
        }
        E stored = null;
        Field key = primaryKey(object.getClass());
        // A class with no @PrimaryKey field gets a new row on every call, unlike Realm Java, which
        // throws IllegalArgumentException for such a class.
        if (key != null) {
            Object id = read(key, object);
            for (RealmObject row : table) {
                if (Objects.equals(read(key, row), id)) {
                    stored = (E) row;
                }
            }
        }
        try {
            if (stored == null) {
                stored = (E) object.getClass().getDeclaredConstructor().newInstance();
                table.add(stored);
            }
            for (Field field : fields(object.getClass())) {
                Object value = field.get(object);
                field.set(stored, value instanceof RealmObject ? upsert((RealmObject) value) : value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot store " + object.getClass(), e);
        }
        sVersion++;
        return stored;
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
