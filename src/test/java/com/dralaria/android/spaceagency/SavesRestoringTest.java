/*
 * Checks that launching moves every file in the external saves folder into the files folder and
 * leaves saves/ empty. It also checks that a second launch, with saves/ empty, leaves untouched
 * what the game has written since.
 */
package com.dralaria.android.spaceagency;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SavesRestoringTest extends GameTest {

	@Test
	public void launchMovesSavesIntoTheFilesFolderOnce() throws Exception {
		// This is the folder the restore reads from, filled before the activity starts.
		File saves = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "saves");
		saves.mkdirs();
		Files.write(new File(saves, "sandbox.sasbx").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(saves, "progress.dat").toPath(), new byte[] { 4, 5 });

		start(null);
		File files = activity.getFilesDir();
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(files, "sandbox.sasbx").toPath()));
		assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(new File(files, "progress.dat").toPath()));
		// Each source is deleted once it has been copied.
		assertEquals(0, saves.list().length);

		// The game saves on; a second launch leaves its files alone.
		Files.write(new File(files, "progress.dat").toPath(), new byte[] { 6 });
		controller.pause().stop().destroy();
		start(null);
		assertArrayEquals(new byte[] { 6 }, Files.readAllBytes(new File(files, "progress.dat").toPath()));
		assertEquals(0, saves.list().length);
	}
}
