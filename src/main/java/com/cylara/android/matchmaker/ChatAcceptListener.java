/*
 * Dialog button that starts a ChatActionTask with the accept action for the conversation it was
 * built with. The task makes the store call, marks the conversation accepted and opens the chat.
 */
package com.cylara.android.matchmaker;

import android.content.DialogInterface;

/**
 * Accept button: runs the 'a' action.
 */
final class ChatAcceptListener implements DialogInterface.OnClickListener {
    final ChatListFragment owner;
    final ChatConversation conversation;

    ChatAcceptListener(ChatListFragment owner, ChatConversation conversation) {
        this.owner = owner;
        this.conversation = conversation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        (new ChatActionTask(owner, 'a', conversation)).execute();
    }
}
