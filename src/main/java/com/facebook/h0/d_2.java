/*
 * Keeps one o per a_2 key and adds c_2 events to it, either one at a time or in bulk from an n.
 * Every method is synchronized on the instance, so reads and adds don't interleave. e creates a
 * missing o from the current context on first use, and d sums c() over all stored values.
 */
package com.facebook.h0;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

class d_2 {
    private final HashMap<a_2, o> a = new HashMap<>();

    public d_2() {
    }

    private synchronized o e(a_2 key) {
        o state;
        state = this.a.get(key);
        if (state == null) {
            Context context = com.facebook.o.e();
            state = new o(com.facebook.internal.a_2.h(context), g.c(context));
        }
        // The put also runs when the key already exists, storing the same o again.
        this.a.put(key, state);
        return state;
    }

    public synchronized void a(a_2 key, c_2 event) {
        e(key).a(event);
    }

    public synchronized void b(n persistedEvents) {
        if (persistedEvents == null) {
            return;
        }
        for (a_2 key : persistedEvents.d()) {
            o state = e(key);
            for (c_2 event : persistedEvents.c(key)) {
                state.a(event);
            }
        }
    }

    public synchronized o c(a_2 key) {
        return this.a.get(key);
    }

    public synchronized int d() {
        int eventCount;
        eventCount = 0;
        for (o state : this.a.values()) {
            eventCount += state.c();
        }
        return eventCount;
    }

    public synchronized Set<a_2> f() {
        // This is the map's live key view, so later additions show up in it and iterating it is
        // not covered by this lock.
        return this.a.keySet();
    }
}
