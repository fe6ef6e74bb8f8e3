/*
 * Robolectric tests of setting a track as ringtone, notification or alarm sound from a row's
 * context menu. The @Before method mounts external storage, grants the write-storage permission
 * and launches the screen, so each test starts with every precondition met and then takes some
 * away. choose opens the menu. press, answer and canWrite drive the explanation dialogs, the
 * permission result and the write-settings app op. sound and assertNothingSet read the system
 * defaults, where "null" means nothing was set.
 */
package com.renvafen.umtafsir2018;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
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
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Set a track as ringtone, notification or alarm sound (issue 6), from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final Application app = RuntimeEnvironment.getApplication();
	private Audio455497 a;

	@Before
	public void launch() {
		// Storage state and permission are set before launch so the screen starts with both
		// already in place.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(STORAGE);
		a = Host.launch();
	}

	@Test
	public void eachSoundBecomesACopyOfTheTrack() throws Exception {
		// The asset's bytes are read here to compare with each copy the app makes.
		byte[] track;
		try (InputStream in = app.getAssets().open("track_two.mp3")) {
			track = in.readAllBytes();
		}
		// The three arrays line up by index with menu item i + 1; for example, i = 1 means item 2,
		// the Notifications folder, IS_NOTIFICATION and TYPE_NOTIFICATION.
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
		for (int i = 0; i < 3; i++) {
			choose(1, i + 1);
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			// The new default must point to a media store row with its flag column at 1 and the
			// title "Track Two".
			try (Cursor c = app.getContentResolver().query(uri, new String[] {flags[i], MediaStore.MediaColumns.TITLE}, null, null, null)) {
				assertTrue(c.moveToFirst());
				assertEquals(1 + " Track Two", c.getInt(0) + " " + c.getString(1));
			}
			File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track_two.mp3");
			// Each copy must be byte for byte the asset, placed in the public folder for its kind.
			assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void writeSettingsDialogAsksFirst() {
		// With the write-settings op refused, the test expects a dialog first; its negative button
		// starts no activity and sets nothing.
		canWrite(AppOpsManager.MODE_ERRORED);
		choose(0, 1);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertNothingSet();

		choose(0, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		// The positive button must open the system's write-settings screen for this package.
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.renvafen.umtafsir2018", settings.getDataString());
		canWrite(AppOpsManager.MODE_ALLOWED);
		// The op is allowed before the result arrives, and the result code is 0 (RESULT_CANCELED),
		// so the test expects the app to check the permission again rather than trust the code.
		shadowOf(a).receiveResult(settings, 0, null);
		Host.pump();
		assertTrue(sound(TYPE_RINGTONE).startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
	}

	@Test
	public void storagePermissionIsRequested() {
		shadowOf(app).denyPermissions(STORAGE);
		// With storage denied, choosing a sound requests the permission, and a denial sets
		// nothing.
		choose(0, 2);
		assertEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		answer(PackageManager.PERMISSION_DENIED);
		assertNothingSet();

		// With a rationale due, an explanation dialog comes first, and its positive button leads
		// to the request that is then granted.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		choose(0, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		answer(PackageManager.PERMISSION_GRANTED);
		assertTrue(sound(TYPE_ALARM).startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
	}

	@Test
	public void refusalsToastAndSetNothing() {
		Playlist playlist = Host.service(AudioService.class).currentPlaylist();
		// The three default tracks take rows 0 to 2, so this live track is row 3.
		playlist.items.add(new AudioItem("http://127.0.0.1:1/live", "Radio", "", AudioItem.Type.LIVE));
		((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
		Host.pump();
		choose(3, 1);
		assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());

		shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// The item is sent straight to onContextItemSelected, with id 0 and group 1 and no menu
		// dialog; the test expects the no-phone refusal.
		RoboMenuItem ringtone = new RoboMenuItem(0);
		ringtone.setGroupId(1);
		a.onContextItemSelected(ringtone);
		assertEquals("This device has no phone, so a ringtone cannot be set.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(0, 1);
		assertEquals("Cannot set the notification sound: external storage is not available.",
				ShadowToast.getTextOfLatestToast());
		// Pumping after the toast lets any queued work run before checking that nothing was set.
		Host.pump();
		assertNothingSet();
	}

	@Test
	public void missingAssetBroadcastsError() {
		List<String> actions = new ArrayList<>();
		// The receiver also listens for success, so a stray RINGTONE_SET would make the list
		// differ from a lone ERROR.
		IntentFilter filter = new IntentFilter(SetRingtoneService.ERROR);
		filter.addAction(SetRingtoneService.RINGTONE_SET);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("missing.mp3", "Gone", "", AudioItem.Type.ASSET))
				.putExtra(SetRingtoneService.RINGTONE_TYPE, TYPE_ALARM);
		app.startService(intent);
		Host.pump();
		assertEquals(List.of(SetRingtoneService.ERROR), actions);
		assertNothingSet();
	}

	/** Long-presses the row and chooses the context menu's item (1 ringtone, 2 notification, 3 alarm). */
	private void choose(int row, int item) {
		RecyclerView list = a.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
		// pass only rows 0 to 3, which are on screen.
		list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.pump();
	}

	private void press(int which) {
		Button button = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
		button.performClick();
		Host.pump();
	}

	/** Android's answer to the last permission request, delivered as the system delivers it. */
	private void answer(int result) {
		// The intent carries the extras the framework uses for permission results. The
		// "@android:requestPermissions:" tag makes Activity route it to onRequestPermissionsResult
		// with the last request's code.
		Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
		shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:",
				shadowOf(a).getLastRequestedPermission().requestCode, Activity.RESULT_OK, data);
		Host.pump();
	}

	private void canWrite(int mode) {
		// Sets the op for this process's uid and package, the pair the app's own check uses.
		shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), mode);
	}

	private String sound(int type) {
		// String.valueOf turns a null URI into "null", the value assertNothingSet looks for.
		return String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, type));
	}

	private void assertNothingSet() {
		for (int type : new int[] {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM}) {
			assertEquals("null", sound(type));
		}
	}
}
