/*
 * Shows one article handed over as a parcelable extra by launch: a header image sized to the
 * screen, the title, the date and the HTML body in a WebView. The body is wrapped in a small page
 * and loaded against a placeholder base URL. Links the user taps reach one of two client
 * callbacks, which strip that base, log an analytics event and open the address in an outside
 * viewer. The WebView itself is kept on the article, and without the extra the screen closes at
 * once.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActArticle extends BaseActivity {

    /**
     * Puts the article under the key "article", the same key onCreate reads back.
     */
    public static void launch(Activity activity, Article article) {
        Intent intent = new Intent(activity, ActArticle.class);
        intent.putExtra("article", article);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actarticle);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Article article = getIntent().getParcelableExtra("article");
        // With no article in the extra the screen finishes and none of the views below are filled.
        if (article == null)
            // invalid parameters;
            finish();
        else {
            CachedImageView imageView = (CachedImageView)findViewById(R.id.pic);

            // size the image dynamically
            int imageWidth = getResources().getDisplayMetrics().widthPixels;
            // Keeps a 4:3 shape at full screen width; for example a width of 1080 pixels gives
            // 1080 * 3 / 4 = 810, with integer division rounding down.
            int imageHeight = imageWidth * 3 / 4;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)imageView.getLayoutParams();
            lp.height = imageHeight;
            imageView.setLayoutParams(lp);
            // The view gets the same width and height set on its layout, and the placeholder
            // drawable is set before the image address is given.
            imageView.setSize(imageWidth, imageHeight);
            imageView.setDefaultImage(R.drawable.icon_football_placeholder);
            imageView.setCachedImage(article.imageUrl);

            ((TextView)findViewById(R.id.name)).setText(article.name);

            WebView web = (WebView)findViewById(R.id.content);
            WebSettings ws = web.getSettings();
            ws.setDefaultTextEncodingName("utf-8");
            // JavaScript stays off, so the body is shown as static markup.
            ws.setJavaScriptEnabled(false);
            // With multiple windows on, links that ask for a new window come to onCreateWindow
            // below instead of opening in the same view.
            ws.setSupportMultipleWindows(true);
            web.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView v, boolean dialog, boolean userGesture, Message m) {
                    // This callback gets no URL, so the address is taken from the hit test of the
                    // element the user touched.
                    WebView.HitTestResult hr = v.getHitTestResult();
                    String url = hr.getExtra();
                    if (url.startsWith("http://matchmaker.invalid/"))
                        url = "http://" + url.substring("http://matchmaker.invalid/".length());

                    try {
                        AnalyticsTracker.trackEvent(ActArticle.this, "News", "Left app", "Left app through article");
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    catch (ActivityNotFoundException e) {
                        // nothing to handle
                    }

                    return true;
                }
            });
            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView v, String url, Bitmap favicon) {
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    // Same rewrite as in onCreateWindow, for links that would open in place.
                    if (url.startsWith("http://matchmaker.invalid/"))
                        url = "http://" + url.substring("http://matchmaker.invalid/".length());

                    // The analytics event is sent first; if no installed app handles the address,
                    // the exception is swallowed and the tap has no visible effect.
                    try {
                        AnalyticsTracker.trackEvent(ActArticle.this, "News", "Left app", "Left app through article");
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // nothing to handle
                    }

                    // Returning true stops the WebView from loading the address itself, so the
                    // article page stays shown.
                    return true;
                }
            });

            // The white text and colored links suit a dark backdrop; the view is made transparent
            // next so the layout behind it shows through.
            String content = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style type=\"text/css\">body{color: #fff;}a{color: #f0b428;}</style></head><body>" +
                    article.content +
                    "</body></html>";
            web.setBackgroundColor(Color.TRANSPARENT);
            // This base URL is the prefix both link callbacks strip off, so the three strings must
            // stay the same.
            web.loadDataWithBaseURL("http://matchmaker.invalid/", content, "text/html", "utf-8", null);

            ((TextView)findViewById(R.id.date)).setText(ApiClient.formatDayDate(article.createdAt));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The toolbar's up arrow just finishes the screen; other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tags analytics with this screen's name each time it comes to the front.
        AnalyticsTracker.setCustomDimension(this, "View Article");
    }
}
