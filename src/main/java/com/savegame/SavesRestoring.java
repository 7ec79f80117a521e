/*
 * Copies the files one at a time through a 1 KB buffer and deletes each source only after its copy
 * succeeds.
 */
package com.savegame;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Restores saved games before the game starts: each file that a player left in the app's
 * external files folder under saves/ is copied into the game's documents folder (getFilesDir())
 * under its own name, replacing what was there, and then removed from saves/.
 */
public class SavesRestoring {

	public static void restore(Context context) {
		File external = context.getExternalFilesDir(null);
		// getExternalFilesDir can return null when external storage is unavailable, and listFiles
		// returns null when saves/ is absent or not a folder.
		File[] files = external == null ? null : new File(external, "saves").listFiles();
		// No such folder: nothing to restore.
		if ( files == null )
			return;

		for ( File save : files ) {
			// Subfolders are skipped, not searched.
			if ( !save.isFile() )
				continue;
			// Both streams are closed, whether or not the copy works.
			try ( InputStream in = new FileInputStream(save);
					OutputStream out = new FileOutputStream(new File(context.getFilesDir(), save.getName())) ) {
				byte[] buffer = new byte[1024];
				int read;
				// read returns -1 at end of file, and only the bytes actually read are written, so
				// a short last chunk is not padded.
				while ( (read = in.read(buffer)) != -1 ) {
					out.write(buffer, 0, read);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A failed copy keeps its source in saves/, so the next launch tries it again.
				continue;
			}
			// Removed only once copied, so a later launch does not restore it again.
			save.delete();
		}
	}
}
