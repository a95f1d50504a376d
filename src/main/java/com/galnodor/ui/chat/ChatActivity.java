/*
 * Runs a chat screen whose messages live in a static list that is cached as JSON through the data
 * manager. loadMessages replaces that list from the cache and rebuilds the adapter, and
 * saveMessages writes it back. A local broadcast with CHAT_ACTION triggers a reload or closes the
 * screen. Sending appends the new message to the "chat" array of a Parse object and updates its
 * status when the save completes. onCreate must bind the views and register the receiver before
 * the other methods run, and onDestroy unregisters the receiver.
 */
package com.galnodor.ui.chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mobapps.client.carvip.R;
import com.galnodor.util.AppUtils;
import com.galnodor.util.ParseKeys;
import com.galnodor.services.ServiceListenerChat;
import com.galnodor.ui.BaseActivity;
import com.galnodor.ui.adapter.ChatMessage;
import com.galnodor.ui.adapter.ChatMessagesAdapter;
import com.galnodor.ui.adapter.PrefabMessagesAdapter;
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

public class ChatActivity extends BaseActivity {

    private String name;
    /**
     * Shared by every instance. loadMessages swaps in a new list instead of changing this one, so
     * an adapter built on the old list must be replaced at the same time.
     */
    public static ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

    private ChatMessagesAdapter adapter;
    private RecyclerView messageList;
    private ImageView profileImage;
    private EditText messageInput;
    private TextView titleView;
    private String phoneNumber;
    private String photoUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        Intent thisIntent = getIntent();

        messageList = findViewById(R.id.recyclerview_message_list);
        titleView = findViewById(R.id.tvTitle);
        profileImage = findViewById(R.id.imgProfile);
        messageInput = findViewById(R.id.edittext_message);
        ImageButton sendButton = findViewById(R.id.send_message_chat);
        Button callButton = findViewById(R.id.btCallOnChat);
        Button backButton = findViewById(R.id.btBack);
        RecyclerView prefabMessages = findViewById(R.id.prefabMessages);

        // Any of these extras may be null. A null phone number hides the call button below, and a
        // null photo URL or name is handled in loadProfilePhoto.
        phoneNumber = thisIntent.getStringExtra("telTaxista");
        name = thisIntent.getStringExtra("nome");
        photoUrl = thisIntent.getStringExtra("urlPhoto");


        // Verifica se o usuário está em corrida, se não estiver ele esconde o botão de ligar para taxista
        if (getMobAppsApplication().getDataManager().isIdle() || phoneNumber == null) {
            callButton.setVisibility(View.GONE);
        }


