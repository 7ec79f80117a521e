/*
 * Checks the first launch: full screen, the game view in place, and a splash dialog created and no
 * longer showing by the end. It also checks the order of native setup: textures, then init with
 * the files folder and screen size, then sounds, billing start, resize and start. It maps
 * screen-size and density qualifiers to the device values init receives, and checks that a surface
 * coming back at the same size skips setup.
 */
package com.dralaria.android.spaceagency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends GameTest {

	@Test
	public void launchShowsSplashThenInitsLoadsResizesAndStarts() {
		launch(null);

		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNotNull(view());
		Dialog splash = ShadowDialog.getLatestDialog();
		assertNotNull(splash);
		assertFalse(splash.isShowing());

		List<String> calls = calls();
		// Init gets the files folder, the surface's 320 by 470 size and three device values.
		int init = calls.indexOf("AppAndroidInit(" + activity.getFilesDir() + ", 320, 470, 0, 0, 0)");
		List<String> textures = calls("AppAndroidLoadTexture(");
		List<String> sounds = calls("AppAndroidLoadSound(");
		// Textures load in the order 0, 3, 1, 2, each with its byte count.
		assertEquals(Arrays.asList("AppAndroidLoadTexture(texID=0, bytes=166)", "AppAndroidLoadTexture(texID=3, bytes=220)",
				"AppAndroidLoadTexture(texID=1, bytes=241)", "AppAndroidLoadTexture(texID=2, bytes=279)"), textures);
		assertEquals(87, sounds.size());
		assertTrue(calls.indexOf(textures.get(3)) < init);
		assertTrue(init < calls.indexOf(sounds.get(0)));
		int resize = calls.indexOf("AppAndroidResize(320, 470)");
		assertTrue(calls.indexOf(sounds.get(86)) < calls.indexOf("AppAndroidIapStart()"));
		assertTrue(calls.indexOf("AppAndroidIapStart()") < resize);
		// Start follows resize directly.
		assertEquals(resize + 1, calls.indexOf("AppAndroidStart()"));
	}

	@Test
	public void screenSizeAndDensityBucketsReachInit() {
		// qualifiers, then deviceType, deviceDensity, deviceSpeed
		String[][] devices = {
				{ "small-ldpi", "0, 0, 0" }, { "normal-mdpi", "0, 0, 0" }, { "large-hdpi", "1, 1, 1" },
				{ "xlarge-xhdpi", "2, 2, 1" }, { "xxhdpi", "0, 3, 1" }, { "xxxhdpi", "0, 4, 1" }, { "tvdpi", "0, 1, 1" },
				{ "400dpi", "0, 3, 1" }, { "280dpi", "0, 2, 1" }, { "200dpi", "0, 1, 1" } };
		for ( String[] device : devices ) {
			RuntimeEnvironment.setQualifiers(device[0]);
			start(null);
			NativeGame.reset();
			// Calling initApp after clearing the log puts its own init call first, so the values
			// it read for these qualifiers can be checked, such as 1, 1, 1 for large-hdpi.
			GlSurfaceView.mRenderer.initApp();
			String init = calls("AppAndroidInit(").get(0);
			assertTrue(device[0] + ": " + init, init.endsWith(", " + device[1] + ")"));
			// Torn down on each pass, so the next qualifiers start a fresh activity.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void surfaceBackAtTheSameSizeOnlyRestartsIapAndTheGame() {
		launch(null);
		Dialog splash = ShadowDialog.getLatestDialog();
		controller.pause();
		controller.resume();
		NativeGame.reset();

		// A surface at the same size after a pause and resume brings only Start and EnableIap:
		// nothing reloads and no new splash dialog appears.
		GlThread.surfaceChanged(activity);
		idle();

		assertEquals(Arrays.asList("AppAndroidStart()", "AppAndroidIapEnableIap()"), calls());
		assertSame(splash, ShadowDialog.getLatestDialog());
	}
}
