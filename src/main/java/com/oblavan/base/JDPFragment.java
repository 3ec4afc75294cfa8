/*
 * Base fragment that gives subclasses nav bar and key hooks, which default to unhandled, and
 * notifies an optional listener once its activity is created.
 */
package com.oblavan.base;

import android.app.Fragment;
import android.os.Bundle;

import com.oblavan.base.components.NavBarView;

public class JDPFragment extends Fragment {
	
	public interface OnFragmentReadyListener {
		public abstract void onFragmentReady(Fragment fragment);
	}
	
	public OnFragmentReadyListener onFragmentReadyListner = null;

	public void initNavBar(NavBarView navBar) {}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Called after super.onActivityCreated, so the listener receives a fragment whose activity
		// creation has finished.
		if (onFragmentReadyListner != null) {
			onFragmentReadyListner.onFragmentReady(this);
		}
	}
	
	public boolean menuPressed() {
		return (false);
	}
	
	public boolean backPressed() {
		return(false);
	}
}