        ServiceListenerChat.processMessages = false;
        // Only CHAT_ACTION broadcasts reach chatReceiver. Unregistering in onDestroy pairs with
        // this call.
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver
                , new IntentFilter(ParseKeys.CHAT_ACTION));


        prefabMessages.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        PrefabMessagesAdapter prefabAdapter = new PrefabMessagesAdapter(this);
        prefabMessages.setAdapter(prefabAdapter);
        prefabAdapter.notifyDataSetChanged();

        // This adapter is short-lived. onResume calls loadMessages, which finds adapter and
        // messageList set and replaces the adapter with one built on the reloaded list.
        adapter = new ChatMessagesAdapter(messages);
        messageList.setAdapter(adapter);


        loadProfilePhoto();

        sendButton.setOnClickListener(sendClickListener);
        callButton.setOnClickListener(callClickListener);
        backButton.setOnClickListener(backClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows messages cached while the screen was hidden. The
        // notification is cancelled by the id R.drawable.ic_notification, so it must have been
        // posted with that same id.
        loadMessages();
        final NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(R.drawable.ic_notification);

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    public void loadMessages() {
        //Obtem str das mensagens salvas na cache
        Gson gson = new Gson();
        // Gson returns null for a null or empty string, and the null check below turns that case
        // into an empty list.
        String cachedMessages = getMobAppsApplication().getDataManager().getChatMessages();

        //Salva as mensagens da cache para o status global
        messages = gson.fromJson(cachedMessages, new TypeToken<ArrayList<ChatMessage>>() {
        }.getType());
        if (messages == null) messages = new ArrayList<ChatMessage>();

        // The guard skips the adapter swap and the scroll if views are not yet bound, but the list
        // and isChatOpen are still updated.
        if (adapter != null && messageList != null) {
            adapter = new ChatMessagesAdapter(messages);
            messageList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            scrollToLatest();

        }
        // True while the screen is started and not finishing; saveMessages sets it back to false.
        ServiceListenerChat.isChatOpen = !isFinishing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public void saveMessages() {
        //Salva as mensagens na cache

        Gson gson = new Gson();
        // The whole list is serialized, including messages still in STATUS_SENDING.
        String mensagensStr = gson.toJson(messages);
        getMobAppsApplication().getDataManager().setChatMessages(mensagensStr);
        ServiceListenerChat.isChatOpen = false;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Save the chat state
        outState.putString("telTaxista", phoneNumber);
        outState.putString("urlPhoto", photoUrl);
        outState.putString("nome", name);
        // The cache is written and isChatOpen is cleared whenever state is saved, even if the
        // screen stays in place.
        saveMessages();
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onStart and before onResume. loadMessages re-reads the cache that
        // onSaveInstanceState wrote through saveMessages.
        phoneNumber = savedInstanceState.getString("telTaxista");
        name = savedInstanceState.getString("nome");
        photoUrl =  savedInstanceState.getString("urlPhoto");
        loadMessages();
        loadProfilePhoto();
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void callDriver() {
        AppUtils.callPhone(this, phoneNumber, 20);
    }

    @Override
    public void onBackPressed() {
        saveMessages();
        // super.onBackPressed is not called. If a TrafficCorrida is already in the task, CLEAR_TOP
        // finishes the activities above it, including this one.
        final Intent cIntent = new Intent(this, TrafficCorrida.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(cIntent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
        super.onDestroy();
    }


    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean close;

            if (action != null) {
                if (action.equals(ParseKeys.CHAT_ACTION)) {
                    // With close true, finish() is called, but loadMessages still runs. Because
                    // isFinishing() is then true, isChatOpen ends up false.
                    if (intent.hasExtra("close")) {
                        close = intent.getBooleanExtra("close", false);
                        if (close) {
                            ChatActivity.this.finish();
                        }
                    }
                    loadMessages();
                }
            }
        }
    };


    public void loadProfilePhoto() {
        // Glide refuses to start a load for a destroyed activity, so a call that arrives late (for
        // example after restore) does nothing instead.
        if (!isFinishing() && !isDestroyed()) {

            if (photoUrl != null){
                Glide.with(this).load(photoUrl).circleCrop().placeholder(R.drawable.photo_perfil).into(profileImage);
            }else{
                // With no URL, the placeholder drawable itself is loaded, so the same circular
                // crop still applies.
                Glide.with(this).load(Integer.valueOf(R.drawable.photo_perfil)).circleCrop().into(profileImage);
            }
            if (name != null) {
                titleView.setText(name);
            }
        }
    }


    private void scrollToLatest() {
        messageList.scrollToPosition(messages.size() - 1);
    }

    public View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The raw text is passed on. sendMessage trims it only for the emptiness check, and
            // the text is stored untrimmed.
            sendMessage(messageInput.getText().toString());
        }
    };
    public View.OnClickListener callClickListener = this::onCallClicked;


    public View.OnClickListener backClickListener = this::onBackClicked;


    public void sendMessage(String message) {

        // Input made only of whitespace, such as "   ", trims to "" and returns without clearing
        // the input field.
        if (TextUtils.isEmpty(message.trim())) {
            return;
        }

        // A null or empty cached chat id leads only to a lookup. The typed message is not added or
        // sent and stays in the input, so a second press sends it once the id has been stored.
        if (getMobAppsApplication().getDataManager().getChatId() == null || getMobAppsApplication().getDataManager().getChatId().equalsIgnoreCase("")) {
            // No chat id cached yet: fetch the passenger's chat table and store its id

            ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.PASSENGER_CLASS);
            query.selectKeys(Collections.singletonList("chat"));

            // The client id is used as the object id. selectKeys limits the fetched fields to
            // "chat", and a failure or a missing chat pointer leaves the chat id unset.
            query.getInBackground(getMobAppsApplication().getDataManager().getClientId(), (object, e) -> {
                if (e == null) {
                    if (object != null) {
                        ParseObject chatTable = object.getParseObject(ParseKeys.CHAT_KEY);
                        if (chatTable != null) {
                            getMobAppsApplication().getDataManager().setChatId(chatTable.getObjectId());

                        }
                    }
                }
            });

            return;
        } else {
            // The message is added at once with STATUS_SENDING and shown by the notify call below,
            // before the save finishes.
            ChatMessage m = new ChatMessage(getMobAppsApplication().getDataManager().getUserId(), message, true, Calendar.getInstance());
            m.setStatus(ChatMessage.STATUS_SENDING);
            messages.add(m);
            ParseObject chatTable = ParseObject.createWithoutData(ParseKeys.CHAT_CLASS, getMobAppsApplication().getDataManager().getChatId());

            // The object is created without fetching its data, and add appends one map to its
            // "chat" array, so the save sends only this appended entry.
            chatTable.add("chat", messageToMap(m));

            chatTable.saveInBackground(e -> {
                if (e == null) {
                    // The status becomes 1 only when the save succeeds. After a failed save the
                    // message keeps STATUS_SENDING.
                    m.setStatus(1);
                    adapter.notifyDataSetChanged();
                    scrollToLatest();
                }
            });

            adapter.notifyDataSetChanged();
            scrollToLatest();
            messageInput.setText("");
        }
    }

    private HashMap messageToMap(ChatMessage message) {
        HashMap<String, Object> valuesMessage = new HashMap<>();
        valuesMessage.put("passageiro", message.getSenderId());
        valuesMessage.put("mensagem", message.getText());
        // Both time and idMessage hold the same value: the message time as a millisecond count in
        // decimal text.
        valuesMessage.put("time", Long.toString(message.getTime().getTimeInMillis()));
        valuesMessage.put("idMessage", Long.toString(message.getTime().getTimeInMillis()));
        return valuesMessage;
    }

    /**
     * Click listeners for the button actions
     */

    private void onCallClicked(View view) {
        callDriver();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

}
