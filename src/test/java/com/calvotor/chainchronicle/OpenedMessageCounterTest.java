/*
 * Checks that opening a push message reports it to the counter server through PnoteUtil. A
 * CounterServer listens at the address in pnote_counter_url for each test. Every launch first
 * hands MainActivity the id, key and uuid that the reports carry, and the tests then wait on the
 * server for what arrived.
 */
package com.calvotor.chainchronicle;

import static com.calvotor.chainchronicle.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import pnote.server.CounterServer;

@RunWith(RobolectricTestRunner.class)
public class OpenedMessageCounterTest {
	private CounterServer counter;

	@Before
	public void startTheCounter() throws Exception {
		// Started before and stopped after each test, so a report from one test can't be counted
		// in the next.
		counter = new CounterServer(app().getString(R.string.pnote_counter_url));
	}

	@After
	public void stopTheCounter() {
		counter.stop();
	}

	private static MainActivity launch(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// PnoteUtil sends this id and key with every report; unset, they would go as empty
		// strings.
		activity.InitializePnote2("app-id", "app-key");
		activity.SetUuid("ANDO-1234");
		return activity;
	}

	@Test
	public void notificationTapReportsMidAndUuid() throws Exception {
		MainActivity activity = launch(null);
		// A tap arriving while the activity runs comes through onNewIntent, and its mid is
		// reported.
		activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("mid", "m42"));
		// PnoteUtil posts on its own thread, so the test waits up to 10 s for the report.
		List<Map<String, String>> received = counter.awaitReceived(1, 10000);
		assertEquals(1, received.size());
		Map<String, String> report = received.get(0);
		assertEquals("m42", report.get("mid"));
		assertEquals("ANDO-1234", report.get("uuid"));
		assertEquals("app-id", report.get("id"));
		assertEquals("app-key", report.get("key"));
	}

	@Test
	public void sendMessageCounterReportsTheLaunchIntentsMid() throws Exception {
		MainActivity activity = launch(new Intent(app(), MainActivity.class).putExtra("mid", "m5"));
		activity.SendMessageCounter();
		assertEquals(1, counter.awaitReceived(1, 10000).size());
		// The mid is taken from the launch intent's extras.
		assertEquals(1, counter.count("m5"));
	}

	@Test
	public void intentWithoutMidSendsNothing() throws Exception {
		MainActivity activity = launch(new Intent(app(), MainActivity.class).putExtra("launch", "x"));
		activity.SendMessageCounter();
		activity.onNewIntent(new Intent(activity, MainActivity.class));
		// Only 500 ms, since nothing should arrive: an intent without mid triggers no report by
		// either path.
		assertTrue(counter.awaitReceived(1, 500).isEmpty());
	}
}
