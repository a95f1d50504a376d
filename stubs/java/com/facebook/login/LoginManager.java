/*
 * logOut here clears no access token, unlike Facebook's.
 */
package com.facebook.login;

/** Stand-in for Facebook's LoginManager: Facebook login is a sign-in service, not rebuilt here, so there is no session to end. */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Does nothing: no Facebook session is ever opened here. */
    public void logOut() {
    }
}
