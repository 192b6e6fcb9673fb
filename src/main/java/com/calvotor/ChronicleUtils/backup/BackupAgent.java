/*
 * Runs as the Android backup agent: onCreate registers a SharedPreferencesBackupHelper for the
 * uuid preferences file. The framework then calls onBackup or onRestore, which let the helper
 * transfer data and afterwards record a timestamp and counter through PrefBackupStatus. Those
 * records need BackupManagerUtil to have a package name, which onCreate sets up when needed.
 */
package com.calvotor.ChronicleUtils.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.calvotor.chainchronicle.DebugUtil;

import java.io.IOException;
import java.util.ArrayList;

public class BackupAgent extends BackupAgentHelper {
	private static final String TAG = "Unity";

	private static final String BACKUP_KEYPREFIX__UUID = "uuid";

	@Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
    	DebugUtil.Log.d(TAG, "BackupAgent#onBackup: start");
    	super.onBackup(oldState, data, newState);
    	DebugUtil.Log.d(TAG, "BackupAgent#onBackup: finish");

    	// バックアップ日時を保存
    	long lastTime = PrefBackupStatus.getLong(PrefBackupStatus.KEYNAME_BACKUP_LASTTIME, 0L);
    	// The current time is written only when nothing is stored yet, so the first backup time
    	// sticks: a stored 0 becomes now, while a stored nonzero value is written back unchanged.
    	long setTime = (0L == lastTime) ? System.currentTimeMillis() : lastTime;
    	PrefBackupStatus.putLong(PrefBackupStatus.KEYNAME_BACKUP_LASTTIME, setTime);

    	long count = PrefBackupStatus.getLong(PrefBackupStatus.KEYNAME_BACKUP_COUNT, 0L);
    	// Pre-increment stores the new total, e.g. 0 read becomes 1 written.
    	PrefBackupStatus.putLong(PrefBackupStatus.KEYNAME_BACKUP_COUNT, ++count);
    }

    @Override
    public void onCreate() {
    	DebugUtil.Log.d(TAG, "BackupAgent#onCreate: start");
    	super.onCreate();

    	// Done here because the PrefBackupStatus calls in onBackup and onRestore return defaults
    	// or false without a package name.
    	if (BackupManagerUtil.needInitialize()) {
    		BackupManagerUtil.initializeOnlyContext(this.getApplicationContext());
    	}

    	ArrayList<String> keys = new ArrayList<String>();

    	// ユニークIDのキーを追加
    	Context context = getApplicationContext();
    	// Falls back to a fixed name when the context or its package name is missing or empty.
    	if ((context == null) || (context.getPackageName() == null) || (0 >= context.getPackageName().length())) {
    		keys.add("com.calvotor.chainchronicle" + "-uuid");

    	} else {
        	// The entry is a preferences file name, built with the same "-uuid" suffix that
        	// PrefUUID uses for its file.
        	keys.add(context.getPackageName() + "-uuid");
    	}

    	addHelper(BACKUP_KEYPREFIX__UUID, new SharedPreferencesBackupHelper(this, keys.toArray(new String[0])));
    	keys.clear();

    	DebugUtil.Log.d(TAG, "BackupAgent#onCreate: end");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
    	DebugUtil.Log.d(TAG, "BackupAgent#onRestore: start appVersionCode=" + appVersionCode);
    	super.onRestore(data, appVersionCode, newState);
    	DebugUtil.Log.d(TAG, "BackupAgent#onRestore: finish");

    	// リストア日時を保存
    	long lastTime = PrefBackupStatus.getLong(PrefBackupStatus.KEYNAME_RESTORE_LASTTIME, 0L);
    	// Same first-time-only rule as the backup timestamp.
    	long setTime = (0L == lastTime) ? System.currentTimeMillis() : lastTime;
    	PrefBackupStatus.putLong(PrefBackupStatus.KEYNAME_RESTORE_LASTTIME, setTime);

    	// リストアデータ数を保存
    	long count = PrefBackupStatus.getLong(PrefBackupStatus.KEYNAME_RESTORE_COUNT, 0L);
    	PrefBackupStatus.putLong(PrefBackupStatus.KEYNAME_RESTORE_COUNT, ++count);
    }
}
