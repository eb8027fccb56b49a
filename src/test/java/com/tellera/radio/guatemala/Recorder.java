/*
 * Collects the intents that LocalBroadcastManager delivers for a fixed set of actions, so tests
 * can check which broadcasts arrived and in what order. listen registers a new instance with the
 * Robolectric application; onReceive appends to received, which callers clear between steps, and
 * names and last read that list.
 */
package com.tellera.radio.guatemala;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions.
 */
final class Recorder extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    static Recorder listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter holds every category the intent carries, so adding
        // the default category lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        Recorder recorder = new Recorder();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        return recorder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.received.add(intent);
    }

    /** The last part of each action, in order. */
    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : this.received) {
            // Keeps the text after the last dot: "a.b.broadcast.PLAYLIST_SAVED" gives
            // "PLAYLIST_SAVED", and an action with no dot stays whole because lastIndexOf returns
            // -1.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    Intent last() {
        // Throws IndexOutOfBoundsException when nothing has been received.
        return this.received.get(this.received.size() - 1);
    }
}
