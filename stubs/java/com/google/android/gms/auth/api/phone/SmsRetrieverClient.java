package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play services' SmsRetrieverClient (Play services can't run here): starting the retriever always succeeds; no SMS arrives by itself. */
public final class SmsRetrieverClient {
    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
