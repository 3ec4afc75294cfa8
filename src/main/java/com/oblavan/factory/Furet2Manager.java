/*
 * Eagerly created singleton that handles account navigation: sign-in opens the generic connexion
 * screen, and sign-up opens a mobile-layout web page. goSignInIfNeeded checks the login state in
 * LocalLoginManager and starts sign-in only when nobody is logged in.
 */
package com.oblavan.factory;

import android.app.Activity;

import com.oblavan.base.LocalLoginManager;
import com.oblavan.base.components.WebViewActivity;
import com.oblavan.base.components.portal.GenericConnexionActivity;

public class Furet2Manager {

	private static final Furet2Manager INSTANCE = new Furet2Manager();

	private Furet2Manager(){}

	public static Furet2Manager getInstance(){
		return INSTANCE;
	}

	public void goSignIn(Activity activity){
		GenericConnexionActivity.launchFrom(activity);
	}
	
	public void goSignUp(){
		WebViewActivity.showUrl("https://factory.vendor.example/user/sign?layout=mobile");
	}

	/**
	 * Returns true only when it started the sign-in screen and false when a user is already logged
	 * in, so callers can stop their own flow when it returns true.
	 */
	public boolean goSignInIfNeeded(Activity activity){
		if(LocalLoginManager.getInstance().isLoggedIn()){
			return false;
		}
		goSignIn(activity);
		return true;
	}
}
