/*
 * Carries a dialog's decline, accept or block choice to the store and back to the list.
 * onPreExecute shows the busy overlay, and performAction calls the store on a worker thread.
 * onPostExecute hides the overlay, then either shows an error dialog or updates the conversation
 * and redraws. The owner fragment's activity must be a BaseBusyActivity for both UI callbacks.
 */
package com.cylara.android.matchmaker;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.Iterator;

/**
 * Runs one chat action off the UI thread. 'r' declines, 'a' accepts, 'b' blocks. Errors are kept
 * in fields and handled in onPostExecute.
 */
final class ChatActionTask extends AsyncTask {
    final ChatListFragment owner;
    final char action;
    /**
     * Set on the worker thread and read in onPostExecute; AsyncTask orders these steps, so no
     * locking is needed.
     */
    Exception error;
    /**
     * errorCode stays 0 for IOExceptions that carry no HTTP status.
     */
    int errorCode;
    final ChatConversation conversation;

    ChatActionTask(ChatListFragment owner, char action, ChatConversation conversation) {
        this.owner = owner;
        this.action = action;
        this.conversation = conversation;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return performAction();
    }

    @Override
    protected final void onPostExecute(Object result) {
        BaseBusyActivity activity = (BaseBusyActivity)owner.getActivity();
        activity.hideBusy();
        // On error the local conversation is left unchanged.
        if(error != null) {
            // The error JSON holds only an "exception" entry, which buildErrorMessage skips. The
            // dialog therefore shows ServerError with the status (for example 422), or
            // NoConnection when errorCode is 0.
            ApiClient.showServerError(activity, errorCode, ApiClient.exceptionToJson(error), true);
        } else {
            switch(action) {
                case 'r':
                    conversation.state = ChatStatus.DECLINED;
                    break;
                case 'a':
                    conversation.state = ChatStatus.ACCEPTED;
                    // Accepting opens the chat at once with the other user, passing whether the
                    // store has that user blocked.
                    User user = owner.getOtherUser(conversation);
                    ActP2PChat.start(owner.getActivity(), owner, conversation, user, owner.store.isBlocked(user));
                    break;
                case 'b':
                    ConversationAdapter adapter = owner.adapter;
                    // Only the first conversation with a matching id is removed.
                    for(Iterator iterator = adapter.conversations.iterator(); iterator.hasNext(); ) {
                        if (((ChatConversation) iterator.next()).id == conversation.id) {
                            iterator.remove();
                            break;
                        }
                    }
                    break;
            }
            // The list is redrawn after every successful action.
            owner.adapter.notifyDataSetChanged();

        }
    }

    /**
     * Returns "ok" on success and null on failure; the result itself is not read, error is checked
     * instead.
     */
    private String performAction(){
        try {
            switch(action) {
                case 'r':
                    owner.store.declineConversation(conversation.id);
                    break;
                case 'a':
                    owner.store.acceptConversation(conversation.id);
                    break;
                case 'b':
                    owner.store.blockUser(owner.getOtherUser(conversation));
                    break;
            }
            return "ok";
        } catch (HttpStatusException ex) {
            errorCode = ex.statusCode;
            error = ex;
        } catch (IOException e) {
            e.printStackTrace();
            error = e;
        }
        return null;
    }

    @Override
    protected final void onPreExecute() {
        ((BaseBusyActivity) owner.getActivity()).showBusy();
    }
}
