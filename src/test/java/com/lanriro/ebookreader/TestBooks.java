/*
 * A JUnit rule that marks external storage as mounted before each test, creates book folders under
 * STORE through folder and book, and after the test deletes the topmost folder each call created.
 * Its static helpers drive Robolectric's main looper: idleUntil polls for a condition, click
 * presses a dialog button and then idles, and splash runs SplashScreenActivity until it has
 * started another activity and is finishing.
 */
package com.lanriro.ebookreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Books made under /sdcard/eBooksStore/ for a test and removed after it; an SD card is mounted. */
public class TestBooks extends ExternalResource {
	static final String STORE = "/sdcard/eBooksStore/";
	/**
	 * Holds the topmost new folder of each folder() call; after() deletes each one with everything
	 * under it.
	 */
	private final List<File> made = new ArrayList<>();

	@Override
	protected void before() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Override
	protected void after() {
		for (File file : made)
			delete(file);
	}

	/** A folder under the store, removed after the test (with the parents it made) unless it was there. */
	File folder(String name) {
		// Walks up from the folder to its highest missing ancestor, so deleting that one also
		// removes every parent this call creates; e.g. with the store present, folder("A/B")
		// records /sdcard/eBooksStore/A.
		File folder = new File(STORE + name), top = folder;
		while (!top.getParentFile().exists())
			top = top.getParentFile();
		// A folder that is already there is not recorded, so it stays after the test.
		if (!folder.exists())
			made.add(top);
		folder.mkdirs();
		return folder;
	}

	/** A book folder with <name>.ebook holding <name>/1.html of the given body, and icon.png. */
	String book(String name, String html) throws IOException {
		File folder = folder(name);
		// Files.copy without options throws if icon.png already exists, so a second book of the
		// same name in one test fails here.
		Files.copy(new File("src/main/res/drawable/ebookreader_icon.png").toPath(),
				new File(folder, "icon.png").toPath());
		File zip = new File(folder, name + ".ebook");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(name + "/1.html"));
			out.write(html.getBytes("UTF-8"));
		}
		// The matching Cache folder is made too, and it is removed after the test unless it
		// already existed.
		folder("Cache/" + name);
		return zip.getPath();
	}

	static void delete(File file) {
		// Children go first because File.delete fails on a folder that is not empty; listFiles
		// gives null for a plain file, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(android.app.AlertDialog dialog) {
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	/** Clicks a button of the latest alert dialog, as a user does. */
	static void click(int which) {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** Runs the main looper until the condition holds (threads and tasks may post to it). */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Runs up to 200 rounds with 20 ms sleeps, about four seconds plus the idling, before
		// giving up with an AssertionError.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("condition not reached");
	}

	/** Settings as after a first start: the subscription prompt was shown and an update time recorded. */
	static void notFirstStart() {
		android.content.SharedPreferences settings = android.preference.PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		com.lanriro.ebookreader.preference.EBookReaderPreferences.setFirstSubscriptionTrue(settings);
		com.lanriro.ebookreader.preference.EBookReaderPreferences.setLastUpdateTime(settings);
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the splash with the intent and waits for it to hand over and finish; returns the intent it started. */
	static Intent splash(Intent intent) throws InterruptedException {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
		Intent[] next = new Intent[1];
		// getNextStartedActivity consumes the intent, so the first one seen is kept in next[0]
		// while polling goes on until the splash is also finishing.
		idleUntil(() -> (next[0] != null || (next[0] = nextStarted()) != null) && splash.isFinishing());
		return next[0];
	}
}
