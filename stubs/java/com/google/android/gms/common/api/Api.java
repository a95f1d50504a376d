package com.google.android.gms.common.api;

/** Stand-in for Play services' Api (Play services can't run here): a named token passed to GoogleApiClient.Builder.addApi. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
