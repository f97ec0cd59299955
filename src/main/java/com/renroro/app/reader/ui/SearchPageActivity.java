/*
 * Hosts the search page fragment in the window's content area and offers exitActivity so the
 * fragment can close the screen.
 */
package com.renroro.app.reader.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.renroro.app.reader.PocketreadingApplication;
import com.renroro.app.reader.fragment.SearchPageFragment;

public class SearchPageActivity extends FragmentActivity {

	public PocketreadingApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so fragments restored during that call can already use
		// application.
		application = (PocketreadingApplication) getApplication();
		super.onCreate(savedInstanceState);
		// After a recreate the fragment manager restores the old fragment, and adding another here
		// would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, SearchPageFragment.newInstance()).commit();
		}
	}

	public void exitActivity() {
		finish();
	}
}
