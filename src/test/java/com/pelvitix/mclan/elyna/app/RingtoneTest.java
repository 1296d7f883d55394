/*
 * Checks the context-menu actions that make a row the default ringtone, notification or alarm
 * sound, end to end through the running activity. launch() starts Audio494375 and registers a
 * local receiver that collects every ACTION_RINGTONE_SET or ACTION_ERROR broadcast into results,
 * so a test can read what the service finished by index and count. Permission state is staged on
 * the shadows first: the write-settings app op through writeSettings, and external storage through
 * the application shadow. entry builds a row's menu, refused and assertToast check the refusal
 * paths, and assertSet checks the media store row, the default sound and the copied bytes.
 */
package com.pelvitix.mclan.elyna.app;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.pelvitix.mclan.elyna.app.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** A track as ringtone, notification or alarm sound, from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Broadcasts are kept in arrival order; assertSet reads them by index, so the order of the
     * menu actions fixes which index each result takes.
     */
    private final AppHost host = new AppHost();
    private final List<Intent> results = new ArrayList<>();

    @Test
    public void setsSoundsThroughGrantsAndService() throws Exception {
        // MODE_ERRORED fails the write-settings check and storage is denied with a rationale, so
        // the first ringtone request must pass through both dialogs.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        Audio494375 activity = launch().get();

        // Track 0 as ringtone: write-settings dialog, the system screen, back granted.
        assertTrue(activity.onContextItemSelected(entry(activity, 0, 1)));
        // The positive button must open the system settings screen for a result, with request code
        // 50.
        clickPositive();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // The mode is switched to allowed before the result is delivered, so anything read on the
        // return already sees write settings granted.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The storage rationale, then the system's permission request, granted.
        clickPositive();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The shadow grant comes before the callback, so a check made inside
        // onRequestPermissionsResult agrees with the granted result array.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // Row 0 plays the bundled silence_one.wav asset, so the stored copy must equal its bytes.
        assertSet(0, TYPE_RINGTONE, "Ringtones/", MediaStore.Audio.AudioColumns.IS_RINGTONE,
                host.app.getAssets().open("silence_one.wav"));

        // Both grants held: straight to the service; the remote track (downloaded), track 1.
        assertTrue(activity.onContextItemSelected(entry(activity, 2, 2)));
        host.settle();
        assertSet(1, TYPE_NOTIFICATION, "Notifications/", MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                new URL("http://localhost:8765/music/remote_track.wav").openStream());
        assertTrue(activity.onContextItemSelected(entry(activity, 1, 3)));
        host.settle();
        assertSet(2, TYPE_ALARM, "Alarms/", MediaStore.Audio.AudioColumns.IS_ALARM,
                host.app.getAssets().open("silence_two.wav"));
        // One broadcast per menu action, and no error broadcast among them.
        assertEquals(3, results.size());
    }

    @Test
    public void refusalsShowTheirToastsAndStartNothing() throws Exception {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ActivityController<Audio494375> controller = launch();
        Audio494375 activity = controller.get();

        // Row 3 is the live stream; its toast takes the notification-sound label as its format
        // argument.
        refused(activity, entry(activity, 3, 2), R.string.unable_to_set_live_stream, R.string.notification_sound);
        // The ringtone item is kept while the phone type still allows it; with no phone the menu
        // omits it, so entry returns null, yet the kept item must still be refused with the Wi-Fi
        // toast.
        MenuItem ringtone = entry(activity, 0, 1);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(activity, 0, 1));
        refused(activity, ringtone, R.string.unable_to_set_ringtone_on_wifi, 0);
        // With storage removed even a local alarm is refused; storage is mounted again for the
        // steps below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        refused(activity, entry(activity, 0, 3), R.string.unable_to_set_no_external_storage, R.string.alarm_sound);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The storage answer reaches a screen made anew (rotation), which lost the chosen row:
        // before its list is loaded, and after.
        String[] storage = {WRITE_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // Request code 2 is the storage request; the recreated activity has no chosen row, so the
        // answer gives error_no_playlist before its list loads and
        // error_could_not_get_selected_item after.
        activity = controller.recreate().get();
        activity.onRequestPermissionsResult(2, storage, granted);
        assertToast(R.string.error_no_playlist, 0);
        host.settle();
        activity.onRequestPermissionsResult(2, storage, granted);
        assertToast(R.string.error_could_not_get_selected_item, 0);
        host.settle();
        assertTrue(results.isEmpty());

        // The remote track cannot be fetched: the service answers ERROR and sets no default.
        StubServer.start(AppHost.SERVER_PORT).stop();
        try {
            assertTrue(activity.onContextItemSelected(entry(activity, 2, 3)));
            host.settle();
        } finally {
            StubServer.start(AppHost.SERVER_PORT);
        }
        assertEquals(1, results.size());
        assertEquals(SetRingtoneService.ACTION_ERROR, results.get(0).getAction());
        assertEquals(host.app.getString(R.string.set_ringtone_error_copy),
                results.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    /**
     * Storage is marked mounted before launch, since the refusal paths depend on it.
     */
    private ActivityController<Audio494375> launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Audio494375> controller = host.launch(null);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An IntentFilter with no categories rejects intents that carry any category, so adding
        // DEFAULT lets such broadcasts match; intents without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        return controller;
    }

    /**
     * The app op is keyed by this process's uid and package name.
     */
    private void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The context menu of a row, built as Android does on a long press; the entry of the group. */
    private static MenuItem entry(Audio494375 activity, int row, int group) {
        // Building the menu by hand runs the row view's own context-menu creation, as a long press
        // would; groups 1, 2 and 3 are ringtone, notification and alarm here, and null means the
        // row offers no item of that group.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Fails unless the latest dialog is showing, then presses its positive button and settles
     * before the caller checks the next step.
     */
    private void clickPositive() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private void refused(Audio494375 activity, MenuItem item, int message, int type) {
        assertTrue(activity.onContextItemSelected(item));
        assertToast(message, type);
        host.settle();
        assertTrue(results.isEmpty());
    }

    /**
     * type 0 means the message takes no argument; otherwise the type's string is its format
     * argument.
     */
    private void assertToast(int message, int type) {
        assertEquals(type == 0 ? host.app.getString(message)
                : host.app.getString(message, host.app.getString(type)), ShadowToast.getTextOfLatestToast());
    }

    /**
     * flag names the IS_* column that must be 1, and IS_PENDING 0 shows the insert was completed;
     * source is closed here.
     */
    private void assertSet(int index, int type, String folder, String flag, InputStream source) throws Exception {
        Intent result = results.get(index);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result.getAction());
        Uri uri = result.getParcelableExtra(SetRingtoneService.EXTRA_RINGTONE_URI);
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        try (Cursor row = host.app.getContentResolver().query(uri, new String[]{
                MediaStore.MediaColumns.RELATIVE_PATH, flag, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(folder, row.getString(0));
            assertEquals(1, row.getInt(1));
            assertEquals(0, row.getInt(2));
        }
        try (InputStream in = source; InputStream copy = host.app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(in.readAllBytes(), copy.readAllBytes());
        }
    }
}
