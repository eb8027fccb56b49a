package com.tellera.radio.guatemala;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The app as a device starts it: the activity of the manifest's MAIN/LAUNCHER intent, with its
 * services, while the stub stream server serves the station data (when it is up). Robolectric's
 * MediaPlayer stands in for the audio hardware: it "plays" the stations' URLs.
 */
final class RunningApp implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final Services services = new Services();
    final ActivityController<? extends Activity> controller;
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    Shoutcastradio_1581525571_b64ec7e66f activity;

    RunningApp() throws Exception {
        for (String path : new String[]{"/;", "/stream", "/files/marimba.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:" + StubServer.DATA_PORT + path), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        // The intents the screen binds with.
        this.services.bindable(new Intent("com.tellera.radio.guatemala.audio.action.START", null, this.app, AudioService.class));
        this.services.bindable(new Intent(this.app, AudioCacheService.class));
        this.controller = this.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        this.activity = (Shoutcastradio_1581525571_b64ec7e66f) this.controller.get();
    }

    /** Starts the activity that resolves the intent, as the launcher or a notification would. */
    @SuppressWarnings("unchecked")
    ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            ResolveInfo launcher = this.app.getPackageManager().queryIntentActivities(intent.setPackage(this.app.getPackageName()), 0).get(0);
            intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        }
        ActivityController<? extends Activity> started = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        this.running.add(started);
        return started;
    }

    /** The user leaves the first screen, as with the home button. */
    void leave() {
        this.controller.pause().stop();
        this.running.remove(this.controller);
        this.services.deliver();
    }

    /** The user comes back to the first screen. */
    void comeBack() {
        this.controller.restart().resume();
        this.running.add(this.controller);
    }

    AudioService audio() {
        return this.services.get(AudioService.class);
    }

    RecyclerView list() {
        return (RecyclerView) this.activity.findViewById(R.id.recycler);
    }

    /** Waits for the expanded station list: the .pls station then holds the server's stream. */
    void awaitExpandedList() {
        this.services.await("the expanded list", () -> {
            AudioListAdapter adapter = (AudioListAdapter) this.list().getAdapter();
            return adapter != null && adapter.getItemCount() == 3 && adapter.getItem(1).uri.endsWith("/stream");
        });
    }

    private String text(int id) {
        View view = this.activity.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private String shown(int id) {
        return this.activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    /** What the screen shows, as text. */
    String screen() {
        StringBuilder screen = new StringBuilder();
        screen.append("Title: ").append(((Toolbar) this.activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        RecyclerView list = this.list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            screen.append("Station: ").append(((TextView) row.findViewById(R.id.title)).getText())
                    .append(" | ").append(((TextView) row.findViewById(R.id.description)).getText());
            TextView state = (TextView) row.findViewById(R.id.state);
            if (state.getVisibility() == View.VISIBLE) {
                screen.append(" | ").append(state.getText());
            }
            screen.append('\n');
        }
        screen.append("Now playing: ").append(this.text(R.id.track_title)).append('\n');
        screen.append("Time: ").append(this.text(R.id.time_current)).append('\n');
        screen.append("Play: ").append(this.shown(R.id.play)).append(", Pause: ").append(this.shown(R.id.pause))
                .append(", Stop: ").append(this.shown(R.id.stop)).append('\n');
        return screen.toString();
    }

    @Override
    public void close() {
        for (ActivityController<? extends Activity> started : this.running) {
            started.pause().stop().destroy();
        }
        this.services.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }
}
