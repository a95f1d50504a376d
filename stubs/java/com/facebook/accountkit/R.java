package com.facebook.accountkit;

/**
 * Stand-in for the resource class of Facebook's Account Kit (a discontinued library no registry
 * serves): the screens only take the id of their toolbar from it, which is the app's own.
 */
public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int toolbar = com.mobapps.client.carvip.R.id.toolbar;
    }
}
