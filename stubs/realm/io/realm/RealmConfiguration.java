// In-memory stand-in for Realm, used because Realm's native library cannot run under Robolectric.
package io.realm;

public class RealmConfiguration {
    private RealmConfiguration() {
    }

    public static class Builder {
        /**
         * Has no effect in this stub, unlike Realm's builder.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
