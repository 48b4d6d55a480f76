/*
 * Dialog button that starts a ChatActionTask with the decline action; on success the task marks
 * the conversation declined and redraws the list.
 */
package com.cylara.android.matchmaker;

import android.content.DialogInterface;

/**
 * Decline button: runs the 'r' action.
 */
final class ChatDeclineListener implements DialogInterface.OnClickListener {
    final ChatListFragment owner;
    final ChatConversation conversation;

    ChatDeclineListener(ChatListFragment owner, ChatConversation conversation) {
        this.owner = owner;
        this.conversation = conversation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new ChatActionTask(owner, 'r', conversation).execute();
    }
}
