/*
 * Singleton that keeps a login ID and password in memory and mirrors them in private shared
 * preferences named after the class.
 */
package com.oblavan.base;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalLoginManager {

	private static final LocalLoginManager INSTANCE = new LocalLoginManager();
	
	Context context;
	String _id;
	String _pwd;
	
	
	private LocalLoginManager() {
	}
	
	public static LocalLoginManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Must be called before loggedIn or loggedOut, because preferences are opened through this
	 * context.
	 */
	public void init(Context context) {
		this.context = context;
		SharedPreferences prefs = getPreferences();
		_id = prefs.getString("_id", null);
		_pwd = prefs.getString("_pwd", null);
	}
	
	
	public void loggedIn(String id, String pwd) {
		_id = id;
		_pwd = pwd;
		
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("_id",_id);
		editor.putString("_pwd", _pwd);
		// commit writes synchronously, so the values are stored when this method returns.
		editor.commit();
	}
	


	public void loggedOut() {
		_pwd = null;
		_id = null;
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("_id");
		editor.remove("_pwd");
		editor.commit();
	}
	
	/**
	 * Only the ID decides the logged-in state; the password is not checked.
	 */
	public boolean isLoggedIn() {
		return (_id != null);
	}
	
	private SharedPreferences getPreferences() {
		return(context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE));
	}
	
	public String getId() {
		return(_id);
	}
	
	public String getPwd() {
		return(_pwd);
	}

}
