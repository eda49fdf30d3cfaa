package io.github.velraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.documents.FileDocumentsProvider;

/**
 * The start: runs the app under Robolectric from its launcher activity, as Android would, and plays
 * the system's and the user's part and no more. A game folder or zip given as -Dgame is picked with
 * the matching button and handed to the app through the documents provider stand-in; -Dvoice=en or
 * ru answers the voice question. It prints each screen's status text and buttons, and the engine's
 * log lines, until the game screen is up. The app's external storage is kept in target/start, so a
 * second start finds what the first one unpacked or copied.
 *
 * mvn -q test-compile exec:exec@start [-Dgame=PATH] [-Dvoice=en|ru]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final String ENGLISH = "English", RUSSIAN = "Русский (Russian)";

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(Start.class, "run"));

		for (Failure failure : result.getFailures())
			failure.getException().printStackTrace();

		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Registers the documents provider stand-in, as Android does for its own storage. */
	static void registerDocuments() {
		Robolectric.setupContentProvider(FileDocumentsProvider.class, FileDocumentsProvider.AUTHORITY);
	}

	/** What the picker hands back for a path: a tree for a folder, a document for a file. */
	static Intent picked(File path) {
		String id = path.getAbsolutePath();

		return new Intent().setData(path.isDirectory()
			? DocumentsContract.buildTreeDocumentUri(FileDocumentsProvider.AUTHORITY, id)
			: DocumentsContract.buildDocumentUri(FileDocumentsProvider.AUTHORITY, id));
	}

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("target", "start", "storage").toAbsolutePath());
		registerDocuments();

		String game = System.getProperty("game", "");
		String voice = System.getProperty("voice", "");
		File path = game.isEmpty() ? null : new File(game);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
			.resolveActivity(launcher, 0).activityInfo;
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
			launcher.setClassName(info.packageName, info.name)).setup().get();

		String shown = null;
		boolean picked = false, answered = false;

		while (true) {
			List<Button> buttons = new ArrayList<>();
			String screen = describe(activity.getWindow().getDecorView(), buttons);

			if (!screen.equals(shown))
				System.out.println(screen);

			shown = screen;

			ShadowActivity shadow = shadowOf(activity);
			Intent started = shadow.getNextStartedActivity();

			if (started != null && started.getComponent() == null) {
				// the system's picker: the user picks the path given on the command line
				System.out.println("-> picker " + started.getAction() + ": " + path);
				shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked(path));
			} else if (started != null) {
				System.out.println("-> " + started.getComponent().getShortClassName());

				activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
					.asSubclass(Activity.class), started).setup().get();

				if (activity instanceof GameActivity) {
					for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
						System.out.println("engine: " + item.msg);

					System.out.println("The game screen is up.");
					return;
				}
			} else if (path != null && !picked
					&& tap(buttons, path.isDirectory() ? "Select the game folder" : "Select the game zip")) {
				picked = true;
			} else if (!answered && !voice.isEmpty() && tap(buttons, voice.equals(Languages.RUSSIAN) ? RUSSIAN : ENGLISH)) {
				answered = true;
			} else if (Thread.getAllStackTraces().keySet().stream().anyMatch(Start::working)) {
				Thread.sleep(20);
			} else if (shadowOf(Looper.getMainLooper()).isIdle()) {
				System.out.println("Waiting for the user: the start stops here.");
				return;
			}

			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static boolean working(Thread thread) {
		return thread.isAlive() && (thread.getName().equals("unpack") || thread.getName().equals("copy")
			|| thread.getName().equals("unzip"));
	}

	private static boolean tap(List<Button> buttons, String label) {
		for (Button button : buttons) {
			if (button.getText().toString().equals(label)) {
				System.out.println("[tap] " + label);
				button.performClick();
				return true;
			}
		}

		return false;
	}

	/** The screen's texts, buttons in brackets, in the order they are laid out. */
	private static String describe(View view, List<Button> buttons) {
		if (view.getVisibility() != View.VISIBLE)
			return "";

		if (view instanceof Button) {
			buttons.add((Button) view);
			return "  [" + ((Button) view).getText() + "]\n";
		}

		if (view instanceof TextView)
			return "  " + ((TextView) view).getText().toString().replace("\n", "\n  ") + "\n";

		StringBuilder text = new StringBuilder();

		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text.append(describe(((ViewGroup) view).getChildAt(i), buttons));

		return text.toString();
	}
}
