/*
 * Handles the confirm dialog's OK button by starting an UnblockTask for the chosen block's id.
 */
package com.cylara.android.matchmaker;

import android.content.DialogInterface;

final class UnblockListener implements DialogInterface.OnClickListener {

	final ChatBlock block;
	final BlockedChatsFragment fragment;

	UnblockListener(BlockedChatsFragment fragment, ChatBlock block) {
		this.fragment = fragment;
		this.block = block;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		new UnblockTask(fragment, block.id).execute();
	}
}
