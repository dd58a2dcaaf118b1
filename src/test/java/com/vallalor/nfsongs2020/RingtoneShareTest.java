/*
 * Tests the track row's long-press actions on the Audio568962 screen: set as ringtone, set as
 * alarm when the write-settings grant is missing, and share. Each test builds a fresh context
 * menu, picks the item by its group id and hands it to onContextItemSelected. It then checks what
 * came out: a started service, local broadcasts, the MediaStore row and default ringtone the
 * service leaves, a dialog and settings intent, or a share intent. The tests use Robolectric
 * shadows for permissions, app-ops and the main looper.
 */
package com.vallalor.nfsongs2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Audio568962 activity;

    @Before
    public void openScreen() {
        // External storage is marked mounted before the screen is launched, so the screen and the
        // service start with storage present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = host.launch(Audio568962.class).get();
    }

    /** The row's long-press menu item of that group, for the first track (a bundled one). */
    private MenuItem rowItem(int group) {
        // A new builder is filled on every call, so items from earlier calls never leak into the
        // search.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, 0);
        for (int i = 0; i < menu.size(); i++) {
            if (group == menu.getItem(i).getGroupId()) {
                return menu.getItem(i);
            }
        }
        // Failing with the group number makes a changed menu layout show up clearly, instead of as
        // a null item later on.
        throw new AssertionError("no item of group " + group);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The stream is copied in 4096-byte chunks until read returns -1. A stream of any length,
        // including an empty one, gives its exact bytes.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setAsRingtoneMakesAMediaEntryOfTheTrackTheDefaultRingtone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both actions are recorded in order, so the assertion below also catches an ERROR
        // broadcast, or two broadcasts where one was expected.
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);

        activity.onContextItemSelected(rowItem(1));
        // peek leaves the intent in the started-service queue, so only its extras are read here;
        // host.pump() then takes over.
        Intent started = shadowOf(app).peekNextStartedService();
        AudioItem track = started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        String folder = started.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER);
        host.pump();
        // The test polls for at most 200 × 25 ms, about 5 seconds. Each round idles the main
        // looper so that a queued local broadcast gets delivered.
        for (int i = 0; i < 200 && heard.isEmpty(); i++) {
            Thread.sleep(25L);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Collections.singletonList(SetRingtoneService.RINGTONE_SET), heard);
        assertEquals("Track One", track.title);
        // Robolectric's own MediaStore (FakeMediaProvider) holds the entry.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // removeId strips the trailing row id, so this checks that the default ringtone points
        // into the external audio table, whatever id the row got.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(ringtone));
        // The stored media file must match the bundled asset at folder/uri byte for byte, so the
        // track is copied whole, not trimmed or re-encoded.
        assertArrayEquals(read(app.getAssets().open(folder + "/" + track.uri)),
            read(app.getContentResolver().openInputStream(ringtone)));
        Cursor row = app.getContentResolver().query(ringtone, new String[] {
            MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null);
        assertTrue(row.moveToFirst());
        // Column 0 is IS_RINGTONE and column 1 is RELATIVE_PATH, in the order of the projection
        // above.
        assertEquals(1, row.getInt(0));
        assertTrue(row.getString(1).startsWith(Environment.DIRECTORY_RINGTONES));
        row.close();
    }

    @Test
    public void withoutTheWriteSettingsGrantTheConfirmDialogOpensTheSettingsScreen() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED denies the write-settings op for this app, so the screen asks for the grant
        // before it does anything.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
            app.getPackageName(), AppOpsManager.MODE_ERRORED);
        activity.onContextItemSelected(rowItem(3));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // While the grant is missing, no service has started: the action waits for the user's
        // return from settings.
        assertEquals(null, shadowOf(app).peekNextStartedService());

        // Back from the settings screen with the grant: the alarm sound is set after all.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
            app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Both grants are in place before receiveResult, since it calls onActivityResult at once
        // and the service start is checked straight after.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // Group 3 is the alarm item, as the alarm ringtone type in the restarted service's extras
        // shows.
        assertEquals(RingtoneManager.TYPE_ALARM,
            started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }

    @Test
    public void shareSendsTheTitleOfABundledTrackWithoutItsAssetPath() {
        activity.onContextItemSelected(rowItem(4));

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Track One"));
        // The text names the track by its title only; the asset file name of the bundled track
        // never appears in it.
        assertFalse(text, text.contains("track1.wav"));
    }
}
