/*
 * Exercises the preference screen by tapping its list rows and picking dialog entries, then reads
 * summaries and the default SharedPreferences to see what was stored. Update checks point the app
 * at a local StubServer through the ebookreader.update.url system property. updateNow writes the
 * served AndroidManifest.xml, taps Update now and returns the result dialog after confirming the
 * checking dialog came and went. stopServer stops the server and clears the property after every
 * test, so no later test reaches a stopped address.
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
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import com.lanriro.ebookreader.preference.EBookReaderPreferenceActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen and the update check against the update host's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The folder served as the update host's root; updateNow writes the manifest into it.
	 */
	@Rule public TemporaryFolder updateHost = new TemporaryFolder();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private StubServer server;
	private EBookReaderPreferenceActivity screen;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
		System.clearProperty("ebookreader.update.url");
	}

	static EBookReaderPreferenceActivity open() {
		return Robolectric.buildActivity(EBookReaderPreferenceActivity.class).setup().get();
	}

	/** Taps the preference on the screen's list, as a user does. */
	static void tap(EBookReaderPreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		// Rows are matched by identity with the Preference found for the key; a key that is not on
		// the list clicks nothing.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == screen.findPreference(key))
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
		TestBooks.idle();
	}

	/** Picks the entry of a list preference from its dialog. */
	static void choose(EBookReaderPreferenceActivity screen, String key, int entry) {
		// Tapping a list preference opens its choice dialog, and entry is the zero-based index
		// into its entries.
		tap(screen, key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		TestBooks.idle();
	}

	private CharSequence summary(String key) {
		return screen.findPreference(key).getSummary();
	}

	@Test
	public void settingsListTheirChoicesAndSummariesFollowTheStoredChoice() {
		screen = open();
		// Titles are checked against the English resources.
		String[][] titles = { { EBookReaderPreferences.LstPrefLocale, "Language" },
				{ EBookReaderPreferences.LstPrefFontSizeInt, "Font size" },
				{ EBookReaderPreferences.LstPrefUpdateFrequency, "Update frequency" },
				{ EBookReaderPreferences.PrefUpdateNow, "Update now" } };
		for (String[] title : titles)
			assertEquals(title[1], screen.findPreference(title[0]).getTitle().toString());
		ListPreference font = (ListPreference) screen.findPreference(EBookReaderPreferences.LstPrefFontSizeInt);
		assertEquals("[Small, Medium, Large]", java.util.Arrays.toString(font.getEntries()));
		assertEquals("[Monthly, Weekly, Off]", java.util.Arrays.toString(
				((ListPreference) screen.findPreference(EBookReaderPreferences.LstPrefUpdateFrequency)).getEntries()));
		assertEquals("Medium", summary(EBookReaderPreferences.LstPrefFontSizeInt));
		assertEquals("Monthly", summary(EBookReaderPreferences.LstPrefUpdateFrequency));
		// The defaults before any choice are Medium font, Monthly updates and the locale shown by
		// its display name.
		assertEquals("English (United States)", summary(EBookReaderPreferences.LstPrefLocale));

		// Index 2 of the font entries is Large, and index 1 of the frequencies is Weekly.
		choose(screen, EBookReaderPreferences.LstPrefFontSizeInt, 2);
		choose(screen, EBookReaderPreferences.LstPrefUpdateFrequency, 1);

		// Large maps to a font size of 22.
		assertEquals(22, EBookReaderPreferences.getFontSize(settings));
		assertEquals("Large", summary(EBookReaderPreferences.LstPrefFontSizeInt));
		assertEquals(EBookReaderPreferences.UPDATE_FREQUENCY_WEEKLY, EBookReaderPreferences.getUpdateFrequency(settings));
		assertEquals("Weekly", summary(EBookReaderPreferences.LstPrefUpdateFrequency));
		// A fresh screen still shows Weekly, so summaries come from the stored value and not only
		// from the last click.
		screen = open();
		assertEquals("Weekly", summary(EBookReaderPreferences.LstPrefUpdateFrequency));
	}

	@Test
	public void choosingALanguageReopensTheScreen() {
		screen = open();
		choose(screen, EBookReaderPreferences.LstPrefLocale, 1);
		// The test delivers the window focus change by hand after the choice; with it, the screen
		// finishes and starts itself again.
		screen.onWindowFocusChanged(true);

		assertTrue(screen.isFinishing());
		assertEquals(EBookReaderPreferenceActivity.class.getName(), TestBooks.nextStarted().getComponent().getClassName());
		// Entry 1 of the language list stores de_DE.
		assertEquals("de_DE", settings.getString(EBookReaderPreferences.LstPrefLocale, null));
	}

	private AlertDialog updateNow(String manifest) throws Exception {
		// A null manifest leaves no file to serve, so the download fails.
		if (manifest != null)
			Files.writeString(new File(updateHost.getRoot(), "AndroidManifest.xml").toPath(), manifest);
		// port() reports where the server listens, and the URL property points the app's check
		// there.
		server = new StubServer(updateHost.getRoot(), "key", 0);
		System.setProperty("ebookreader.update.url", "http://127.0.0.1:" + server.port() + "/AndroidManifest.xml");
		screen = open();
		// Dialogs are reset so that the latest alert is this check's result.
		ShadowAlertDialog.reset();
		tap(screen, EBookReaderPreferences.PrefUpdateNow);
		TestBooks.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		boolean checking = false;
		// getShownDialogs keeps dismissed dialogs, so this confirms the checking dialog was shown
		// and already closed when the result appeared.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			checking |= dialog instanceof ProgressDialog && !dialog.isShowing() && shadowOf((ProgressDialog) dialog)
					.getMessage().toString().equals(screen.getString(R.string.DIALOG_CHECKING_FOR_UPDATES));
		assertTrue(checking);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void updateNowOffersAHigherVersionFromTheMarket() throws Exception {
		// Version code 2 is above the installed version, so an update is offered and the check
		// time is stored.
		AlertDialog dialog = updateNow("<manifest android:versionCode=\"2\" android:versionName=\"2.0\" />");

		assertEquals(screen.getString(R.string.DIALOG_CHECK_UPDATES_AVAILABLE_MSG), shadowOf(dialog).getMessage().toString());
		assertTrue(EBookReaderPreferences.getLastUpdateTime(settings) > 0);
		TestBooks.click(DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the app's details page in the market.
		Intent market = TestBooks.nextStarted();
		assertEquals(Uri.parse("http://market.android.com/details?id=com.lanriro.ebookreader"), market.getData());
	}

	@Test
	public void updateNowWithAnEqualOrLowerVersionIsUpToDate() throws Exception {
		// Codes 1 and 0 both report no update; each round stops its server because updateNow
		// starts a new one.
		for (String code : new String[] { "1", "0" }) {
			AlertDialog dialog = updateNow("<manifest android:versionCode=\"" + code + "\" />");
			assertEquals(screen.getString(R.string.DIALOG_NO_UPDATE_MSG), shadowOf(dialog).getMessage().toString());
			server.stop();
		}
	}

	@Test
	public void aFailedDownloadShowsTheErrorDialog() throws Exception {
		AlertDialog dialog = updateNow(null);
		assertEquals(screen.getString(R.string.ERROR), shadowOf(dialog).getTitle().toString());
		assertEquals(screen.getString(R.string.ERROR_MSG_IO_EXCEPTION), shadowOf(dialog).getMessage().toString());
		// A failed check leaves the last update time at 0.
		assertEquals(0, EBookReaderPreferences.getLastUpdateTime(settings));

		// With the server stopped, the property still points at its port, so the connection fails
		// and the message is no internet instead of an I/O error.
		server.stop();
		screen = open();
		tap(screen, EBookReaderPreferences.PrefUpdateNow);
		// Waits for a new error dialog, not the one left from the first failure.
		TestBooks.idleUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("Error")
				&& ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals(screen.getString(R.string.ERROR_MSG_NO_INTERNET),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// An unterminated manifest tag is reported with the same I/O message as a missing file.
		AlertDialog truncated = updateNow("<manifest android:versionCode=\"2\"");
		assertEquals(screen.getString(R.string.ERROR_MSG_IO_EXCEPTION), shadowOf(truncated).getMessage().toString());
	}
}
