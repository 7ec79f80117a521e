/*
 * Drives the running game through its side jobs: opening shared sandbox files, touch and key
 * input, music, screen capture, links and mail, frame pacing and the activity lifecycle. Each test
 * starts the activity through GameTest and usually clears the native call log after launch, so
 * only the calls under test remain. It then fires intents, input events or queued callbacks and
 * asserts on the exact native calls and on Robolectric shadows of the Android side effects.
 */
package com.dralaria.android.spaceagency;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class GameJobsTest extends GameTest {

	/**
	 * A VIEW intent for a uri, as another app sends to open an attachment.
	 */
	static Intent open(Uri uri) {
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	@Test
	public void sandboxFileIsCopiedStartedWithAndDeleted() throws Exception {
		File file = new File(Files.createTempDirectory("mail").toFile(), "rocket.sasbx");
		Files.write(file.toPath(), new byte[] { 7, 7, 7 });
		start(open(Uri.fromFile(file)));
		// Whatever its source name, the incoming file lands under the fixed name
		// sandbox_download.sasbx in the files folder, and it is already there before any surface
		// exists.
		File copy = new File(activity.getFilesDir(), "sandbox_download.sasbx");
		assertArrayEquals(new byte[] { 7, 7, 7 }, Files.readAllBytes(copy.toPath()));

		// The game starts with the file only once a surface arrives; after that the copy is gone.
		GlThread.surfaceCreated(activity);
		idle();
		assertTrue(calls().contains("AppAndroidStartWithFile(" + copy.getAbsolutePath() + ")"));
		assertFalse(copy.exists());

		Uri content = Uri.parse("content://mail.example/attachments/station.sasbx");
		// A content uri is read through the ContentResolver, so the shadow resolver supplies its
		// bytes.
		shadowOf(activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(new byte[] { 9 }));
		NativeGame.reset();
		// A new intent to a running activity comes between a pause and a resume.
		controller.pause().newIntent(open(content)).resume();
		assertArrayEquals(new byte[] { 9 }, Files.readAllBytes(copy.toPath()));
		// The surface already exists here, so surfaceChanged rather than surfaceCreated leads to
		// the start.
		GlThread.surfaceChanged(activity);
		assertTrue(calls().contains("AppAndroidStartWithFile(" + copy.getAbsolutePath() + ")"));
		assertFalse(copy.exists());

		Files.write(copy.toPath(), new byte[] { 1 });
		// An http uri is not fetched: the leftover copy written just before is deleted and nothing
		// replaces it.
		controller.newIntent(open(Uri.parse("http://files.example/station.sasbx")));
		assertFalse(copy.exists());
	}

	static MotionEvent touch(int action, float... xy) {
		// xy holds one x,y pair per pointer, so an odd trailing value is ignored; pointer ids are
		// the indices 0, 1, and so on.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for ( int i = 0; i < count; i++ ) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Both times, meta and button state, device, edge flags, source and flags are 0, and x and
		// y precision are 1.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheGameWithNoValueForAMissingSecondTouch() {
		start(null);
		// The pointer index sits in the action's upper bits, so index 1 shifted by
		// ACTION_POINTER_INDEX_SHIFT marks the second finger going down or up.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		MotionEvent[] events = { touch(MotionEvent.ACTION_DOWN, 10, 20), touch(secondDown, 10, 20, 30, 40),
				touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41), touch(secondUp, 11, 21, 31, 41),
				touch(MotionEvent.ACTION_MOVE, 12, 22), touch(MotionEvent.ACTION_UP, 12, 22),
				touch(MotionEvent.ACTION_CANCEL, 13, 23) };
		NativeGame.reset();
		for ( MotionEvent event : events ) {
			assertTrue(view().onTouchEvent(event));
		}
		// Every call carries two coordinate pairs, and with one finger down the second pair is
		// -3838, -3838. A second finger going down or up reports as a start or an end with both
		// pairs, and a cancel ends the touch like an up.
		assertEquals(Arrays.asList("AppAndroidTouchStart(10, 20, -3838, -3838)", "AppAndroidTouchStart(10, 20, 30, 40)",
				"AppAndroidTouchMove(11, 21, 31, 41)", "AppAndroidTouchEnd(11, 21, 31, 41)",
				"AppAndroidTouchMove(12, 22, -3838, -3838)", "AppAndroidTouchEnd(12, 22, -3838, -3838)",
				"AppAndroidTouchEnd(13, 23, -3838, -3838)"), calls());
	}

	@Test
	public void keysReachTheGameAndBackIsLeftToTheActivity() {
		launch(null);
		GlSurfaceView view = view();
		NativeGame.reset();
		// A letter reaches the game as its character code (a is 97) and delete as a backspace;
		// both are consumed.
		assertTrue(view.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		assertTrue(view.onKeyUp(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)));
		// Back returns false, so the activity's own back handling runs.
		assertFalse(view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(Arrays.asList("AppKeyboardReceiveCharacter(97)", "AppKeyboardReceiveBackspace()"), calls());

		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The game shows and hides the soft keyboard through the callback queue.
		callback(GLRenderer.APP_CALL_BACK_QUEUE_KEYBOARD_ENABLE, 0);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		callback(GLRenderer.APP_CALL_BACK_QUEUE_KEYBOARD_DISABLE, 0);
		assertFalse(shadowOf(keyboard).isSoftInputVisible());

		// The game answers false to the back button, and the activity then finishes.
		activity.onBackPressed();
		assertTrue(calls().contains("AppAndroidTouchBackButton() -> false"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void musicPlaysLoopsFadesAndStops() {
		launch(null);
		GLRenderer renderer = GlSurfaceView.mRenderer;
		// Index 0 is padding, so that track positions 1 to 3 fit the formula below.
		int[] tracks = { 0, GLRenderer.MUSIC_TRACK_MENU, GLRenderer.MUSIC_TRACK_LAUNCH, GLRenderer.MUSIC_TRACK_SPACE };
		for ( int code = GLRenderer.APP_CALL_BACK_QUEUE_MUSIC_START_MENU; code <= GLRenderer.APP_CALL_BACK_QUEUE_MUSIC_RESUME_SPACE; code++ ) {
			callback(code, 0);
			// The formula takes the codes to start at 3 and cycle menu, launch, space through the
			// start and resume codes: code 3 gives tracks[1], 5 gives tracks[3] and 6 wraps back
			// to tracks[1].
			assertEquals(tracks[(code - 3) % 3 + 1], renderer.musicCurrentTrack);
			assertTrue(renderer.mPlayer.isPlaying());
			assertTrue(renderer.mPlayer.isLooping());
			// Every track plays looped at volume 0.7.
			assertEquals(0.7f, shadowOf(renderer.mPlayer).getLeftVolume(), 0.0001f);
		}

		MediaPlayer player = renderer.mPlayer;
		// A plain stop releases the player at once, leaving it in state END, and clears the field.
		callback(GLRenderer.APP_CALL_BACK_QUEUE_MUSIC_STOP, 0);
		assertNull(renderer.mPlayer);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		// Volume steps per frame, indexed by the fade code itself, so the codes are taken to be 1
		// and 2 and index 0 is never read.
		float[] steps = { 0, 0.01f, 0.0025f };
		for ( int code = GLRenderer.APP_CALL_BACK_QUEUE_MUSIC_STOP_FADE; code <= GLRenderer.APP_CALL_BACK_QUEUE_MUSIC_STOP_FADE_SLOW; code++ ) {
			callback(GLRenderer.APP_CALL_BACK_QUEUE_MUSIC_START_MENU, 0);
			player = renderer.mPlayer;
			callback(code, 0);
			GlThread.drawFrames(1);
			// After one frame the volume is down by two steps: 0.68 with the 0.01 step, 0.695 with
			// 0.0025.
			assertEquals(0.7f - 2 * steps[code], shadowOf(player).getLeftVolume(), 0.0001f);
			// The player must still be there after (int)(0.7 / step) − 3 more frames, 67 for the
			// 0.01 fade or 277 for 0.0025, and be released two frames later.
			GlThread.drawFrames((int) (0.7f / steps[code]) - 3);
			assertTrue(player == renderer.mPlayer);
			GlThread.drawFrames(2);
			assertNull(renderer.mPlayer);
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}

		callback(GLRenderer.APP_CALL_BACK_QUEUE_MUSIC_START_SPACE, 0);
		player = renderer.mPlayer;
		// Pausing releases any playing music as well.
		controller.pause();
		assertNull(renderer.mPlayer);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void screenCaptureSavesTheFrameAsJpegAndAsksForAScan() throws Exception {
		launch(null);
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		NativeGame.reset();

		// One frame with the capture code queued: process and draw run, the queue read returns 9,
		// a screenshot frame is drawn and then a normal draw follows.
		callback(GLRenderer.APP_CALL_BACK_QUEUE_SCREEN_CAPTURE, 0);

		assertEquals(Arrays.asList("AppAndroidProcess()", "AppAndroidDraw()", "AppAndroidCallBackQueueGet() -> 9",
				"AppAndroidDrawScreenShotFrame()", "AppAndroidDraw()"), calls());
		File[] shots = pictures.listFiles((dir, name) -> name.startsWith("SpaceAgency_") && name.endsWith(".jpg"));
		// Exactly one SpaceAgency_*.jpg must be in the public Pictures folder.
		assertEquals(1, shots.length);
		byte[] jpeg = Files.readAllBytes(shots[0].toPath());
		Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// This matches the 320 width the game is initialised with in LaunchTest.
		assertEquals(320, shot.getWidth());
		// getPixel returns ARGB, so red is bits 16 to 23, green 8 to 15 and blue 0 to 7; JPEG is
		// lossy, hence a tolerance of 8 per channel.
		int pixel = shot.getPixel(160, 200);
		// The GL stand-in's RGBA colour, red and blue in their places.
		assertEquals(GlThread.PIXEL_RGBA[0] & 0xff, (pixel >> 16) & 0xff, 8);
		assertEquals(GlThread.PIXEL_RGBA[1] & 0xff, (pixel >> 8) & 0xff, 8);
		assertEquals(GlThread.PIXEL_RGBA[2] & 0xff, pixel & 0xff, 8);
		// The saved file is announced to the media scanner by a broadcast carrying its file uri.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(shots[0]), scan.getData());
	}

	@Test
	public void linksAndMailsOpenTheirIntents() {
		launch(null);
		ShadowActivity shadow = shadowOf(activity);

		// Rating and the other game each open a market search by package name.
		callback(GLRenderer.APP_CALL_BACK_QUEUE_RATING, 0);
		assertEquals(Uri.parse("market://search?q=pname:com.dralaria.android.spaceagency"), shadow.getNextStartedActivity().getData());
		callback(GLRenderer.APP_CALL_BACK_QUEUE_ROCKET_CRANE, 0);
		assertEquals(Uri.parse("market://search?q=pname:com.dralaria.android.rocketcrane"), shadow.getNextStartedActivity().getData());

		// Feedback mail is plain text to the feedback address, while the social mail is HTML with
		// a fixed opening line.
		callback(GLRenderer.APP_CALL_BACK_QUEUE_FEEDBACK_EMAIL, 0);
		Intent mail = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("plain/text", mail.getType());
		assertArrayEquals(new String[] { "feedback@studio.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		callback(GLRenderer.APP_CALL_BACK_QUEUE_SOCIAL_EMAIL, 0);
		mail = shadow.getNextStartedActivity();
		assertEquals("text/html", mail.getType());
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Check out my new favourite game Space Agency"));

		// Twitter and Facebook start no activity; they only log under the NoolApp tag.
		callback(GLRenderer.APP_CALL_BACK_QUEUE_SOCIAL_TWITTER, 0);
		callback(GLRenderer.APP_CALL_BACK_QUEUE_SOCIAL_FACEBOOK, 0);
		assertNull(shadow.getNextStartedActivity());
		String log = ShadowLog.getLogsForTag("NoolApp").toString();
		assertTrue(log.contains("callback twitter") && log.contains("callback facebook"));
	}

	@Test
	public void sharedFilesAreCopiedToTheExternalCacheAndMailedOnlyWhenPresent() throws Exception {
		launch(null);
		ShadowActivity shadow = shadowOf(activity);
		callback(GLRenderer.APP_CALL_BACK_QUEUE_SHARE_SANDBOX, 0);
		callback(GLRenderer.APP_CALL_BACK_QUEUE_EMAIL_BAD_FILE, 0);
		// With neither file present, both callbacks start nothing.
		assertNull(shadow.getNextStartedActivity());

		// Each entry holds a file name and the expected first recipient: the sandbox share has an
		// empty recipient, and the bad-file report goes to support.
		String[][] shares = { { "sandbox.sasbx", "" }, { "space_agency.diag", "support@studio.example" } };
		int[] codes = { GLRenderer.APP_CALL_BACK_QUEUE_SHARE_SANDBOX, GLRenderer.APP_CALL_BACK_QUEUE_EMAIL_BAD_FILE };
		for ( int i = 0; i < codes.length; i++ ) {
			// The second byte is the loop index, so the two copies can be told apart.
			Files.write(new File(activity.getFilesDir(), shares[i][0]).toPath(), new byte[] { 5, (byte) i });
			callback(codes[i], 0);
			// The file is copied to the external cache before mailing, and the mail's stream is
			// that copy's file uri.
			File copy = new File(activity.getExternalCacheDir(), shares[i][0]);
			assertArrayEquals(new byte[] { 5, (byte) i }, Files.readAllBytes(copy.toPath()));
			Intent mail = shadow.getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals(Uri.fromFile(copy), mail.getParcelableExtra(Intent.EXTRA_STREAM));
			assertEquals(shares[i][1], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		}
	}

	@Test
	public void eachFrameTicksOnceAndCatchesUpAfterAStall() {
		launch(null);
		GLRenderer renderer = GlSurfaceView.mRenderer;
		// stall in frame intervals (0: the first frame), then the ticks of the next frame
		long[][] stalls = { { 0, 1 }, { 5, 5 }, { 1000, 241 } };
		for ( long[] stall : stalls ) {
			NativeGame.reset();
			if ( stall[0] > 0 )
				renderer.lastFrameTime = System.currentTimeMillis() - stall[0] * GLRenderer.FPS_INTERVAL;
			GlThread.drawFrames(1);
			// Backdating lastFrameTime by n intervals makes the next frame tick n times: 5 gives
			// 5, but 1000 gives only 241, so catching up is capped, while drawing still happens
			// once.
			assertEquals(stall[1], calls("AppAndroidProcess()").size());
			assertEquals(1, calls("AppAndroidDraw()").size());
		}

		// however long the pause, the first frame after a resume does not catch up
		renderer.lastFrameTime = System.currentTimeMillis() - 1000 * GLRenderer.FPS_INTERVAL;
		// Although the clock is backdated by 1000 intervals, after a pause and resume the next
		// frame ticks only once.
		controller.pause().resume();
		NativeGame.reset();
		GlThread.drawFrames(1);
		assertEquals(1, calls("AppAndroidProcess()").size());
	}

	@Test
	public void pauseStopsTheGameResumeKeepsTheScreenOnDestroyFrees() {
		launch(null);
		NativeGame.reset();
		controller.pause();
		// Pause stops the game and lets the screen sleep again.
		assertEquals(Arrays.asList("AppAndroidStop()"), calls());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		controller.resume();
		// Resume keeps the screen on and makes the volume keys control the music stream.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());

		controller.pause().stop().destroy();
		// Destroy frees the game.
		assertTrue(calls().contains("AppAndroidFree()"));
	}
}
