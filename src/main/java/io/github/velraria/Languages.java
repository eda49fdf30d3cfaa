/*
 * Stores the chosen language code as the first line of language.txt in the app's external files
 * directory and checks whether a language can be used. English is always available; any other code
 * needs a lang/<code> directory inside the game directory. chosen returns null when the file is
 * missing, unreadable or blank, and current turns that null into English.
 */
package io.github.velraria;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

final class Languages {
	static final String ENGLISH = "en";
	static final String RUSSIAN = "ru";

	private Languages() {}

	private static File file(Context context) {
		return new File(context.getExternalFilesDir(null), "language.txt");
	}

	static File gameDir(Context context) {
		return new File(context.getExternalFilesDir(null), "game");
	}

	static boolean available(Context context, String lang) {
		// English needs no folder; "ru" requires game/lang/ru to exist as a directory.
		return ENGLISH.equals(lang) || new File(gameDir(context), "lang/" + lang).isDirectory();
	}

	static String chosen(Context context) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(file(context)), "UTF-8"))) {
			String line = reader.readLine();

			// Only the trimmed first line counts, so "  ru " followed by more lines yields "ru".
			return line == null || line.trim().isEmpty() ? null : line.trim();
		} catch (IOException ignored) {
			return null;
		}
	}

	static String current(Context context) {
		String lang = chosen(context);

		return lang != null ? lang : ENGLISH;
	}

	static void choose(Context context, String lang) {
		// Replaces the whole file with the code alone, with no newline; write failures are
		// ignored.
		try (FileOutputStream out = new FileOutputStream(file(context))) {
			out.write(lang.getBytes("UTF-8"));
		} catch (IOException ignored) {}
	}
}
