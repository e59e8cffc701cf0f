// Stand-in for io.realm.RealmConfiguration (Realm Java). The in-memory store has one schema and
// no files, so the configuration holds nothing.
package io.realm;

public class RealmConfiguration {

    private RealmConfiguration() {
    }

    public static class Builder {

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
