/*
 * Robolectric tests that start a local HTTP server and point MyWebViewClient's static host and
 * base URL at it. Each test then launches MainActivity and calls the WebView client, the network
 * callback or the messaging service directly. Results are checked through the shadows' loaded
 * URLs, the started intents and the requests the server records.
 */
package com.calroro.amb;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  // Stands in for the Nordia server; records each request as "path?body".
  private HttpServer server;
  /**
   * The server thread fills this queue and the test thread drains it through nextRequest, so tests
   * can wait for POSTs sent from background threads.
   */
  private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
  private MainActivity activity;
  private WebView webView;
  private MyWebViewClient client;

  @Before
  public void launch() throws Exception {
    // Port 0 makes the system pick a free port, which is then read back for baseUrl.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      BufferedReader body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8"));
      // Only the first body line is kept. Form bodies have no newline, and an empty body would be
      // recorded as "null".
      requests.add(exchange.getRequestURI().getPath() + "?" + body.readLine());
      exchange.sendResponseHeaders(200, -1);
    });
    server.start();
    // These must be set before the activity is built, because onCreate loads baseUrl right away.
    MyWebViewClient.host = "127.0.0.1";
    MyWebViewClient.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // MainActivity's WebView is the only child of the content frame.
    webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    client = (MyWebViewClient) shadowOf(webView).getWebViewClient();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private String nextRequest() throws InterruptedException {
    // Returns null after 10 seconds, so a request that never arrives fails the comparison instead
    // of blocking the test.
    return requests.poll(10, TimeUnit.SECONDS);
  }

  private void idle() {
    // Runs tasks posted to the main looper, such as the reload posted by the network callback.
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void startLoadsTheCustomerArea() {
    assertEquals(MyWebViewClient.baseUrl, shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void linksLeaveTheAppUnlessOnTheNordiaHost() {
    // Every URL off the configured host, including about:blank, must be handled by the client and
    // opened as an ACTION_VIEW intent carrying the same URL.
    for (String url : new String[] {"tel:0123456", "mailto:info@nordia.example", "https://example.org/", "about:blank"}) {
      assertTrue(client.shouldOverrideUrlLoading(webView, url));
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertEquals(url, intent.getDataString());
    }
    MyWebViewClient.host = "login.nordia.example";
    // Host matching ignores case, so the page stays inside the WebView.
    assertFalse(client.shouldOverrideUrlLoading(webView, "https://LOGIN.Nordia.example/page"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // From here on, startActivity throws when no app resolves the intent. The client must still
    // report these links as handled.
    shadowOf(activity.getApplication()).checkActivities(true); // no app opens links
    assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0123456"));
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
  }

  @Test
  public void loginAndLogoutReportTheUuidStoredAfterTheStart() throws Exception {
    // The uuid is stored after launch, which shows it is read at each report rather than at
    // start-up.
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("uuid", "device-1").commit();
    client.shouldOverrideUrlLoading(webView, MyWebViewClient.baseUrl + "mobile/customer-area/logged-in");
    assertEquals("/mobile/device/edit?uuid=device-1&logged_in=1", nextRequest());
    client.shouldOverrideUrlLoading(webView, MyWebViewClient.baseUrl + "mobile/customer-area/logout");
    assertEquals("/mobile/device/edit?uuid=device-1&logged_in=0", nextRequest());
  }

  @Test
  public void hostLookupErrorShowsNoConnectionUntilTheNetworkReturns() {
    // Sub-resource errors and other codes are ignored. Only a main-frame -2, the WebViewClient
    // host-lookup code, shows the offline page.
    client.onReceivedError(webView, request(false), error(-2)); // a sub-resource
    client.onReceivedError(webView, request(true), error(-6));
    idle();
    assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
    client.onReceivedError(webView, request(true), error(-2));
    idle();
    assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Nessuna connessione a Internet"));

    // Clearing the shadow's last URL lets the next check tell a new load apart from the start-up
    // load.
    ReflectionHelpers.setField(shadowOf(webView), "lastUrl", null);
    ConnectivityManager.NetworkCallback callback =
        shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
    // Robolectric starts with an active network, so the callback's offline flag is false.
    callback.onAvailable(null); // up since the start: no reload
    idle();
    assertNull(shadowOf(webView).getLastLoadedUrl());
    callback.onLost(null);
    callback.onAvailable(null);
    idle();
    assertEquals(MyWebViewClient.baseUrl, shadowOf(webView).getLastLoadedUrl());
  }

  private static WebResourceRequest request(boolean mainFrame) {
    // Every method of the proxy except getUrl answers with mainFrame, so isForMainFrame returns
    // the flag.
    return (WebResourceRequest) Proxy.newProxyInstance(AppTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.EMPTY : mainFrame);
  }

  private static WebResourceError error(final int code) {
    return new WebResourceError() {
      public int getErrorCode() {
        return code;
      }

      public CharSequence getDescription() {
        return "";
      }
    };
  }

  @Test
  public void certificateErrorShowsTheErrorPage() {
    // Null handler and error are passed, so only the page shown is checked.
    client.onReceivedSslError(webView, null, null);
    idle();
    assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Si &egrave; verificato un errore"));
  }

  @Test
  public void newTokensRegisterTheDeviceUnderOneStoredUuid() throws Exception {
    MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    service.onNewToken("first");
    String uuid = PreferenceManager.getDefaultSharedPreferences(service).getString("uuid", "");
    // 36 is the length of a UUID string with hyphens.
    assertEquals(36, uuid.length());
    assertEquals("/mobile/device/add?uuid=" + uuid + "&token=first&os=Android", nextRequest());
    service.onNewToken("second");
    // A second token is registered under the same stored uuid.
    assertEquals("/mobile/device/add?uuid=" + uuid + "&token=second&os=Android", nextRequest());
  }

  @Test
  public void pushMessageIsRead() {
    // Passes as long as handling a message with only a title does not throw.
    Robolectric.setupService(MyFirebaseMessagingService.class)
        .onMessageReceived(new RemoteMessage.Builder("nordia").addData("title", "Nordia").build());
  }
}
