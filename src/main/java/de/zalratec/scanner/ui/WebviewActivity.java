package de.zalratec.scanner.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.zalratec.scanner.R;

/**
 * Opens the URL passed in the "urlNavigateTo" extra, e.g. a frontdoor.jsp link that signs the
 * user in to the org.
 */
public class WebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        WebView webView = findViewById(R.id.webview);
        // Salesforce pages need JavaScript; the client keeps frontdoor.jsp's redirects in this view
        // instead of handing them to a browser.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("urlNavigateTo"));
    }
}
