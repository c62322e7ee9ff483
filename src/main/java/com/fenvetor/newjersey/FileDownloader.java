/*
 * Queues HTTP download requests that arrive as start intents and runs them one at a time on a
 * single worker thread. Each stage is reported as a local broadcast that copies the request's
 * extras. onStartCommand sends each intent to enqueue or cancel under the service lock. enqueue
 * starts a worker only when none exists, and work polls the queue until it is empty, then clears
 * worker and stops the service with the newest start id. The fields current and currentCancelled
 * are shared by the command thread and the worker, and are touched only under the lock.
 */
package com.fenvetor.newjersey;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Downloads files over HTTP, one at a time on a worker thread, and reports through local
 * broadcasts that carry the request's extras. A plain Service, so a CANCEL is handled while a
 * download runs. Every accepted request ends in DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.fenvetor.newjersey.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.fenvetor.newjersey.FileDownloader.broadcast.";
    private static final String EXTRA = "com.fenvetor.newjersey.extra.";
    /**
     * Minimum gap in milliseconds between PROGRESS broadcasts while bytes arrive; the closing
     * progress broadcast ignores it.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private final LinkedList<Intent> queue = new LinkedList<Intent>();
    private Intent current;
    private boolean currentCancelled;
    private Thread worker;
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // The worker stops the service with this id once the queue drains, and stopSelf(id)
            // has no effect if a newer start has arrived since.
            lastStartId = startId;
            if (intent != null) {
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    cancel(intent);
                } else {
                    enqueue(intent);
                }
            }
            // With no worker, for example after a cancel while idle or a null intent, nothing else
            // keeps the service alive.
            if (worker == null) stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void enqueue(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        synchronized (this) {
            // A request whose FROM_URI matches the running or a queued request is dropped with no
            // broadcast at all.
            if (current != null && sameUri(current, uri)) return;
            for (Intent queued : queue) {
                if (sameUri(queued, uri)) return;
            }
            queue.add(request);
            // The check and the thread creation share the lock that work() holds while setting
            // worker to null. So a request added after the worker's last poll always gets a new
            // thread.
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        work();
                    }
                }, "FileDownloader");
                worker.start();
            }
        }
    }

    /** Drops a queued request or stops the running one; an unknown uri is answered at once. */
    private void cancel(Intent cancel) {
        String uri = cancel.getStringExtra(EXTRA + "FROM_URI");
        Intent dropped = null;
        synchronized (this) {
            if (current != null && sameUri(current, uri)) {
                // The running download is only flagged; the worker sees the flag between reads and
                // sends CANCELLED itself.
                currentCancelled = true;
                return;
            }
            for (Iterator<Intent> it = queue.iterator(); it.hasNext(); ) {
                Intent queued = it.next();
                if (sameUri(queued, uri)) {
                    it.remove();
                    dropped = queued;
                    break;
                }
            }
        }
        // Sent outside the lock; an unknown uri is answered with the cancel intent's own extras.
        broadcast("CANCELLED", dropped != null ? dropped : cancel);
    }

    private void work() {
        while (true) {
            Intent request;
            int stopId;
            synchronized (this) {
                request = queue.poll();
                // current is set with the poll so that a cancel during the download finds it, and
                // the flag is reset so that one request's cancel does not carry over to the next.
                current = request;
                currentCancelled = false;
                if (request == null) {
                    worker = null;
                    // Copied while holding the lock, since lastStartId can change as soon as it is
                    // released.
                    stopId = lastStartId;
                } else {
                    stopId = 0;
                }
            }
            if (request == null) {
                stopSelf(stopId);
                return;
            }
            download(request);
        }
    }

    private synchronized boolean isCancelled() {
        return currentCancelled;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
        ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        // Bytes go to toPath plus ".part", and the file is renamed to toPath only after a
        // complete, uncancelled read.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                error(request, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
                // "audio/mpeg", ignoring case.
                type = type.split(";")[0].trim();
                for (String bad : unacceptable) {
                    if (bad.equalsIgnoreCase(type)) {
                        error(request, "Unacceptable content type " + type);
                        return;
                    }
                }
            }
            // An unknown length (-1) becomes 0, so receivers see TOTAL_BYTES 0 for an unknown
            // size.
            long total = Math.max(0, connection.getContentLength());
            broadcast("DOWNLOADING", request);
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long lastProgress = System.currentTimeMillis();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after every read, so a cancel takes effect within one buffer of at
                    // most 8192 bytes once the blocking read returns.
                    if (isCancelled()) break;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        progress(request, done, total);
                        lastProgress = now;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled()) {
                part.delete();
                broadcast("CANCELLED", request);
                return;
            }
            if (!part.renameTo(new File(toPath))) {
                part.delete();
                error(request, "Unable to write " + toPath);
                return;
            }
            // Sent with the total set to the bytes received, so a download of unknown size still
            // ends with equal counts.
            progress(request, done, done);
            broadcast("DOWNLOADED", request);
        } catch (IOException ex) {
            // A failed connect or a malformed URL also lands here, because both are IOExceptions;
            // the partial file is removed and the request ends in ERROR.
            part.delete();
            error(request, ex.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent intent = result("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void error(Intent request, String message) {
        Intent intent = result("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(name, request));
    }

    private static Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The action is BROADCAST plus the stage, for example "...broadcast.PROGRESS". Every
        // request extra is copied, so receivers can match the broadcast by FROM_URI.
        intent.putExtras(request.getExtras());
        return intent;
    }

    private static boolean sameUri(Intent request, String uri) {
        String other = request.getStringExtra(EXTRA + "FROM_URI");
        // Two missing uris count as equal, so requests without FROM_URI are deduplicated against
        // each other.
        return other == null ? uri == null : other.equals(uri);
    }
}
