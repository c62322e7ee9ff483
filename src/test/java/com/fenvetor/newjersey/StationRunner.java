package com.fenvetor.newjersey;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts one station screen as the Android host would, with the
 * station stand-in running, and prints what the screen shows once its playlist has loaded.
 *     mvn -B test -Dtest=StationRunner -Dstation=Radio131531
 */
@RunWith(RobolectricTestRunner.class)
public class StationRunner {

    @Test
    public void start() throws Exception {
        String station = System.getProperty("station", "Radio131531");
        Host host = new Host(Class.forName("com.fenvetor.newjersey." + station).asSubclass(Activity.class));
        host.pass(2000);
        RecyclerView rows = host.rows();
        StringBuilder screen = new StringBuilder("\n").append(host.activity().getTitle()).append('\n');
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            screen.append(String.format("  %d. %s - %s%n", i + 1, text(host.row(i), R.id.row_title),
                    text(host.row(i), R.id.row_description)));
        }
        screen.append("Now playing: ").append(((TextView) host.view(R.id.track_title)).getText())
                .append(" [").append(host.audio.getState()).append(' ')
                .append(((TextView) host.view(R.id.time_current)).getText()).append("]\n");
        System.out.println(screen);
        host.close();
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
