/*
 * Fetches the blocked-chat list off the main thread and hands it to the fragment's adapter. The
 * busy indicator is shown before the fetch and hidden afterwards, whether the task completes or is
 * cancelled. A failure is kept in fields during the background step and reported later as a server
 * error dialog, leaving the list untouched.
 */
package com.cylara.android.matchmaker;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

final class BlockedChatsLoader extends AsyncTask<Void, Void, ArrayList<ChatBlock>> {
	// The underlying fragment.
	final BlockedChatsFragment fragment;
	// The error code.
	private int errorCode;
	// The thrown exception, if any.
	private Exception error;

	BlockedChatsLoader(BlockedChatsFragment fragment) {
		this.fragment = fragment;
	}


	/**
	 * Failures become a null result. HTTP status errors also keep their status code, while other
	 * I/O errors leave errorCode at zero.
	 */
	private ArrayList<ChatBlock> loadBlocks() {
		try {
			return this.fragment.chatStore.getBlocks();
		} catch (HttpStatusException e) {
			// A server error occurred.
			errorCode = e.statusCode;
			error = e;
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			error = e;
			return null;
		}
	}

	@Override
	protected final ArrayList<ChatBlock> doInBackground(Void[] params) {
		return loadBlocks();
	}

	@Override
	protected final void onCancelled() {
		final BaseBusyActivity parentActivity;
		parentActivity = (BaseBusyActivity) fragment.getActivity();
		// No UI work once the fragment has left its activity or the activity is finishing.
		if (parentActivity != null && !parentActivity.isFinishing()) {
			parentActivity.hideBusy();
		}
	}

	@Override
	protected final void onPostExecute(ArrayList<ChatBlock> result) {
		final BaseBusyActivity parentActivity;
		parentActivity = (BaseBusyActivity) fragment.getActivity();
		// If the fragment has lost its activity or the activity is finishing, neither the error
		// nor the list is applied.
		if (parentActivity != null && !parentActivity.isFinishing()) {
			parentActivity.hideBusy();
			if (this.error != null) {
				final JSONObject jo = ApiClient.exceptionToJson(this.error);
				ApiClient.showServerError(parentActivity, this.errorCode, jo,
						true);
			} else {
				BlockedChatsAdapter adapter = this.fragment.adapter;
				// Replaces the whole list; notifyDataSetChanged makes the list view read it again.
				adapter.blocks = result;
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected final void onPreExecute() {
		final BaseBusyActivity parentActivity;
		parentActivity = (BaseBusyActivity) fragment.getActivity();
		// Runs on the main thread before doInBackground, so the busy indicator is up for the whole
		// fetch.
		parentActivity.showBusy();
	}
}
