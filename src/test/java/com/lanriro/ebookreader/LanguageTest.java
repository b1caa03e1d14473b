/*
 * Switches the app language through the settings screen's locale list and checks the result on the
 * settings screen, the Books screen's menu and the tab titles. Picking an entry makes the settings
 * screen finish once it regains focus and start a replacement, so each step continues on the
 * reopened screen.
 */
package com.lanriro.ebookreader;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TabWidget;
import android.widget.TextView;
import com.lanriro.ebookreader.preference.EBookReaderPreferenceActivity;
import com.lanriro.ebookreader.preference.EBookReaderPreferences;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** The settings screen reopens in the chosen language and the app's screens follow. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
	@Rule public TestBooks books = new TestBooks();

	private EBookReaderPreferenceActivity pick(EBookReaderPreferenceActivity screen, int entry) {
		SettingsTest.choose(screen, EBookReaderPreferences.LstPrefLocale, entry);
		screen.onWindowFocusChanged(true);
		assertTrue(screen.isFinishing());
		// The new screen is built from the intent the old one started. It gets focus too, so the
		// next pick behaves the same way.
		EBookReaderPreferenceActivity reopened = Robolectric.buildActivity(EBookReaderPreferenceActivity.class,
				TestBooks.nextStarted()).setup().get();
		reopened.onWindowFocusChanged(true);
		return reopened;
	}

	private static String booksMenu() {
		RoboMenu menu = new RoboMenu();
		Robolectric.buildActivity(EBookSelectActivity.class).setup().get().onCreateOptionsMenu(menu);
		// Item 0 is the More submenu and item id 3 is Settings. Their titles are joined with a
		// space, as in the table below.
		return menu.getItem(0).getTitle() + " " + menu.findItem(3).getTitle();
	}

	@Test
	public void theChosenLanguageShowsOnTheSettingsAndTheBooksScreenThenBackToEnglish() {
		// Each entry holds the list index to pick, then the expected preference title, summary and
		// menu text. English comes last, so the test ends in the default language.
		String[][] languages = { { "1", "Sprache", "Deutsch (Deutschland)", "Mehr Einstellungen" },
				{ "2", "語言", "中文 (台灣)", "更多 設定" }, { "3", "语言", "中文 (中国)", "更多 设置" },
				{ "0", "Language", "English (United States)", "More Settings" } };
		EBookReaderPreferenceActivity screen = SettingsTest.open();
		for (String[] language : languages) {
			screen = pick(screen, Integer.parseInt(language[0]));
			assertEquals(language[1], screen.findPreference(EBookReaderPreferences.LstPrefLocale).getTitle().toString());
			assertEquals(language[2], screen.findPreference(EBookReaderPreferences.LstPrefLocale).getSummary().toString());
			assertEquals(language[3], booksMenu());
		}
	}

	@Test
	public void aStartFromTheLauncherTitlesTheTabsInTheStoredLanguage() throws Exception {
		TestBooks.notFirstStart();
		String[][] languages = { { EBookReaderPreferences.LOCALE_DE, "Bücher", "Verlauf", "Lesezeichen" },
				{ EBookReaderPreferences.LOCALE_ZH_TW, "書籍", "歷史紀錄", "書籤" } };
		for (String[] language : languages) {
			// The language is stored before the launcher start, so the tabs take their titles from
			// the preference alone.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString(EBookReaderPreferences.LstPrefLocale, language[0]).commit();
			TabWidget widget = Robolectric.buildActivity(EBookTabActivity.class,
					TestBooks.splash(new Intent(Intent.ACTION_MAIN))).setup().get().getTabWidget();
			// Tabs 0 to 2 are Books, History and Bookmarks.
			for (int i = 0; i < 3; i++)
				assertEquals(language[i + 1],
						((TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		}
	}
}
