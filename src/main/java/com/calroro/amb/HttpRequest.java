/*
 * Turns name/value pairs into one form-encoded body and POSTs it to the set URL on a new thread.
 * Failures are only logged, and the response is never returned to the caller.
 */
package com.calroro.amb;

import android.net.Uri;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
  private String url;
  private String body = "";

  public void setUrl(String url) {
    this.url = url;
  }

  public void addParameter(String name, String value) {
    // Uri.encode percent-encodes both parts, and every pair after the first gets a leading "&".
    // For example, ("a", "b c") then ("d", "e") gives "a=b%20c&d=e".
    body += (body.isEmpty() ? "" : "&") + Uri.encode(name) + "=" + Uri.encode(value);
  }

  public void send() {
    new Thread(new Runnable() {
      public void run() {
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
          connection.getOutputStream().write(body.getBytes("UTF-8"));
          // Asking for the response code makes the connection send the body and wait for the
          // reply. The code itself is discarded.
          connection.getResponseCode();
        } catch (Exception e) {
          Log.e("NORDIA-PRINT", "Richiesta non riuscita: " + url, e);
        }
      }
    }).start();
  }
}
