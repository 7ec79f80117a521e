/*
 * Base for the game's Robolectric tests: before each test it resets the recorded native calls, the
 * billing store, push feedback, push listeners and the static renderer, and after each test it
 * tears down any live activity. start and launch take MainActivity through setup and the first
 * surface. callback feeds one queued native callback through a frame, and calls reads the native
 * call log.
 */
package com.dralaria.android.spaceagency;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.abc.abc.ListenerManager;
import com.dralaria.android.spaceagency.util.IabHelper;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Shared setup: the stand-ins emptied, the game started as a launcher would, and the game's
 * buttons played as callbacks through the native stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void resetStandIns() {
		NativeGame.reset();
		IabHelper.clearStore();
		PushManager.getInstance().sentFeedback.clear();
		ListenerManager.notificationListener.clear();
		// The renderer is static, so one left over from an earlier test would carry into the next.
		GlSurfaceView.mRenderer = null;
		// The host's media info, without which MediaPlayer.create answers null.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void destroyActivity() {
		// Tests that destroy the activity themselves are skipped here, so destroy never runs
		// twice.
		if ( controller != null && !activity.isDestroyed() )
			controller.pause().stop().destroy();
	}

	/**
	 * Created and resumed, without a surface yet.
	 */
	MainActivity start(Intent intent) {
		// setup runs create, start, postCreate, resume and visible in turn.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	/**
	 * Started, then the first surface, as the GL thread would give it.
	 */
	MainActivity launch(Intent intent) {
		start(intent);
		GlThread.surfaceCreated(activity);
		idle();
		return activity;
	}

	static void idle() {
		// Runs everything queued on the main looper, so work posted there during a frame is done
		// before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * One frame that takes the queued callback.
	 */
	static void callback(int code, int payload) {
		NativeGame.queueCallback(code, payload);
		// The callback is read during the frame, and idle then runs any main-thread work it
		// posted.
		GlThread.drawFrames(1);
		idle();
	}

	static List<String> calls() {
		// The log has one call per line; an empty log gives a list holding one empty string.
		return Arrays.asList(NativeGame.callLog().split("\n"));
	}

	static List<String> calls(String prefix) {
		List<String> found = new ArrayList<String>();
		for ( String call : calls() ) {
			if ( call.startsWith(prefix) )
				found.add(call);
		}
		return found;
	}

	GlSurfaceView view() {
		// The game's view is taken to be the first child of the content frame.
		return (GlSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
