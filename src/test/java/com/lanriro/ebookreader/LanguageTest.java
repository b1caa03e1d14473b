package com.lanriro.ebookreader;

import static org.junit.Assert.*;

import com.lanriro.ebookreader.preference.EBookReaderPreferenceActivity;
import com.lanriro.ebookreader.preference.EBookReaderPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** J13's language: the settings screen reopens in the chosen language and the app's screens follow. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	private EBookReaderPreferenceActivity pick(EBookReaderPreferenceActivity screen, int entry) {
		SettingsTest.choose(screen, EBookReaderPreferences.LstPrefLocale, entry);
		screen.onWindowFocusChanged(true);
		assertTrue(screen.isFinishing());
		EBookReaderPreferenceActivity reopened = Robolectric.buildActivity(EBookReaderPreferenceActivity.class,
				TestBooks.nextStarted()).setup().get();
		reopened.onWindowFocusChanged(true);
		return reopened;
	}

	private static String booksMenu() {
		RoboMenu menu = new RoboMenu();
		Robolectric.buildActivity(EBookSelectActivity.class).setup().get().onCreateOptionsMenu(menu);
		return menu.getItem(0).getTitle() + " " + menu.findItem(3).getTitle();
	}

	@Test
	public void theChosenLanguageShowsOnTheSettingsAndTheBooksScreenThenBackToEnglish() {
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
}
