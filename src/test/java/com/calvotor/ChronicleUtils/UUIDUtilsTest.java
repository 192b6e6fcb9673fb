/*
 * Checks under Robolectric how UUIDUtils.initialize makes, stores and reuses a UUID. Before each
 * test a UnityPlayer is hosted on a fresh activity. The helper then runs initialize as the game
 * does and reads the answer from the last Unity message, which must be an OnUUID call with an
 * ANDO-prefixed argument. The tests check that the stored value hides the UUID, that a second run
 * reuses it, and that forceNew or an unreadable stored value makes a new one.
 */
package com.calvotor.ChronicleUtils;

import static com.calvotor.chainchronicle.Harness.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UUIDUtilsTest {
	private SharedPreferences prefs;

	@Before
	public void hostThePlayer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new UnityPlayer(activity);
		// The preferences file the tests seed and inspect: named after the package, opened in
		// private mode.
		prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
	}

	/** Runs initialize as the game does and returns the UUID that reached UUIDObject.OnUUID. */
	private static String initialize(boolean forceNew) {
		new UUIDUtils().initialize("UUIDObject", "OnUUID", "OnError", "title",
				"0123456789abcdef", "fedcba9876543210", "http://127.0.0.1/uuid", 1000, 1000, forceNew);
		List<String> messages = unityMessages();
		String last = messages.get(messages.size() - 1);
		// Passing the message as the assertion text shows what the game got instead when the
		// prefix is wrong.
		assertTrue(last, last.startsWith("UUIDObject.OnUUID(ANDO"));
		// Strips the "UUIDObject.OnUUID(" prefix and the closing parenthesis, so
		// "UUIDObject.OnUUID(ANDO-xyz)" gives "ANDO-xyz".
		return last.substring("UUIDObject.OnUUID(".length(), last.length() - 1);
	}

	@Test
	public void uuidIsMadeOnceAndKeptEncrypted() {
		String uuid = initialize(false);
		String stored = prefs.getString(UUIDUtils.UUID_KEY, "");
		assertFalse(stored.isEmpty());
		// substring(4) drops the four-letter ANDO prefix, so this fails if the rest of the UUID
		// shows in plain text in the stored value.
		assertFalse(stored.contains(uuid.substring(4)));
		assertEquals(uuid, initialize(false));
		// The second run must neither rewrite nor re-encrypt what is stored.
		assertEquals(stored, prefs.getString(UUIDUtils.UUID_KEY, ""));
	}

	@Test
	public void forceNewMakesAnotherUuid() {
		String uuid = initialize(false);
		assertNotEquals(uuid, initialize(true));
	}

	@Test
	public void storedValueThatNoLongerDecryptsIsReplaced() {
		// commit writes at once, so the value is in place before initialize reads it.
		prefs.edit().putString(UUIDUtils.UUID_KEY, "bm90IGVuY3J5cHRlZA==\n").commit();
		String uuid = initialize(false);
		assertNotEquals("bm90IGVuY3J5cHRlZA==\n", prefs.getString(UUIDUtils.UUID_KEY, ""));
		// The replacement is then kept and reused like any other stored UUID.
		assertEquals(uuid, initialize(false));
	}
}
