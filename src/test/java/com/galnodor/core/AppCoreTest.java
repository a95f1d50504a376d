package com.galnodor.core;

import static org.junit.Assert.assertEquals;

import com.galnodor.Await;
import com.galnodor.models.Client;
import com.parse.ParseUser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    private static Presenter.Error sessionStatus() {
        Presenter.Error[] status = new Presenter.Error[1];
        new Presenter().requestSessionStatus(s -> {
            status[0] = s;
            return kotlin.Unit.INSTANCE;
        });
        Await.until(() -> status[0] != null);
        return status[0];
    }

    @Test
    public void aValidSessionLoadsTheClientAndARevokedOneIsInvalid() throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername("user-" + UUID.randomUUID());
        user.setPassword("secret");
        user.signUp();
        Client client = new Client();
        client.put("user", user);
        client.save();

        assertEquals(Presenter.Error.SUCCESS, sessionStatus());
        AppCore.INSTANCE.refreshSession();
        assertEquals(client.getObjectId(), AppCore.INSTANCE.getClient().getObjectId());

        // the session ends on the server, as when the user logs out elsewhere
        HttpURLConnection logout = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", "carvip-app");
        logout.setRequestProperty("X-Parse-Client-Key", "carvip-client");
        logout.setRequestProperty("X-Parse-Session-Token", user.getSessionToken());
        assertEquals(200, logout.getResponseCode());

        assertEquals(Presenter.Error.INVALID_SESSION_TOKEN, sessionStatus());
    }
}
