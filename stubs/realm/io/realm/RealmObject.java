// In-memory stand-in for Realm, used because Realm's native library cannot run under Robolectric.
package io.realm;

public abstract class RealmObject {
    /**
     * Needs no write transaction here, unlike Realm, which throws outside one.
     */
    public final void deleteFromRealm() {
        Realm.remove(this);
    }
}
