/*
 * Loads the chat conversations for ChatListFragment off the UI thread and puts them into the
 * fragment's adapter. onPreExecute shows the busy indicator, and doInBackground reads the
 * conversations from the owner's store and drops declined ones. onPostExecute hides the indicator,
 * then either reports the recorded error or hands the list to the adapter. In the second case it
 * also opens the conversation that the fragment asked to start with.
 */
package com.cylara.android.matchmaker;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

final class ConversationsLoadTask extends AsyncTask<Void, Void, ArrayList<ChatConversation>> {

    final ChatListFragment owner;
    /**
     * Set only by a failed load. onPostExecute tests this, not the null result, to choose between
     * the error and the list.
     */
    private Exception error;
    /**
     * Stays 0 unless the store threw HttpStatusException, whose status code is kept here.
     */
    private int errorCode;

    ConversationsLoadTask(ChatListFragment owner) {
        this.owner = owner;
    }


    private ArrayList<ChatConversation> loadConversations() {
        ArrayList<ChatConversation> conversationList;
        try {
            // Load from store
            conversationList = owner.store.getConversations();

            // Declined chats are not shown
            Iterator it = conversationList.iterator();
            // Removal goes through the iterator so the list can change while it is walked. Calling
            // remove on the list inside a for-each loop would throw
            // ConcurrentModificationException.
            while(it.hasNext()) {
                if (((ChatConversation)it.next()).state == ChatStatus.DECLINED) {
                    it.remove();
                }
            }
            return conversationList;
        } catch (HttpStatusException e) {
            errorCode = e.statusCode;
            this.error = e;
        } catch (IOException e) {
            e.printStackTrace();
            this.error = e;
        }
        // Reached only after one of the catches, so error is always set whenever null is returned.
        return null;
    }

    protected final ArrayList<ChatConversation> doInBackground(Void[] params) {
        return this.loadConversations();
    }

    protected final void onCancelled() {
        BaseBusyActivity activity = (BaseBusyActivity) owner.getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.hideBusy();
        }
    }

    /**
     * When the fragment has left its activity or the activity is finishing, nothing here runs: the
     * busy state, the error dialog and the adapter are all left alone.
     */
    protected final void onPostExecute(ArrayList<ChatConversation> conversations) {
        BaseBusyActivity activity = (BaseBusyActivity) owner.getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.hideBusy();

            if (this.error != null) {
                ApiClient.showServerError(activity, this.errorCode, ApiClient.exceptionToJson(this.error), true);
            } else {
                ConversationAdapter conversationAdpt = owner.adapter;
                conversationAdpt.conversations = conversations;
                conversationAdpt.notifyDataSetChanged();
                // startChatId is cleared before the search so a later load does not open it again.
                // Every conversation with a matching id is opened, and none if the id is absent.
                if (conversationAdpt.owner.startChatId != 0) {
                    int chatId = conversationAdpt.owner.startChatId;
                    conversationAdpt.owner.startChatId = 0;
                    for (ChatConversation chat : conversationAdpt.conversations) {
                        if (chat.id == chatId) {
                            conversationAdpt.owner.openConversation(chat);
                        }
                    }
                }
            }
        }
    }

    protected final void onPreExecute() {
        ((BaseBusyActivity) owner.getActivity()).showBusy();
    }
}
