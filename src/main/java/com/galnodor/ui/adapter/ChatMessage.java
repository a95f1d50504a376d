/*
 * Holds one chat message: its sender id, its text, whether it is the passenger's own and when it
 * was sent. Everything but the status is fixed at construction. The status starts at 1 (stored),
 * and setStatus is how a sent message is marked STATUS_SENDING and later stored again.
 * ChatMessagesAdapter reads that status to show "sending" in place of the time.
 */
package com.galnodor.ui.adapter;

import java.util.Calendar;

/**
 * A message of the chat with the driver, kept as JSON (Gson) in the session between screens.
 */
public class ChatMessage {

    /** Status of a sent message while the server hasn't stored it yet. */
    public static final int STATUS_SENDING = 0;

    private final String senderId;
    private final String text;
    /** True for the passenger's own messages, false for the driver's. */
    private final boolean mine;
    /**
     * ChatMessagesAdapter formats this time for every message that isn't a sending one of the
     * passenger's, so it must be non-null for those.
     */
    private final Calendar time;
    /** Of a sent message: 0 while it is being saved, 1 once the server has it. */
    private int status = 1;

    public ChatMessage(String senderId, String text, boolean mine, Calendar time) {
        this.senderId = senderId;
        this.text = text;
        this.mine = mine;
        this.time = time;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getText() {
        return text;
    }

    public boolean isMine() {
        return mine;
    }

    public Calendar getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
