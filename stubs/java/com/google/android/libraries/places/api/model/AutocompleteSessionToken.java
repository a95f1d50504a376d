package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/** Stand-in for the Places SDK's AutocompleteSessionToken (Google Places can't run here): a random id, Parcelable so it survives saved instance state; it is not sent to the server. */
public final class AutocompleteSessionToken implements Parcelable {
    private final String id;

    private AutocompleteSessionToken(String id) {
        this.id = id;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    public static final Creator<AutocompleteSessionToken> CREATOR = new Creator<AutocompleteSessionToken>() {
        @Override
        public AutocompleteSessionToken createFromParcel(Parcel source) {
            return new AutocompleteSessionToken(source.readString());
        }

        @Override
        public AutocompleteSessionToken[] newArray(int size) {
            return new AutocompleteSessionToken[size];
        }
    };

    @Override
    public String toString() {
        return id;
    }
}
