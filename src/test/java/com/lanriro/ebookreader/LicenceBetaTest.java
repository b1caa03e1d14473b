/*
 * Exercises LicenseManager on a licence file under a book folder while the shadow telephony
 * manager's device id is switched, and checks BetaTimeChecker's expiry dialog.
 */
package com.lanriro.ebookreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import com.lanriro.ebookreader.beta.BetaTimeChecker;
import com.lanriro.ebookreader.checktools.LicenseManager;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Device-bound licence files and the beta expiry. */
@RunWith(RobolectricTestRunner.class)
public class LicenceBetaTest {
	@Rule public TestBooks books = new TestBooks();

	@Test
	public void aLicenceIsWrittenForThisDeviceAndNameAndFailsForAnyOther() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("358240051111110");
		LicenseManager licences = new LicenseManager(activity);
		String path = books.folder("Licensed") + "/Licensed.license";

		// Before create runs, the file is missing, and the check reports this separately from a
		// failed match.
		assertEquals(LicenseManager.FILE_NOT_FOUND, licences.check(path, "Licensed"));
		licences.create(path, "Licensed");
		assertTrue(new File(path).length() > 0);
		// The licence ties both the name and the device id. A different name fails, and so does
		// the right name once the device id changes.
		assertEquals(LicenseManager.FAILED, licences.check(path, "Another"));
		shadowOf(phone).setDeviceId("358240052222220");
		assertEquals(LicenseManager.FAILED, licences.check(path, "Licensed"));
	}

	@Test
	public void pastTheBetaDateTheExpiryDialogFinishesTheActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// checkBeta raises the expiry dialog on this run, as the title and message confirm.
		BetaTimeChecker.checkBeta(activity);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Beta expired", shadowOf(dialog).getTitle().toString());
		assertEquals("This beta version expired on 2009-01-06.\nPlease install the released version.",
				shadowOf(dialog).getMessage().toString());
		// The neutral button finishes the activity.
		TestBooks.click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}
}
