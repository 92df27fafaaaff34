/*
 * Keeps one fragment per tab. The fragment is created on the tab's first selection and afterwards
 * detached and reattached rather than rebuilt, so it survives switching tabs. The activity's
 * layout must contain a view with the id fragment_container.
 */
package com.lorvotix.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Shows the selected tab's fragment, marked as split-panel, in fragment_container.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {
	private SherlockFragmentActivity activity;
	private String tag;
	private Class<T> fragmentClass;
	private Fragment fragment;

	public TabListener(SherlockFragmentActivity activity, String tag, Class<T> fragmentClass) {
		this.activity = activity;
		this.tag = tag;
		this.fragmentClass = fragmentClass;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		// On the first selection the fragment is created with the split-panel flag in its
		// arguments and added under tag; later selections only reattach the same instance.
		if (fragment == null) {
			Bundle arguments = new Bundle();
			arguments.putBoolean(LorvotixView.KEY_BOOL_SPLIT_PANEL_VIEW, true);
			fragment = Fragment.instantiate(activity, fragmentClass.getName(), arguments);
			transaction.add(Resources.fromStr(activity, "id.fragment_container"), fragment, tag);
		} else {
			transaction.attach(fragment);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		if (fragment != null) {
			// Detaching removes the fragment's view but keeps the fragment in the manager, which
			// is what lets attach bring it back.
			transaction.detach(fragment);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}
}
