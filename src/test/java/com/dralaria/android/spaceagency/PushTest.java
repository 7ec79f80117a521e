/*
 * Sends push broadcasts to the running game and checks what follows. The activity registers as a
 * push listener once and unregisters on destroy, each message becomes notification 110 whose tap
 * opens ClickReceiver with the url, and feedback naming the task and message ids is sent. Non-JSON
 * payloads, missing fields, the box subtype with a certain package installed, and ClickReceiver's
 * own handling are covered too.
 */
package com.dralaria.android.spaceagency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.abc.abc.ClickReceiver;
import com.abc.abc.ListenerManager;
import com.igexin.sdk.PushManager;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends GameTest {

	static void push(Context context, String payload, String subtype) {
		// With no payload a full message is built with the subtype spliced in; a given payload is
		// sent as it is and the subtype is ignored.
		String json = payload != null ? payload : "{\"title\":\"Launch window\",\"content\":\"Go for launch\","
				+ "\"url\":\"http://news.example/launch\",\"subtype\":\"" + subtype + "\"}";
		// The ids are always task7 and msg9, and idle lets the broadcast reach its receiver before
		// the test asserts.
		context.sendBroadcast(new Intent("com.dralaria.android.spaceagency.action.PUSH_MESSAGE")
				.putExtra("payload", json.getBytes()).putExtra("taskid", "task7").putExtra("messageid", "msg9"));
		idle();
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void launchListensOnceAndStartsThePushSdk() {
		start(null);
		// Registered exactly once, and the push SDK is started with the application context, not
		// the activity.
		assertEquals(1, Collections.frequency(ListenerManager.notificationListener, activity));
		assertSame(activity.getApplicationContext(), PushManager.getInstance().initializedContext());

		controller.pause().stop().destroy();
		assertFalse(ListenerManager.notificationListener.contains(activity));
	}

	@Test
	public void pushedMessageShowsNotificationAndSendsFeedback() {
		start(null);
		push(activity, null, "news");

		// Every push uses id 110, so each new one replaces the one before.
		Notification notification = notifications().getNotification(110);
		assertEquals("Launch window", shadowOf(notification).getContentTitle());
		assertEquals("Go for launch", shadowOf(notification).getContentText());
		Intent click = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ClickReceiver.class.getName(), click.getComponent().getClassName());
		assertEquals("http://news.example/launch", click.getStringExtra("url"));
		// Feedback is one string holding the task id, the message id and a code.
		assertEquals(Collections.singletonList("task7 msg9 90002"), PushManager.getInstance().sentFeedback);
		assertEquals("ic_notification", activity.getResources().getResourceEntryName(notification.icon));

		// A message without content or subtype still replaces notification 110 and carries its own
		// url.
		push(activity, "{\"title\":\"Docking\",\"url\":\"http://news.example/dock\"}", null);
		click = shadowOf(notifications().getNotification(110).contentIntent).getSavedIntent();
		assertEquals("http://news.example/dock", click.getStringExtra("url"));
	}

	@Test
	public void missingFieldsAreEmptyAndNonJsonIsDropped() {
		start(null);
		// Non-JSON is dropped before any listener runs, so no notification appears.
		push(activity, "not json", null);
		assertEquals(0, notifications().size());

		push(activity, "{\"title\":\"Only a title\"}", null);
		Notification notification = notifications().getNotification(110);
		assertEquals("Only a title", shadowOf(notification).getContentTitle());
		// Missing fields arrive as empty strings, not null.
		assertEquals("", shadowOf(notification).getContentText());
		assertEquals("", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
	}

	@Test
	public void boxMessageIsDroppedWhenTheCheckedPackageIsInstalled() {
		start(null);
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.m4399.gamecenter";
		// With this package installed, a box message shows nothing and sends no feedback, while
		// other subtypes are unaffected.
		shadowOf(activity.getPackageManager()).installPackage(installed);

		push(activity, null, "box");
		assertEquals(0, notifications().size());
		assertTrue(PushManager.getInstance().sentFeedback.isEmpty());

		push(activity, null, "news");
		assertEquals(1, notifications().size());
	}

	@Test
	public void clickOpensTheUrlWhenThereIsOneAndFinishes() {
		Activity click = Robolectric.buildActivity(ClickReceiver.class,
				new Intent().putExtra("url", "http://news.example/launch")).create().get();
		Intent view = shadowOf(click).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://news.example/launch"), view.getData());
		assertTrue(click.isFinishing());

		// With no url extra nothing is started, yet the activity still finishes.
		click = Robolectric.buildActivity(ClickReceiver.class, new Intent()).create().get();
		assertNull(shadowOf(click).getNextStartedActivity());
		assertTrue(click.isFinishing());
	}
}
