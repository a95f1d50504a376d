/*
 * Checks the ride chat from end to end. It opens the ride screen for a fixture ride, taps its chat
 * button and builds the chat screen from the intent that button started. A typed message is stored
 * in the ride's chat row on the server, and a driver message published through the fixture shows
 * as the last row. Once the chat is stopped, each further driver message raises one notification.
 */
package com.galnodor.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnodor.Await;
import com.galnodor.services.realtime.RealTimeService;
import com.galnodor.ui.ride.RideFixture;
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida;
import com.galnodor.util.ParseKeys;
import com.mobapps.client.carvip.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Text of the last adapter row, or null while that row has no view holder yet, so pollers keep
     * waiting until it is laid out.
     */
    private static String lastMessageShown(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.recyclerview_message_list);
        RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        return last == null ? null : ((TextView) last.itemView.findViewById(R.id.messageText)).getText().toString();
    }

    @Test
    public void aMessageGoesToTheDriverAndHisAnswerIsShown() throws Exception {
        RideFixture fixture = new RideFixture();
        ActivityController<TrafficCorrida> ride = Robolectric.buildActivity(TrafficCorrida.class,
                new Intent().putExtra("idCorrida", fixture.ride.getObjectId())).setup();
        // Waits until the realtime service holds the binding keyed by this ride's id before
        // opening the chat.
        Await.until(() -> RealTimeService.Companion.getInstance().checkBindKey(fixture.ride.getObjectId() + "carvip"));
        ride.get().findViewById(R.id.btChat).performClick();
        Intent open = shadowOf(ride.get()).getNextStartedActivity();
        assertEquals("João da Silva", open.getStringExtra("nome"));
        ActivityController<ChatActivity> chatScreen = Robolectric.buildActivity(ChatActivity.class, open).setup();
        ChatActivity chat = chatScreen.get();

        ((EditText) chat.findViewById(R.id.edittext_message)).setText("Estou na portaria");
        chat.findViewById(R.id.send_message_chat).performClick(); // the first send finds the client's chat
        Await.until(() -> fixture.session.getChatId() != null);
        // Sent again now that the chat is known; the single message must then reach status 1.
        chat.findViewById(R.id.send_message_chat).performClick();
        Await.until(() -> ChatActivity.messages.size() == 1 && ChatActivity.messages.get(0).getStatus() == 1);
        // The stored row keeps its messages as a list of maps under "chat", each with its text
        // under "mensagem".
        ParseObject stored = ParseQuery.getQuery(ParseKeys.CHAT_CLASS).get(fixture.session.getChatId());
        List<Map<String, Object>> sent = stored.getList("chat");
        assertEquals("Estou na portaria", sent.get(0).get("mensagem"));

        fixture.publish("{\"type\":\"chat\",\"motorista\":\"" + RideFixture.DRIVER_ID + "\",\"mensagem\":\"Já chego\"}");
        Await.until(() -> "Já chego".equals(lastMessageShown(chat)));
        // The driver's message is the second entry and is not marked as the user's own.
        assertFalse(ChatActivity.messages.get(1).isMine());

        // the chat goes to the background as Android stops it: each message of the driver is notified
        chatScreen.pause().stop().saveInstanceState(new Bundle());
        NotificationManager notifications = chat.getSystemService(NotificationManager.class);
        for (String text : new String[] {"Cheguei", "Estou em frente"}) {
            // Cleared before each publish, so a count of one means that message alone raised a
            // notification.
            notifications.cancelAll();
            fixture.publish("{\"type\":\"chat\",\"motorista\":\"" + RideFixture.DRIVER_ID + "\",\"mensagem\":\"" + text + "\"}");
            Await.until(() -> shadowOf(notifications).size() == 1);
        }
        // Takes the ride screen through pause, stop and destroy at the end of the test.
        ride.pause().stop().destroy();
    }
}
