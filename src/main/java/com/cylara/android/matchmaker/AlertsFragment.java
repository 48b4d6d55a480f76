package com.cylara.android.matchmaker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Provides messages from the server.
 */
public class AlertsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    LayoutInflater inflater;
    /**
     * Time in ms of the last successful load. 0 means never, which makes the next
     * loadNotifications refetch.
     */
    long lastLoadedAt;
    /** True while notifications are being loaded. */
    boolean loading = false;
    DateFormat dateFormatter = DateFormat.getDateTimeInstance();
    /**
     * The notifications downloaded from the server.
     * It is null until they have been loaded, and again after a reload was requested.
     */
    ArrayList<Notification> notifications;
    /**
     * This is the ID of a notification that should be opened once the notifications have been loaded.
     */
    int pendingNotificationId;
    /** Highlight color used by the alerts list. */
    int highlightColor;

    /**
     * Figure out the notification, and tell the activity to show it (or show errors).
     */
    final void handleOpenNotificationId(int id, boolean retryIfMissing) {
        // Cleared first, so an id stays pending only when retryIfMissing asks for it.
        pendingNotificationId = 0;

        // Look up the notification
        Notification notification = Notification.findById(notifications, id);
        if (notification == null) {
            // Assign to pending Id so that it is opened once the list has been downloaded.
            if (retryIfMissing) {
                // reload drops the list and starts a fetch. The loaded callback retries with
                // retryIfMissing false, so an id that is still missing is dropped rather than
                // looping.
                pendingNotificationId = id;
                this.reload();
            }
        } else {
            openNotification(notification);
        }
    }

    /***
     * Show the given notification.
     * When we're done, this will either display an activity or show an error message.
     * @param notification Notification being clicked on.
     */
    private void openNotification(Notification notification) {
        // Does nothing unless the fragment is resumed.
        if (isResumed()) {
            ActMain actMain = (ActMain)getActivity();
            AnalyticsTracker.trackEvent(getActivity(), "Alerts", "Touched Alert", "Touched " + notification.type + " alert");

            if (actMain.isFinishing()) {
                // If the activity is already being terminated, no point
                return;
            }

            // The read flag is set locally at once, without waiting for the server, so the row
            // redraws as read straight away.
            if (!notification.read) {
                notification.read = true;
                actMain.showBusy();
                // Send instruction to backend
                new MarkReadThread(this, MyApplication.instance.prefs.getAuthHeader(), notification.id).start();

                // Mark the view as read. This is only to make the display nicer.
                View root = this.getView();
                if (root != null) {
                    // Refresh ListView records so that the item is shown as read
                    ListView lvNotifications = (ListView) root.findViewById(R.id.list);
                    // The cast holds because updateListView always installs a NotificationAdapter.
                    NotificationAdapter adapter = (NotificationAdapter)lvNotifications.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            }

            // Both get-together types share one fetch and differ only in the tab opened. Any other
            // type not listed below does nothing beyond marking it read.
            if (!notification.type.equals("InvitedToGetTogether") && !notification.type.equals("AttendingMeetupNearKickOff")) {
                if (notification.type.equals("CheckinSuggest")) {
                    // A missing action_id becomes 0, and the request is still sent with id 0.
                    int venueId = notification.params.optInt("action_id", 0);
                    actMain.showBusy();
                    new VenueFetchThread(this, notification.message, venueId).start();
                } else if (notification.type.equals("FriendJoined")) {
                    FragmentTabHost host = (FragmentTabHost) actMain.findViewById(android.R.id.tabhost);
                    host.setCurrentTabByTag("gettogethers");
                } else if (notification.type.equals("NewArticle")) {
                    int articleId = notification.params.optInt("action_id", 0);
                    actMain.showBusy();
                    new ArticleFetchThread(this, articleId).start();
                } else if (notification.type.equals("NoMeetupNearKickOff")) {
                    int matchId = notification.params.optInt("action_id", 0);
                    actMain.showBusy();
                    new MatchFetchThread(this, matchId).start();
                } else if (notification.type.equals("RequestedToChat")) {
                    ActChatsList.launch(this.getActivity(), notification.params.optInt("action_id", 0));
                } else if (notification.type.equals("AcceptedChatRequest")) {
                    ActChatsList.launch(this.getActivity(), notification.params.optInt("action_id", 0));
                }
            } else {
                int getTogetherId = notification.params.optInt("action_id", 0);
                actMain.showBusy();
                String tab = null;
                if (notification.type.equals("InvitedToGetTogether"))
                    tab = "friends";
                else
                    tab = "chat";
                new GetTogetherFetchThread(this, MyApplication.instance.prefs.getAuthHeader(), getTogetherId, tab).start();
            }
        }
    }

    /**
     * Loads the notifications if they have not been loaded yet or were loaded more than ten
     * minutes ago, by firing off a thread to load them.
     * Also calls updateListView() to put
     * the resulting views on the screen (even if no data was loaded).
     */
    private void loadNotifications() {
        // 600000 ms is ten minutes; loaded at T, data is dropped once the time passes T + 600000.
        // With lastLoadedAt at 0, any current time is past 600000, so this is always true.
        boolean startRefresh = System.currentTimeMillis() > this.lastLoadedAt + 600000;
        if (startRefresh) {
            this.lastLoadedAt = 0;
            this.notifications = null;
        }

        ActMain actMain = (ActMain)getActivity();
        String authorization = MyApplication.instance.prefs.getAuthHeader();

        // The loading flag stops a second fetch thread while one is in flight. Without an
        // authorization, nothing is fetched and the list stays empty.
        if (!this.isDetached() && this.notifications == null && !this.loading && authorization.length() > 0) {
            this.loading = true;
            actMain.showBusy();
            new NotificationsFetchThread(this, authorization).start();
        }
        // Runs even when no fetch starts, so the label reflects the current loading state.
        this.updateListView();
    }

    /**
     * Puts the notifications into the ListView, or displays the
     * "no alerts" label if there are none.
     */
    final void updateListView() {
        View view = this.getView();
        if (view != null) {
            // Fill list view
            ListView lvNotifications = (ListView) view.findViewById(R.id.list);
            // A fresh adapter is built on each call instead of notifying the old one.
            NotificationAdapter adapter = new NotificationAdapter(this);
            lvNotifications.setAdapter(adapter);
            // Show / Hide No Alerts label
            View noalertLabel = view.findViewById(R.id.noalerts);
            // The label shows only when no load is running and the list is null or empty.
            noalertLabel.setVisibility(!loading && (notifications == null || notifications.size() <= 0) ? View.VISIBLE : View.GONE);
        }
    }

    /** Opens the notification whose id is stored in the bundle under "notification_id". */
    public final void openFromBundle(Bundle bundle) {
        try {
            // A missing key makes Integer.valueOf throw NumberFormatException, which is caught and
            // logged.
            this.handleOpenNotificationId(Integer.valueOf(bundle.getString ("notification_id")), true);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called once the Activity onCreate() methods have all finished.
     * The middle step in that process before onResume().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.loadNotifications();
    }

    /**
     * Sets up the layout inflater and the highlight color.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        highlightColor = this.getResources().getColor(R.color.yellow);
    }

    /**
     * Puts together the visual UI for this fragment.
     * Inflate the view for the notification list and set the ListView items as
     * clickable.
     */
    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgalerts, container, false);
        ListView lvNotifications = (ListView) view.findViewById(R.id.list);
        lvNotifications.setOnItemClickListener(this);
        // Listener for get updated when user swipe down to refresh list
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The swipe spinner is made invisible; progress is shown by the activity's busy indicator
        // that a started fetch turns on.
        swipeRefreshLayout.setColorSchemeColors(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT);
        swipeRefreshLayout.setProgressBackgroundColor(android.R.color.transparent);
        return view;
    }

    /**
     * Opens the alert that was tapped in the list.
     */
    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.openNotification(notifications.get(position));
    }

    /**
     * Called when the user swipes to reload.
     */
    @Override
    public void onRefresh() {
        View view = this.getView();
        if (view != null) {
            // this line turns the spinning off
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
            // The spinner is stopped at once instead of waiting for the reload.
            swipeRefreshLayout.setRefreshing(false);
        }
        this.reload();
    }

    @Override
    public void onResume() {
        super.onResume();

        ActMain actMain = (ActMain)this.getActivity();
        // Extras are cleared before opening, so each bundle is handled on one resume only.
        if (actMain.pendingExtras != null) {
            Bundle extras = actMain.pendingExtras;
            actMain.pendingExtras = null;
            this.openFromBundle(extras);
        }
    }

    /**
     * Drops the loaded notifications and loads them again from the server.
     */
    public final void reload() {
        // Clearing the list forces a fetch even within the ten-minute window.
        this.notifications = null;
        this.loadNotifications();
    }
}
