/*
 * Runs SetRingtoneService on a track served by StationServer and checks both outcomes: the
 * broadcast it sends and the default sound it leaves for the ringtone type. Each test registers a
 * local receiver that records the suffix of every RINGTONE_SET or ERROR action. It then calls
 * onHandleIntent directly on the test thread and idles the main looper, so the broadcasts arrive
 * before the asserts read the list.
 */
package com.fenvetor.newjersey;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** SetRingtoneService started as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's action and extra names; the receiver strips it, so P +
     * "ERROR" is recorded as "ERROR".
     */
    private static final String P = "com.fenvetor.newjersey.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<String>();

    private BroadcastReceiver receiver;

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Before
    public void setUp() throws Exception {
        Stations.server();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Besides the two actions, the filter takes the default category; an intent matches only
        // if every one of its categories is in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    private void start(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Morning show", "", AudioItem.TrackType.FILE))
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly instead of through startService, so the copy runs
        // synchronously on this thread and is done before the looper is idled.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are dispatched through a main-looper handler, so without this idle
        // results would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFileBecomesTheNotificationSound() throws Exception {
        start(Stations.url(131532, "morning.wav"), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("RINGTONE_SET", results.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        InputStream copy = app.getContentResolver().openInputStream(sound);
        byte[] header = new byte[4];
        assertEquals(4, copy.read(header));
        copy.close();
        // Files served by StationServer begin with the RIFF header, so these four bytes show that
        // the copy at the new default URI came from the served file.
        assertEquals("RIFF", new String(header, "US-ASCII"));
    }

    @Test
    public void aTrackThatCannotBeCopiedIsAnError() {
        // StationServer's path pattern only accepts live, live.pls, morning.wav and evening.wav,
        // so missing.wav is answered with 404.
        start(Stations.url(131532, "missing.wav"), RingtoneManager.TYPE_ALARM);
        assertEquals("ERROR", results.get(0));
        // The alarm default stays unset, so a failed copy installs nothing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
