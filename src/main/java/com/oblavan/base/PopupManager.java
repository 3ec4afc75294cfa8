package com.oblavan.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Simple message popups.
 */
public class PopupManager {

	private static final PopupManager INSTANCE = new PopupManager();

	private PopupManager() {
	}

	public static PopupManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Shows message with an OK button; a null title shows none, a null listener only closes.
	 */
	public void Info(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		if (title != null) {
			alert.setTitle(title);
		}
		alert.setMessage(message);
		alert.setPositiveButton(Settings.getString("jdp_OK"), listener);
		alert.show();
	}
}
