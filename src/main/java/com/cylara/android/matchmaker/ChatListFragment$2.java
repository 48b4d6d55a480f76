package com.cylara.android.matchmaker;

import android.content.DialogInterface;

/**
 * Block button: runs the 'b' action for the same conversation.
 */
final class ChatListFragment$2 implements DialogInterface.OnClickListener {
    final ChatListFragment owner;
    final ChatConversation paramChatConversation;

    ChatListFragment$2(ChatListFragment obj, ChatConversation chatconversation) {
        owner = obj;
        paramChatConversation = chatconversation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new ChatListFragment$4(owner, 'b', paramChatConversation).execute();
    }
}
