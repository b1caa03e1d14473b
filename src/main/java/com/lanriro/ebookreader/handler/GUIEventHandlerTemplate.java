/*
 * Handler that shows and dismisses dialogs, progress dialogs and toasts on the parent Activity in
 * response to messages, with each message's text carried in its data Bundle under the TOKEN keys.
 * The what codes are negative constants. Each show message builds a new dialog and stores it in
 * the dialog or pgDialog field, so a later dismiss or update acts on the dialog created most
 * recently, or on the one passed to the constructor if none has been shown. A progress update
 * needs pgDialog to be set, either by a show message or by the constructor.
 */
package com.lanriro.ebookreader.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lanriro.ebookreader.R;

public class GUIEventHandlerTemplate extends Handler{

	public final String TAG = "GUIEventHandlerTemplate";

	/**
	 * Codes go in Message.what; any other value falls through the switch and does nothing.
	 */
	public static final int SHOW_OK_DIALOG = -1;
	public static final int DISMISS_DIALOG = -2;
	public static final int SHOW_SPINNER_PGDIALOG = -3;
	public static final int SHOW_PROGRESS_PGDIALOG = -4;
	public static final int DISMISS_PGDIALOG = -5;
	public static final int UPDATE_PROGRESS_PGDIALOG = -6;
	public static final int SHOW_TOAST = -7;

	/**
	 * Bundle keys shared by senders and this handler; both sides must use the same strings.
	 */
	public static String TOKEN_TITLE = "title";
	public static String TOKEN_CONTENT = "content";
	public static String TOKEN_PROGRESS = "TOKEN_PROGRESS";
	public static String TOKEN_MAX = "TOKEN_MAX";

	Activity parent;
	Dialog dialog;
	ProgressDialog pgDialog;

	public GUIEventHandlerTemplate(Activity parent, Dialog dialog, ProgressDialog pgDialog){
		this.parent = parent;
		this.dialog = dialog;
		this.pgDialog = pgDialog;
	}

	@Override
	public void handleMessage (Message msg){
		switch (msg.what) {
		case SHOW_OK_DIALOG:
			String title = msg.getData().getString(TOKEN_TITLE);
			String content = msg.getData().getString(TOKEN_CONTENT);
			AlertDialog.Builder builder = new AlertDialog.Builder(this.parent);    	

			builder.setTitle(title)
			  .setMessage(content);

			// An optional button label under the literal key "positive" replaces the default OK
			// text; either button only dismisses the dialog.
			String positiveButtonTitle = msg.getData().getString("positive");
			if(positiveButtonTitle != null){
				builder.setNeutralButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
				   }
				});
			}else{
				builder.setNeutralButton(parent.getString(R.string.MESSAGE_OK), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					     dialog.dismiss();
				   }
				});
			}

			// Stored in the field so a later DISMISS_DIALOG closes this dialog.
			this.dialog = builder.create();
			this.dialog.show();
			break;
		case DISMISS_DIALOG:
			if(this.dialog != null){
				if(this.dialog.isShowing()){
					this.dialog.dismiss();
				}
			}
			break;
		case SHOW_SPINNER_PGDIALOG:
			title = msg.getData().getString(TOKEN_TITLE);
			content = msg.getData().getString(TOKEN_CONTENT);

			// A fresh dialog replaces the field, so DISMISS_PGDIALOG and updates target this one.
			this.pgDialog = new ProgressDialog(this.parent);
			this.pgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if(title != null){
				this.pgDialog.setTitle(title);
			}
			this.pgDialog.setMessage(content);
			this.pgDialog.show();
			break;
		case SHOW_PROGRESS_PGDIALOG:
			title = msg.getData().getString(TOKEN_TITLE);
			content = msg.getData().getString(TOKEN_CONTENT);
			// Bundle.getInt returns 0 for a missing key, so a message without these values shows
			// progress 0 of max 0.
			int progress = msg.getData().getInt(TOKEN_PROGRESS);
			int max = msg.getData().getInt(TOKEN_MAX);

			this.pgDialog = new ProgressDialog(this.parent);
			this.pgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.pgDialog.setTitle(title);
			if(content != null){
				this.pgDialog.setMessage(content);
			}
			this.pgDialog.setMax(max);
			this.pgDialog.setProgress(progress);
			this.pgDialog.show();
			break;
		case DISMISS_PGDIALOG:
			if(this.pgDialog != null){
				if(this.pgDialog.isShowing()){
					this.pgDialog.dismiss();
				}
			}
			break;
		case UPDATE_PROGRESS_PGDIALOG:
			progress = msg.getData().getInt(TOKEN_PROGRESS);
			// Adds the difference so the bar lands on the sent value: at 30, a message carrying 50
			// adds 20.
			this.pgDialog.incrementProgressBy(progress - this.pgDialog.getProgress());
			break;
		case SHOW_TOAST:
			content = msg.getData().getString(TOKEN_CONTENT);
			Toast.makeText(this.parent, content, Toast.LENGTH_LONG).show();
			break;
		}
	}
}
