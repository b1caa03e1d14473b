/*
 * Subscribes the user to an update mailing list by e-mail address. showDialog runs
 * CheckDialogTypeTask, which shows a progress dialog and inspects the device accounts off the UI
 * thread. It then opens a dialog holding either a spinner of account names or a typing field. Both
 * views write into the shared static emailAddress, which SubscribeListener reads on Yes. If the
 * address contains '@', it starts SendSubscribeTask, which calls the list-subscribe web API and
 * reports the outcome in a toast.
 */
package com.lanriro.ebookreader.subscribe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanriro.ebookreader.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class SubscribeToUpdates {
	public static final String TAG = "SubscribeToUpdates";
	
	/**
	 * Both values are sent as the apikey and id query parameters of every subscribe request.
	 */
	private static final String MAILCHIMP_API_KEY  = "YOUR_MAILCHIMP_API_KEY";
	private static final String MAILCHIMP_ANDROID_SUBSCRIBE_LIST_ID 
		= "YOUR_MAILCHIMP_LIST_ID";
	
	private static final String ENCODING_RESOURCE = "UTF-8";
	private static final String ENCODING_EMAIL = "iso-8859-1";
	
	/**
	 * Holds the last address typed or picked. It is static; a new typing field clears it, so an
	 * address from an earlier dialog is not sent again.
	 */
	private static String emailAddress;
	
	/**
	 * This listener routes Yes to the one-argument sendSubscribe and No to RESULT_CANCELED.
	 * showDialog passes SubscribeListener instead.
	 */
	public static class subscribeDialogListener implements DialogInterface.OnClickListener {
		Activity parent;
		public subscribeDialogListener(Activity parent) {
			this.parent = parent;
		}
			
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					sendSubscribe(parent);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					parent.setResult(Activity.RESULT_CANCELED);
					break;	
			}
		}
	}
	
	
	/**
	 * Shows a drop-down of the device's e-mail accounts if there are any,
	 * otherwise a field to type an e-mail address.
	 */
	public static void showDialog (Activity parent) {
		CheckDialogTypeTask checkTask = 
			new CheckDialogTypeTask(parent, new SubscribeListener(parent));
		checkTask.execute();
	}
	
	
	private static class CheckDialogTypeTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * These codes pass from doInBackground to onPostExecute to choose the dialog view; any
		 * other value would leave the dialog with no view.
		 */
		private int CUSTOM_VIEW = 0;
		private int SPINNER_VIEW = 1;
		
		Activity parent;
		ProgressDialog pgDialog;
		DialogInterface.OnClickListener listener;
		
		public CheckDialogTypeTask (Activity parent, DialogInterface.OnClickListener listener) {
			this.parent = parent;
			this.listener = listener;
		}
		
		@Override
		protected void onPreExecute() {
			pgDialog = new ProgressDialog(parent);
			pgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pgDialog.setMessage(parent.getString(R.string.LOADING_MESSAGE));
			pgDialog.show();
		}
		@Override
		protected Integer doInBackground(Void... params) {
			// The spinner is chosen if any name contains '@'. Each name is checked because the
			// first one from getEmailList may lack '@'. With no accounts at all, the result is
			// CUSTOM_VIEW.
			boolean hasEmailAddress = false;
			String[] emails = getEmailList(parent);
			for (String s : emails) {
				if (s.indexOf("@") > -1)
					hasEmailAddress = true;
			}
			return hasEmailAddress ? SPINNER_VIEW : CUSTOM_VIEW;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// This runs on the UI thread, so the progress dialog is closed before the input dialog
			// is built. Both buttons share the one listener passed in from showDialog.
			pgDialog.dismiss();
			View view = null;
			if (result.intValue() == CUSTOM_VIEW)
				view = getCustomEnterView(parent);
			else if (result.intValue() == SPINNER_VIEW)
				view = getAdapterView(parent);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(parent);
			builder.setTitle(parent.getString(R.string.SUBSCRIBE)).
				setView(view)
				.setPositiveButton(parent.getString(R.string.MESSAGE_YES), listener)
				.setNegativeButton(parent.getString(R.string.MESSAGE_NO), listener)
				.show();
		}	
	}
		
	
	/**
	 * Returns the distinct account names on the device; after the first one,
	 * only names containing '@' are taken.
	 */
	private static String[] getEmailList (Context context) {
		AccountManager manager = AccountManager.
			get(context.getApplicationContext());
		
		Account[] accounts = manager.getAccounts();
	    	  
		 ArrayList<String> list = new ArrayList<String>();
	      
	     for (int i = 0; i < accounts.length; i++) {
	    	if (list.size() == 0)
	    		list.add(accounts[i].name);
	    	else {
	    		boolean isAdded = false;
	    		// This is a linear duplicate scan that does not stop at a match, so the total cost
	    		// grows with the square of the account count.
	    		for (int j = 0; j < list.size(); j++) {
		    		if (list.get(j).equals(accounts[i].name)) {
		    			isAdded = true;
		    		}	
	    		}
	    		if (!isAdded) 
	    			if (accounts[i].name.indexOf("@") > -1) {
	    				list.add(accounts[i].name);
	    			}
	    	}
		   
	    	      
	     }
	     String[] temp = new String[list.size()];
	     for (int i = 0; i < list.size(); i++) {
	    	 temp[i] = list.get(i);
	     }
		return temp;
	}
	
	private static View getCustomEnterView(Context context) {
		LayoutInflater inflater = 
			(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	View view = inflater.inflate(R.layout.subscribetoupdate_dialog_custom, null);
        	// Until the first keystroke the field stays null, so Yes on an untouched field makes
        	// SubscribeListener skip sending.
        	emailAddress = null;
        	EditText edtEmail = (EditText) view.findViewById(R.id.edt_email);
        	edtEmail.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Each change overwrites the address with the whole current text, so the value
					// at Yes is exactly what the field shows.
					emailAddress = s.toString();
				}
				
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}
				
				public void afterTextChanged(Editable s) {
					
				}
			});
		return view;
	}
	
	private static View getAdapterView(Context context) {
		LayoutInflater inflater = 
			(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	View view = inflater.inflate(R.layout.subscribetoupdate_dialog_spinner, null);
        	Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        	// The adapter gets its own fresh account list. The selection listener fetches another
        	// list and indexes it by position, so the two agree only while the accounts stay the
        	// same between reads.
        	ArrayAdapter<String> adapter =  
			new ArrayAdapter<String>(context,
			    android.R.layout.simple_spinner_item, 
			    getEmailList(context));
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner.setAdapter(adapter);
    	spinner.setSelection(0);
    	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				// The picked name goes into the shared field that SubscribeListener reads. Because
				// the first entry may lack '@', picking it leads to nothing being sent.
				emailAddress = getEmailList(view.getContext())[position];
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
    		
		});
        	   
		return view;
	}
	
	// Kiem tra xem nho an nut nao
	public static class SubscribeListener 
	implements DialogInterface.OnClickListener {
		Activity parent;
		
		public SubscribeListener (Activity parent) {
			this.parent = parent;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The '@' check guards SendSubscribeTask, which splits the nickname off at
					// '@'. Without a match, Yes does nothing further.
					if (emailAddress != null && emailAddress.indexOf("@") > -1) {
						sendSubscribe(parent, emailAddress);
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					parent.setResult(Activity.RESULT_CANCELED);
					break;	
			}
		}
	}
	
	
	public static void sendSubscribe(Activity parent, String emailAddress) {
		SendSubscribeTask subscribeTask = 
			new SendSubscribeTask(parent, emailAddress);
		
		subscribeTask.execute();
	}
	
	private static class SendSubscribeTask 
	extends AsyncTask<Void, Void, Integer> {
		/**
		 * These codes pass from doInBackground to onPostExecute, which picks the toast by them.
		 */
		int SUBSCRIBE_OK = 1;
		int SUBSCRIBE_ALREADY_DONE = 2;
		int SUBSCRIBE_FAILED = 3;
		
		Activity parent;
		String emailAddress;
		
		public SendSubscribeTask(Activity parent, String emailAddress) {
			this.parent = parent;
			this.emailAddress = emailAddress;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			String nickName = 
				emailAddress.
					substring(0, emailAddress.indexOf("@"));
			
			try {
				// The base URL can be overridden through the ebookreader.subscribe.url system
				// property. The address and nickname are URL-encoded as UTF-8, so characters such
				// as '@' and '+' survive in the query.
				String link = 
					 System.getProperty("ebookreader.subscribe.url", "https://api.mailchimp.com/1.2/")
						+ "?method=listSubscribe&apikey="
						+ MAILCHIMP_API_KEY 
						+ "&id="
						+ MAILCHIMP_ANDROID_SUBSCRIBE_LIST_ID 
						+ "&email_address="
						+ URLEncoder.encode(emailAddress, ENCODING_RESOURCE)
						+ "&merge_vars[MERGE1]=" 
						+ URLEncoder.encode(nickName, ENCODING_RESOURCE)
						+ "&output=json";
				
				URLConnection urlConn = new URL(link).openConnection();
				HttpURLConnection connection = (HttpURLConnection) urlConn;
				// getResponseCode sends the request itself. Any status other than 200 fails
				// without reading the body.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					String responseString = 
						IOUtilities.streamToString(connection.getInputStream());
					// Kiem tra xem dong nhan email thanh cong hay khong
					if (Boolean.parseBoolean(responseString)) {
						return SUBSCRIBE_OK;
					// Neu da co nguoi dang ky
					} else if (new JSONObject(responseString).getInt("code") 
							== 214)
						return SUBSCRIBE_ALREADY_DONE;
				} else return SUBSCRIBE_FAILED;
				
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return SUBSCRIBE_FAILED;
			} 
			// This is reached when the body is JSON carrying any code other than 214.
			return SUBSCRIBE_FAILED;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// This runs on the UI thread. A successful subscribe shows a resource string, while
			// the other two outcomes show fixed English text.
			if (result.intValue() == SUBSCRIBE_OK) {
				Toast.makeText(parent, 
					parent.getString(R.string.SUBSCRIBE_MESSAGE_REMINDER), 
					Toast.LENGTH_SHORT).show();
			} else if (result.intValue() == SUBSCRIBE_ALREADY_DONE) {
				Toast.makeText(parent, "Email: " + emailAddress + " has subscribed.", 
					Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(parent, "Failed in subscription.", 
					Toast.LENGTH_LONG).show();
			}
		}
	}
	
	// Does nothing.
	public static void sendSubscribe (Activity parent) {
	}
}
