/*
 * Shows the chats the current user has blocked and lets them unblock one. On attach it builds a
 * chat store from the app's saved user and auth header. Once the view exists, a BlockedChatsLoader
 * fetches the blocks into the adapter. Tapping a row opens a confirm dialog whose OK button starts
 * an unblock for that block. Both helper tasks reach the store and adapter through this fragment's
 * package fields.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class BlockedChatsFragment extends Fragment implements AdapterView.OnItemClickListener {

	ChatRepository chatStore;
	BlockedChatsAdapter adapter;

	final User userFromBlock(ChatBlock block) {
		// A block names two users, and the one shown is whichever is not the current user.
		// Example: current user 7, userId 7 and blockeeId 12 gives blockeeId != 7, so user 12.
		int userId = block.blockeeId == this.chatStore.getCurrentUser().id ? block.userId : block.blockeeId;
		return chatStore.getUser(userId);
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		// The loader writes into the adapter made in onCreateView, so it only runs when a view was
		// created.
		if (getView() != null) {
			new BlockedChatsLoader(this).execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		final MyApplication app = (MyApplication) getActivity().getApplication();
		chatStore = app.createRequest(app.prefs.user, app.prefs.getAuthHeader());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View v = inflater.inflate(R.layout.frgblockedchats, container, false);
		ListView list = (ListView) v.findViewById(R.id.list);
		list.setAdapter(adapter = new BlockedChatsAdapter(this, inflater));
		list.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChatBlock block = (ChatBlock) parent.getItemAtPosition(position);
		this.confirmUnblock(block);
	}

	final void confirmUnblock(ChatBlock block) {
		new AlertDialog.Builder(getActivity(), R.style.MyDialog).setTitle(R.string.Unblock).setMessage(getString(R.string.UnblockChatWith, this.userFromBlock(block).getDisplayName(getActivity(), null))).setPositiveButton(android.R.string.ok,
				new UnblockListener(this, block)).setNegativeButton(android.R.string.cancel, null).setCancelable(true).show();
	}
}
