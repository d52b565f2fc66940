package de.melverel.xtransfer.support;

import android.content.Context;
import android.provider.Telephony;

import java.util.HashMap;

/**
 * Gives the thread id of an address; each address is asked of the system once per run.
 */
public class ThreadIdResolver {
    private final HashMap<String, Long> threadIds = new HashMap<String, Long>();

    public long getThreadId(Context context, String address) {
        Long threadId = threadIds.get(address);
        if (threadId == null) {
            threadId = Telephony.Threads.getOrCreateThreadId(context, address);
            threadIds.put(address, threadId);
        }
        return threadId;
    }
}
