/*
 * Declares the data operations the chat screens use: the current user, conversations with accept,
 * decline and save, block lists, user lookup and joining friends. Every network-style call can
 * throw IOException, but getCurrentUser, isBlocked and getUser cannot.
 */
package com.cylara.android.matchmaker;

import java.io.IOException;
import java.util.ArrayList;

public interface ChatRepository {
    User getCurrentUser();

    ArrayList<ChatConversation> getConversations() throws IOException;

    ChatConversation findConversationWith(User user) throws IOException;

    void acceptConversation(int id) throws IOException;

    void declineConversation(int id) throws IOException;

    void saveConversation(ChatConversation chat) throws IOException;

    boolean isBlocked(User user);

    ChatBlock getBlock(int user) throws IOException;

    ArrayList<ChatBlock> getBlocks() throws IOException;

    void blockUser(User withUser) throws IOException;

    void unblockUser(int blockId) throws IOException;

    User getUser(int id);

    /** Adds the user to the current user's friends. */
    void join(User user) throws IOException;
}
