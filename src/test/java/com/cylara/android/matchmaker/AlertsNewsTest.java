/*
 * Robolectric tests that drive ActMain's alerts and news tabs and the notification-settings screen
 * against a backend started once for the whole class. Each test signs up a new fan through
 * TestHost and sets the fan's team on the backend and in the app's prefs. It then arranges server
 * data with direct TestHost.call requests before launching screens. Checks cover the UI (rows,
 * dialogs, toasts, started intents) and also the backend's stored state, read back through the
 * same call helper. Each UI action is followed by TestHost.waitFor on a loading flag, busy view or
 * dialog before anything is asserted.
 */
package com.cylara.android.matchmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15-17: the alerts tab, the notification settings, the news tab and the article page. */
@RunWith(RobolectricTestRunner.class)
public class AlertsNewsTest {

    /**
     * Runs once before all tests, so every test shares one backend. That is why each test signs up
     * its own new users.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestHost.startBackend();
    }



    /** A new fan of Riverside Rovers (team 1), made the app's user. */
    private static User fan(String name) throws Exception {
        User me = TestHost.signUp(name);
        // The team is set on the backend first, then mirrored into prefs.user. This needs signUp
        // to have left a user in prefs, or the next line throws.
        TestHost.call(me, "PUT", "api/v1/registrations.json", new JSONObject().put("user", new JSONObject().put("primary_team_id", 1)));
        MyApplication.instance.prefs.user.primaryTeamId = 1;
        return me;
    }

