/*
 * Shows the user's chat conversations in a list and turns a tap into either opening an accepted
 * chat or asking whether to accept a pending request. The ChatRepository is built in onAttach from
 * the application's stored user and auth header, and the adapter is built in onCreateView. Loading
 * runs through ConversationsLoadTask in onActivityCreated and again when request code 17 returns.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class ChatListFragment extends Fragment implements AdapterView.OnItemClickListener {
    ChatRepository store;
    ConversationAdapter adapter;
    /**
     * Read from the "startchatid" argument, and 0 when that argument is missing.
     */
    int startChatId;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 17:
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadConversations();
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MyApplication app = (MyApplication)getActivity().getApplication();
        // A new repository is created on each attach, using the current stored user and auth
        // header.
        store = app.createRequest(app.prefs.user, app.prefs.getAuthHeader());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null; a fragment created without arguments throws here.
        startChatId = getArguments().getInt("startchatid", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.frgactivechats, container, false);
        ListView listView = (ListView)view.findViewById(R.id.list);
        // The nochats view is shown in place of the list while the adapter has no rows.
        listView.setEmptyView(view.findViewById(R.id.nochats));
        adapter = new ConversationAdapter(this, inflater);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadConversations();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openConversation((ChatConversation) parent.getItemAtPosition(position));
    }

    private void loadConversations() {
        // Without a view there is no list to fill, so a result arriving before onCreateView or
        // after the view is gone loads nothing.
        if (getView() == null) return;
        (new ConversationsLoadTask(this)).execute();
    }

    /**
     * Accepted chats open with the other user and their block state; a pending chat shows the
     * accept dialog only when the current user is its participant and the sender is known.
     * Declined, unknown and other pending chats do nothing on tap.
     */
    final void openConversation(ChatConversation chat) {
        if (chat.state.equals(ChatStatus.ACCEPTED)) {
            User user = getOtherUser(chat);
            ActP2PChat.start(getActivity(), this, chat, user, store.isBlocked(user));
        } else if (chat.state.equals(ChatStatus.PENDING) &&
                chat.participantId == store.getCurrentUser().id) {
            User user = store.getUser(chat.userId);
            if (user != null) {
                new AlertDialog.Builder(getActivity(), R.style.MyDialog)
                        .setTitle(R.string.Chat)
                        .setMessage(getString(R.string.AcceptChatFrom, user.getDisplayName(getActivity(), null)))
                        .setNegativeButton(R.string.Decline, new ChatDeclineListener(this, chat))
                        .setNeutralButton(R.string.Block, new ChatBlockListener(this, chat))
                        .setPositiveButton(R.string.Accept, new ChatAcceptListener(this, chat))
                        .setCancelable(true)
                        .show();
            }
        }
    }

    final User getOtherUser(ChatConversation conversation) {
        // Returns whichever side is not the current user: userId when the current user is the
        // participant, otherwise participantId.
        return store.getUser(conversation.participantId == store.getCurrentUser().id ? conversation.userId : conversation.participantId);
    }
}
