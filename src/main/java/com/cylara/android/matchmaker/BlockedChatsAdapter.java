/*
 * Adapts a list of chat blocks to list rows, showing for each block the other user's name and
 * avatar. The list is filled in from outside: BlockedChatsLoader assigns it and UnblockTask
 * removes from it. The adapter reads it only when counting and binding rows.
 */
package com.cylara.android.matchmaker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

final class BlockedChatsAdapter extends BaseAdapter {

	final BlockedChatsFragment fragment;
	ArrayList<ChatBlock> blocks;

	public BlockedChatsAdapter(BlockedChatsFragment fragment, LayoutInflater inflater) {
		this.fragment = fragment;
		this.inflater = inflater;
	}

	private final LayoutInflater inflater;

	@Override
	public final int getCount() {
		// The list is null until the loader assigns a result, so the count is zero before then.
		return blocks == null ? 0 : blocks.size();
	}

	@Override
	public final Object getItem(int position) {
		return blocks.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The id is the block's own id, which is what hasStableIds promises stays tied to the same
		// block across changes.
		return blocks.get(position).id;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Image defaults and diameter are set only when a row is inflated; recycled rows keep
		// them.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listblocking, parent, false);
			CachedImageView view = (CachedImageView) convertView
					.findViewById(R.id.pic);
			view.setDefaultImage(R.drawable.icon_person);
			view.setDiam(-1);
		}
		ChatBlock block = (ChatBlock) this.getItem(position);
		User user = this.fragment.userFromBlock(block);
		// When no user is found for the block, the row shows "?" and passes null as the image URL.
		if (user == null) {
			((TextView) convertView.findViewById(R.id.name)).setText("?");
			((CachedImageView) convertView.findViewById(R.id.pic))
					.setCachedImage(null);
		} else {
			((TextView) convertView.findViewById(R.id.name)).setText(user
					.getDisplayName(this.fragment.getActivity(), null));
			((CachedImageView) convertView.findViewById(R.id.pic))
					.setCachedImage(user.getAvatarUrl());
		}
		return convertView;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}
}
