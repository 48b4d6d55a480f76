package com.cylara.android.matchmaker;

import android.content.DialogInterface;

/**
 * Accept button: runs the 'a' action.
 */
final class ChatListFragment$1 implements DialogInterface.OnClickListener {
    final ChatListFragment owner;
    final ChatConversation conversation;

    ChatListFragment$1(ChatListFragment owner, ChatConversation conversation) {
        this.owner = owner;
        this.conversation = conversation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        (new ChatListFragment$4(owner, 'a', conversation)).execute();
    }
}
