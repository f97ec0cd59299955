/*
 * Base for fragments that send Volley requests, tagging each with the fragment so it can be
 * cancelled later.
 */
package com.renroro.app.reader.fragment;

import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.renroro.app.reader.net.RequestManager;

public class BaseFragment extends Fragment {

	/** Queues the request tagged with this fragment, so RequestManager.cancelAll(this) can cancel it. */
	protected void executeRequest(Request<?> request) {
		// Needs RequestManager.init to have run, which PocketreadingApplication.onCreate does.
		RequestManager.addRequest(request, this);
	}
}
