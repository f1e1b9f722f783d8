package com.zalrevio.core.utils;

/**
 * Answers of a permission request made through BaseCordovaPlugin.requestPermission.
 */
public final class PermissionRequester {

    private PermissionRequester() {
    }

    public abstract static class Callback {

        public abstract void granted();

        /**
         * @param permissions the permissions that were not granted
         */
        public void denied(String[] permissions) {
        }
    }
}
