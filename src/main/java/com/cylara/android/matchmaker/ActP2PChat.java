/*
 * Runs a one-to-one chat screen on top of PubNubChatActivity, overriding the channel, the push
 * payloads, the push flag and the message refresh hook. onCreate reads the intent extras, adds an
 * add-friend header for non-friends and binds ChatMessagesAdapter. onResume and onPause mark the
 * other user as the current chat in preferences. The notifications switch updates
 * conversation.notificationEnabled, saves it on a background thread and calls updatePushState. The
 * block menu item runs ChatExitTask after confirmation.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-to-one chat with another user. The conversation, the other user and the friend flag come
 * from intent extras set by start.
 */
public class ActP2PChat extends PubNubChatActivity implements View.OnClickListener
{
    LayoutInflater inflater;

    User other;
    ChatConversation conversation;

    View addFriendHeader;
    private ChatMessagesAdapter adapter;

    private boolean isFriend;

    ChatRepository chatService;

    /**
     * Uses request code 17; with a non-null fragment, the result goes to that fragment instead of
     * the activity.
     */
    public static void start(Activity activity, Fragment fragment, ChatConversation conversation, User other, boolean isFriend)
    {
        Intent intent = new Intent(activity, ActP2PChat.class);

        intent.putExtra("conversation", conversation);
        intent.putExtra("other", other);
        intent.putExtra("friend", isFriend);

        if (fragment != null) fragment.startActivityForResult(intent, 17);
        else activity.startActivityForResult(intent, 17);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actp2pchat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inflater = getLayoutInflater();

        MyApplication app = (MyApplication) getApplication();
        chatService = app.createRequest(app.prefs.user, app.prefs.getAuthHeader());

        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.nothingsaid));
        findViewById(R.id.send).setOnClickListener(this);

        // other is dereferenced right away for the title, so the extra must be present.
        other = getIntent().getParcelableExtra("other");

        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(other.getDisplayName(this, null));

        isFriend = getIntent().getBooleanExtra("friend", false);

        conversation = getIntent().getParcelableExtra("conversation");

        list = (ListView) findViewById(R.id.list);
        // Only non-friends get the header; tapping it runs ChatJoinTask.
        if (!isFriend)
        {
            addFriendHeader = inflater.inflate(R.layout.listaddtofriends, null);
            list.addHeaderView(addFriendHeader);

            addFriendHeader.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(View view)
                {
                    new ChatJoinTask(ActP2PChat.this).execute();
                }
            });
        }

        list.setAdapter(adapter = new ChatMessagesAdapter(this));

        SwitchCompat notifications = (SwitchCompat) findViewById(R.id.notifications);
        // The switch starts from the conversation's stored flag, so conversation must be present
        // at this point.
        notifications.setChecked(conversation.notificationEnabled);
        notifications.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menuchat, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.block:
                // Blocking asks for confirmation first. Only the Block button runs ChatExitTask;
                // Cancel does nothing.
                new AlertDialog.Builder(this, R.style.MyDialog).setTitle(getString(R.string.SureBlock, other.getDisplayName(this, null))).setMessage(getString(R.string.ThisWillBlock, other.getDisplayName(this, null))).setPositiveButton(R.string.Block, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        new ChatExitTask(ActP2PChat.this).execute();
                    }
                }).setNegativeButton(android.R.string.cancel, null).setCancelable(true).show();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AnalyticsTracker.setCustomDimension(this, "View Chat");
        // currentChat names the shown user only between onResume and onPause.
        MyApplication.instance.prefs.currentChat = other;
        if (conversation != null) {
            sendText(null);
            // Puts the device on the conversation's channel for pushes while its switch is on.
            resubscribe();
        }
    }

    @Override
    protected void onPause()
    {
        MyApplication.instance.prefs.currentChat = null;
        super.onPause();
    }

    @Override
    protected final String getChannel()
    {
        // Fails fast, because the channel id comes only from the conversation.
        if (conversation == null) throw new IllegalStateException("Have not established a ChatConversation yet");

        return conversation.channelId;
    }

    @Override
    protected final JSONObject getApnsPayload(String username, String message) throws JSONException
    {
        // For username "Ann" and message "hi", this gives {"aps":{"alert":"Ann:
        // hi","badge":1},"chat_id":<conversation id>}.
        JSONObject apsObj = new JSONObject();
        apsObj.put("alert", username + ": " + message);
        apsObj.put("badge", 1);

        JSONObject payload = new JSONObject();
        payload.put("aps", apsObj);
        payload.put("chat_id", conversation.id);

        return payload;
    }

    @Override
    protected final JSONObject getGcmPayload(String username, String message) throws JSONException
    {
        // The same example gives {"data":{"type":"chat","message":"Ann:
        // hi","chat_id":<conversation id>,"sender_id":<own user id>}}.
        JSONObject dataObj = new JSONObject();
        dataObj.put("type", "chat");
        dataObj.put("message", username + ": " + message);
        dataObj.put("chat_id", conversation.id);
        dataObj.put("sender_id", MyApplication.instance.prefs.user.id);

        JSONObject payload = new JSONObject();
        payload.put("data", dataObj);

        return payload;
    }

    @Override
    protected final boolean isPushEnabled()
    {
        // False without a conversation, so push stays off until one exists.
        return conversation != null && conversation.notificationEnabled;
    }

    @Override
    protected final void onMessagesUpdated()
    {
        if (messages != null)
        {
            adapter.notifyDataSetChanged();

            ListView list = (ListView) findViewById(R.id.list);
            // Scrolls to the last row. The list adapter's count includes the add-friend header
            // when there is one, so count - 1 is still the last message.
            list.setSelection(list.getAdapter().getCount() - 1);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.send:
                EditText edit = (EditText) findViewById(R.id.edittext);
                String text = edit.getText().toString().trim();
                // The field is cleared even when the text is blank, and whitespace-only input is
                // dropped.
                edit.setText("");

                if (text.length() > 0) sendText(text);
                break;

            case R.id.notifications:
                SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.notifications);
                // The flag changes on the UI thread, saving runs on a new thread, and
                // updatePushState runs without waiting for the save. An IOException is only
                // printed, so the local flag stays changed.
                conversation.notificationEnabled = switchCompat.isChecked();
                new Thread()
                {
                    @Override
                    public final void run()
                    {
                        try
                        {
                            chatService.saveConversation(conversation);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }.start();
                updatePushState();
                break;
        }
    }
}
