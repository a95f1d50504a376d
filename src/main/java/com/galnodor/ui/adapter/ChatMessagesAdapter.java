/*
 * Binds a list of ChatMessage objects into RecyclerView rows inflated from chat_message_item. Each
 * bind aligns the row and colours the bubble by whether the message is the passenger's own, then
 * fills in the text and a time line. The list is held by reference, not copied, so whoever adds to
 * it must notify the adapter before new rows appear.
 */
package com.galnodor.ui.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mobapps.client.carvip.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The chat's messages: the passenger's on the right, the driver's on the left, each with its time,
 * or "sending" while the server hasn't stored it.
 */
public class ChatMessagesAdapter extends RecyclerView.Adapter<ChatMessagesAdapter.MessageHolder> {

    private final ArrayList<ChatMessage> messages;
    /**
     * One formatter shared by every bind, with 24-hour hours and minutes, so a message sent at
     * 9:05 PM shows as 21:05.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public ChatMessagesAdapter(ArrayList<ChatMessage> messages) {
        this.messages = messages;
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MessageHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        ChatMessage message = messages.get(position);
        // Both branches set gravity and background on every bind because holders are reused;
        // otherwise a recycled row could keep the other side's alignment or colour.
        holder.row.setGravity(message.isMine() ? Gravity.END : Gravity.START);
        holder.bubble.setBackgroundResource(message.isMine() ? R.color.chat_mine : R.color.chat_theirs);
        holder.text.setText(message.getText());
        // Only the passenger's own messages with status STATUS_SENDING (0) show the sending text;
        // a driver's message or a stored one (status 1) shows its HH:mm time.
        holder.time.setText(message.isMine() && message.getStatus() == ChatMessage.STATUS_SENDING
                ? holder.time.getContext().getString(R.string.chat_sending)
                : timeFormat.format(message.getTime().getTime()));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        final LinearLayout row;
        final View bubble;
        final TextView text;
        final TextView time;

        MessageHolder(View view) {
            super(view);
            row = view.findViewById(R.id.messageRow);
            bubble = view.findViewById(R.id.messageBubble);
            text = view.findViewById(R.id.messageText);
            time = view.findViewById(R.id.messageTime);
        }
    }
}
