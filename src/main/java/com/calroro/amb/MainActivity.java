/*
 * Fills the screen with a JavaScript-enabled WebView and opens MyWebViewClient.baseUrl. It then
 * watches the default network so that the page loads again once connectivity comes back after a
 * loss.
 */
package com.calroro.amb;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new MyWebViewClient(this));
    setContentView(webView);
    webView.loadUrl(MyWebViewClient.baseUrl);

    final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
      // This starts true only when no network is active at registration. An onAvailable for a
      // network that was already up therefore does not reload.
      private boolean offline = connectivityManager.getActiveNetwork() == null;

      @Override
      public void onAvailable(Network network) {
        if (offline) {
          offline = false;
          // Network callbacks arrive off the main thread by default, so the reload is posted to
          // the WebView's thread.
          webView.post(new Runnable() {
            public void run() {
              webView.loadUrl(MyWebViewClient.baseUrl);
            }
          });
        }
      }

      @Override
      public void onLost(Network network) {
        // Any loss marks the app offline, so the next onAvailable reloads the base URL.
        offline = true;
      }
    });
  }
}
