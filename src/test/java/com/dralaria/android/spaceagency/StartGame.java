/*
 * Runs one game session set by -D properties, queueing every callback before any frame is drawn so
 * the frames can take them.
 */
package com.dralaria.android.spaceagency;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): launches the game as a launcher would, or with -Dsandbox=FILE as that
 * file's VIEW intent, plays -Dcallbacks=CODE[:PAYLOAD],... one a frame, then pauses and
 * destroys it. Prints the shell's log lines and the native stand-in's call log.
 */
public class StartGame extends GameTest {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		String sandbox = System.getProperty("sandbox", "");
		launch(sandbox.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(sandbox).getAbsoluteFile())));

		String[] callbacks = System.getProperty("callbacks", "").split(",");
		for ( String callback : callbacks ) {
			if ( callback.trim().isEmpty() )
				continue;
			String[] item = callback.trim().split(":");
			// "7:12" queues code 7 with payload 12, and "7" queues payload 0; a part that is not a
			// number throws NumberFormatException and fails the test.
			NativeGame.queueCallback(Integer.parseInt(item[0]), item.length > 1 ? Integer.parseInt(item[1]) : 0);
		}
		// The frame count follows the split's length, blank parts included: "3,5:2" gives 3
		// frames, two for the callbacks and one beyond them.
		GlThread.drawFrames(callbacks.length + 1);
		idle();
		controller.pause().stop().destroy();

		System.out.println("=== native calls ===");
		System.out.print(NativeGame.callLog());
	}
}
