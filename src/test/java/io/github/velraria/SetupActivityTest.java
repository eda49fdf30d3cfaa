/*
 * Each test starts SetupActivity under Robolectric and plays the user. The picker it opens is
 * answered with Start.picked, which points at a folder or zip through the documents provider
 * registered before each test. Copying and unpacking run on the app's worker threads, so waitFor
 * turns the main looper until GameActivity is the next started activity or a message shows. The
 * files are then read back from the app's game directory, and a second start in the same test
 * checks what the first one left behind.
 */
package io.github.velraria;

import static io.github.velraria.App.text;
import static io.github.velraria.App.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
	/**
	 * Holds each test's source folders and zips, and is removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The app's game directory, where copies and unpacked files land and where the .unpacked
	 * marker lives.
	 */
	private final File game = Languages.gameDir(RuntimeEnvironment.getApplication());

	@Before
	public void registerDocuments() {
		// Robolectric gives each test a fresh application, so the provider must be registered
		// again before every test.
		Start.registerDocuments();
	}

	private static File write(File file, String content) throws IOException {
		// Parent folders are made first, so nested paths such as disc/media/a.txt can be written
		// directly.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** A zip of name, content pairs. */
	private File zip(String... entries) throws IOException {
		File zip = folder.newFile();

		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Entries come in name, content pairs, and an odd count fails with an index error on
			// the last name. A name ending in "/" with empty content becomes a directory entry.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}

		return zip;
	}

	private static Activity start() {
		return Robolectric.setupActivity(SetupActivity.class);
	}

	private static boolean startedGame(Activity activity) {
		// Peeking leaves the intent queued, so waitFor can ask repeatedly and a later check still
		// sees it.
		Intent next = shadowOf(activity).peekNextStartedActivity();

		return next != null && next.getComponent() != null
			&& next.getComponent().getClassName().equals(GameActivity.class.getName());
	}

	private static boolean choicesShown(Activity activity) {
		View root = activity.getWindow().getDecorView();

		return text(root, "Select the game folder") != null && text(root, "Select the game zip") != null;
	}

	/** Taps the button, then answers the picker it opened as the user would, with the given path. */
	private static String pick(Activity activity, String button, File path) {
		text(activity.getWindow().getDecorView(), button).performClick();

		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();

		// A null path sends RESULT_OK with no data intent, and the tests use it as a cancelled
		// pick.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, path == null ? null : Start.picked(path));

		// The action shows which picker was asked for: a tree for the folder button, a document
		// for the zip.
		return picker.intent.getAction();
	}

	@Test
	public void bundledGameIsUnpackedWithItsMarkerAndALaterStartGoesStraightToTheGame() throws Exception {
		File assets = zip("assets/game.list", "3\tdefault.xbe\n2\tmedia/a.txt\n", "assets/game/default.xbe", "xbe",
			"assets/game/media/a.txt", "hi");

		// Adding the zip as an asset path makes its assets/ entries look like the app's bundled
		// game.list and game files.
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(assets.getAbsolutePath());

		Activity first = start();

		waitFor(() -> startedGame(first));
		assertEquals("hi", read(new File(game, "media/a.txt")));
		// The first start writes the marker with this content. media/a.txt is then deleted, and
		// the second start goes straight to the game and leaves it missing, so the marker decides,
		// not the files.
		assertEquals("2:5", read(new File(game, ".unpacked")));

		new File(game, "media/a.txt").delete();

		Activity second = start();

		assertTrue(startedGame(second));
		assertFalse(new File(game, "media/a.txt").exists());
	}

	@Test
	public void gameCopiedInEarlierGoesStraightToTheGame() throws Exception {
		write(new File(game, "default.xbe"), "xbe");
		write(new File(game, ".unpacked"), "folder");

		assertTrue(startedGame(start()));
	}

	@Test
	public void pickedFolderIsCopiedFromTheShallowestDefaultXbe() throws Exception {
		File tree = folder.newFolder();

		// The default.xbe in disc/ is shallower than the one in backup/old, so disc/ becomes the
		// game's root. Its whole subtree is copied, the deeper default.xbe as ordinary content,
		// while notes.txt beside disc/ is left out.
		write(new File(tree, "disc/default.xbe"), "xbe");
		write(new File(tree, "disc/media/a.txt"), "hi");
		write(new File(tree, "disc/backup/old/default.xbe"), "old");
		write(new File(tree, "notes.txt"), "not the game's");

		Activity activity = start();

		assertTrue(choicesShown(activity));
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick(activity, "Select the game folder", tree));
		waitFor(() -> startedGame(activity));
		assertEquals("xbe", read(new File(game, "default.xbe")));
		assertEquals("hi", read(new File(game, "media/a.txt")));
		assertEquals("old", read(new File(game, "backup/old/default.xbe")));
		assertFalse(new File(game, "notes.txt").exists());
	}

	@Test
	public void folderWithoutDefaultXbeOrACancelledPickShowsTheChoicesAgain() throws Exception {
		File tree = folder.newFolder();

		write(new File(tree, "media/a.txt"), "hi");

		Activity activity = start();

		pick(activity, "Select the game folder", tree);
		// After a folder with no default.xbe, the message and both buttons come back and no game
		// starts. A cancelled zip pick also keeps the buttons and shows the prompt.
		waitFor(() -> text(activity.getWindow().getDecorView(), "There is no default.xbe in that folder") != null);
		assertTrue(choicesShown(activity));
		assertFalse(startedGame(activity));

		pick(activity, "Select the game zip", null);
		assertTrue(choicesShown(activity));
		assertNotNull(text(activity.getWindow().getDecorView(), "Select ratatouille-game.zip, or the folder"));
	}

	@Test
	public void pickedZipIsUnpackedWithoutItsLeadingGameFolderOrDotDotNames() throws Exception {
		// The leading game/ folder is dropped from names. The entry that climbs out with .. is
		// written neither beside nor inside the game directory.
		File zip = zip("game/", "", "game/default.xbe", "xbe", "game/media/a.txt", "hi", "game/../escape.txt", "no");
		Activity activity = start();

		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(activity, "Select the game zip", zip));
		waitFor(() -> startedGame(activity));
		assertEquals("xbe", read(new File(game, "default.xbe")));
		assertEquals("hi", read(new File(game, "media/a.txt")));
		assertFalse(new File(game.getParentFile(), "escape.txt").exists());
		assertFalse(new File(game, "escape.txt").exists());
	}

	@Test
	public void zipWithoutATopLevelDefaultXbeSaysSo() throws Exception {
		// A default.xbe one folder below game/ is not at the top level, so the zip is refused.
		File zip = zip("game/disc/default.xbe", "xbe");
		Activity activity = start();

		pick(activity, "Select the game zip", zip);
		waitFor(() -> text(activity.getWindow().getDecorView(), "That zip has no default.xbe") != null);
		assertTrue(choicesShown(activity));
		assertFalse(startedGame(activity));
	}

	@Test
	public void zipCutShortAfterDefaultXbeIsAskedForAgainOnTheNextStart() throws Exception {
		File zip = zip("game/default.xbe", "xbe", "game/media/a.txt", "hi");
		byte[] bytes = Files.readAllBytes(zip.toPath());
		// the file ends inside the last entry's data, as a download that stopped early leaves it
		int last = new String(bytes, StandardCharsets.ISO_8859_1).lastIndexOf("PK\3\4");

		// "PK\3\4" opens each local header. Keeping its 30 fixed bytes, the name and 2 more bytes
		// ends the file inside the last entry's deflated data.
		Files.write(zip.toPath(), Arrays.copyOf(bytes, last + 30 + "game/media/a.txt".length() + 2));

		Activity activity = start();

		pick(activity, "Select the game zip", zip);
		waitFor(() -> text(activity.getWindow().getDecorView(), "Could not unpack the zip") != null);
		// default.xbe was written before the failure, yet the next start shows the choices, so a
		// half-unpacked game is not taken as installed.
		assertTrue(new File(game, "default.xbe").isFile());

		Activity next = start();

		assertFalse(startedGame(next));
		assertTrue(choicesShown(next));
	}

	@Test
	public void russianVoicesAreAskedForOnceAndTheChoiceIsKept() throws Exception {
		write(new File(game, "default.xbe"), "xbe");
		// With lang/ru present, the start waits for the voice answer instead of going to the game.
		// The Russian button saves the choice and starts the game, and a later start skips the
		// question.
		write(new File(game, ".unpacked"), "zip");
		new File(game, "lang/ru").mkdirs();

		Activity activity = start();

		assertFalse(startedGame(activity));
		text(activity.getWindow().getDecorView(), "Русский (Russian)").performClick();
		assertTrue(startedGame(activity));
		assertEquals(Languages.RUSSIAN, Languages.chosen(activity));
		assertTrue(startedGame(start()));
	}
}
