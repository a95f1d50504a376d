/*
 * Shows the string array chat_prefab_messages as tappable rows in ChatActivity, one row per entry.
 * A tapped text goes straight to the activity's sendMessage. The array is read once, in the
 * constructor, so the row count stays fixed for the adapter's life.
 */
package com.galnodor.ui.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnodor.ui.chat.ChatActivity;
import com.mobapps.client.carvip.R;

/**
 * Ready-made messages (R.array.chat_prefab_messages): a tap sends one to the driver.
 */
public class PrefabMessagesAdapter extends RecyclerView.Adapter<PrefabMessagesAdapter.PrefabHolder> {

    private final ChatActivity chat;
    private final String[] messages;

    public PrefabMessagesAdapter(ChatActivity chat) {
        this.chat = chat;
        this.messages = chat.getResources().getStringArray(R.array.chat_prefab_messages);
    }

    @NonNull
    @Override
    public PrefabHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast requires the root view of chat_prefab_item to be a TextView; otherwise it
        // throws ClassCastException.
        return new PrefabHolder((TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_prefab_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PrefabHolder holder, int position) {
        String message = messages[position];
        holder.text.setText(message);
        // The lambda keeps the row's own string, so a tap sends exactly the text shown.
        holder.text.setOnClickListener(v -> chat.sendMessage(message));
    }

    @Override
    public int getItemCount() {
        return messages.length;
    }

    static class PrefabHolder extends RecyclerView.ViewHolder {
        final TextView text;

        PrefabHolder(TextView view) {
            super(view);
            text = view;
        }
    }
}
