/*
 * Full-screen page that, on each start, builds a WebView inside the layout_video frame, enables
 * JavaScript and loads the training video URL from resources. On stop it removes and destroys that
 * WebView; closeVideo finishes the activity.
 */
package au.com.selrenor.android.merchant.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import au.com.selrenor.android.merchant.R;

/**
 * Silences the lint warning for the setJavaScriptEnabled call below.
 */
@SuppressLint("SetJavaScriptEnabled")
public class VideoActivity extends AppBaseActivity {

    private void loadVideo() {
        WebView webView = createVideoWebView();
        configureWebView(webView);
    }

    private void configureWebView(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load each navigated URL itself instead of
                // handing it to another app.
                return false;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(getString(R.string.train_video_url));
    }

    private WebView createVideoWebView() {
        FrameLayout frameLayout = findViewById(R.id.layout_video);
        WebView webView = new WebView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // setMargins takes raw pixels, so the 120 side insets do not scale with screen density.
        layoutParams.setMargins(120, 0, 120, 0);
        webView.setLayoutParams(layoutParams);
        frameLayout.addView(webView);
        return webView;
    }

    public void closeVideo(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start creates and adds a new WebView to the frame; onStop removes it again.
        loadVideo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FrameLayout frameLayout = findViewById(R.id.layout_video);
        // The WebView is read back as the frame's first child, the one onStart added.
        WebView webView = (WebView) frameLayout.getChildAt(0);
        frameLayout.removeView(webView);
        // Destroyed after removal from the view hierarchy, releasing its resources before the next
        // start builds a new one.
        webView.destroy();
    }
}
