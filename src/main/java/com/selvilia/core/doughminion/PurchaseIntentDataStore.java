package com.selvilia.core.doughminion;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Keeps one purchase intent per product id as JSON in the app's private preferences, so an intent
 * saved before a restart is still found after it. Failures go to the error handler, never thrown.
 */
public class PurchaseIntentDataStore {

    public interface IErrorHandler {
        void onError(String message);

        void handleJsonSerializationError(JSONException error);
    }

    private static final String PREFERENCES_NAME = "com.selvilia.core.doughminion.PurchaseIntents";
    private final SharedPreferences m_preferences;
    private final IErrorHandler m_errorHandler;

    public PurchaseIntentDataStore(Context context, IErrorHandler errorHandler) {
        m_preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        m_errorHandler = errorHandler;
    }

    /**
     * Returns null when no intent is saved for the product or the saved one cannot be read.
     */
    public PurchaseIntent getSavedPurchaseIntent(String productId) {
        String json = m_preferences.getString(productId, null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject intent = new JSONObject(json);
            return new PurchaseIntent(intent.getString("productId"), intent.getString("sourceXid"),
                    intent.isNull("targetXid") ? null : intent.getString("targetXid"));
        } catch (JSONException error) {
            m_errorHandler.handleJsonSerializationError(error);
            return null;
        }
    }

    /**
     * Replaces any intent saved for the same product id.
     */
    public void savePurchaseIntent(PurchaseIntent intent) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", intent.getProductId());
            json.put("sourceXid", intent.getSourceXid());
            json.put("targetXid", intent.getTargetXid() == null ? JSONObject.NULL : intent.getTargetXid());
            if (!m_preferences.edit().putString(intent.getProductId(), json.toString()).commit()) {
                m_errorHandler.onError("Failed to save the purchase intent for " + intent.getProductId());
            }
        } catch (JSONException error) {
            m_errorHandler.handleJsonSerializationError(error);
        }
    }

    public void removePurchaseIntentByProductId(String productId) {
        if (!m_preferences.edit().remove(productId).commit()) {
            m_errorHandler.onError("Failed to remove the purchase intent for " + productId);
        }
    }

    public void printAllIntents() {
        Map<String, ?> intents = m_preferences.getAll();
        Log.d("MMC", "Stored purchase intents: " + intents.size());
        for (Map.Entry<String, ?> entry : intents.entrySet()) {
            Log.d("MMC", entry.getKey() + " => " + entry.getValue());
        }
    }

    /**
     * Every change is already written through with commit(), so nothing is left to flush.
     */
    public void shutdown() {
        Log.d("MMC", "PurchaseIntentDataStore shut down.");
    }
}
