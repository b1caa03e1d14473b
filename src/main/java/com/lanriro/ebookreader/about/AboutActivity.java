/*
 * Shows an about screen with the app's label and version name, and handles both buttons in the
 * single onClick method. onCreate must request the left-icon window feature before setContentView
 * and set the icon drawable after it. Both buttons are kept in fields so onClick can tell them
 * apart. The contact button builds a plain-text support email with app and device details and
 * offers it through a chooser; any other clicked view opens the download link from resources.
 */
package com.lanriro.ebookreader.about;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lanriro.ebookreader.R;

public class AboutActivity extends Activity implements View.OnClickListener{
	
	public Button btn_abt_contact;
	public Button btn_abt_download;
	
	private final String TAG = "AboutActivity";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			// requestFeature has to run before setContentView, because window features are fixed
			// once content is set.
			getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
			setContentView(R.layout.aboutmainscreen);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,R.drawable.ebookreader_icon);        
        
        /*appName*/
        TextView txt_abt_appname = (TextView) findViewById(R.id.abt_app_name);
        txt_abt_appname.setText(this.getPackageManager().getApplicationLabel(this.getApplicationInfo()));
        
        /*appVersionNumber*/
        TextView txt_abt_appversion = (TextView) findViewById(R.id.abt_app_version);
    	// If the package info lookup fails, the version view keeps its layout text and the error
    	// is only logged.
    	try {
			txt_abt_appversion.setText(new StringBuilder()
			.append(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("TAG", "Exception: )" + e.toString());
		}
        
        btn_abt_contact = (Button) findViewById(R.id.btn_abt_contact);
        btn_abt_contact.setOnClickListener(this);
        
        btn_abt_download = (Button) findViewById(R.id.btn_abt_download);
        btn_abt_download.setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v){
		// The check compares against the stored field, so every other view, including the download
		// button, goes to the else branch.
		if (v.equals(btn_abt_contact)){
			String message_subject = (getString(R.string.ABOUTSCREEN_MESSAGE_SUBJECT))
					+" "+(getString(R.string.APPLICATION_TITLE));
			
			String message_content = (getString(R.string.ABOUTSCREEN_MESSAGE_CONTENT_INTRO))
										+"\n============================\n";
			// Each detail line is a resource label plus a value. A value lookup that throws is
			// replaced by "error -> " and the exception text, so one failing lookup never drops
			// the rest of the body.
			message_content=message_content+"\n"+(getString(R.string.ABOUTSCREEN_MESSAGE_CONTENT_APPNAME))+" ";
				try {
					message_content=message_content+this.getPackageManager().getApplicationLabel(this.getApplicationInfo());
				} catch (Exception e) {
					message_content=message_content+"error -> "+e.toString();
				}
			message_content=message_content+"\n"+(getString(R.string.ABOUTSCREEN_MESSAGE_CONTENT_APPVERSION))+" ";
				try {
					message_content=message_content+this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
				} catch (Exception e) {
					message_content=message_content+"error -> "+e.toString();
				}
			message_content=message_content+"\n"+(getString(R.string.ABOUTSCREEN_MESSAGE_CONTENT_APPMODULE))+" ";
				try {
					message_content=message_content+this.getPackageName();
				} catch (Exception e) {
					message_content=message_content+"error -> "+e.toString();
				}
			message_content=message_content+"\n"+(getString(R.string.ABOUTSCREEN_MESSAGE_CONTENT_DEVNAME))+" ";
				try {
					message_content=message_content+Build.MODEL;
				} catch (Exception e) {
					message_content=message_content+"error -> "+e.toString();
				}
			message_content=message_content+"\n"+(getString(R.string.ABOUTSCREEN_MESSAGE_CONTENT_DEVPLATFORM))+" ";
				try {
					message_content=message_content+Build.VERSION.RELEASE;
				} catch (Exception e) {
					message_content=message_content+"error -> "+e.toString();
				}
			message_content=message_content+"\n============================\n";
			message_content=message_content+"\n"+(getString(R.string.ABOUTSCREEN_MESSAGE_CONTENT_START));
			
				final Intent sendIntent=new Intent(Intent.ACTION_SEND);
				// EXTRA_EMAIL takes an array of recipients; here it holds the single address
				// stored in resources.
				sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.ABOUTSCREEN_MESSAGE_EMAIL_ADDRESS) });
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, message_subject);
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message_content);     
				sendIntent.setType("text/plain");  
			// The chooser lets the user pick the sending app, and its title comes from the
			// SUBSCRIBE string.
			startActivity(Intent.createChooser(sendIntent, getString(R.string.SUBSCRIBE)));
			
		}else{
			
			// The resource string decides which installed app the system picks to handle the
			// ACTION_VIEW intent.
			Uri uri = Uri.parse(getString(R.string.ABOUTSCREEN_DOWNLOAD_URL));
			Intent it  = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}
}
