package com.fenvetor.newjersey;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper that plays the Android host for a station screen: it binds the screen to a running
 * AudioService, runs the services the screen starts (its playlist manager, the audio service)
 * and the main looper, with the station stand-in serving the stations' addresses.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final ActivityController<? extends Activity> controller;
    private final Map<String, Object> managers = new HashMap<String, Object>();

    Host(Class<? extends Activity> station) throws Exception {
        Stations.server();
        Stations.registerMedia();
        for (int n = 131531; n <= 131557; n++) {
            DataSource tagged = DataSource.toDataSource(Stations.url(n, "evening.wav"), new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening show");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evenings");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        controller = Robolectric.buildActivity(station).setup();
        settle();
    }

    /** Ends the screen and the audio service, as the end of the process would. */
    void close() {
        if (!activity().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        audio.onDestroy();
    }

    Activity activity() {
        return controller.get();
    }

    /** Runs posted work and the services started meanwhile until nothing is left. */
    void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            run(started);
        }
    }

    /** Lets time pass on the main looper (player position, progress loop, blinking). */
    void pass(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Waits for work on other threads (track info fetches) to post its result. */
    void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            settle();
        }
    }

    private void run(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
        } else if (name.endsWith("_PlaylistManager")) {
            Object manager = managers.get(name);
            if (manager == null) {
                manager = Robolectric.buildIntentService(Class.forName(name).asSubclass(android.app.IntentService.class))
                        .create().get();
                managers.put(name, manager);
            }
            Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, intent);
        }
    }

    <T extends View> T view(int id) {
        return (T) activity().findViewById(id);
    }

    RecyclerView rows() {
        RecyclerView recycler = view(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    View row(int position) {
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }
}
