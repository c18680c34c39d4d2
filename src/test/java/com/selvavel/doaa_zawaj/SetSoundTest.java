package com.selvavel.doaa_zawaj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    private Host host;
    private Audio39904 activity;

    private void launch(boolean canWrite, boolean storage) {
        ShadowEnvironment.setExternalStorageState("mounted");
        host = new Host();
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage)
            shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity = host.launch();
    }

    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void setsRingtone() {
        launch(true, true);
        select(1, 0);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav");
        System.out.println(file + " " + file.length());
        for (ShadowContentResolver.InsertStatement s : shadowOf(host.app.getContentResolver()).getInsertStatements())
            System.out.println(s.getUri() + " " + s.getContentValues());
        System.out.println(RingtoneManager.getActualDefaultRingtoneUri(host.app, 1));
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
            System.out.println(i + " " + i.getExtras());
    }
}
