/*
 * Drives SetRingtoneService from two screens' context menus and checks that a chosen track is
 * written as a non-empty file in the public folder for its sound type, inserted into MediaStore
 * with the matching IS_ flag, and made the system default for that type, with the service
 * broadcasting ACTION_RINGTONE_SET or ACTION_ERROR. It also walks the storage permission and
 * write-settings flows that run before the service starts. TYPES, FOLDERS and ENTRIES are indexed
 * by menu group 1 to 3 (ringtone, notification, alarm) with index 0 unused, so pick and assertSet
 * share one group number.
 */
package com.mivorio.dev341420.app706021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int[] TYPES = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String[] FOLDERS = {null, Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final int[] ENTRIES = {0, R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the service broadcasts heard; assertSet clears it after each success.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        Host.prepare();
        // Reports external storage as mounted before the service writes into the public folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both service answers are caught; CATEGORY_DEFAULT on the filter lets intents carrying
        // that category match.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    private static Activity start(Class<? extends Activity> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Host.idleFor(500);
        return activity;
    }

    /** Long-presses row 0 (an asset track) and picks the context menu entry of group 1, 2 or 3. */
    private static void pick(Activity activity, int group) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // measure(0, 0) passes unspecified sizes, and the layout that follows creates the row
        // holders, so the holder for position 0 exists for the long click.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        recycler.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The long click opens a dialog listing the menu titles; the entry whose text equals
        // ENTRIES[group]'s string is clicked, and if none matches nothing is clicked.
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (activity.getString(ENTRIES[group]).equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    /** Presses OK on the write-settings dialog; returns the settings screen's intent, started for result 50. */
    private static Intent openWriteSettings(Activity activity) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen must be started for result with request code 50, the code the
        // write-settings test returns to.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        assertEquals(50, started.requestCode);
        return started.intent;
    }

    private void allowWriteSettings(boolean allowed) {
        // The write-settings AppOps mode for this app's uid and package is MODE_ALLOWED or
        // MODE_ERRORED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system's answer to the storage permission request, which must carry the request code. */
    private static void answer(Activity activity, int requestCode, int result) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(requestCode, shadow.getLastRequestedPermission().requestCode);
        // The grant arrives as an activity result whose names and results arrays run in parallel;
        // the result code is RESULT_OK whatever the grant, so only the results array decides.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        Host.runServices();
    }

    /** The sound of the type is the file in the type's folder, registered and made the default. */
    private void assertSet(int group, String name) {
        // The copied file must sit in the type's public folder under the track's file name and be
        // non-empty.
        File file = new File(Environment.getExternalStoragePublicDirectory(FOLDERS[group]), name);
        assertTrue(file.getPath(), file.length() > 0);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The most recent insert is taken as the one for this sound.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(group == 1, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(group == 2, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(group == 3, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The default must be a row under the MediaStore audio content URI for the file's path, so
        // it starts with that URI plus "/".
        String row = MediaStore.Audio.Media.getContentUriForPath(file.getPath()) + "/";
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[group]).toString().startsWith(row));
        // Exactly one RINGTONE_SET broadcast since the last clear.
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET), answers);
        answers.clear();
    }

    @Test
    public void eachTypeFromTheContextMenuBecomesTheDefault() throws Exception {
        // Storage is granted up front, so picking an entry needs no permission answer.
        shadowOf(app).grantPermissions(STORAGE);
        Activity activity = start(Audio225940.class);
        for (int group = 1; group <= 3; group++) {
            pick(activity, group);
            Host.runServices();
            // The same asset track, morning_bell.ogg, is copied in turn to each type's folder.
            assertSet(group, "morning_bell.ogg");
        }
    }

    @Test
    public void aMissingAssetAnswersError() throws Exception {
        // An asset that isn't in the screen's folder makes the service answer ERROR and leaves the
        // ringtone default unset.
        AudioItem item = new AudioItem("Gone", "", "gone.ogg", AudioItem.Source.ASSET);
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio225940/playlist_706021_341420_225940")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        Host.runServices();
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_ERROR), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Storage refused: nothing starts; granted: the pending type is set for the pending track. */
    @Test
    public void theStoragePermissionResultRunsOnlyWhenGranted() throws Exception {
        // Denied, so each pick raises a permission request answered below with request code 2.
        shadowOf(app).denyPermissions(STORAGE);
        for (Class<? extends Activity> screen : Arrays.asList(Audio225940.class, Audio226513.class)) {
            Activity activity = start(screen);
            pick(activity, 2);
            answer(activity, 2, PackageManager.PERMISSION_DENIED);
            assertTrue(answers.isEmpty());
            // After a denial nothing is pending, so a second pick is needed before the grant can
            // set the sound.
            pick(activity, 2);
            answer(activity, 2, PackageManager.PERMISSION_GRANTED);
            assertSet(2, activity instanceof Audio225940 ? "morning_bell.ogg" : "jingle.ogg");
        }
    }

    /** The write-settings screen's result: still refused drops the request; allowed goes on to storage. */
    @Test
    public void theWriteSettingsResultGoesOnOnlyWhenAllowed() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        for (Class<? extends Activity> screen : Arrays.asList(Audio225940.class, Audio226513.class)) {
            // Write-settings refused, so picking the alarm entry shows the dialog that leads to
            // the settings screen.
            allowWriteSettings(false);
            Activity activity = start(screen);
            ShadowActivity shadow = shadowOf(activity);
            pick(activity, 3);
            Intent settings = openWriteSettings(activity);
            // A cancelled return while still refused drops the pending request, so nothing reaches
            // the service.
            shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
            allowWriteSettings(true); // a late return to code 50 finds nothing pending
            shadow.callOnActivityResult(50, Activity.RESULT_CANCELED, null);
            Host.runServices();
            assertTrue(answers.isEmpty());
            allowWriteSettings(false);
            pick(activity, 3);
            settings = openWriteSettings(activity);
            // Allowed before the screen's result arrives, so even a cancelled result goes on to
            // the storage step and the alarm sound is set.
            allowWriteSettings(true);
            shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
            Host.runServices();
            assertSet(3, activity instanceof Audio225940 ? "morning_bell.ogg" : "jingle.ogg");
        }
    }
}
