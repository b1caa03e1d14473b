/*
 * Checks the tab activity as launched with the splash's forwarded intent: its three tabs, the
 * first-start subscribe prompt, the ad's loading across stop and restart, the no-storage warning,
 * the timed update check and the uninstall prompt for a newly installed book. The dialog helpers
 * scan every dialog shown since the last ShadowDialog reset, including dismissed ones, so a test
 * resets before each start it wants to judge on its own. Update checks reach a local StubServer
 * through the ebookreader.update.url system property, which stopServer clears after each test.
 */
package com.lanriro.ebookreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.ads.AdView;
import com.lanriro.ebookreader.preference.EBookReaderPreferences;
import host.StubServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The tab screen as the splash opens it, and the new e-book's uninstall reminder. */
@RunWith(RobolectricTestRunner.class)
public class TabScreenTest {
	@Rule public TestBooks books = new TestBooks();
	@Rule public TemporaryFolder updateHost = new TemporaryFolder();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private StubServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
		System.clearProperty("ebookreader.update.url");
	}

	/**
	 * Searches the view tree depth first and returns the first AdView found, or null when there is
	 * none.
	 */
	private static AdView ad(View view) {
		if (view instanceof AdView)
			return (AdView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AdView found = ad(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * True if any alert shown since the last reset, even one already dismissed, carries this
	 * title.
	 */
	private static boolean shown(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && title.equals(TestBooks.title((AlertDialog) dialog)))
				return true;
		return false;
	}

	/**
	 * True if a progress dialog with the checking-for-updates message was shown since the last
	 * reset.
	 */
	private static boolean checking() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && shadowOf((ProgressDialog) dialog).getMessage().toString()
					.equals(RuntimeEnvironment.getApplication().getString(R.string.DIALOG_CHECKING_FOR_UPDATES)))
				return true;
		return false;
	}

	private static void assertNoCheck() throws InterruptedException {
		// Gives a background check 300 ms to start before idling and asserting that none ran; it
		// can only show absence within that window.
		Thread.sleep(300);
		TestBooks.idle();
		assertFalse(checking());
	}

	@Test
	public void tabScreenShowsTheThreeTabsTheAdAndTheFirstStartPrompt() throws Exception {
		// TestBooks.splash wraps the intent the way the splash screen passes it on.
		ActivityController<EBookTabActivity> controller = Robolectric.buildActivity(EBookTabActivity.class,
				TestBooks.splash(new Intent(Intent.ACTION_MAIN))).setup();
		EBookTabActivity tabs = controller.get();

		String[] titles = { "Books", "History", "Bookmarks" };
		for (int i = 0; i < 3; i++)
			assertEquals(titles[i], ((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof EBookSelectActivity);
		tabs.getTabHost().setCurrentTab(1);
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof EBookHistoryActivity);
		tabs.getTabHost().setCurrentTab(2);
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof EBookBookmarkActivity);

		// A first start shows the Subscribe prompt and records an update time, but starts no
		// update check.
		TestBooks.idleUntil(() -> shown("Subscribe"));
		assertTrue(EBookReaderPreferences.getLastUpdateTime(settings) > 0);
		assertNoCheck();

		AdView ad = ad(tabs.getTabHost());
		// The ad loads while the screen is started and stops loading when the screen is stopped.
		assertTrue(ad.isLoading());
		controller.pause().stop();
		assertFalse(ad.isLoading());
		controller.restart().start();
		assertTrue(ad.isLoading());

		// After the reset, a second plain start must not show the prompt again.
		ShadowDialog.reset();
		Robolectric.buildActivity(EBookTabActivity.class).setup();
		Thread.sleep(300);
		TestBooks.idle();
		assertFalse(shown("Subscribe"));
	}

	@Test
	public void withoutAnSdCardAWarningClosesTheApp() {
		// Marks the first start as done, so no subscribe prompt comes before the storage warning.
		TestBooks.notFirstStart();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		EBookTabActivity tabs = Robolectric.buildActivity(EBookTabActivity.class).setup().get();

		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tabs.getString(R.string.WARN_MSG_NO_SDCARD), shadowOf(warning).getMessage().toString());
		assertEquals(tabs.getString(R.string.DIALOG_WARNING), TestBooks.title(warning));
		// The warning can't be cancelled; its neutral button is the only way out, and it finishes
		// the activity.
		assertFalse(shadowOf(warning).isCancelable());
		TestBooks.click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(tabs.isFinishing());
	}

	private void startAfter(String frequency, int daysAgo) {
		// Starts the tab screen with a given frequency value and a last update time daysAgo days
		// back, resetting dialogs first so only this start's dialogs count.
		ShadowDialog.reset();
		EBookReaderPreferences.setFirstSubscriptionTrue(settings);
		// 86400000 ms is one day; the long literal keeps 400 days, 34,560,000,000 ms, from
		// overflowing int.
		settings.edit().putString(EBookReaderPreferences.LstPrefUpdateFrequency, frequency)
				.putLong(EBookReaderPreferences.lastUpdateTime, System.currentTimeMillis() - daysAgo * 86400000L).commit();
		Robolectric.buildActivity(EBookTabActivity.class).setup();
	}

	@Test
	public void laterStartsCheckForUpdatesOnceTheFrequencysTimeHasPassed() throws Exception {
		File manifest = updateHost.newFile("AndroidManifest.xml");
		Files.writeString(manifest.toPath(), "<manifest android:versionCode=\"2\" />");
		server = new StubServer(updateHost.getRoot(), "key", 0);
		System.setProperty("ebookreader.update.url", "http://127.0.0.1:" + server.port() + "/AndroidManifest.xml");

		// Value "1" checks after 8 days but not after 6, "2" checks after 29 days but not after
		// 20, and "3" does not check even after 400 days, matching weekly, monthly and off.
		startAfter("1", 8);
		// The served version code 2 is higher, so this check ends in the Update dialog.
		TestBooks.idleUntil(() -> checking() && TestBooks.title(ShadowAlertDialog.getLatestAlertDialog()).equals("Update"));
		startAfter("2", 29);
		TestBooks.idleUntil(TabScreenTest::checking);
		startAfter("1", 6);
		assertNoCheck();
		startAfter("2", 20);
		assertNoCheck();
		startAfter("3", 400);
		assertNoCheck();
	}

	@Test
	public void newEBookInstalledAsksToUninstallItsInstaller() throws Exception {
		TestBooks.notFirstStart();
		Intent installed = new Intent("com.lanriro.ebookreader.NEW_BOOK_INSTALLED")
				.putExtra("TOKEN_EBOOK_NAME", "Fairy Tales").putExtra("TOKEN_EBOOK_PACKAGE_NAME", "com.example.fairytales");
		// The new-book action resolves to the splash screen in this package, which forwards the
		// extras to the tab screen.
		assertEquals(SplashScreenActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(new Intent(installed).setPackage("com.lanriro.ebookreader"), 0).activityInfo.name);
		Intent forwarded = TestBooks.splash(installed);
		Robolectric.buildActivity(EBookTabActivity.class, forwarded).setup();

		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Uninstall installer", TestBooks.title(ask));
		assertTrue(shadowOf(ask).getMessage().toString().contains("Fairy Tales"));
		// Yes starts the system uninstall for the installer package named in the extras.
		TestBooks.click(DialogInterface.BUTTON_POSITIVE);
		Intent uninstall = TestBooks.nextStarted();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:com.example.fairytales"), uninstall.getData());
	}

	@Test
	public void laterRemindsOnceTheTabScreenIsDestroyed() {
		TestBooks.notFirstStart();
		// Extras set directly, without the splash, still trigger the prompt.
		Intent forwarded = new Intent().putExtra("TOKEN_EBOOK_NAME", "Fairy Tales")
				.putExtra("TOKEN_EBOOK_PACKAGE_NAME", "com.example.fairytales");
		ActivityController<EBookTabActivity> tabs = Robolectric.buildActivity(EBookTabActivity.class, forwarded).setup();
		// Later starts nothing at once; the reminder waits until the tab screen is destroyed.
		TestBooks.click(DialogInterface.BUTTON_NEGATIVE);
		assertNull(TestBooks.nextStarted());

		tabs.pause().stop().destroy();
		Intent reminder = TestBooks.nextStarted();
		// Destroying the screen starts UninstallDialogActivity carrying the same book name and
		// package.
		assertEquals(UninstallDialogActivity.class.getName(), reminder.getComponent().getClassName());

		UninstallDialogActivity now = Robolectric.buildActivity(UninstallDialogActivity.class, reminder).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Fairy Tales"));
		// The reminder can't be cancelled; yes starts the uninstall and finishes, while the
		// neutral button finishes without starting anything.
		assertFalse(shadowOf(dialog).isCancelable());
		TestBooks.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("package:com.example.fairytales"), TestBooks.nextStarted().getData());
		assertTrue(now.isFinishing());

		UninstallDialogActivity noThanks = Robolectric.buildActivity(UninstallDialogActivity.class, reminder).setup().get();
		TestBooks.click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(noThanks.isFinishing());
		assertNull(TestBooks.nextStarted());
	}

	@Test
	public void aStartWithoutTheInstallersExtrasAsksNothing() {
		TestBooks.notFirstStart();
		// Only the book name is given; without the package extra no prompt appears.
		Robolectric.buildActivity(EBookTabActivity.class, new Intent().putExtra("TOKEN_EBOOK_NAME", "Fairy Tales")).setup();
		assertFalse(shown("Uninstall installer"));
	}
}
