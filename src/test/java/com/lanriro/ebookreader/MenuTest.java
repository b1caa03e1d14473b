/*
 * Opens the tab screen on its Books tab and drives the options menu: About, Settings, the market
 * search, Recommend and Subscribe. Subscribe runs against a local StubServer, whose address
 * reaches the app through the ebookreader.subscribe.url system property and which accepts only the
 * key it was given. The After hook stops the server and clears the property so no test inherits
 * them. Alert dialogs and toasts are reset before each check, so the latest one read belongs to
 * the step just taken.
 */
package com.lanriro.ebookreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.lanriro.ebookreader.about.AboutActivity;
import com.lanriro.ebookreader.preference.EBookReaderPreferenceActivity;
import com.lanriro.ebookreader.preference.EBookReaderPreferences;
import host.StubServer;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Books tab's menu, About, Recommend and Subscribe against the list service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Rule public TestBooks books = new TestBooks();
	/**
	 * The key the local server is started with. Subscriptions succeed only when the server holds
	 * this key, and aServiceRefusingTheKeyFails gives it a different one.
	 */
	private static final String KEY = "YOUR_MAILCHIMP_API_KEY";
	private StubServer server;
	private Activity booksTab;

	@Before
	public void openBooksTab() {
		TestBooks.notFirstStart();
		EBookTabActivity tabs = Robolectric.buildActivity(EBookTabActivity.class).setup().get();
		booksTab = tabs.getLocalActivityManager().getCurrentActivity();
		// Starting the tab screen may show dialogs. Resetting keeps them out of later
		// getLatestAlertDialog calls.
		ShadowAlertDialog.reset();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
		System.clearProperty("ebookreader.subscribe.url");
	}

	private void menu(int item) {
		shadowOf(booksTab).clickMenuItem(item);
		TestBooks.idle();
	}

	private static String component(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void theBooksTabMenuHoldsItsItemsAndEachDoesItsJob() throws Exception {
		RoboMenu menu = new RoboMenu(booksTab);
		booksTab.onCreateOptionsMenu(menu);
		// Item 0 is the More submenu, holding About (1), Subscribe (2) and Recommend (4). Settings
		// (3), Get new e-books (5) and Search (6) sit at the top level.
		Menu more = menu.getItem(0).getSubMenu();
		assertEquals("More", menu.getItem(0).getTitle().toString());
		assertEquals("About", more.findItem(1).getTitle().toString());
		assertEquals("Subscribe", more.findItem(2).getTitle().toString());
		assertEquals("Recommend", more.findItem(4).getTitle().toString());
		assertEquals("Settings", menu.findItem(3).getTitle().toString());
		assertEquals("Get new e-books", menu.findItem(5).getTitle().toString());
		assertEquals("Search", menu.findItem(6).getTitle().toString());

		menu(1);
		assertEquals(AboutActivity.class.getName(), component(TestBooks.nextStarted()));
		menu(3);
		assertEquals(EBookReaderPreferenceActivity.class.getName(), component(TestBooks.nextStarted()));
		menu(5);
		assertEquals(Uri.parse("market://search?q=examplepub ebook"), TestBooks.nextStarted().getData());
		menu(4);
		assertEquals("Recommend", TestBooks.title(ShadowAlertDialog.getLatestAlertDialog()));
		menu(2);
		// The Subscribe dialog shows only after waiting, so the looper is idled until its title
		// appears.
		TestBooks.idleUntil(() -> "Subscribe".equals(TestBooks.title(ShadowAlertDialog.getLatestAlertDialog())));
		// Search is clicked only to show that the item does not throw.
		menu(6);
	}

	@Test
	public void aboutShowsTheAppAndItsContactAndDownloadLinks() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("eBook Reader", ((TextView) about.findViewById(R.id.abt_app_name)).getText().toString());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.abt_app_version)).getText().toString());

		about.findViewById(R.id.btn_abt_contact).performClick();
		Intent chooser = TestBooks.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the mail intent, whose body lists the app, version, package, device
		// model and Android release.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "support@ebookreader.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		for (String detail : new String[] { "Application: eBook Reader", "Version: 1.0",
				"Package: com.lanriro.ebookreader", "Device: " + Build.MODEL, "Android: " + Build.VERSION.RELEASE })
			assertTrue(text, text.contains(detail));

		about.findViewById(R.id.btn_abt_download).performClick();
		assertEquals(Uri.parse("http://ebookreader.example/download"), TestBooks.nextStarted().getData());
	}

	@Test
	public void recommendSharesTheAppsNameAndMarketLinkOrCancels() {
		menu(4);
		TestBooks.click(DialogInterface.BUTTON_POSITIVE);
		Intent chooser = TestBooks.nextStarted();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("Have a look at eBook Reader", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I read my e-books with eBook Reader. You can get it from Android Market: "
				+ "http://market.android.com/details?id=com.lanriro.ebookreader", share.getStringExtra(Intent.EXTRA_TEXT));

		menu(4);
		TestBooks.click(DialogInterface.BUTTON_NEGATIVE);
		assertNull(TestBooks.nextStarted());
		// Cancelling starts nothing and leaves the Books tab's result as cancelled.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(booksTab).getResultCode());

		android.preference.PreferenceManager.getDefaultSharedPreferences(booksTab).edit()
				.putString(EBookReaderPreferences.LstPrefLocale, EBookReaderPreferences.LOCALE_ZH_TW).commit();
		// After Traditional Chinese is stored, the tab screen is rebuilt so the Books tab reads
		// the new locale, and the share subject is then localised.
		booksTab = Robolectric.buildActivity(EBookTabActivity.class).setup().get().getLocalActivityManager().getCurrentActivity();
		menu(4);
		TestBooks.click(DialogInterface.BUTTON_POSITIVE);
		share = TestBooks.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("來看看 eBook Reader", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	private AlertDialog subscribeDialog() throws InterruptedException {
		// Reset first so the wait below cannot be satisfied by a Subscribe dialog from an earlier
		// call.
		ShadowAlertDialog.reset();
		menu(2);
		TestBooks.idleUntil(() -> "Subscribe".equals(TestBooks.title(ShadowAlertDialog.getLatestAlertDialog())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String subscribe(int account) throws InterruptedException {
		Spinner spinner = subscribeDialog().findViewById(R.id.spinner);
		spinner.setSelection(account);
		TestBooks.idle();
		// Toasts are reset before the click, so the wait stops only at the answer to this
		// subscription.
		ShadowToast.reset();
		TestBooks.click(DialogInterface.BUTTON_POSITIVE);
		TestBooks.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private void listService(String key) throws Exception {
		server = new StubServer(new File("."), key, 0);
		// The subscribe URL points at the server's port on the loopback address.
		System.setProperty("ebookreader.subscribe.url", "http://127.0.0.1:" + server.port() + "/");
	}

	@Test
	public void subscribeOffersTheDevicesAddressesAndSubscribesThroughTheListService() throws Exception {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAccount(new Account("reader@mail.example", "com.google"));
		// The same address under two account types is offered once. Three accounts therefore give
		// two spinner entries, with the second address at index 1.
		shadowOf(accounts).addAccount(new Account("reader@mail.example", "com.example.mail"));
		shadowOf(accounts).addAccount(new Account("second@mail.example", "com.google"));
		listService(KEY);

		Spinner spinner = subscribeDialog().findViewById(R.id.spinner);
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("second@mail.example", spinner.getAdapter().getItem(1));
		assertEquals(booksTab.getString(R.string.SUBSCRIBE_MESSAGE_REMINDER), subscribe(1));
		// The first subscription of an address answers with the reminder. A repeat of the same
		// address says it has subscribed.
		assertEquals("Email: second@mail.example has subscribed.", subscribe(1));
		assertEquals(booksTab.getString(R.string.SUBSCRIBE_MESSAGE_REMINDER), subscribe(0));

		// With the server gone, the request cannot complete and the failure toast shows.
		server.stop();
		assertEquals("Failed in subscription.", subscribe(0));
	}

	@Test
	public void aServiceRefusingTheKeyFails() throws Exception {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("reader@mail.example", "com.google"));
		// Any key other than KEY makes the server refuse, which also ends in the failure toast.
		listService("another key");
		assertEquals("Failed in subscription.", subscribe(0));
	}

	@Test
	public void withoutAccountsAnAddressIsTypedAndOneWithoutAtSendsNothing() throws Exception {
		listService(KEY);
		// With no accounts, the address is typed into edt_email.
		EditText field = subscribeDialog().findViewById(R.id.edt_email);
		field.setText("typed.example");
		ShadowToast.reset();
		TestBooks.click(DialogInterface.BUTTON_POSITIVE);
		// A text without @ sends nothing, so there is no toast to wait for. The short sleep and
		// idle give any request that did start time to answer before the null check.
		Thread.sleep(300);
		TestBooks.idle();
		assertNull(ShadowToast.getTextOfLatestToast());

		field = subscribeDialog().findViewById(R.id.edt_email);
		field.setText("typed@mail.example");
		TestBooks.click(DialogInterface.BUTTON_POSITIVE);
		TestBooks.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// A typed address with @ goes through like a picked one.
		assertEquals(booksTab.getString(R.string.SUBSCRIBE_MESSAGE_REMINDER), ShadowToast.getTextOfLatestToast());
	}
}
