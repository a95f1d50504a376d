/*
 * Tests session handling against a live Parse server. A freshly signed-up user's session reports
 * SUCCESS, and refreshSession then loads that user's client row. Once the server logs the session
 * out, the status becomes INVALID_SESSION_TOKEN.
 */
package com.galnodor.core;

import static org.junit.Assert.assertEquals;

import com.galnodor.Await;
import com.galnodor.HomeBackend;
import com.galnodor.models.Client;
import com.parse.ParseUser;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    /**
     * Turns the callback into a return value: the lambda stores the status in a one-element array,
     * and Await runs the looper until the status arrives.
     */
    private static Presenter.Error sessionStatus() {
        Presenter.Error[] status = new Presenter.Error[1];
        new Presenter().requestSessionStatus(s -> {
            status[0] = s;
            // The callback is a Kotlin function returning Unit, so the Java lambda must return
            // Unit.INSTANCE.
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
        // The loaded client must be the very row saved above for this user.
        assertEquals(client.getObjectId(), AppCore.INSTANCE.getInstance().getObjectId());

        // the session ends on the server, as when the user logs out elsewhere
        assertEquals(200, HomeBackend.logoutOnServer(user.getSessionToken()));

        assertEquals(Presenter.Error.INVALID_SESSION_TOKEN, sessionStatus());
    }
}
