// Stand-in for the device's billing service, which does not run here. It answers from the product
// details its caller gives it. It answers unpaid: nothing is owned unless the caller adds a
// purchase, a purchase that is started is never paid, and it makes and holds no signing key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
    // Response codes of the billing API.
    static final int OK = 0;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> details = new LinkedHashMap<String, String>();
    // Owned purchases by token: purchase data and signature.
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    public void addProduct(String productId, String detailsJson) {
        details.put(productId, detailsJson);
    }

    public void addPurchase(String token, String purchaseData, String signature) {
        owned.put(token, new String[] {purchaseData, signature});
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> list = new ArrayList<String>();
        for(String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if(details.containsKey(id)) {
                list.add(details.get(id));
            }
        }
        Bundle result = response(OK);
        result.putStringArrayList("DETAILS_LIST", list);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for(String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle result = response(OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if(!details.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        // The buy screen: nothing here shows or charges, so the purchase stays unpaid.
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
        Bundle result = response(OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", code);
        return result;
    }
}
