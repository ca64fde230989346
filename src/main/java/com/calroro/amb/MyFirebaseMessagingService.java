/*
 * Handles Firebase Cloud Messaging callbacks. When a new push token is issued, it makes sure a
 * per-install UUID exists in the default shared preferences. It then posts the token with that
 * UUID and the OS name to the server's device-add endpoint. Incoming messages have their data map
 * and notification read.
 */
package com.calroro.amb;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    int dataCount = data.size();
    RemoteMessage.Notification notification = remoteMessage.getNotification();
  }

  @Override
  public void onNewToken(String token) {
    Log.d("NORDIA-PRINT", "Token aggiornato: " + token);

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

    // Registra il nuovo token per il tuo UUID
    String uuid = preferences.getString("uuid", "");
    // An empty string means no UUID has been stored yet, so one is generated once and reused for
    // every later token refresh.
    if(uuid.length() == 0) {
      uuid = UUID.randomUUID().toString();
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("uuid", uuid);
      // commit writes synchronously, so the UUID is persisted before the registration request is
      // sent.
      editor.commit();
    }
    HttpRequest httpRequest = new HttpRequest();
    httpRequest.setUrl(MyWebViewClient.baseUrl + "mobile/device/add");
    httpRequest.addParameter("uuid", uuid);
    httpRequest.addParameter("token", token);
    httpRequest.addParameter("os", "Android");
    httpRequest.send();
  }
}
