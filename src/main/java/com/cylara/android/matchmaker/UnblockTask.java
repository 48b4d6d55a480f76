/*
 * Unblocks one chat block on the server in the background and, on success, removes that block from
 * the adapter's list. The busy indicator is shown before the call and hidden after it. Errors are
 * kept in fields during doInBackground and shown as a server error dialog afterwards.
 */
package com.cylara.android.matchmaker;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONObject;

final class UnblockTask extends AsyncTask<Void, Void, String> {

	final int blockId;
	final BlockedChatsFragment fragment;
	// The error code.
	int errorCode;
	// The thrown exception, if any.
	Exception error;

	UnblockTask(BlockedChatsFragment fragment, int id) {
		this.fragment = fragment;
		blockId = id;
	}

	private String unblock() {
		try {
			fragment.chatStore.unblockUser(blockId);
			// The string only marks success; onPostExecute checks error, not this value.
			return "ok";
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
	protected final String doInBackground(Void[] params) {
		return unblock();
	}

	@Override
	protected final void onPostExecute(String result) {
		final BaseBusyActivity parentActivity;
		parentActivity = (BaseBusyActivity) fragment.getActivity();
		parentActivity.hideBusy();
		if (error == null) {
			final BlockedChatsAdapter adapter;
			adapter = fragment.adapter;
			final Iterator<ChatBlock> iter;
			// The list is changed in place, so the adapter sees the removal without reassignment.
			// Only the first block with the matching id is removed, then the loop stops.
			iter = adapter.blocks.iterator();
			while (iter.hasNext()) {
				final ChatBlock block;
				block = iter.next();
				if (block.id == blockId) {
					iter.remove();
					break;
				}
			}
			adapter.notifyDataSetChanged();
		} else {
			final JSONObject jo;
			jo = ApiClient.exceptionToJson(error);
			ApiClient.showServerError(parentActivity, this.errorCode, jo, true);
		}
	}

	@Override
	protected final void onPreExecute() {
		final BaseBusyActivity parentActivity;
		parentActivity = (BaseBusyActivity) fragment.getActivity();
		parentActivity.showBusy();
	}
}
