/*
 * Chooses a migrator from the bundle version alone: 109 or below gets Migrator109, above 111
 * Migrator111, exactly 111 Migrator110, and exactly 110 the base Migrator.
 */
package com.zalrivio.android.client.Migrator;

public class DataMigrator {
    public static Migrator getMigrator(int bundleVersion, int fileVersion, int migratedVersion) {
        Migrator migrator;
        if (bundleVersion <= 109) {
            migrator = new Migrator109(bundleVersion, fileVersion);
        } else if (bundleVersion > 111) {
        	migrator = new Migrator111(bundleVersion, fileVersion);
        } else if (bundleVersion > 110) {
        	migrator = new Migrator110(bundleVersion, fileVersion);
        } else {          
        	migrator = new Migrator(bundleVersion, fileVersion);
        }
        return migrator;
    }
}
