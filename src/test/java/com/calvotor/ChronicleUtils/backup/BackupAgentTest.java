/*
 * Tests the backup side, where PrefUUID and PrefBackupStatus read and write through
 * BackupManagerUtil, which has no context until the BackupAgent gives it one. Before each test the
 * static sContext is cleared by reflection, because it would otherwise carry over from an earlier
 * test in the same JVM. The tests then check the answers before initialization, then that agent
 * setup makes UUID writes land in the package's -uuid file and flag a backup. They also check that
 * onBackup and onRestore count their runs and keep the first backup time.
 */
package com.calvotor.ChronicleUtils.backup;

import static com.calvotor.chainchronicle.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {
	@Before
	public void notInitialized() throws Exception {
		Field context = BackupManagerUtil.class.getDeclaredField("sContext");
		context.setAccessible(true);
		// A static field, so the owner passed to set is null.
		context.set(null, null);
	}

	@Test
	public void beforeInitializationThePrefsGiveTheirDefaults() {
		// BackupManagerUtil.getSharedPref gives null without a context, and PrefUUID then answers
		// null rather than the default, while putString reports false.
		assertNull(PrefUUID.getString("UUID_VALUE", "default"));
		assertFalse(PrefUUID.putString("UUID_VALUE", "x"));
		// PrefBackupStatus, unlike PrefUUID, hands back the caller's default when uninitialized.
		assertEquals(7L, PrefBackupStatus.getLong(PrefBackupStatus.KEYNAME_BACKUP_COUNT, 7L));
		assertFalse(PrefBackupStatus.putLong(PrefBackupStatus.KEYNAME_BACKUP_COUNT, 1L));
	}

	@Test
	public void agentInitializesAndUuidWritesRequestABackup() {
		Robolectric.setupBackupAgent(BackupAgent.class);
		// Setting up the agent gave BackupManagerUtil a context, which the package name now shows.
		assertEquals("com.calvotor.chainchronicle", BackupManagerUtil.getPackageName());
		assertEquals("default", PrefUUID.getString("UUID_VALUE", "default"));

		assertTrue(PrefUUID.putString("UUID_VALUE", "encrypted"));
		assertEquals("encrypted", PrefUUID.getString("UUID_VALUE", "default"));
		// Read straight from the file named after the package plus "-uuid", to show where the
		// write landed.
		assertEquals("encrypted", app().getSharedPreferences("com.calvotor.chainchronicle-uuid", Context.MODE_PRIVATE)
				.getString("UUID_VALUE", null));
		// dataChanged was called during the write, as BackupManagerUtil.requestBackup does, and
		// the shadow records it.
		assertTrue(shadowOf(new BackupManager(app())).isDataChanged());
	}

	@Test
	public void backupsAndRestoresAreCountedAndTheFirstTimeKept() throws Exception {
		BackupAgent agent = Robolectric.setupBackupAgent(BackupAgent.class);
		File dir = app().getFilesDir();
		// Real files under the app's files dir serve as the state and data descriptors the agent
		// is handed.
		ParcelFileDescriptor newState = ParcelFileDescriptor.open(new File(dir, "state"),
				ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
		ParcelFileDescriptor data = ParcelFileDescriptor.open(new File(dir, "data"),
				ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
		// A null old state, as on a first backup.
		agent.onBackup(null, new BackupDataOutput(data.getFileDescriptor()), newState);
		long first = PrefBackupStatus.getLong(PrefBackupStatus.KEYNAME_BACKUP_LASTTIME, 0L);
		agent.onBackup(null, new BackupDataOutput(data.getFileDescriptor()), newState);
		assertEquals(2L, PrefBackupStatus.getLong(PrefBackupStatus.KEYNAME_BACKUP_COUNT, 0L));
		assertTrue(first > 0L);
		// The second backup raises the count to 2 but leaves KEYNAME_BACKUP_LASTTIME at the first
		// run's time.
		assertEquals(first, PrefBackupStatus.getLong(PrefBackupStatus.KEYNAME_BACKUP_LASTTIME, 0L));

		ParcelFileDescriptor empty = ParcelFileDescriptor.open(new File(dir, "restore"),
				ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
		// Even an empty restore stream, with app version 1, counts as a restore and stamps its
		// time.
		agent.onRestore(new BackupDataInput(empty.getFileDescriptor()), 1, newState);
		assertEquals(1L, PrefBackupStatus.getLong(PrefBackupStatus.KEYNAME_RESTORE_COUNT, 0L));
		assertTrue(PrefBackupStatus.getLong(PrefBackupStatus.KEYNAME_RESTORE_LASTTIME, 0L) > 0L);
	}
}
