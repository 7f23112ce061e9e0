package com.example.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Stand-in for the store's billing client and purchase screen, which can't be had here; it answers unpaid. */
public class StoreClient {
    public static final String ACTION_PURCHASE = "com.example.store.PURCHASE";
    public static final String PACKAGE = "com.example.store";
    /** Issued, unconsumed tokens with their purchase extras. */
    private static final Map<String, Bundle> held = new HashMap<>();
    private boolean open = true;

    public boolean consume(String token) {
        return open && held.remove(token) != null;
    }

    public Map<String, Bundle> purchases() {
        return open ? new HashMap<>(held) : Map.of();
    }

    public void close() {
        open = false;
    }

    public static class PurchaseScreen extends Activity {
        protected boolean pays() {
            return false;
        }

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            if (pays()) {
                String token = UUID.randomUUID().toString();
                held.put(token, getIntent().getExtras());
                setResult(RESULT_OK, new Intent().putExtra("token", token));
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
