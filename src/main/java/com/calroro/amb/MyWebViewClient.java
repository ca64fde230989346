/*
 * Keeps pages on the configured host inside the WebView and hands tel:, mailto: and other-host
 * links to external apps. When the WebView moves to the login or logout route, it reports the new
 * state to the server, keyed by the device UUID from the default shared preferences. A failed host
 * lookup on the main page, or any SSL error, replaces the page with a built-in Italian HTML
 * message. The UUID is the same preference value that the messaging service generates on a token
 * refresh.
 */
package com.calroro.amb;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {
  /**
   * baseUrl is built from host once, at class initialization, so assigning host later does not
   * change baseUrl.
   */
  public static String host = "login.nordia.example";
  public static String baseUrl = "https://" + host + "/";

  public Context context;
  private String loginRoute = "mobile/customer-area/logged-in";
  private String logoutRoute = "mobile/customer-area/logout";

  /**
   * Holds an empty string when no "uuid" preference has been stored.
   */
  public String uuid = "";

  public MyWebViewClient(Context context) {
    this.context = context;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // The uuid is read again at each login or logout report, so one stored afterwards is sent too.
    uuid = preferences.getString("uuid", "");
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Gestisco le opzioni per i link tel: e mailto:
    if (url.startsWith("tel:") || url.startsWith("mailto:")) {
      try {
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (ActivityNotFoundException e) {
      }
      // Returning true keeps the WebView from loading the tel: or mailto: URL itself. If no app
      // can handle it, the exception is caught and the tap has no visible effect.
      return true;
    }

    // getHost returns null for URLs without an authority, such as data: URLs, so they fall through
    // to the external-app branch.
    String hostName = Uri.parse(url).getHost();
    if (hostName != null && hostName.equalsIgnoreCase(host)) {
      // Se è un link interno lo faccio aprire direttamente nel webview
      if (url.endsWith(loginRoute) || url.endsWith(logoutRoute)) {
        // Matching is by suffix. A URL ending in "customer-area/logged-in" sends logged_in=1 and
        // one ending in "customer-area/logout" sends 0. A trailing query string prevents either
        // match.
        uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("uuid", "");
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setUrl(baseUrl + "mobile/device/edit");
        httpRequest.addParameter("uuid", uuid);
        httpRequest.addParameter("logged_in", url.endsWith(loginRoute) ? "1" : "0");
        httpRequest.send();
      }
      // false lets the WebView load the internal page normally, including the login and logout
      // routes.
      return false;
    }

    // Se è un link esterno lo faccio aprire dal browser del telefono
    try {
      view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
    }
    return true;
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    super.onReceivedError(view, request, error);
    // Only a DNS failure on the main frame shows the offline page. Failed subresources and other
    // error codes leave the current page in place.
    if(error.getErrorCode() == ERROR_HOST_LOOKUP && request.isForMainFrame()) {
      loadError(view);
    }
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    // The error page is loaded through post, so it runs on the view's thread after this callback
    // returns.
    view.post(new Runnable() {
      public void run() {
        String summary = "<html><head><title>Nordia</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\"><style>body,body * {font-family: Arial, Helvetica, sans-serif;font-weight: normal;text-align: center;color: rgba(255, 255, 255, 0.9);}body {background: #e11020;padding: 200px 20px 20px 20px;}h1 {font-size: 26px;}span {font-size: 16px;color: rgba(255, 255, 255, 0.6);}</style></head><body><h1>Si &egrave; verificato un errore.</h1><span>Riavviare l'app.</span><br><span>Se il problema persiste contattare il supporto Nordia.</span></body></html>";
        view.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);
      }
    });
  }

  /**
   * Loads an inline offline notice with a null base URL and a null history URL, also posted to the
   * view's thread.
   */
  public void loadError(WebView view) {
    view.post(new Runnable() {
      public void run() {
        String summary = "<html><head><title>Nordia</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\"><style>body,body * {font-family: Arial, Helvetica, sans-serif;font-weight: normal;text-align: center;color: rgba(255, 255, 255, 0.9);}body {background: #e11020;padding: 200px 20px 20px 20px;}h1 {font-size: 26px;}span {font-size: 16px;color: rgba(255, 255, 255, 0.6);}</style></head><body><h1>Nessuna connessione a Internet</h1><span>Il sistema si aggiorner&agrave; automaticamente non appena la connessione verr&agrave; ripristinata</span></body></html>";
        view.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);
      }
    });
  }
}
