package com.google.firebase.iid;

/** Stand-in for Firebase's InstanceIdResult (Firebase can't run here): the messaging token of this device. */
public interface InstanceIdResult {
    String getToken();
}
