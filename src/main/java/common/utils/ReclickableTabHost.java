package common.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

/**
 * TabHost that also reports a tap on the tab already shown, through recickListener. Selecting a
 * tab from code never reports.
 */
public class ReclickableTabHost extends TabHost {

	public interface OnReClickListener {
		void onReClick(int index);
	}

	public OnReClickListener recickListener;

	public ReclickableTabHost(Context context) {
		super(context);
	}

	public ReclickableTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The new tab's indicator keeps TabWidget's click behaviour (select the tab, focus its
	 * content) and reports a tap on the current tab first. A tab with no indicator view (as under
	 * a test double of TabHost) cannot be tapped and is left alone.
	 */
	@Override
	public void addTab(TabSpec tabSpec) {
		super.addTab(tabSpec);
		TabWidget tabWidget = getTabWidget();
		final int index = tabWidget == null ? -1 : tabWidget.getTabCount() - 1;
		View tab = index < 0 ? null : tabWidget.getChildTabViewAt(index);
		if (tab == null) return;
		tab.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (index == getCurrentTab() && recickListener != null) {
					recickListener.onReClick(index);
				}
				setCurrentTab(index);
				getTabContentView().requestFocus(View.FOCUS_FORWARD);
			}
		});
	}
}
