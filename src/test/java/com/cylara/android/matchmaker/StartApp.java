/*
 * Runs the app from the launcher against the local backend, as Android starts it, and walks it
 * screen by screen: each activity that the current one starts is launched next through
 * TestHost.next, until none is. For each screen it lets background loads settle, moves tab
 * indicators into place, saves a PNG and prints the visible texts; on ActMain it also prints how
 * many teams and matches loaded and shoots the matches tab too.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, run by the README's start command: the backend stand-in, then the app as Android
 * starts it (the application, the launcher ActSplash, and each screen that it opens). Saves a PNG
 * of each screen under target/screens and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.startBackend();
        // An explicit launcher intent, as the home screen sends it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), ActSplash.class);
        Activity screen = TestHost.launch(ActSplash.class, launcher);
        // Ends when a screen starts no activity that names a class, since next then returns null.
        for (int n = 1; screen != null; n++) {
            final Activity shown = screen;
            settle();
            placeTabIndicators(shown);
            List<String> texts = TestHost.texts(shown.getWindow().getDecorView());
            // Names are numbered in visit order, such as 1-ActSplash, so the files sort by step.
            String name = n + "-" + shown.getClass().getSimpleName();
            System.out.println("Screen " + name + ": " + TestHost.screenshot(shown, name));
            System.out.println("  texts: " + texts);
            if (shown instanceof ActMain) {
                System.out.println("  loaded: " + size(((ActMain) shown).teams) + " teams, "
                        + size(((ActMain) shown).matches) + " matches");
                // The matches tab, as a tap on it shows it, with the teams' logos.
                ((TabHost) shown.findViewById(android.R.id.tabhost)).setCurrentTabByTag("matches");
                settle();
                placeTabIndicators(shown);
                System.out.println("Screen " + name + "-matches: " + TestHost.screenshot(shown, name + "-matches"));
            }
            screen = TestHost.next();
        }
    }

    /** Background loads (teams, matches, images, ...) post their results to the main looper. */
    private static void settle() throws Exception {
        // Idles the main looper about every 100 ms for a fixed three seconds, as no single
        // condition marks every load as done.
        long until = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < until) {
            TestHost.waitFor(() -> true);
            Thread.sleep(100);
        }
    }

    /**
     * Robolectric's TabHost adds each tab's indicator to the host itself; the host here moves them
     * into the host's TabWidget, where Android puts them.
     */
    private static void placeTabIndicators(Activity activity) throws Exception {
        TabHost host = activity.findViewById(android.R.id.tabhost);
        if (host == null)
            return;
        TabWidget tabs = host.findViewById(android.R.id.tabs);
        // Child 0 is the host's own layout; each later child is an indicator, moved across with
        // weight 1 so the tabs share the width evenly.
        while (host.getChildCount() > 1) {
            View indicator = host.getChildAt(1);
            host.removeViewAt(1);
            tabs.addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // Selects the same tab in the widget so its indicator is drawn as selected.
        tabs.setCurrentTab(host.getCurrentTab());
        TestHost.waitFor(() -> true);
    }

    private static int size(List<?> list) {
        // Treats a list the main screen has not set yet as empty.
        return list == null ? 0 : list.size();
    }
}
