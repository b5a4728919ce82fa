package com.rallalin.ireap;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: AppDatabase is a process-wide singleton, but Robolectric gives every test a fresh
 * application and data folder. Call reset() in @Before and @After so that each test opens its own
 * database and the previous connection is closed.
 */
public final class CoreTestDatabase {

    private CoreTestDatabase() {
    }

    public static void reset() {
        AppDatabase db = ReflectionHelpers.getStaticField(AppDatabase.class, "instance");
        if (db != null) {
            db.getWritableDatabase().close();
        }
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
    }
}
