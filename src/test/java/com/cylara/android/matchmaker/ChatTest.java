/*
 * Robolectric tests of the chat inbox, the one-to-one chat and the meetup chat tab, all run
 * against a backend that is started once for the class. Each test signs up fresh users through
 * TestHost and seeds chats with direct API calls through request. It then launches the screens and
 * polls with TestHost.waitFor until the UI or the backend reaches the expected state. The other
 * side of each conversation is a second Pubnub client built by listen and driven by publish; both
 * block on a CountDownLatch until their callback has run. MyApplication.instance, ShadowLog and
 * ShadowDialog persist across the steps of a test, so helpers such as pushCalls and dialogButton
 * read the latest accumulated state.
 */
package com.cylara.android.matchmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.a.a.Pubnub;
import com.a.a.f;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Meetup chat, chat inbox and one-to-one chat (jobs 24, 30, 31). The other user of each chat is a
 * second user signed up on the backend stand-in, who talks through a second PubNub client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once before any test in the class, so every test shares one backend; each test
        // signs up new users so that the rows it counts are only its own.
        TestHost.startBackend();
    }

    /** Job 30 then 31: B's request waits in A's inbox beside A's own; A accepts it and the two talk. */
    @Test
    public void inboxAcceptOpensChatBothWays() throws Exception {
        // The tests rely on the user signed up last being the one the app runs as, so the inbox
        // launched below belongs to a.
        User c = TestHost.signUp("Cy Inbox");
        User b = TestHost.signUp("Bea Inbox");
        User a = TestHost.signUp("Al Inbox");
        // The channel of b's request to a is kept, because after acceptance the chat talks on it
        // and listen subscribes b to it.
        String channel = request(b, a).getString("channel_id");
        // a's own outgoing request gives the inbox a second row, so the list must hold one
        // incoming row and one outgoing row.
        request(a, c);

        ActChatsList inbox = TestHost.launch(ActChatsList.class, new Intent());
        ListView list = inbox.findViewById(R.id.list);
        // The fetch is asynchronous, so the test polls until both rows are in; a count of 2 proves
        // incoming and outgoing requests are listed together.
        TestHost.waitFor(() -> list.getCount() == 2);
        List<String> rows = texts(inbox);
        // Passing rows.toString() as the message prints every text on screen if a label is
        // missing; the incoming row reads "pending" and the outgoing row shows the Waiting string.
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("Bea Inbox", "pending", "Cy Inbox", inbox.getString(R.string.Waiting))));
        // Row 0 is taken to be b's request; the accepted state read from b's side afterwards
        // confirms that the positive button acted on that chat.
        shadowOf(list).performItemClick(0);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // peekNextStartedActivity leaves the intent queued, so TestHost.next can still consume it
        // and start the chat.
        TestHost.waitFor(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActP2PChat chat = (ActP2PChat) TestHost.next();
        // Index 0 is safe because b has only the one chat, which the server now marks accepted.
        assertEquals("accepted", TestHost.call(b, "GET", "api/v2/my/chats.json", null).getJSONArray("chats").getJSONObject(0).getString("state"));

        List<JSONObject> heard = new ArrayList<>();
        // listen returns only after the subscription callback has fired, so the send below cannot
        // race ahead of b's subscription.
        Pubnub other = listen(b, channel, heard);
        send(chat, "hello Bea");
        // heard is filled in the client's callback and read here, so size takes the same monitor
        // that the callback holds.
        TestHost.waitFor(() -> size(heard) == 1);
        assertEquals("hello Bea", heard.get(0).getString("message"));
        // The uuid in the payload is a's, which shows the chat publishes as the signed-in user.
        assertEquals(a.uuid, heard.get(0).getString("uuid"));
        // publish returns once its callback has run; the waitFor then covers the delay before the
        // chat screen shows the text.
        publish(other, b, channel, "hi Al");
        TestHost.waitFor(() -> texts(chat).contains("hi Al"));
        assertTrue(texts(chat).contains("hello Bea"));
    }

    /** Job 30: Block on a request blocks its sender, who is then listed on the blocked tab until unblocked. */
    @Test
    public void inboxBlockThenUnblock() throws Exception {
        User b = TestHost.signUp("Bea Blocked");
        User a = TestHost.signUp("Al Blocker");
        // A single incoming request, so the inbox has exactly one row to act on.
        request(b, a);

        ActChatsList inbox = TestHost.launch(ActChatsList.class, new Intent());
        ListView list = inbox.findViewById(R.id.list);
        TestHost.waitFor(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        // In the request dialog, the neutral button blocks the sender.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        // The blocked request leaves the active list without a reload.
        TestHost.waitFor(() -> list.getCount() == 0);
        JSONArray blocks = TestHost.call(a, "GET", "api/v2/my/blocks.json", null).getJSONArray("blocks");
        assertEquals(1, blocks.length());
        assertEquals(b.id, blocks.getJSONObject(0).getInt("blockee_id"));
        // A fresh launch fetches from the server again and shows the NoChats text, which proves
        // the request stays hidden for good.
        ActChatsList again = TestHost.launch(ActChatsList.class, new Intent());
        TestHost.waitFor(() -> texts(again).contains(again.getString(R.string.NoChats)));

        ((FragmentTabHost) inbox.findViewById(android.R.id.tabhost)).setCurrentTabByTag("blocked");
        // Switching tabs swaps the fragment and its ListView, so the identity check makes the test
        // read the blocked tab's new list instead of the old one.
        TestHost.waitFor(() -> inbox.findViewById(R.id.list) != list && ((ListView) inbox.findViewById(R.id.list)).getCount() == 1);
        ListView blocked = inbox.findViewById(R.id.list);
        assertTrue(texts(inbox).contains("Bea Blocked"));
        shadowOf(blocked).performItemClick(0);
        // On the blocked tab, the positive button unblocks the user, and the row then disappears.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(() -> blocked.getCount() == 0);
        // The server's block list is empty again, so the unblock reached the backend and not only
        // the screen.
        assertEquals(0, TestHost.call(a, "GET", "api/v2/my/blocks.json", null).getJSONArray("blocks").length());
    }

    /** Job 30: a given chat opens by itself; declining it keeps it off the list from then on. */
    @Test
    public void startChatIdOpensRequestAndDeclineDropsIt() throws Exception {
        User b = TestHost.signUp("Bea Declined");
        User a = TestHost.signUp("Al Decliner");
        int chatId = request(b, a).getInt("id");

        // The startchatid extra makes the inbox open that chat's dialog on its own, so the test
        // waits for the dialog instead of clicking a row.
        ActChatsList inbox = TestHost.launch(ActChatsList.class, new Intent().putExtra("startchatid", chatId));
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The negative button declines the request.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The declined row stays in this inbox with its new state until the list is fetched again.
        TestHost.waitFor(() -> texts(inbox).contains("declined"));
        assertEquals("declined", TestHost.call(b, "GET", "api/v2/my/chats.json", null).getJSONArray("chats").getJSONObject(0).getString("state"));

        // A new launch refetches the list, and the declined chat is no longer there.
        ActChatsList again = TestHost.launch(ActChatsList.class, new Intent());
        TestHost.waitFor(() -> texts(again).contains(again.getString(R.string.NoChats)));
    }

    /** Job 31: history on opening, the notifications switch saved, add to friends, then block and leave. */
    @Test
    public void oneToOneChatHistorySwitchFriendAndBlock() throws Exception {
        User b = TestHost.signUp("Bea Friend");
        User a = TestHost.signUp("Al Friend");
        JSONObject created = request(a, b);
        // b accepts directly on the server, so the chat a opens is already accepted and shows no
        // request dialog.
        TestHost.call(b, "PUT", "api/v2/my/chats/" + created.getInt("id") + ".json", new JSONObject().put("chat", new JSONObject().put("state", "accepted")));
        // The message goes out through a throwaway client before a's app starts, so it can only
        // reach the chat through the history loaded on opening.
        publish(new Pubnub(ApiClient.getBaseUrl(), b.uuid), b, created.getString("channel_id"), "are you there?");

        ActChatsList inbox = TestHost.launch(ActChatsList.class, new Intent());
        // Push calls need a registration id, so registration is done and awaited before the chat
        // opens.
        MyApplication.instance.gcmHelper.ensureRegistered(inbox);
        TestHost.waitFor(() -> MyApplication.instance.gcmHelper.registrationId != null);
        ListView rows = inbox.findViewById(R.id.list);
        TestHost.waitFor(() -> rows.getCount() == 1);
        shadowOf(rows).performItemClick(0);
        ActP2PChat chat = (ActP2PChat) TestHost.next();
        TestHost.waitFor(() -> texts(chat).contains("are you there?"));
        // With its switch on, the chat puts the registered device on its channel for pushes.
        TestHost.waitFor(() -> pushCalls() == 1);
        // The title shows the other participant's display name.
        assertEquals("Bea Friend", ((android.widget.TextView) chat.findViewById(R.id.title)).getText().toString());

        // Clicking the switch turns notifications off; the waitFor repeats the server query until
        // notification_enabled reads false.
        chat.findViewById(R.id.notifications).performClick();
        TestHost.waitFor(() -> !TestHost.call(a, "GET", "api/v2/my/chats.json", null).getJSONArray("chats").getJSONObject(0).getBoolean("notification_enabled"));

        ListView list = chat.findViewById(R.id.list);
        // One header view is the add-friend header, shown while b is not yet a friend.
        assertEquals(1, list.getHeaderViewsCount());
        chat.addFriendHeader.performClick();
        // After adding the friend, the header is removed from the list.
        TestHost.waitFor(() -> list.getHeaderViewsCount() == 0);
        // The is_friend_eq=1 filter returns only friends, and b is the first of them.
        assertEquals(b.id, TestHost.call(a, "GET", "api/v2/my/users.json?q[is_friend_eq]=1", null).getJSONArray("users").getJSONObject(0).getInt("id"));

        // Blocking from the menu needs confirmation with the positive button; the chat then
        // finishes itself.
        shadowOf(chat).clickMenuItem(R.id.block);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(chat::isFinishing);
        assertEquals(b.id, TestHost.call(a, "GET", "api/v2/my/blocks.json", null).getJSONArray("blocks").getJSONObject(0).getInt("blockee_id"));
    }

    /**
     * Job 24: the meetup's chat tab shows the channel's history, keeps a text until the channel
     * connects, relays both ways, sends no blank text, and reapplies push when the attendance changes.
     */
    @Test
    public void meetupChatTab() throws Exception {
        User b = TestHost.signUp("Bea Meetup");
        User a = TestHost.signUp("Al Meetup");
        // A get-together is made for the first match, and its response bundle provides the
        // matches, users and attendances that launch needs below.
        int matchId = TestHost.call(a, "GET", "api/v1/matches.json", null).getJSONArray("matches").getJSONObject(0).getInt("id");
        JSONObject bundle = TestHost.call(a, "POST", "api/v1/my/get_togethers.json", new JSONObject().put("get_together", new JSONObject().put("match_id", matchId)));
        GetTogether getTogether = GetTogether.fromJson(bundle.getJSONObject("get_together"));
        // The get-together's uuid doubles as the chat channel.
        String channel = getTogether.uuid;
        List<JSONObject> heard = new ArrayList<>();
        Pubnub other = listen(b, channel, heard);
        // b's message is published before the app connects, so the screen can only show it from
        // history.
        publish(other, b, channel, "see you there");

        // The app's client is held up, as on a slow network, so the channel has not connected yet.
        MyApplication.instance.syncManager.connect();
        // The extra subscription's d override waits on this latch, which holds the app's client
        // back until the test counts it down.
        CountDownLatch slow = new CountDownLatch(1);
        MyApplication.instance.syncManager.pubnub.a(channel, true, 1, new f() {
            @Override
            public void d(String ch, Object message) {
                try {
                    slow.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // launch needs an activity to start from, so a bare one is built; TestHost.next then
        // starts the screen it requested.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActGetTogether.launch(host, getTogether, Team.fromJsonArray(TestHost.call(a, "GET", "api/v1/teams.json", null).getJSONArray("teams")),
                Match.fromJsonArray(bundle.getJSONArray("matches")).get(0), User.fromJsonArray(bundle.getJSONArray("users")),
                Attendance.fromJsonArray(bundle.getJSONArray("attendances")), null, new ArrayList<Venue>(), "chat");
        ActGetTogether screen = (ActGetTogether) TestHost.next();
        // A blank text is sent first and must be dropped; the later count of heard messages shows
        // that it never went out.
        send(screen, "   ");
        send(screen, "first!");
        // The box is cleared at once even though the channel is not yet connected, so the text is
        // held and not lost.
        assertEquals("", ((EditText) screen.findViewById(R.id.edittext)).getText().toString());
        // The history still holds only b's message, because "first!" waits for the connection.
        assertEquals(1, TestHost.call(a, "GET", "pubnub/history/" + channel + ".json", null).getJSONArray("messages").length());
        // Releasing the latch lets the held text go out.
        slow.countDown();
        TestHost.waitFor(() -> texts(screen).contains("first!") && texts(screen).contains("see you there"));
        // heard gets b's own message first and "first!" second, because b subscribed before
        // publishing.
        TestHost.waitFor(() -> size(heard) == 2);
        JSONObject mine = heard.get(1);
        assertEquals("first!", mine.getString("message"));
        // The published payload carries the get-together id under pn_gcm.data.gt_id.
        assertEquals(getTogether.id, mine.getJSONObject("pn_gcm").getJSONObject("data").getInt("gt_id"));
        publish(other, b, channel, "on my way");
        TestHost.waitFor(() -> texts(screen).contains("on my way"));
        // A second text of mine within ten minutes shows no time again, though I have no photo.
        send(screen, "second!");
        TestHost.waitFor(() -> texts(screen).contains("second!"));
        ListView list = screen.findViewById(R.id.list);
        // The last child is the newest row, because the list shows messages in the order they
        // arrive.
        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals("second!", ((TextView) row.findViewById(R.id.msg)).getText().toString());
        send(screen, "third!");
        TestHost.waitFor(() -> texts(screen).contains("third!"));
        row = list.getChildAt(list.getChildCount() - 1);
        assertEquals(View.GONE, row.findViewById(R.id.time).getVisibility());

        ((FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag("friends");
        // The switch is on the friends tab, and toggling it needs a registration id, so the test
        // waits for both.
        TestHost.waitFor(() -> screen.findViewById(R.id.notifications).isShown() && MyApplication.instance.gcmHelper.registrationId != null);
        // ShadowLog keeps the earlier push lines from this test, so the count is taken as a
        // baseline and the check below looks for any increase.
        int pushCalls = pushCalls();
        screen.findViewById(R.id.notifications).performClick();
        TestHost.waitFor(() -> pushCalls() > pushCalls);
        assertFalse(screen.isPushEnabled());
        // The get-together's stored attendance shows notifications off, so the switch was saved on
        // the server.
        assertFalse(TestHost.call(a, "GET", "api/v1/my/get_togethers/" + getTogether.id + ".json", null)
                .getJSONArray("attendances").getJSONObject(0).getBoolean("notification_enabled"));
    }

    /** Job 30: the chats and the blocked fans that answer after their tab is gone change nothing. */
    @Test
    public void listsLeftBeforeTheirAnswerDropIt() throws Exception {
        TestHost.signUp("Al Leaving");
        ActChatsList inbox = TestHost.launch(ActChatsList.class, new Intent());
        // The "active" tag names the fragment on the chats tab.
        Fragment active = inbox.getSupportFragmentManager().findFragmentByTag("active");
        // Back from a chat the list loads again.
        active.onActivityResult(17, Activity.RESULT_OK, null);
        // leaveBeforeTheAnswer is given the fragment whose reload is still in flight.
        TestHost.leaveBeforeTheAnswer(active);

        ActChatsList again = TestHost.launch(ActChatsList.class, new Intent());
        ((FragmentTabHost) again.findViewById(android.R.id.tabhost)).setCurrentTabByTag("blocked");
        // The tab change is queued as a transaction, so it is run now; without this,
        // findFragmentByTag could still return null.
        again.getSupportFragmentManager().executePendingTransactions();
        TestHost.leaveBeforeTheAnswer(again.getSupportFragmentManager().findFragmentByTag("blocked"));
        // Neither late answer put up a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Jobs 30, 24 and 31: with the server out of reach, the inbox shows an error and a chat its notice. */
    @Test
    public void unreachableServerShowsErrors() throws Exception {
        User b = TestHost.signUp("Bea Offline");
        User a = TestHost.signUp("Al Offline");
        JSONObject chatJson = request(a, b);
        // The conversation is parsed while the server is still reachable, because ActP2PChat.start
        // needs it below.
        ChatConversation conversation = ChatConversation.fromJson(chatJson);
        // Turning this on makes the server unreachable; the finally block always turns it off
        // again, so later tests in the class reach the backend.
        ApiClient.setEnabled(true);
        try {
            ActChatsList inbox = TestHost.launch(ActChatsList.class, new Intent());
            TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            // The inbox's error dialog includes the NoConnection text.
            assertTrue(TestHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(inbox.getString(R.string.NoConnection)));

            ActP2PChat.start(inbox, null, conversation, b, false);
            ActP2PChat chat = (ActP2PChat) TestHost.next();
            TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // The chat reports the failure with a toast starting "pubnub " and shows the
            // NoMessages text where the history would be.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("pubnub "));
            assertTrue(texts(chat).contains(chat.getString(R.string.NoMessages)));
        } finally {
            ApiClient.setEnabled(false);
        }
    }

    // ----- helpers

    /** The chat "from" asks "to" for, through the backend; returns the chat. */
    private static JSONObject request(User from, User to) throws Exception {
        // Returns the inner "chat" object, whose id and channel_id the callers use to accept,
        // decline or listen.
        return TestHost.call(from, "POST", "api/v2/my/chats.json", new JSONObject().put("chat", new JSONObject().put("participant_id", to.id)))
                .getJSONObject("chat");
    }

    /** A client of the user subscribed to the channel; what it hears goes into the list. */
    private static Pubnub listen(User user, String channel, final List<JSONObject> heard) throws Exception {
        Pubnub client = new Pubnub(ApiClient.getBaseUrl(), user.uuid);
        final CountDownLatch connected = new CountDownLatch(1);
        client.a(channel, new f() {
            @Override
            public void d(String ch, Object message) {
                // The same monitor is used by size, so the list is never read while the callback
                // is adding to it.
                synchronized (heard) {
                    heard.add((JSONObject) message);
                }
            }

            @Override
            public void a(String ch, Object message) {
                connected.countDown();
            }
        });
        // The wait has no timeout, so a subscription that never calls back hangs the test and does
        // not fail it.
        connected.await();
        return client;
    }

    /** Publishes as the app does, and waits until the backend holds it. */
    private static void publish(Pubnub client, User user, String channel, String text) throws Exception {
        final CountDownLatch sent = new CountDownLatch(1);
        // Same payload fields as the app's own messages; the tests read "message" and "uuid" back
        // from what listen hears.
        client.a(channel, new JSONObject().put("sender", user.displayName).put("uuid", user.uuid).put("imageUrl", "")
                .put("message", text), new f() {
            @Override
            public void d(String ch, Object message) {
                sent.countDown();
            }
        });
        // As in listen, there is no timeout; the caller continues only after the callback has run.
        sent.await();
    }

    /**
     * Sets the text and taps send without waiting; callers poll the screen or heard for the
     * result.
     */
    private static void send(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.edittext)).setText(text);
        screen.findViewById(R.id.send).performClick();
    }

    /**
     * Always presses a button on the latest dialog, so callers must make sure the intended dialog
     * is the newest one shown.
     */
    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    private static int size(List<?> list) {
        synchronized (list) {
            return list.size();
        }
    }

    /** Push on/off calls for a channel that the stand-in answered. */
    private static int pushCalls() {
        // Counts every matching line logged since the test started; callers either expect an exact
        // total or compare against a baseline taken earlier.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Matchmaker"))
            if (item.msg.startsWith("PUSHENABLE : SUCCESS"))
                n++;
        return n;
    }

    private static List<String> texts(Activity activity) {
        // Collects the texts under the activity's own window, which does not include the separate
        // windows of dialogs.
        return TestHost.texts(activity.getWindow().getDecorView());
    }

}
