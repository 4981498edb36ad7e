/*
 * Receives push messages, unwraps the nested payload to a raw command string and routes it by
 * prefix to chat or order handling. A component bound to the service can set a Listener on the
 * binder. While a listener is set, events go to it; otherwise the service posts a system
 * notification that opens StartActivity with the push content as an extra.
 */
package com.zalvafen.isalehall.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.common.QueryParams;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.ui.StartActivity;
import com.umeng.message.UmengBaseIntentService;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

public class CustomPushMessageService extends UmengBaseIntentService {
    public class CustomBinder extends Binder {
        /**
         * Volatile so that a listener set or cleared on one thread is seen at once by the thread
         * handling messages; null means nobody is listening.
         */
        private volatile Listener _listener = null;

        public void setListener(Listener lis) {
            _listener = lis;
        }

        public Listener getListener() {
            return _listener;
        }
    }

    CustomBinder binder = new CustomBinder();


    private Listener getListener() {
        return binder.getListener();
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        super.onMessage(context, intent);
        try {

            // The body extra is JSON whose body.text holds URL-encoded JSON, and that inner
            // object's raw string is the command; a missing key or malformed layer throws, and the
            // message is dropped after the trace is printed.
            String text = intent.getStringExtra("body");
            JSONObject jsobj = new JSONObject(text);
            text = jsobj.getJSONObject("body").getString("text");

            text = URLDecoder.decode(text);
            JSONObject payload = new JSONObject(text);

            String raw = payload.getString("raw");
            dealMessage(raw);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public interface Listener {
        void onNewChatReceived();

        void onOrderStatusChanged(long id, String sn, String status);
    }

    public void dealMessage(String content) {
        if (content != null) {
            // Strings matching neither prefix, and null, are ignored.
            if (content.startsWith("chat")) {
                dealChat(content);
            } else if (content.startsWith("order")) {
                dealOrder(content);
            }
        }
    }

    public void dealChat(String content) {

        Listener lsn = getListener();
        if (lsn == null) {

            HashMap<String, String> params = new HashMap<String, String>();
            // The returned value becomes the push extra for StartActivity, while the filled map
            // supplies the notification text under message.
            String name = QueryParams.extractFromString(content, params);
            String message = params.get("message");
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent itnt = new Intent(this, StartActivity.class);
            itnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            itnt.putExtra("push", name);
            // Request code 0 and notification id 0 are shared by every chat push, so each new chat
            // replaces the previous notification, and FLAG_UPDATE_CURRENT swaps in the latest push
            // extra.
            PendingIntent pitnt = PendingIntent.getActivity(this, 0, itnt, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(CustomPushMessageService.this);
            builder.setContentText(message);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setTicker(message);
            builder.setContentIntent(pitnt);

            nm.notify(0, builder.getNotification());


        } else {
            lsn.onNewChatReceived();
        }
    }

    public void dealOrder(String content) {

        // Skips six characters, the word order plus one separator: order?id=12&status=3&sn=A1
        // leaves id=12&status=3&sn=A1. Content of six characters or fewer is ignored.
        if (content.length() > 6) {
            String query = content.substring(6);
            String[] pairs = query.split("&");
            HashMap<String, String> params = new HashMap<String, String>();
            for (String s : pairs) {
                String[] p = s.split("=");
                // Pairs without exactly one '=' are dropped, and a repeated key keeps its last
                // value.
                if (p.length == 2) {
                    params.put(p[0], p[1]);
                }
            }
            // A missing or non-numeric id throws NumberFormatException, which ends handling and is
            // printed by onMessage.
            int id = Integer.parseInt(params.get("id"));
            String status = params.get("status");
            String sn = params.get("sn");
            String statusName = OrderInfo.translateStatus(status);
            if (statusName == null) {
                statusName = status;
            }
            Listener lsn = getListener();
            if (lsn == null) {

                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Intent itnt = new Intent(this, StartActivity.class);
                itnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                itnt.putExtra("push", content);
                // One pending intent per order (request code id, as the notification), so each keeps its own push.
                PendingIntent pitnt = PendingIntent.getActivity(this, id, itnt, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder builder = new Notification.Builder(this);
                String notifyText = String.format("订单 %s 状态变更为 %s", sn, statusName);
                builder.setContentText(notifyText);

                builder.setContentTitle(getString(R.string.app_name));
                builder.setAutoCancel(true);
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setSmallIcon(R.drawable.ic_launcher);
                builder.setTicker(notifyText);
                builder.setContentIntent(pitnt);
                // Using the order ID as the notification id keeps one notification per order,
                // replaced on each status change.
                nm.notify(id, builder.getNotification());

            } else {
                // The listener receives the raw status code, not the translated name.
                lsn.onOrderStatusChanged(id, sn, status);
            }
        }
    }

}
