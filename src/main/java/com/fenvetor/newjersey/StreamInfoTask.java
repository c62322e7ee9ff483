package com.fenvetor.newjersey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the status page scheme://host:port/7.html of the server of a live stream uri:
 * currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate, song title.
 * On failure the callback gets StreamInfo.empty() and then onError(uri, code):
 * -1 page is not the status line, -2 I/O or network failure, -3 HTTP status other than 200 or
 * unusable URL.
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    interface Callback {
        void onStreamInfo(StreamInfo info);

        default void onError(String url, int code) {
        }
    }

    /** Such servers answer 7.html only to a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    private static final int TIMEOUT = 15000;

    private final Callback cb;
    private String url;
    private int code;

    StreamInfoTask(Callback cb) {
        this.cb = cb;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URLConnection c = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            if (!(c instanceof HttpURLConnection)) {
                code = -3;
                return StreamInfo.empty();
            }
            connection = (HttpURLConnection) c;
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = -3;
                return StreamInfo.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            String[] fields = body.toString("ISO-8859-1").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                code = -1;
                return StreamInfo.empty();
            }
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6];
            return info;
        } catch (NumberFormatException e) {
            code = -1;
        } catch (MalformedURLException e) {
            code = -3;
        } catch (IOException e) {
            code = -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // The result first (it closes the "getting track info" dialog), then the error.
        cb.onStreamInfo(info);
        if (info == StreamInfo.empty()) {
            cb.onError(url, code);
        }
    }
}
