// In-memory stand-in for Realm, used because Realm's native library cannot run under Robolectric.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps copied objects in one static per-class map, unlike Realm's file-backed store, and
 * transactions and close do nothing here.
 */
public class Realm {
    // One insertion-ordered list of objects per model class, shared by every instance for the process.
    private static final Map<Class<?>, List<Object>> STORE = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm() {
    }

    /**
     * Empty here, unlike Realm, whose init also sets a default configuration, so
     * getDefaultInstance throws until setDefaultConfiguration is called.
     */
    public static synchronized void init(Context context) {
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void cancelTransaction() {
    }

    public void close() {
    }

    public <E> E copyToRealm(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        synchronized (STORE) {
            STORE.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
        }
        return object;
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            // Runs synchronously on the calling thread, unlike Realm, which runs it on a
            // background thread.
            transaction.execute(this);
        } catch (Throwable error) {
            if (onError != null) {
                mainHandler.post(() -> onError.onError(error));
            }
            return;
        }
        if (onSuccess != null) {
            mainHandler.post(onSuccess::onSuccess);
        }
    }

    // Snapshot of the stored objects of one class, in insertion order.
    static List<Object> objectsOf(Class<?> clazz) {
        synchronized (STORE) {
            List<Object> objects = STORE.get(clazz);
            return objects == null ? new ArrayList<>() : new ArrayList<>(objects);
        }
    }

    // Removes this exact instance (by identity) from the store.
    static void remove(Object object) {
        synchronized (STORE) {
            List<Object> objects = STORE.get(object.getClass());
            if (objects != null) {
                objects.removeIf(stored -> stored == object);
            }
        }
    }
}
