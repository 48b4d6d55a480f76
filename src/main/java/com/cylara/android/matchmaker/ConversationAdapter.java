/*
 * Turns the chat conversations held in the conversations field into list rows for
 * ChatListFragment. ConversationsLoadTask sets that field and calls notifyDataSetChanged. getView
 * then asks the owner fragment for the other participant of each conversation and fills in the
 * name, the status line and the avatar. Until the list is set, getCount reports zero rows.
 */
package com.cylara.android.matchmaker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

final class ConversationAdapter extends BaseAdapter {
    /**
     * Null until the load task assigns it. getItem and getItemId assume it is set, since a list
     * asks only for positions below getCount, which is 0 while it is null.
     */
    ArrayList<ChatConversation> conversations;
    final ChatListFragment owner;
    private final LayoutInflater inflater;

    public ConversationAdapter (ChatListFragment owner, LayoutInflater inflater) {
        this.owner = owner;
        this.inflater = inflater;
    }

    public final int getCount() {
        return this.conversations == null ? 0: this.conversations.size();
    }

    public final Object getItem(int position) {
        return this.conversations.get(position);
    }

    public final long getItemId(int position) {
        return this.conversations.get(position).id;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        // Image defaults are set only when a row is first inflated. Recycled rows keep them, so
        // each branch below resets both texts and the image.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.listconversation, parent, false);
            CachedImageView pic = (CachedImageView) convertView.findViewById(R.id.pic);
            pic.setDefaultImage(R.drawable.icon_person);
            pic.setDiam(-1);
        }

        ChatConversation conversation = (ChatConversation) this.getItem(position);
        User user = owner.getOtherUser(conversation);
        // When the owner cannot resolve the other user, the row shows placeholders and clears the
        // image. This stops a recycled row from keeping an earlier avatar.
        if (user == null) {
            ((TextView) convertView.findViewById(R.id.name)).setText("?");
            ((TextView) convertView.findViewById(R.id.subtitle)).setText("-unknown-");
            ((CachedImageView) convertView.findViewById(R.id.pic)).setCachedImage(null);
        } else {
            ((TextView) convertView.findViewById(R.id.name)).setText(user.getDisplayName(this.owner.getActivity(), null));
            // A pending conversation started by the current user (its userId matches) reads as
            // Waiting. Every other case shows the state's toString().
            if (conversation.state.equals(ChatStatus.PENDING) && conversation.userId == this.owner.store.getCurrentUser().id) {
                ((TextView) convertView.findViewById(R.id.subtitle)).setText(R.string.Waiting);
            } else {
                ((TextView) convertView.findViewById(R.id.subtitle)).setText(conversation.state.toString());
            }
            ((CachedImageView) convertView.findViewById(R.id.pic)).setCachedImage(user.getAvatarUrl());
        }
        return convertView;
    }

    /**
     * Stable ids hold because getItemId returns each conversation's own id rather than its
     * position.
     */
    public final boolean hasStableIds() {
        return true;
    }
}
