/*
 * Starts MainActivity under Robolectric on three screen shapes and checks where the Unity player
 * view ends up. On a screen wider than 16:9 the player sits between two tiled bars, on a taller
 * one between bars above and below, and on an exact 16:9 screen it stands alone. Each test finds
 * the player through findPlayer on the decor view.
 */
package com.calvotor.chainchronicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Searches depth first in child order and returns the first UnityPlayer found, or null when
	 * the tree has none; the tests then call getParent on the result, so a null would throw there.
	 */
	private static UnityPlayer findPlayer(View view) {
		if (view instanceof UnityPlayer) {
			return (UnityPlayer) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				UnityPlayer player = findPlayer(((ViewGroup) view).getChildAt(i));
				if (player != null) {
					return player;
				}
			}
		}
		return null;
	}

	@Test
	@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
	public void wideScreenPutsThePlayerAt16to9BetweenTiledBarsAndRunsTheLifecycle() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		MainActivity activity = controller.get();
		assertSame(activity, MainActivity.instance);
		assertTrue(activity.isActive());

		UnityPlayer player = findPlayer(activity.getWindow().getDecorView());
		assertSame(activity, UnityPlayer.currentActivity);
		LinearLayout container = (LinearLayout) player.getParent();
		assertEquals(LinearLayout.HORIZONTAL, container.getOrientation());
		assertEquals(3, container.getChildCount());
		ImageView left = (ImageView) container.getChildAt(0);
		ImageView right = (ImageView) container.getChildAt(2);
		assertSame(player, container.getChildAt(1));
		// The screen is 2400 by 1080. The player keeps the full height and takes a 16:9 width of
		// 1080 * 16 / 9 = 1920, and the 2400 - 1920 = 480 pixels left over become two bars of 240.
		assertEquals(240, left.getWidth());
		assertEquals(1920, player.getWidth());
		assertEquals(1080, player.getHeight());
		assertEquals(240, right.getWidth());

		BitmapDrawable tile = (BitmapDrawable) left.getBackground();
		assertSame(tile, right.getBackground());
		assertEquals(Shader.TileMode.REPEAT, tile.getTileModeY());
		// Both bars share one drawable whose bitmap is as wide as a bar and repeats down its
		// height; the right bar is mirrored by a scale of -1 on x, not by a second bitmap.
		assertEquals(240, tile.getBitmap().getWidth());
		assertEquals(-1f, right.getScaleX(), 0f);

		controller.pause();
		assertFalse(activity.isActive());
		controller.stop().destroy();
		assertNull(MainActivity.instance);
	}

	@Test
	@Config(qualifiers = "w1080dp-h2400dp-port-mdpi")
	public void tallScreenPutsTheBarsAboveAndBelow() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		UnityPlayer player = findPlayer(activity.getWindow().getDecorView());
		LinearLayout container = (LinearLayout) player.getParent();
		assertEquals(LinearLayout.VERTICAL, container.getOrientation());
		// In portrait, 1080 by 2400, the player's height is 1080 * 16 / 9 = 1920, which leaves 480
		// for a 240 bar above it and another below it.
		assertEquals(240, container.getChildAt(0).getHeight());
		assertEquals(1920, player.getHeight());
		// Each regained focus rebuilds the bar art from the same 16x32 source.
		for (int focus = 0; focus < 2; focus++) {
			activity.onWindowFocusChanged(true);
			BitmapDrawable tile = (BitmapDrawable) container.getChildAt(0).getBackground();
			assertEquals(16, tile.getBitmap().getWidth());
			assertEquals(240, tile.getBitmap().getHeight());
		}
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-mdpi")
	public void screenOf16to9KeepsThePlayerAlone() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		UnityPlayer player = findPlayer(activity.getWindow().getDecorView());
		// 640 by 360 is exactly 16:9 (640 * 9 = 360 * 16 = 5760), so no space is left for bars,
		// the player is not wrapped in a LinearLayout, and it takes the full width.
		assertFalse(player.getParent() instanceof LinearLayout);
		assertEquals(640, player.getWidth());
	}
}
