/*
 * Fetches a stream server's /7.html statistics page on an AsyncTask worker thread and turns its
 * comma-separated body into a ShoutcastInfo. doInBackground builds the page URL from the stream's
 * protocol, host and port, reads the whole reply through read and hands it to parse. A failed
 * request and an unrecognised page both return null, and PendingTask.onPostExecute puts
 * ShoutcastInfo.empty() in its place for the listener.
 */
package com.talnolix.balkisee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Track info of a live stream: the statistics page /7.html of the stream's server, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title". The server sends that
 * page only to browsers. Any failure reports ShoutcastInfo.empty().
 */
final class MetadataTask extends PendingTask<String> {
    /**
     * Applied to both connect and read, so a silent server holds the worker for at most about ten
     * seconds in each phase.
     */
    private static final int TIMEOUT_MS = 10000;
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) Mobile Safari/537.36";

    MetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // The stream URL's port is carried over; a URL without one passes -1, which makes URL
            // use the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            // Network errors and non-numeric fields both become null, which the base class turns
            // into ShoutcastInfo.empty().
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at the end of the stream, which ends the loop; the buffer is never
            // empty, so a read of 0 does not occur.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The song title is the rest of the body, so it may hold commas. Null for another page. */
    private static ShoutcastInfo parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // end < start also rejects a missing closing tag (-1) and a closing tag that comes before
        // the opening one.
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 keeps any commas of the title inside the last field;
        // "12,1,40,100,30,128,Artist, Song" gives fields[6] = "Artist, Song".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // The title keeps its surrounding whitespace, while the numeric fields are trimmed before
        // parsing.
        ShoutcastInfo info = new ShoutcastInfo(fields[6]);
        info.currentListeners = Integer.parseInt(fields[0].trim());
        // The status field is stored in online as a number; a NumberFormatException from any
        // numeric field drops the whole result.
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        return info;
    }
}
