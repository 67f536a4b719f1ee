/*
 * IntentService handles one request at a time on its worker thread. onHandleIntent reads the
 * extras; copy() opens the matching source stream and writes the file into the type's public
 * folder; register() turns that path into a fresh MediaStore row and returns its content Uri,
 * which RingtoneManager then makes the default. Any IOException or SecurityException thrown along
 * the way becomes the ERROR broadcast, so every request ends in exactly one reply.
 */
package com.talnolix.balkisee;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. It copies the
 * AUDIO_ITEM (a bundled asset under AUDIO_FOLDER, a local file or a URL) into the public folder of
 * the RINGTONE_TYPE, registers the copy in MediaStore and sets it as that type's default. It
 * replies with a local RINGTONE_SET broadcast, or ERROR with a message. Setting the default needs
 * the WRITE_SETTINGS grant, which the screens obtain first.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The tests build requests with these same literal key strings, so renaming a key breaks both
     * the callers and the tests.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.talnolix.balkisee.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.talnolix.balkisee.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.talnolix.balkisee.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.talnolix.balkisee.extra.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager only, so a receiver must register there to get either
     * reply.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.talnolix.balkisee.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.talnolix.balkisee.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request with no type extra is treated as a plain ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            // copy must come first because register records the copied file's absolute path, not
            // the source.
            File file = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item.title, type));
            reply = new Intent(BROADCAST_RINGTONE_SET);
            // The reply repeats the type so the receiver can tell which of the three sounds was
            // set.
            reply.putExtra(EXTRA_RINGTONE_TYPE, type);
        } catch (IOException | SecurityException e) {
            reply = new Intent(BROADCAST_ERROR);
            reply.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Copies the item into the public folder of type and returns the copy. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // The source is chosen in this order: remote items open as a URL stream, a url starting
        // with "/" is a local file, and anything else is an asset.
        if (item.isRemote()) {
            in = new URL(item.url).openStream();
        } else if (item.url.startsWith("/")) {
            in = new FileInputStream(item.url);
        } else {
            // Example: folder "Audio589656" and url "sound1.mp3" open the asset
            // "Audio589656/sound1.mp3"; a null or empty folder opens the url as it stands.
            String path = folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url;
            in = getAssets().open(path);
        }
        // TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; every other type,
        // TYPE_RINGTONE included, goes to Ringtones.
        File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        // Creates the folder and its parents when missing; when it already exists the call changes
        // nothing.
        directory.mkdirs();
        // The copy takes the last path segment of the url as its name, e.g. "sound1.mp3", and
        // FileOutputStream overwrites any earlier copy with that name.
        File file = new File(directory, Uri.parse(item.url).getLastPathSegment());
        // The nested finally blocks close the output and then the input even when a read or write
        // throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** Replaces any MediaStore row of the file with a new one marked as a sound of type. */
    private Uri register(File file, String title, int type) {
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Deleting by path first keeps a second setting of the same file from leaving two rows for
        // it.
        getContentResolver().delete(media, MediaStore.MediaColumns.DATA + "=?",
                new String[] { file.getAbsolutePath() });
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The type comes from the file extension, e.g. "mp3" gives "audio/mpeg"; an unknown
        // extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        // Exactly one of the three flags is true for the three known types.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return getContentResolver().insert(media, values);
    }
}
