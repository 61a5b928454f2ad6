package com.shawnlin.preferencesmanager;

public final class R {
    private R() {
    }

    /**
     * Handle String resources
     */
    public static final class string {
        public static final int app_name = 0x7f0e0023;

        private string() {

        }
    }
}
