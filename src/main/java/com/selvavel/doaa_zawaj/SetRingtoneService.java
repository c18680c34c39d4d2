/*
 * Runs on IntentService's worker thread, one intent at a time. The audio comes from a web URL or
 * the app's assets, is streamed into a MediaStore entry and then set as the default for the
 * requested type. Every failure along the way is caught and reported as a broadcast rather than
 * thrown.
 */
package com.selvavel.doaa_zawaj;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with
 * MediaStore as that kind of sound and makes it the default. Broadcasts RINGTONE_SET, or ERROR
 * with a message under android.intent.extra.SUBJECT.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.selvavel.doaa_zawaj.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing RINGTONE_TYPE means TYPE_RINGTONE; any type other than notification or alarm
        // lands in the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the URI's last path segment, e.g. "audio/dua.mp3" gives "dua.mp3";
            // it names both the file and its MediaStore entry.
            String name = Uri.parse(item.uri).getLastPathSegment();
            InputStream source;
            if (item.isWebUrl()) {
                URLConnection connection = new URL(item.uri).openConnection();
                // 15-second connect and read timeouts, so a stalled download ends in the ERROR
                // broadcast instead of hanging the worker.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                source = connection.getInputStream();
            } else
                source = getAssets().open(folder + "/" + item.uri);

            // The extension is the text after the last dot, lowercased: "Dua.MP3" gives "mp3";
            // with no dot the whole name is used, and an unknown extension yields null.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For the three known types exactly one of these flags is true; for any other type all
            // three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream target;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: MediaStore places the file in the folder and the app writes it
                // through the resolver; apps may not set _data.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                target = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                // Before API 29 the file is written directly into the public folder, and _data
                // tells MediaStore where it lives.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                target = new FileOutputStream(file);
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Both streams close here even on failure; a null uri aborts before any bytes are
            // copied.
            try (InputStream in = source; OutputStream out = target) {
                if (uri == null)
                    throw new IOException("MediaStore refused " + name);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0)
                    out.write(buffer, 0, count);
            }
            // Reached only after the copy finished, so the default is never set to a partly copied
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
        } catch (Exception e) {
            sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(Intent.EXTRA_SUBJECT, e.getMessage()));
        }
    }
}
