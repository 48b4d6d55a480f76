package com.cylara.android.matchmaker;

import android.content.DialogInterface;

/**
 * Decline button: runs the 'r' action.
 */
final class ChatListFragment$3 implements DialogInterface.OnClickListener {
    final ChatListFragment owner;
    final ChatConversation conversation;

    ChatListFragment$3(ChatListFragment owner, ChatConversation conversation) {
        this.owner = owner;
        this.conversation = conversation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new ChatListFragment$4(owner, 'r', conversation).execute();
    }
}
