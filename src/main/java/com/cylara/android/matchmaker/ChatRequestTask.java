/*
 * Asks the chat repository on a background thread for a conversation with the given user, and
 * shows the activity's busy indicator before the request and hides it afterwards. requestChat
 * records any failure in fields on the worker thread. onPostExecute reads those fields on the main
 * thread and shows a blocked-user toast for status 422, a server error for other failures, or a
 * request-sent toast on success.
 */
package com.cylara.android.matchmaker;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

final class ChatRequestTask extends AsyncTask {
    final MapFragment owner;
    private final User user;
    // Set by requestChat() when the request fails.
    private Exception error;
    private int errorCode;
    private final ChatRepository chatService;

    public ChatRequestTask(MapFragment owner, User user, ChatRepository chatService) {
        this.owner = owner;
        this.user = user;
        this.chatService = chatService;
    }

    private ChatConversation requestChat() {
        try {
            return this.chatService.findConversationWith(user);
        }
        catch (HttpStatusException e) {
            error = e;
            // Only HTTP status failures set errorCode, so it stays 0 after an IOException when it
            // reaches showServerError.
            errorCode = e.statusCode;
        }
        catch (IOException e) {
            e.printStackTrace(); // Error printed to LogCat.
            error = e;
        }
        // Null is returned on either failure; onPostExecute decides by the error field, not by
        // this result.
        return null;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return requestChat();
    }

    @Override
    protected final void onPostExecute(Object result) {
        ActMain activity = (ActMain) owner.getActivity();
        // Nothing is shown once the fragment has left its activity.
        if (activity == null)
            return;
        activity.hideBusy();

        if (error != null) {
            if (error instanceof HttpStatusException && ((HttpStatusException) error).statusCode == 422) {
                // The other user has blocked this one. Show a friendlier message.
                Toast.makeText(owner.getActivity(), String.format(owner.getString(R.string.ThisUserHasBlockedYou),
                        this.user.getDisplayName(activity, activity.teams)), Toast.LENGTH_SHORT).show();
            }
            else {
                ApiClient.showServerError(owner.getActivity(), errorCode, ApiClient.exceptionToJson(error), true);
            }
        }
        else {
            Toast.makeText(owner.getActivity(), R.string.ChatRequestSent, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected final void onPreExecute() {
        ActMain activity = (ActMain) owner.getActivity();
        activity.showBusy();
    }
}
