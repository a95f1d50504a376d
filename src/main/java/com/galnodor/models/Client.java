/*
 * Parse subclass for the client row, with typed access to a few of its fields. registerToken
 * copies AppCore's push token into the row and saves it in the background, but only once a token
 * is known.
 */
package com.galnodor.models;

import com.galnodor.core.AppCore;
import com.galnodor.util.ParseKeys;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Arrays;
import java.util.List;

/**
 * The passenger's row on the server (class "Cliente", ParseKeys.CLIENT_CLASS), linked to its Parse
 * user by the field "user".
 */
@ParseClassName("Cliente")
public class Client extends ParseObject {

    /**
     * Saves the device's push token on the client's row, so the backend can reach this device.
     */
    public void registerToken() {
        // With no token yet nothing is written, so any token already stored on the row stays.
        if (AppCore.INSTANCE.getToken() != null) {
            put("pushToken", AppCore.INSTANCE.getToken());
            // Saved without waiting; a failure is not reported back to the caller.
            saveInBackground();
        }
    }

    public String getCpf() {
        return getString(ParseKeys.CLIENT_CPF);
    }

    public void setCpf(String cpf) {
        put(ParseKeys.CLIENT_CPF, cpf);
    }

    /** The payment gateway that keeps the client's cards ("paggi"...), null when none is set. */
    public String getPaymentGateway() {
        return getString("gateway");
    }

    /** The region picked at sign-up (a city's id), kept under "STATE_KEY_ID" until registered. */
    public String getStateId() {
        return getString("STATE_KEY_ID");
    }

    /** The genders a client can give on the profile, as stored and shown. */
    public static List<String> genders() {
        // Returns a fixed-size list on each call, so adding to it throws.
        return Arrays.asList("Feminino", "Masculino", "Outro");
    }
}
