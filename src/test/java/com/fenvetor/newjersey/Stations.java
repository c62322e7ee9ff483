package com.fenvetor.newjersey;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.BindException;

/** Test helper: the station stand-in on the port the station arrays name, started once per run. */
final class Stations {

    private static stubs.StationServer server;

    private Stations() {
    }

    /** Starts the stand-in, waiting while another test run on this machine holds its port. */
    static synchronized void server() throws Exception {
        for (int wait = 0; server == null; wait++) {
            try {
                server = new stubs.StationServer(stubs.StationServer.DEFAULT_PORT).start();
            } catch (BindException inUse) {
                if (wait == 600) {
                    throw inUse;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * The host's part for the player: Robolectric's media player stands for the decoder, so it is
     * told what each station address holds (a live stream that never ends, 3 s files).
     */
    static void registerMedia() {
        for (int station = 131531; station <= 131557; station++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(station, "live")),
                    new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
            for (String file : new String[]{"morning.wav", "evening.wav"}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(station, file)),
                        new ShadowMediaPlayer.MediaInfo(3000, 0));
            }
        }
    }

    static String url(int station, String file) {
        return "http://localhost:" + stubs.StationServer.DEFAULT_PORT + "/" + station + "/" + file;
    }
}
