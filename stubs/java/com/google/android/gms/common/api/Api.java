/*
 * Stand-in for Google Play services (not available here): the members this app calls, under their
 * real names, doing the work plainly on this device. See the README.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