    private static ActMain main(String tab) throws Exception {
        // Tags used by the tests are "alerts", "news" and "map". The wait ensures the tab's
        // fragment exists before callers look it up.
        ActMain main = TestHost.launch(ActMain.class, new Intent(RuntimeEnvironment.getApplication(), ActMain.class));
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        TestHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tab) != null);
        return main;
    }

    private static AlertsFragment alerts(ActMain main) throws Exception {
        AlertsFragment alerts = (AlertsFragment) main.getSupportFragmentManager().findFragmentByTag("alerts");
        // Also used after onRefresh to wait until the reloaded list is in place.
        TestHost.waitFor(() -> alerts.notifications != null && !alerts.loading);
        return alerts;
    }

    /** The row of the list at the position, as the list shows it once laid out. */
    private static View row(ListView list, int position) throws Exception {
        TestHost.waitFor(() -> true);
        // Measuring at exactly 720 wide and at most 4000 tall, then laying out, makes the ListView
        // create its child views so rows can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, 4000);
        // Child indexes count from the first visible row. For example, position 5 with first
        // visible position 2 gives child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the first alert of the type in the alerts tab; returns its position. */
    private static int tap(AlertsFragment alerts, String type) throws Exception {
        ListView list = alerts.getView().findViewById(R.id.list);
        // The scan runs in list order, so the first alert of the type is tapped.
        for (int i = 0; i < alerts.notifications.size(); i++)
            if (alerts.notifications.get(i).type.equals(type)) {
                list.performItemClick(row(list, i), i, 0);
                return i;
            }
        throw new AssertionError("no " + type);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void alertsTabListsMarksReadRefreshesAndOpensArticle() throws Exception {
        User me = fan("Alert Fan");
        ActMain main = main("alerts");
        AlertsFragment alerts = alerts(main);
        // Kick-off of Kingsbridge v Riverside in two hours, and yesterday's article on both.
        assertEquals(2, alerts.notifications.size());
        ListView list = alerts.getView().findViewById(R.id.list);
        TextView first = row(list, 0).findViewById(R.id.message);
        // The first row starts in the fragment's highlight colour. After the article is tapped,
        // its row reads white.
        assertEquals(alerts.highlightColor, first.getCurrentTextColor());
        assertEquals(View.GONE, alerts.getView().findViewById(R.id.noalerts).getVisibility());

        TextView article = row(list, tap(alerts, "NewArticle")).findViewById(R.id.message);
        assertEquals(Color.WHITE, article.getCurrentTextColor());
        // The article intent is read only once the busy view is gone.
        TestHost.waitFor(() -> main.findViewById(R.id.busy).getVisibility() == View.GONE);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ActArticle.class.getName(), opened.getComponent().getClassName());
        assertEquals("Kingsbridge ready for Riverside visit", ((Article) opened.getParcelableExtra("article")).name);

        // Held by the stand-in: the tapped alert is read, the other is not.
        JSONArray held = TestHost.call(me, "GET", "api/v1/notifications.json", null).getJSONArray("notifications");
        for (int i = 0; i < held.length(); i++)
            assertEquals(held.getJSONObject(i).getString("type").equals("NewArticle"), held.getJSONObject(i).getBoolean("read"));

        // A chat request arrives; pull to refresh shows it, and the read state comes back from the stand-in.
        User asker = TestHost.other("Chatty Fan");
        TestHost.call(asker, "POST", "api/v2/my/chats.json", new JSONObject().put("chat", new JSONObject().put("participant_id", me.id)));
        alerts.onRefresh();
        alerts(main);
        // Three alerts: the two from before plus the chat request.
        assertEquals(3, alerts.notifications.size());
        List<String> texts = TestHost.texts(list);
        assertTrue(texts.toString(), texts.contains("Chatty Fan would like to chat with you"));
        int read = 0;
        for (Notification n : alerts.notifications)
            read += n.read ? 1 : 0;
        // Exactly one alert is read after the reload, so the article's read state survived the
        // refresh.
        assertEquals(1, read);
    }

    @Test
    public void checkinSuggestionAsksThenOpensVenueWithCheckinPanel() throws Exception {
        User me = fan("Pub Fan");
        // The fan's location arrives next to The Crown and Anchor.
        TestHost.call(me, "PUT", "api/v1/registrations/location.json", new JSONObject().put("request_checkin", "true")
                .put("user", new JSONObject().put("latitude", 51.5139).put("longitude", -0.1263)));
        ActMain main = main("alerts");
        AlertsFragment alerts = alerts(main);

        tap(alerts, "CheckinSuggest");
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("You seem to be near The Crown and Anchor.", message(notice));
        ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The notice's positive button leads to a second dialog, so the wait is for a dialog other
        // than the notice.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != notice);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you at The Crown and Anchor?", message(question));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent in place for TestHost.next to use.
        TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        Activity venue = TestHost.next();
        assertTrue(String.valueOf(venue), venue instanceof ActVenue);
        assertEquals(View.VISIBLE, venue.findViewById(R.id.checkinblock).getVisibility());

        // Declining the suggestion thanks the fan instead.
        tap(alerts, "CheckinSuggest");
        // A new dialog is awaited by comparing it against the question shown on the first pass.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != question && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.FeedbackThanks), ShadowToast.getTextOfLatestToast());
        // No new activity was started by the decline.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void eachAlertTypeOpensItsScreen() throws Exception {
        User me = fan("Busy Fan");
        User mate = TestHost.other("Mate"), host = TestHost.other("Host");
        // Mate joins the fan's open meetup; Host invites the fan to two meetups and deletes one;
        // Mate asks to chat; the fan's request to Host is accepted.
        int mine = TestHost.call(me, "POST", "api/v1/my/get_togethers.json", new JSONObject().put("get_together",
                new JSONObject().put("match_id", 7).put("private", false))).getJSONObject("get_together").getInt("id");
        TestHost.call(mate, "POST", "api/v1/my/get_togethers/" + mine + "/attendances.json", new JSONObject());
        JSONObject invite = new JSONObject().put("get_together", new JSONObject().put("match_id", 7)
                .put("attendances_attributes", new JSONArray().put(new JSONObject().put("user_id", me.id))));
        // The invitation whose meetup gets deleted is created first, so the surviving one is
        // newer. The tap below picks the first match in the list, and the loop from the end finds
        // the older one.
        int deleted = TestHost.call(host, "POST", "api/v1/my/get_togethers.json", invite).getJSONObject("get_together").getInt("id");
        TestHost.call(host, "DELETE", "api/v1/my/get_togethers/" + deleted, null);
        int invited = TestHost.call(host, "POST", "api/v1/my/get_togethers.json", invite).getJSONObject("get_together").getInt("id");
        int asked = TestHost.call(mate, "POST", "api/v2/my/chats.json", new JSONObject().put("chat", new JSONObject().put("participant_id", me.id)))
                .getJSONObject("chat").getInt("id");
        int accepted = TestHost.call(me, "POST", "api/v2/my/chats.json", new JSONObject().put("chat", new JSONObject().put("participant_id", host.id)))
                .getJSONObject("chat").getInt("id");
        // The fan asked Host to chat and Host accepts, which gives the fan an AcceptedChatRequest
        // alert.
        TestHost.call(host, "PUT", "api/v2/my/chats/" + accepted + ".json", new JSONObject().put("chat", new JSONObject().put("state", "accepted")));

        ActMain main = main("alerts");
        AlertsFragment alerts = alerts(main);
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);

        // The newest invitation (the meetup still there) opens the meetup on its friends tab.
        tap(alerts, "InvitedToGetTogether");
        TestHost.waitFor(() -> main.findViewById(R.id.busy).getVisibility() == View.GONE);
        Intent prompt = shadowOf(main).getNextStartedActivity();
        assertEquals(ActGetTogether.class.getName(), prompt.getComponent().getClassName());
        assertEquals(invited, ((GetTogether) prompt.getParcelableExtra("gettogether")).id);
        assertEquals("friends", prompt.getStringExtra("starttab"));

        // The older invitation's meetup was deleted.
        ListView list = alerts.getView().findViewById(R.id.list);
        // Searching from the end finds the last InvitedToGetTogether row, the older invitation.
        int older = alerts.notifications.size() - 1;
        while (!alerts.notifications.get(older).type.equals("InvitedToGetTogether"))
            older--;
        list.performItemClick(row(list, older), older, 0);
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.Thismeetupappearstohavebeendelted), message(ShadowDialog.getLatestDialog()));

        tap(alerts, "RequestedToChat");
        // The chat screen is checked only through its startchatid extra, which must match the chat
        // that was created.
        assertEquals(asked, shadowOf(main).getNextStartedActivity().getIntExtra("startchatid", 0));
        tap(alerts, "AcceptedChatRequest");
        assertEquals(accepted, shadowOf(main).getNextStartedActivity().getIntExtra("startchatid", 0));

        tap(alerts, "NoMeetupNearKickOff");
        TestHost.waitFor(() -> main.findViewById(R.id.busy).getVisibility() == View.GONE);
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(ActGetTogether.class.getName(), create.getComponent().getClassName());
        assertEquals(5, ((Match) create.getParcelableExtra("match")).id);
        // A match extra with no gettogether extra is the create-a-meetup case.
        assertNull(create.getParcelableExtra("gettogether"));

        tap(alerts, "FriendJoined");
        // FriendJoined is checked only by the tab switch, with no started activity read.
        assertEquals("gettogethers", tabs.getCurrentTabTag());
    }

    @Test
    public void pushedAlertOpensOnceTheListIsLoaded() throws Exception {
        User me = fan("Pushed Fan");
        int chat = TestHost.call(TestHost.other("Late Fan"), "POST", "api/v2/my/chats.json", new JSONObject().put("chat", new JSONObject()
                .put("participant_id", me.id))).getJSONObject("chat").getInt("id");
        JSONArray held = TestHost.call(me, "GET", "api/v1/notifications.json", null).getJSONArray("notifications");
        int id = 0;
        for (int i = 0; i < held.length(); i++)
            if (held.getJSONObject(i).getString("type").equals("RequestedToChat"))
                id = held.getJSONObject(i).getInt("id");
        Bundle extras = new Bundle();
        extras.putString("notification_id", "" + id);
        ActMain main = TestHost.launch(ActMain.class, new Intent(RuntimeEnvironment.getApplication(), ActMain.class)
                .putExtra("gcm_id", id).putExtra("tab", "alerts").putExtra("extras", extras));
        // The chat opens from the push alone, with no tap on the list.
        TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(chat, shadowOf(main).getNextStartedActivity().getIntExtra("startchatid", 0));
        AlertsFragment alerts = alerts(main);

        // A push without a usable id opens nothing and reloads nothing.
        extras.putString("notification_id", "");
        // An empty notification_id comes with a new gcm_id. Loading must stay off at once, and no
        // activity may start even after waiting.
        main.onNewIntent(new Intent().putExtra("gcm_id", id + 1).putExtra("tab", "alerts").putExtra("extras", extras));
        assertFalse(alerts.loading);
        TestHost.waitFor(() -> true);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void notificationSettingsToggleAndMapChatForEveryChat() throws Exception {
        User me = fan("Quiet Fan");
        // Two chats are opened so the map-chat switch can be checked against more than one chat.
        for (String name : new String[] {"Pen Pal", "Other Pal"})
            TestHost.call(me, "POST", "api/v2/my/chats.json", new JSONObject().put("chat", new JSONObject().put("participant_id", TestHost.other(name).id)));
        ActMain main = main("map");
        main.findViewById(R.id.notifications).performClick();
        ActNotifications settings = (ActNotifications) TestHost.next();
        TestHost.waitFor(() -> settings.findViewById(R.id.busy).getVisibility() == View.GONE);
        ListView list = settings.findViewById(R.id.list);
        // Nine switch rows; index 7 is team news and index 8 is map chat.
        assertEquals(9, list.getAdapter().getCount());
        SwitchCompat news = (SwitchCompat) row(list, 7), mapChat = (SwitchCompat) row(list, 8);
        assertEquals("News about my teams", news.getText().toString());
        assertTrue(news.isChecked());
        assertEquals(settings.getString(R.string.MapChatNotifications), mapChat.getText().toString());

        news.performClick();
        TestHost.waitFor(() -> settings.findViewById(R.id.busy).getVisibility() == View.GONE);
        JSONArray subs = TestHost.call(me, "GET", "notify_user/notifications/subscriptions", null).getJSONArray("subscriptions");
        // Subscription index 7 matches row 7. Index 0 staying true shows only the toggled
        // subscription changed.
        assertFalse(subs.getJSONObject(7).getBoolean("status"));
        // Row 7 is read afresh after the reload instead of reusing the earlier view.
        assertFalse(((SwitchCompat) row(list, 7)).isChecked());
        assertTrue(subs.getJSONObject(0).getBoolean("status"));

        // The starting state is captured so the check works whichever way the switch began. Both
        // the pref and every chat's notification_enabled must flip to the opposite.
        boolean was = mapChat.isChecked();
        mapChat.performClick();
        TestHost.waitFor(() -> settings.findViewById(R.id.busy).getVisibility() == View.GONE);
        assertEquals(!was, MyApplication.instance.prefs.mapchatPushNotify);
        JSONArray chats = TestHost.call(me, "GET", "api/v2/my/chats.json", null).getJSONArray("chats");
        assertEquals(2, chats.length());
        for (int i = 0; i < chats.length(); i++)
            assertEquals(!was, chats.getJSONObject(i).getBoolean("notification_enabled"));
    }

    /** Jobs 15 and 16: an alert whose page or venue answers after the tab is gone opens nothing. */
    @Test
    public void alertAnsweredAfterTheTabIsGoneOpensNothing() throws Exception {
        User me = fan("Leaving Fan");
        TestHost.call(me, "PUT", "api/v1/registrations/location.json", new JSONObject().put("request_checkin", "true")
                .put("user", new JSONObject().put("latitude", 51.5139).put("longitude", -0.1263)));
        // A fresh ActMain is launched on each pass. Since the dialog check runs every pass, no
        // type may show a dialog, CheckinSuggest included.
        for (String type : new String[] {"NewArticle", "NoMeetupNearKickOff", "CheckinSuggest"}) {
            ActMain main = main("alerts");
            AlertsFragment alerts = alerts(main);
            tap(alerts, type);
            TestHost.leaveBeforeTheAnswer(alerts);
            assertNull(type, shadowOf(main).getNextStartedActivity());
            assertNull(type, ShadowDialog.getLatestDialog());
        }
    }

    /** Jobs 15 and 16: an answer that breaks off after its 200 is an error. */
    @Test
    public void answersThatBreakOffShowTheError() throws Exception {
        fan("Cut Fan");
        ActMain main = main("alerts");
        AlertsFragment alerts = alerts(main);
        // The broken answers last only inside this block and are switched off on exit, even when
        // an assertion fails.
        try (AutoCloseable broken = TestHost.brokenAnswers()) {
            alerts.onRefresh();
            TestHost.waitFor(() -> !alerts.loading);
            // A refresh whose answer breaks off must show the NoConnection dialog.
            assertEquals(main.getString(R.string.NoConnection), message(ShadowDialog.getLatestDialog()));

            main.findViewById(R.id.notifications).performClick();
            ActNotifications settings = (ActNotifications) TestHost.next();
            TestHost.waitFor(() -> settings.findViewById(R.id.busy).getVisibility() == View.GONE);
            // The settings screen's load must show the same NoConnection message.
            assertEquals(main.getString(R.string.NoConnection), message(ShadowDialog.getLatestDialog()));
        }
    }

    @Test
    public void newsTabListsArticlesAndOpensOne() throws Exception {
        fan("News Fan");
        ActMain main = main("news");
        NewsFragment news = (NewsFragment) main.getSupportFragmentManager().findFragmentByTag("news");
        TestHost.waitFor(() -> news.articles != null && !news.loading);
        ListView list = news.getView().findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        String[] names = {"Harbour City and Northgate level at the break", "Kingsbridge ready for Riverside visit",
            "Eastvale edge Westmoor", "Riverside hold Harbour City"};
        for (int i = 0; i < names.length; i++) {
            View row = row(list, i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.name)).getText().toString());
            // Stars on the articles about the fan's team.
            assertEquals(names[i].contains("Riverside") ? View.VISIBLE : View.GONE, row.findViewById(R.id.star).getVisibility());
        }
        CachedImageView pic = row(list, 1).findViewById(R.id.pic);
        // The article's picture from the stand-in replaces the placeholder.
        TestHost.waitFor(() -> pic.getDrawable() instanceof BitmapDrawable
                && shadowOf(pic.getDrawable()).getCreatedFromResId() != R.drawable.icon_football_placeholder);

        long loaded = news.lastLoadTime;
        // The 5 ms pause keeps a clock-based timestamp from repeating, so the strict greater-than
        // check can pass.
        Thread.sleep(5);
        news.onRefresh();
        TestHost.waitFor(() -> news.articles != null && !news.loading);
        assertTrue(news.lastLoadTime > loaded);

        // The second article is tapped; the same row is then checked on the article page.
        list.performItemClick(row(list, 1), 1, 1);
        ActArticle page = (ActArticle) TestHost.next();
        assertEquals(names[1], ((TextView) page.findViewById(R.id.name)).getText().toString());
        assertEquals(ApiClient.formatDayDate(news.articles.get(1).createdAt), ((TextView) page.findViewById(R.id.date)).getText().toString());
        WebView web = page.findViewById(R.id.content);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Kingsbridge Athletic welcome Riverside Rovers later today."));
        // A link in the article opens outside the app, rewritten from the page's base address.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://matchmaker.invalid/localhost/story"));
        Intent link = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost/story", link.getDataString());
    }
}
