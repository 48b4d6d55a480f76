/*
 * Looks up, off the UI thread, an existing chat conversation between the signed-in user and
 * another user, then decides on the UI thread what to show. onPreExecute shows the busy indicator,
 * doInBackground scans the conversations from the repository built in the constructor, and
 * onPostExecute hides the indicator. It then reports a server error, reacts to the conversation's
 * state, or asks the owning fragment to show a chat request dialog when no conversation exists.
 */
package com.cylara.android.matchmaker;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

final class ChatConversationLookupTask extends AsyncTask {
    final MapFragment owner;
    private final User otherUser;
    private final ActMain activity;
    private final ChatRepository conversationStore;
    private int errorCode;
    private Exception error;

    public ChatConversationLookupTask(MapFragment owner, User otherUser, ActMain activity) {
        this.owner = owner;
        this.otherUser = otherUser;
        this.activity = activity;
        MyApplication application = MyApplication.instance;
        // The repository is built once from the current user and auth header, then reused for
        // isBlocked and handed to the request dialog.
        this.conversationStore = application.createRequest(application.prefs.user, application.prefs.getAuthHeader());
    }

    private ChatConversation findConversation() {
        try {
            for (ChatConversation chatConversation : conversationStore.getConversations()) {
                // The other user may be on either side: participantId when the request went to
                // them, userId when they sent it. The first match wins.
                if (chatConversation.participantId == otherUser.id || chatConversation.userId == otherUser.id) {
                    return chatConversation;
                }
            }
            // A null here with error still null means there is no conversation, which
            // onPostExecute turns into the request dialog.
            return null;
        } catch (HttpStatusException e) {
            error=e;
            // The HTTP status is kept for showServerError; after an IOException errorCode stays 0.
            errorCode=e.statusCode;
        } catch (IOException e) {
            e.printStackTrace();
            error=e;
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return findConversation();
    }

    @Override
    protected final void onCancelled() {
        activity.hideBusy();
    }

    @Override
    protected final void onPreExecute() {
        activity.showBusy();
    }

    @Override
    protected final void onPostExecute(Object result) {
        ChatConversation chatConversation = (ChatConversation) result;
        activity.hideBusy();
        // Errors are checked first because findConversation also returns null on failure, which
        // would otherwise be taken as "no conversation".
        if (error!=null) {
            ApiClient.showServerError(activity, errorCode, ApiClient.exceptionToJson(error), true);
        }
        else if (chatConversation!=null) {
            switch (chatConversation.state) {
                case PENDING:
                    // The other user as participant means our request still awaits them, so only a
                    // toast is shown; otherwise they asked us and the chat list opens at that
                    // conversation.
                    if (chatConversation.participantId == otherUser.id) {
                        Toast.makeText(activity, owner.getString(R.string.ChatPending), Toast.LENGTH_SHORT).show();
                    } else {
                        ActChatsList.launch(activity, chatConversation.id);
                    }
                    break;

                case ACCEPTED:
                    ActP2PChat.start(activity, owner, chatConversation, otherUser, conversationStore.isBlocked(otherUser));
                    break;

                case DECLINED:
                    // The same side test picks whether they or we declined.
                    if (chatConversation.participantId == otherUser.id) {
                        Toast.makeText(activity, String.format(owner.getString(R.string.TheyDeclinedChat),
                                otherUser.getDisplayName(activity, activity.teams)), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, String.format(owner.getString(R.string.YouDeclinedChat),
                                otherUser.getDisplayName(activity, activity.teams)), Toast.LENGTH_SHORT).show();
                    }
                    break;

                // Any other state shows nothing.
                default:
                    break;
            }
        }
        else {
            owner.showChatRequestDialog(otherUser, conversationStore);
        }
    }
}
