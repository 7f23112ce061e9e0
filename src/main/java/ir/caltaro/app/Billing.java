/*
 * Runs one in-app purchase round trip and a few store queries, and reports every outcome to a
 * Listener as an event name plus a JSON object of string pairs. buy saves the orderId and sku in
 * the "order" preferences and opens the store's purchase screen. The matching onActivityResult
 * reads those values back, clears them and reports "purchased" or "cancelled". consume and pending
 * ask the StoreClient directly, and close shuts that client.
 */
package ir.caltaro.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.example.store.StoreClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** In-app billing; every result reaches the page through the listener. */
class Billing {
    /**
     * onActivityResult recognizes its own result by this request code and returns false for any
     * other code, so the caller can handle that result itself.
     */
    static final int REQUEST = 0xB11;

    interface Listener {
        void on(String event, JSONObject data);
    }

    private final Activity activity;
    private final Listener listener;
    /**
     * Holds the one purchase in flight. commit writes it to disk, so it outlives this object until
     * the result arrives. A second buy overwrites the first.
     */
    private final SharedPreferences order;
    private final StoreClient store = new StoreClient();

    Billing(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        order = activity.getSharedPreferences("order", Context.MODE_PRIVATE);
    }

    void buy(String sku, String orderId, String payload) {
        order.edit().putString("orderId", orderId).putString("sku", sku).commit();
        try {
            activity.startActivityForResult(new Intent(StoreClient.ACTION_PURCHASE).setPackage(StoreClient.PACKAGE)
                    .putExtra("sku", sku).putExtra("orderId", orderId).putExtra("payload", payload), REQUEST);
        } catch (ActivityNotFoundException e) {
            // The saved order stays in preferences here and is only cleared by the next result
            // with REQUEST.
            send("error", "orderId", orderId);
        }
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST) {
            return false;
        }
        String orderId = order.getString("orderId", null);
        String sku = order.getString("sku", null);
        // The values are read before clearing, so a purchase result is matched to its order at
        // most once.
        order.edit().clear().commit();
        // Anything other than RESULT_OK with an Intent counts as cancelled, including a screen
        // that finishes with RESULT_CANCELED.
        if (resultCode == Activity.RESULT_OK && data != null) {
            send("purchased", "orderId", orderId, "sku", sku, "token", data.getStringExtra("token"));
        } else {
            send("cancelled", "orderId", orderId, "sku", sku);
        }
        return true;
    }

    void consume(String sku, String token) {
        // A token the store no longer holds gives "error". For example, consuming the same token
        // twice gives "consumed" and then "error".
        send(store.consume(token) ? "consumed" : "error", "sku", sku, "token", token);
    }

    void pending(String orderId) {
        // Each key is a purchase token and each value holds the purchase's extras. The first entry
        // with a matching orderId is reported and ends the scan, and no match gives "none".
        for (Map.Entry<String, Bundle> bought : store.purchases().entrySet()) {
            if (orderId.equals(bought.getValue().getString("orderId"))) {
                send("purchased", "orderId", orderId, "sku", bought.getValue().getString("sku"), "token", bought.getKey());
                return;
            }
        }
        send("none", "orderId", orderId);
    }

    void close() {
        store.close();
    }

    /**
     * pairs alternates key and value and must have an even length, because an odd count throws at
     * pairs[i + 1]. For example, ("orderId", "o1") becomes {"orderId":"o1"}, and a repeated key
     * keeps its last value.
     */
    private void send(String event, String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        listener.on(event, new JSONObject(data));
    }
}
