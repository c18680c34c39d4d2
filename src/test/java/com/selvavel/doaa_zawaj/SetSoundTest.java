/*
 * Drives the context menu items that copy a track into a sounds folder and make it the default
 * ringtone, notification or alarm sound, and the item that shares a track. Groups 1 to 3 pick the
 * sound type and group 4 shares; the item id is the track index. Setting a sound needs the write
 * settings app-op and the storage permission. Tests switch these on and off, answer the dialog and
 * the permission screens, and read the outcome from RingtoneManager defaults, MediaStore rows and
 * the SET or ERROR broadcasts that SetRingtoneService sends. A refused or cancelled request must
 * be dropped, so it leaves no broadcast and no default.
 */
package com.selvavel.doaa_zawaj;

import static android.app.AppOpsManager.*;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The context menu's sound items (groups 1-3) and share (group 4). */
@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String SET = SetRingtoneService.PREFIX + "RINGTONE_SET";
    private static final String ERROR = SetRingtoneService.PREFIX + "ERROR";
    /**
     * This asset folder holds the track files; each copied sound is compared byte for byte against
     * it.
     */
    private static final String FOLDER = "Audio39904/playlist_344752_270287_39904";
    /**
     * Records the broadcast actions in the order they arrive, so the test can check both their
     * number and their order.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;
    private Audio39904 activity;

    @Before
    public void setUp() {
        host = new Host();
        // Storage has to be mounted for sounds to be set; one test later switches it to removed.
        ShadowEnvironment.setExternalStorageState("mounted");
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // The default category lets the service's broadcasts match this filter, as in the playlist
        // manager test.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void launch(boolean canWrite, boolean storage) {
        canWrite(canWrite);
        // The app-op is set before launch; the storage grant is optional, so tests can reach the
        // runtime permission request.
        if (storage)
            shadowOf(host.app).grantPermissions(STORAGE);
        activity = host.launch();
    }

    private void canWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's uid, which decides whether the app may
        // change system settings.
        shadowOf(host.app.getSystemService(android.app.AppOpsManager.class)).setMode(OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), allowed ? MODE_ALLOWED : MODE_ERRORED);
    }

    private void select(int group, int track) {
        // The id carries the track index and the group carries the action.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Running the host afterwards lets any work the selection started finish before the test
        // checks.
        host.run();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The MediaStore row of the default sound of this type. */
    private Cursor defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        Cursor row = host.app.getContentResolver().query(uri, null, null, null, null);
        // The default URI must lead to an existing MediaStore row, whose columns are checked next.
        assertTrue(row.moveToFirst());
        return row;
    }

    /** Answers the storage request as the system's permission screen does. */
    private void answerStorage(boolean granted) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The permission screen returns the requested names and one result per name: 0 means
        // granted and -1 means denied.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {granted ? 0 : -1}));
        host.run();
    }

    private String listeningTo(String label) {
        return activity.getString(R.string.listening_to, label);
    }

    private String shared(int track) {
        // Group 4 starts a plain-text ACTION_SEND, whose text is the label being checked.
        select(4, track);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws Exception {
        launch(true, true);
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] flags = {AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM};
        int[] types = {1, 2, 4}; // RingtoneManager.TYPE_*
        for (int i = 0; i < 3; i++) {
            // Type i uses track i, so each default sound comes from a different file.
            select(i + 1, i);
            Cursor row = defaultSound(types[i]);
            // The DATA column holds the copied file's path; its parent folder is named after the
            // sound type.
            File file = new File(row.getString(row.getColumnIndexOrThrow(Media.DATA)));
            assertEquals(folders[i], file.getParentFile().getName());
            assertArrayEquals(host.app.getAssets().open(FOLDER + "/track" + (i + 1) + ".wav").readAllBytes(), Files.readAllBytes(file.toPath()));
            String kinds = "";
            for (String flag : flags)
                kinds += row.getInt(row.getColumnIndexOrThrow(flag));
            // For i = 1, substring(3, 6) is "010", so only the notification flag is set on that
            // row.
            assertEquals("100010001".substring(3 * i, 3 * i + 3), kinds);
        }
        // One SET broadcast is expected per sound, and no ERROR.
        assertEquals(Arrays.asList(SET, SET, SET), broadcasts);
    }

    @Test
    public void withoutWriteSettingsTheDialogOpensTheSystemScreenFirst() {
        launch(false, false);
        select(2, 0);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Without the app-op, the explanation dialog comes first and no runtime permission is
        // requested yet.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog().getButton(BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), screen.intent.getDataString());
        // The write settings screen uses request code 50; the onActivityResult calls in the next
        // test use the same code.
        assertEquals(50, screen.requestCode);
        canWrite(true);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        // Once the app-op is allowed and the screen returns, the storage request follows, with a
        // request code equal to the menu group (2 here).
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void cancelledOrRefusedWriteSettingsDropsTheRequest() {
        launch(false, true);
        // Three ways to refuse: the negative button, cancelling the dialog, or coming back from
        // the screen with RESULT_CANCELED.
        for (int way = 0; way < 3; way++) {
            canWrite(false);
            select(way + 1, 0);
            if (way == 0)
                dialog().getButton(BUTTON_NEGATIVE).performClick();
            else if (way == 1)
                dialog().cancel();
            else {
                dialog().getButton(BUTTON_POSITIVE).performClick();
                host.run();
                activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
            }
            host.run();
            // A later grant finds no request waiting.
            canWrite(true);
            // Reporting a later success must not revive the request, so no broadcast follows.
            activity.onActivityResult(50, Activity.RESULT_OK, null);
            host.run();
        }
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void asksForStorageAndDropsTheRequestOnDenial() {
        launch(true, false);
        select(1, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code equals group 1.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // A denial drops the ringtone request without a broadcast.
        answerStorage(false);
        assertTrue(broadcasts.isEmpty());
        select(3, 1);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting on the app as well makes a later permission check agree with the answer below.
        shadowOf(host.app).grantPermissions(STORAGE);
        answerStorage(true);
        // Only the alarm from the granted request is set; the ringtone from the denied request
        // stays unset.
        Cursor alarm = defaultSound(4);
        assertEquals(1, alarm.getInt(alarm.getColumnIndexOrThrow(AudioColumns.IS_ALARM)));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, 1));
    }

    @Test
    public void withoutExternalStorageTheToastNamesTheSoundAndNothingStarts() {
        launch(true, true);
        // Storage is removed after launch, so the check happens when the item is chosen. The toast
        // names the sound type.
        ShadowEnvironment.setExternalStorageState("removed");
        select(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void aTrackThatCannotBeReadEndsInError() {
        // The service is started directly with an item whose file is not in the asset folder.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM", new AudioItem("Gone", "missing.wav", null, AudioItem.Type.FILE))
                .putExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER", FOLDER)
                .putExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", 1));
        host.run();
        // The only result is an ERROR broadcast: no default is set and no MediaStore row is added.
        assertEquals(Arrays.asList(ERROR), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, 1));
        assertEquals(0, host.app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void sharesTheTrackLabel() {
        launch(true, true);
        AudioItem item = host.player.getPlaylist().getItem(1);
        item.artist = "Artist";
        item.year = "2001";
        // The label is the title, followed by the artist and year in parentheses.
        assertEquals(listeningTo(item.title + " (Artist, 2001)"), shared(1));
    }

    @Test
    public void theLabelListsTheDetailsThatAreSet() {
        launch(true, true);
        AudioItem item = host.player.getPlaylist().getItem(2);
        // With no details set, the label is the title alone.
        assertEquals(listeningTo(item.title), shared(2));
        item.album = "Album";
        assertEquals(listeningTo(item.title + " (Album)"), shared(2));
        item.artist = "Artist";
        item.year = "1999";
        // Details appear in the order artist, album, year, separated by commas.
        assertEquals(listeningTo(item.title + " (Artist, Album, 1999)"), shared(2));
        item.uri = "http://127.0.0.1/t.mp3";
        // A URL uri is appended after the label.
        assertTrue(shared(2).endsWith("1999) http://127.0.0.1/t.mp3"));
        item.title = "";
        // With an empty title, the uri stands in as the label.
        assertEquals(listeningTo(item.uri), shared(2));
        item.uri = "";
        // When both the title and the uri are empty, the label falls back to
        // ActivityTitles.getTitle(activity, 0).
        assertEquals(listeningTo(ActivityTitles.getTitle(activity, 0)), shared(2));
    }
}
