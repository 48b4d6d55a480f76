/*
 * Dialog button that starts a ChatActionTask with the block action. On success the task blocks the
 * other user and removes the conversation from the shared adapter.
 */
package com.cylara.android.matchmaker;

import android.content.DialogInterface;

/**
 * Block button: runs the 'b' action for the same conversation.
 */
final class ChatBlockListener implements DialogInterface.OnClickListener {
    final ChatListFragment owner;
    final ChatConversation conversation;

    ChatBlockListener(ChatListFragment owner, ChatConversation conversation) {
        this.owner = owner;
        this.conversation = conversation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new ChatActionTask(owner, 'b', conversation).execute();
    }
}
