/*
 * Builds, in its constructor, a signed-in client with an accepted ride saved on the backend, and
 * sets the local session as the confirm screen leaves it once a driver accepts. The order matters:
 * the config refresh must report realTimeActive before the ride is saved, and the session's ride
 * id can only be set after save() has assigned the objectId. publish then sends messages on that
 * ride's topic, so tests can act as the driver's app.
 */
package com.galnodor.ui.ride;

import com.galnodor.Await;
import com.galnodor.HomeBackend;
import com.galnodor.MobAppsApplication;
import com.galnodor.data.PreferenceManager;
import com.galnodor.data.RideStatusRefs;
import com.galnodor.models.Client;
import com.galnodor.models.Ride;
import com.galnodor.util.ParseKeys;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * A signed-in client whose ride a driver accepted, on the running backend: the seeded driver
 * (Taxista drvCarvip01, at Luz) comes to pick him up at MASP to go to the Ibirapuera park.
 */
public final class RideFixture {
    public static final String DRIVER_ID = "drvCarvip01";
    /**
     * Same coordinates as the origin and destination that ConfirmarActivityTest.openConfirm uses.
     */
    public static final ParseGeoPoint ORIGIN = new ParseGeoPoint(-23.561414, -46.655881);
    public static final ParseGeoPoint DESTINATION = new ParseGeoPoint(-23.587416, -46.657634);

    public final MobAppsApplication app = (MobAppsApplication) RuntimeEnvironment.getApplication();
    /**
     * The app's data manager, typed as PreferenceManager; the ride, meeting and status fields are
     * written here.
     */
    public final PreferenceManager session = app.getDataManager();
    public final Client client;
    public final Ride ride = new Ride();

    public RideFixture() throws Exception {
        client = HomeBackend.signedInClient();
        session.setUserId(ParseUser.getCurrentUser().getObjectId());
        app.getConfig().refresh();
        // Blocks until the refreshed config reports realTimeActive.
        Await.until(() -> app.getConfig().realTimeActive);

        ride.put(ParseKeys.RACE_CLIENT, client);
        ride.put(ParseKeys.RIDE_DRIVER, ParseObject.createWithoutData("Taxista", DRIVER_ID));
        ride.put(ParseKeys.RIDE_STATUS, RideStatusRefs.getAcceptedStatus());
        ride.put(ParseKeys.ORIGIN_LOCATION, ORIGIN);
        // Destinations are stored as an array of [latitude, longitude] pairs; here there is just
        // one pair.
        ride.put(ParseKeys.RACE_DESTINATIONS, new JSONArray().put(new JSONArray().put(DESTINATION.getLatitude()).put(DESTINATION.getLongitude())));
        ride.put(ParseKeys.RACE_DESTINATION_NAME, "Parque Ibirapuera");
        ride.put("total", 23.5);
        ride.save();
        // as the confirm screen leaves the session once a driver accepted
        session.setRaceId(ride.getObjectId());
        session.setMeetingRequest(true);
        session.setRaceStatus(RideStatusRefs.ACCEPTED);
    }

    /** Publishes a message of the driver's app on the ride's routing key, as the driver's app does. */
    public void publish(String json) throws Exception {
        // Opens a new connection for each message; try-with-resources closes both the channel and
        // the connection.
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setUsername("client");
        factory.setPassword("client");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // Publishes on the amq.topic exchange, with the ride's objectId plus the app suffix as
            // the routing key, no message properties, and a UTF-8 body.
            channel.basicPublish("amq.topic", ride.getObjectId() + "carvip", null, json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
