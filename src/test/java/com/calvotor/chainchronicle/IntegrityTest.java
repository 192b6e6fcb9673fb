/*
 * Covers MainActivity's integrity plumbing: the player id given to the guard client, the messages
 * the detection trap sends to the game, and the seed built from G4J_LocalCheck's static tallies.
 * The tallies are shared by every test in the JVM, so the root, emulator and resource counts are
 * zeroed after each test. Each test that reads the seed sets _checkCount itself.
 */
package com.calvotor.chainchronicle;

import static com.calvotor.chainchronicle.Harness.app;
import static com.calvotor.chainchronicle.Harness.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.inca.security.AppGuard.AppGuardClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class IntegrityTest {
	@After
	public void clearTallies() {
		G4J_LocalCheck._rootCount = 0;
		G4J_LocalCheck._emuCount = 0;
		G4J_LocalCheck._resourceCount = 0;
	}

	/**
	 * Reads a private field by reflection; type is the class that declares it, which may differ
	 * from owner's runtime class.
	 */
	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void appGuardGetsTheDecodedPlayerId() throws Exception {
		app().getSharedPreferences("com.calvotor.chainchronicle.v2.playerprefs", Context.MODE_PRIVATE)
				.edit().putString("YourID", "ID%3A12%2C345").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Object client = field(activity, MainActivity.class, "mAppGuardClient");
		// The guard client gets only the digits, with the "ID:" prefix and the comma gone.
		assertEquals("12345", field(client, AppGuardClient.class, "mUserId"));
	}

	@Test
	public void yourIdDecoding() {
		assertEquals("12345", MainActivity.decodeYourId("ID:12,345"));
		assertEquals("12345", MainActivity.decodeYourId("ID%3A12%2C345"));
		// Plain or URL-encoded, with or without the ID: prefix, the result is the digits alone.
		assertEquals("12345", MainActivity.decodeYourId("12,345"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no stored YourID, getYourId gives an empty string, not null.
		assertEquals("", activity.getYourId());
	}

	@Test
	public void detectionsAndGuardErrors5And9999ReachTheGameExceptCodeZero() {
		GGM_LocalTrap trap = new GGM_LocalTrap();
		// Code 0 is dropped. Detection 3 and errors 5 and 9999 all reach the game through
		// onDetected_And, while error 1 does not.
		trap.onDetected(0, null);
		trap.onDetected(3, null);
		trap.onError(5, null);
		trap.onError(9999, null);
		trap.onError(1, null);
		assertEquals("[ChroEventCallback.onDetected_And(3), ChroEventCallback.onDetected_And(5), ChroEventCallback.onDetected_And(9999)]", unityMessages().toString());
	}

	@Test
	public void seedDigitsAreOddExactlyWhenTalliesAreNonZero() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		G4J_LocalCheck._checkCount = 12345;
		// With every tally zero, each of the last three digits is made even by lowering odd ones:
		// 12345 has 5→4, 4 kept, 3→2, giving 12244.
		assertEquals(12244, activity.getSeed());
		G4J_LocalCheck._rootCount = 1;
		G4J_LocalCheck._emuCount = 1;
		G4J_LocalCheck._resourceCount = 1;
		// With all three tallies at 1 those digits are made odd instead: 5 and 3 kept, the tens
		// 4→5, giving 12355.
		assertEquals(12355, activity.getSeed());
		G4J_LocalCheck._checkCount = -12347;
		G4J_LocalCheck._emuCount = 0;
		G4J_LocalCheck._resourceCount = 0;
		// Only _rootCount still set: magnitude 12347 becomes 12247, the units digit staying odd
		// and the hundreds made even, and the sign is kept.
		assertEquals(-12247, activity.getSeedCopy());
	}

	@Test
	public void tallyHooksMoveTheirDigit() {
		G4J_LocalCheck._checkCount = 20000;
		G4J_LocalCheck.temparfunc_emu00();
		G4J_LocalCheck.temparfunc_root00();
		G4J_LocalCheck.temparfunc_type02();
		// Math.abs because the seed can be negative. From 20000, all digits even, each hook must
		// leave one of the last three digits odd.
		int seed = Math.abs(G4J_LocalCheck.getSeed());
		assertTrue(seed % 2 == 1 && (seed / 10) % 2 == 1 && (seed / 100) % 2 == 1);
	}
}
