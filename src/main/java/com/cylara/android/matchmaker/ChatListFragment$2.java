package com.cylara.android.matchmaker;

import android.content.DialogInterface;

/**
 * Block button: runs the 'b' action for the same conversation.
 */
final class ChatListFragment$2 implements DialogInterface.OnClickListener {
    final ChatListFragment owner;
    final ChatConversation conversation;

    ChatListFragment$2(ChatListFragment owner, ChatConversation conversation) {
        this.owner = owner;
        this.conversation = conversation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new ChatListFragment$4(owner, 'b', conversation).execute();
    }
}
