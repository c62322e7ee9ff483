/*
 * Tests AudioCacheService against a local HTTP StationServer, with Robolectric running the service
 * but not the services it starts. bind() builds the service through a ServiceController and takes
 * the instance from the binder it returns; the test then plays the host's part, draining the queue
 * of started services in runStartedServices and running each one through run(). Work that ends
 * later is waited for with idleUntil, which polls and idles the main looper. Every controller is
 * recorded in bound so tearDown can destroy it before the server stops.
 */
package com.fenvetor.newjersey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StationServer;

/**
 * AudioCacheService bound as a client binds it, with the test as the host: it runs the services
 * the cache service starts. Downloads come from the station stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * A new server per test, stopped in tearDown after the services are destroyed.
     */
    private StationServer station;
    private Application app;
    private String uri;
    /**
     * Each controller made by bind(); mapSurvivesSaveAndLoad takes its first one out and destroys
     * it itself, so tearDown does not destroy it a second time.
     */
    private final List<ServiceController<AudioCacheService>> bound = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        station = new StationServer(0).start();
        app = RuntimeEnvironment.getApplication();
        // The host creates the app's content providers when the process starts.
        Robolectric.setupContentProvider(NetworkStateInitProvider.class, "com.fenvetor.newjersey.networkstate");
        // Every test uses this single address as its cache key; the port is read back from the
        // running server.
        uri = "http://localhost:" + station.getPort() + "/131531/morning.wav";
    }

    @After
    public void tearDown() {
        // Destroys the services before the server stops.
        for (ServiceController<AudioCacheService> controller : bound) controller.destroy();
        station.stop();
    }

    /**
     * After a full download the item is DOWNLOADED, the file at getCachePath is longer than 44
     * bytes, and no ".part" file is left beside it.
     */
    @Test
    public void downloadEndsCachedWithItsFile() throws Exception {
        AudioCacheService service = bind();
        download(service);
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        File file = new File(service.getCachePath(uri));
        assertTrue(file.length() > 44);
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    /**
     * Only one request for an address starts a service: a repeat while the first is still queued
     * starts nothing, and so does a request once the address is cached.
     */
    @Test
    public void secondDownloadRequestIsRefused() throws Exception {
        AudioCacheService service = bind();
        assertTrue(service.queueDownload(uri));
        // Takes the first started intent without running it, so the download is still pending when
        // the second request comes in.
        Intent first = shadowOf(app).getNextStartedService();
        service.queueDownload(uri);
        // peekNextStartedService leaves the queue as it is, so this only checks that nothing new
        // was started.
        assertNull(shadowOf(app).peekNextStartedService());
        run(first);
        idleUntil(() -> service.isCached(uri));
        // Runs whatever the finished download started, so the queue is empty before the final
        // check.
        runStartedServices();
        service.queueDownload(uri);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /**
     * Deleting removes the file but keeps the entry, which goes back to READY rather than
     * disappearing.
     */
    @Test
    public void deleteRemovesFileAndCachedState() throws Exception {
        AudioCacheService service = bind();
        download(service);
        File file = new File(service.getCachePath(uri));
        assertTrue(service.deleteCached(uri));
        // The cached flag clears only after the deletion has finished, so the test polls for it.
        idleUntil(() -> !service.isCached(uri));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    /**
     * Round trip of the cache map through a named file: the first service saves it when its
     * download ends, and a second service reads it back from that file.
     */
    @Test
    public void mapSurvivesSaveAndLoad() throws Exception {
        String name = "roundtrip_cache.dat";
        AudioCacheService service = bind();
        service.selectFile(name);
        // The file does not exist yet, so the loader finds nothing and the map starts empty.
        runStartedServices(); // the loader finds no file yet
        service.setProgress(uri, 1234);
        download(service); // the last download to end saves the map
        assertTrue(app.getFileStreamPath(name).exists());
        String path = service.getCachePath(uri);

        bound.remove(0).destroy();
        // Registers null under the name, so the second service cannot pick up the first service's
        // map object and has to read the file.
        AudioCacheService.registerCacheMap(name, null);
        AudioCacheService other = bind();
        other.selectFile(name);
        runStartedServices();
        CacheItem item = other.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(path, item.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The progress set before the download still reads 1234 after the save and load.
        assertEquals(1234, item.progress);
    }

    /**
     * A merge keeps an entry that is marked cached as DOWNLOADED even when the live map says
     * QUEUED, and it adds entries found only in the live map.
     */
    @Test
    public void mapKeepsDownloadedEntryOnMergeAndHandsOutCopies() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached("a", true);
        map.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        // Writing ERROR into the returned item does not change the stored status, which still
        // reads DOWNLOADED after the merge.
        map.getItem("a").state = CacheItem.CacheState.ERROR;
        AudioCacheMap live = new AudioCacheMap(null);
        live.setStatus("a", CacheItem.CacheState.QUEUED);
        live.setStatus("b", CacheItem.CacheState.QUEUED);
        map.mergeFrom(live);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("a"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("b"));
    }

    /**
     * onBind returns a plain IBinder, so the cast to ServiceBinder cannot be checked.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        bound.add(controller);
        // Binds by calling onBind directly; the binder's serviceReference gives back the created
        // service.
        ServiceBinder<AudioCacheService> binder =
                (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return binder.serviceReference.get();
    }

    /**
     * download() must accept the request (return true). The first run starts the download, the
     * poll waits for DOWNLOADED, and the second run handles what the end of the download started,
     * such as saving the map.
     */
    private void download(AudioCacheService service) throws Exception {
        assertTrue(service.download(uri, false, false, null));
        runStartedServices();
        idleUntil(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        runStartedServices();
    }

    /** The host's part: runs the services started so far, and those they lead to. */
    private void runStartedServices() {
        Intent intent;
        // Running one service can start others, which join the queue, so the loop keeps going
        // until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
        }
    }

    /**
     * Picks the service class by component name and runs a new instance for each intent.
     * FileDownloader goes through startCommand, and the three IntentServices have onHandleIntent
     * called directly on the test thread. Any other component is skipped.
     */
    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheUpdater.class.getName())) {
            Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        }
        // Results posted to the main thread are delivered before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition, then every 10 ms sleeps and idles the main looper. After 10000 ms the
     * test fails with "timed out".
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
