/*
 * Reads an eBook name and its installer package name from the launching intent and shows a dialog
 * that the user cannot cancel, asking whether to uninstall that package. Both buttons share one
 * listener. The uninstall button opens the system uninstall screen for the package and finishes
 * this activity. The decline button dismisses the dialog and finishes.
 */
package com.lanriro.ebookreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UninstallDialogActivity extends Activity {
	
	public final String TOKEN_EBOOK_NAME = "TOKEN_EBOOK_NAME";
	
	public final String TOKEN_EBOOK_PACKAGE_NAME = "TOKEN_EBOOK_PACKAGE_NAME";	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		// Either extra is null if the sender did not set it.
		String ebookName = this.getIntent().getStringExtra(TOKEN_EBOOK_NAME);
		String ebookPackageName = this.getIntent().getStringExtra(TOKEN_EBOOK_PACKAGE_NAME);

		showUninstallEBookDialog(ebookPackageName, ebookName);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Asks the user whether the eBook installer package should be uninstalled now.
	 */
	private void showUninstallEBookDialog(String packageName, String fileName) {		
		/* Prepare dialog */
		UninstallEBookInstallerButtonListener uninstallListener = 
			new UninstallEBookInstallerButtonListener(packageName);		
		AlertDialog.Builder uninstallDialog = new AlertDialog.Builder(this);
		
		// The [EBOOK] placeholder in the reminder text becomes the book name, so a null name would
		// make replace throw.
		String uninstallPromptMessage = this
				.getString(R.string.UNINSTALL_REMINDER).replace("[EBOOK]",
						fileName);
		
		// With setCancelable(false) the back key does not dismiss the dialog, so the activity
		// waits for a button press.
		uninstallDialog
				.setTitle(this.getString(R.string.UNINSTALL_TITLE))
				.setMessage(uninstallPromptMessage)
				.setCancelable(false)
				.setPositiveButton(this.getString(R.string.DIALOG_UNINSTALL_NOW),
						uninstallListener)
				.setNeutralButton(this.getString(R.string.DIALOG_NO_THANKS), uninstallListener);
		
		uninstallDialog.show();
	}
	
	private class UninstallEBookInstallerButtonListener implements DialogInterface.OnClickListener {
		private String packageName = "";
		
		public UninstallEBookInstallerButtonListener(String packageName) {
			this.packageName = packageName;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			// Any other button code falls through, and the activity stays open.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE: {
				uninstallebookApp();
				
				finish();
				break;
			}
			case DialogInterface.BUTTON_NEUTRAL: {
				dialog.dismiss();
				finish();
				break;
			}
			}
		}
		
		private void uninstallebookApp() {
			// Builds a package: scheme URI, which is the data form ACTION_DELETE reads to pick the
			// app to remove.
			Uri packageURI = Uri.fromParts("package", this.packageName, null);
			Intent uninstallAppIntent = new Intent(Intent.ACTION_DELETE,
					packageURI);

			startActivity(uninstallAppIntent);
		}	
	}
}
