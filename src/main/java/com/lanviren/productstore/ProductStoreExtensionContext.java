/*
 * Adobe AIR extension context that wraps the Google Play in-app billing service (API version 3,
 * item type inapp) and reports outcomes to ActionScript as status events named by the constants
 * below. init binds to the billing service and dispatches INITIALIZED once it connects. Only then
 * is mService set, and requestProductDetails, getOwnedProducts, purchaseProduct and consumeProduct
 * all dereference it. Purchases run through an activity launched with PURCHASE_REQUEST_CODE. Its
 * result comes back in onActivityResult and is checked against the public key given to init. The
 * function classes returned by getFunctions call into these methods, and reset and dispose release
 * the binding and the listeners.
 */
package com.lanviren.productstore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.android.vending.billing.IInAppBillingService;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductStoreExtensionContext extends FREContext implements ActivityResultCallback, StateChangeCallback {
    public static final String TAG = "ProductStoreExtensionContext";

    // Event types.
    public static final String INITIALIZED = "initialized";
    public static final String REQUEST_DETAILS_SUCCESS = "request_details_success";
    public static final String REQUEST_DETAILS_FAILURE = "request_details_failure";
    public static final String TRANSACTION_SUCCESS = "transaction_success";
    public static final String TRANSACTION_FAILED = "transaction_failed";
    public static final String TRANSACTION_CANCELLED = "transaction_cancelled";
    public static final String GET_OWNED_PRODUCTS_SUCCESS = "get_owned_products_success";
    public static final String GET_OWNED_PRODUCTS_FAILURE = "get_owned_products_failure";
    public static final String CONSUME_SUCCESS = "consume_success";
    public static final String CONSUME_FAILED = "consume_failed";
    public static final String INFO = "info";
    public static final String ERROR = "error";

    /**
     * Request code passed to startIntentSenderForResult in purchaseProduct; onActivityResult
     * handles only results that carry this value.
     */
    public static final int PURCHASE_REQUEST_CODE = 1001001;

    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn = null;
    private String mPackageName = null;
    private String mPubKey64;
    /**
     * Product id of the purchase in progress, used in result events when the returned purchase
     * data gives none.
     */
    private String mLastPurchaseProductId = null;
    private AndroidActivityWrapper mActivityWrapper = null;

    public ProductStoreExtensionContext() {
        // Registers this context for activity results and state changes on the AIR activity
        // wrapper; dispose removes both registrations.
        mActivityWrapper = AndroidActivityWrapper.GetAndroidActivityWrapper();
        mActivityWrapper.addActivityResultListener(this);
        mActivityWrapper.addActivityStateChangeListner(this);
    }

    // Clean up state.
    public void reset() {
        // Unbinds only when a service is connected, then clears the store settings so init can
        // start over.
        if(mService != null) {
            getActivity().unbindService(mServiceConn);
            mService = null;
            mServiceConn = null;
        }
        mPackageName = null;
        mPubKey64 = null;
        mLastPurchaseProductId = null;
    }

    // Initialize the complete store.
    public void init(String packageName, String pubKey64) {
        // Clears earlier state first, so a second init replaces the package name, the key and the
        // connection.
        reset();
        mPackageName = packageName;
        mPubKey64 = pubKey64;
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                postError("Service disconnected.");
                // Store calls made after this point fail until the service connects again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // mService is set only here, so callers must wait for INITIALIZED before using the
                // store functions, which all dereference it.
                mService = IInAppBillingService.Stub.asInterface(service);
                dispatchStatusEventAsync(INFO, "Service connected.");
                dispatchStatusEventAsync(INITIALIZED, "");
            }
        };
        // Explicit intent for the billing service; setPackage restricts binding to
        // com.android.vending.
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        // Binding is attempted only when the package manager resolves a matching service;
        // otherwise an ERROR event is sent and INITIALIZED never arrives.
        if(!getActivity().getPackageManager().queryIntentServices(billingIntent, 0).isEmpty()) {
            getActivity().bindService(billingIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
        else {
            postError("Service unavailable.");
        }
    }

    // Dispose of the context (clean up).
    @Override
    public void dispose() {
        reset();
        // The null check lets dispose run twice; the second call only repeats reset.
        if(mActivityWrapper != null) {
            mActivityWrapper.removeActivityResultListener(this);
            mActivityWrapper.removeActivityStateChangeListner(this);
            mActivityWrapper = null;
        }
    }

    // Return function list.
    @Override
    public Map<String, FREFunction> getFunctions() {
        // The keys are the function names ActionScript passes when calling into the extension, and
        // each maps to a fresh function object.
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("init", new InitFunction());
        functions.put("requestProductDetails", new RequestProductDetailsFunction());
        functions.put("getOwnedProducts", new GetOwnedProductsFunction());
        functions.put("purchaseProduct", new PurchaseProductFunction());
        functions.put("consumeProduct", new ConsumeProductFunction());
        return functions;
    }

    /**
     * Reads RESPONSE_CODE from the result extras and accepts an Integer or a Long, so a Long of 5
     * yields 5. A missing code counts as 0, which the callers treat as success. Any other type
     * throws ProductStoreException.
     */
    int getResponseCodeFromIntent(Intent intent) throws ProductStoreException{
        Object o = intent.getExtras().get("RESPONSE_CODE");
        if(o == null) {
            return 0;
        } else if(o instanceof Integer) {
            return ((Integer)o).intValue();
        } else if(o instanceof Long) {
            return (int) ((Long)o).longValue();
        }
        else {
            throw new ProductStoreException("Unable to retrieve response code");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase flow started by purchaseProduct is handled; other request codes pass
        // through untouched.
        if (requestCode == PURCHASE_REQUEST_CODE)
        {
            if(data == null) {
                // With no result intent there is no purchase data, so the last requested product
                // id is reported.
                postTransactionResult(TRANSACTION_FAILED, mLastPurchaseProductId, "Unable to complete purchase: no data.");
            }
            else {
                int responseCode;
                try {
                    responseCode = getResponseCodeFromIntent(data);
                } catch(ProductStoreException e) {
                    // A response code of an unexpected type ends handling here without any event.
                    return;
                }

                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                String productId = mLastPurchaseProductId;
                // The id inside the purchase JSON takes priority, and optString yields an empty
                // string when the key is missing. Unparsable data keeps the last requested id.
                if(purchaseData != null) {
                    try {
                        JSONObject obj = new JSONObject(purchaseData);
                        productId = obj.optString("productId");
                    } catch(JSONException ee) {
                    }
                }
                // Outcome by case: RESULT_OK with code 0 goes to signature checking, and RESULT_OK
                // with any other code becomes TRANSACTION_FAILED. RESULT_CANCELED becomes
                // TRANSACTION_CANCELLED, and any other result code sends nothing.
                if (resultCode == Activity.RESULT_OK && responseCode == 0)
                {
                    // Success needs both the purchase JSON and its signature; if either is
                    // missing, the purchase is reported as a failure.
                    if(purchaseData == null || dataSignature == null)
                        postTransactionResult(TRANSACTION_FAILED, productId, "Unknown error");
                    else {
                        try {
                            JSONObject o = new JSONObject(purchaseData);

                            // Verification uses the key passed to init, so a wrong key turns every
                            // real purchase into TRANSACTION_FAILED.
                            if(!verifySignature(mPubKey64, purchaseData, dataSignature)) {
                                postTransactionResult(TRANSACTION_FAILED, productId, "Couldn't verify signature.");
                            }
                            else {
                                // The success payload is the whole purchase JSON, re-serialized,
                                // rather than a productId wrapper.
                                dispatchStatusEventAsync(TRANSACTION_SUCCESS, o.toString());
                            }
                        } catch(JSONException ee) {
                            postTransactionResult(TRANSACTION_FAILED, productId, ee.toString());
                        }
                    }
                } else if(resultCode == Activity.RESULT_OK) {
                    postTransactionResult(TRANSACTION_FAILED, productId, "Unknown error");
                } else if(resultCode == Activity.RESULT_CANCELED) {
                    postTransactionResult(TRANSACTION_CANCELLED, productId, "");
                }
            }
        }
    }

    // Check the purchase data signature against the store's public key.
    private boolean verifySignature(String pubKeyBase64, String signedData, String signature) {
        // Decodes the base64 key as an X.509-encoded RSA public key, then checks the base64
        // signature with SHA1withRSA over the bytes of the signed data.
        try {
            byte[] pubKeyBin = Base64.decode(pubKeyBase64, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pk = keyFactory.generatePublic(new X509EncodedKeySpec(pubKeyBin));

            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(pk);

            sig.update(signedData.getBytes());

            if(sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.d(TAG, "ABC Verification succeeded");
                return true;
            }
        } catch (InvalidKeyException ioe) {
        } catch(NoSuchAlgorithmException nsae) {
        } catch(SignatureException se) {
        } catch(InvalidKeySpecException ike) {
        } catch(IllegalArgumentException iae) {
        }
        // Any decoding, key or signature exception falls through to false, as does a signature
        // that does not match.
        Log.d(TAG, "ABC Verification failed");
        return false;
    }

    @Override
    public void onActivityStateChanged(AndroidActivityWrapper.ActivityState state) {
    }

    @Override
    public void onConfigurationChanged(Configuration paramConfiguration) {
    }

    // Post an error.
    public void postError(String error) {
        // Wraps the message as an object with one error field and dispatches it as an ERROR event;
        // if the object cannot be built, nothing is sent.
        JSONObject obj = new JSONObject();
        try {
            obj.put("error", error);
        } catch(JSONException e) {
            return;
        }
        dispatchStatusEventAsync(ERROR, obj.toString());
    }

    // Fetch owned products. This will return an array of JSONObjects.
    public JSONArray getOwnedProducts() throws RemoteException, JSONException, ProductStoreException {
        // Queries version 3 purchases of type inapp; a null continuation token asks for the first
        // page.
        Bundle result = mService.getPurchases(3, mPackageName, "inapp", null);
        int response = result.getInt("RESPONSE_CODE");
        if(response != 0) {
            throw new ProductStoreException("Unable to retrieve purchases.");
        }
        JSONArray ownedProducts = new JSONArray();
        // Pages are read until a response has no INAPP_CONTINUATION_TOKEN, and each later page is
        // fetched with the previous page's token.
        do {
            ArrayList<String> owned = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for(int i = 0; i < owned.size(); ++i){
                String purchaseData = owned.get(i);
                // Signatures pair with purchases by index, so with three purchases and two
                // signatures the third has none and is skipped.
                String signature = (signatures != null && i < signatures.size()) ? signatures.get(i) : null;
                // Only entries whose signature verifies against the init key reach the result, so
                // the array may be shorter than the service's list.
                if(purchaseData == null || signature == null || !verifySignature(mPubKey64, purchaseData, signature)) {
                    Log.d(TAG, "Skipping owned purchase with unverified signature");
                    continue;
                }
                JSONObject obj = new JSONObject(purchaseData);
                ownedProducts.put(obj);
            }
            String contTok = result.getString("INAPP_CONTINUATION_TOKEN");
            if(contTok != null) {
                result = mService.getPurchases(3, mPackageName, "inapp", contTok);
            }
            else {
                result = null;
            }
        } while(result != null);
        return ownedProducts;
    }

    // Return an array of product details for the specified SKUs.
    public JSONArray requestProductDetails(ArrayList<String> skuList) throws RemoteException, JSONException, ProductStoreException {
        Bundle querySkus = new Bundle();
        // The SKUs go under ITEM_ID_LIST. The response's DETAILS_LIST holds one JSON string per
        // product, and each string is parsed into the returned array.
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(3, mPackageName, "inapp", querySkus);
        int response = skuDetails.getInt("RESPONSE_CODE");
        if(response != 0) {
            throw new ProductStoreException("Unable to retrieve product details");
        }
        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        JSONArray productDetails = new JSONArray();
        for (int i = 0; i < responseList.size(); ++i) {
            String thisResponse = responseList.get(i);
            // An unparsable entry throws JSONException out of the method and drops the whole
            // result.
            JSONObject obj = new JSONObject(thisResponse);
            productDetails.put(obj);
        }
        return productDetails;
    }

    // Post the result of a transaction.
    public void postTransactionResult(String status, String productId, String error) {
        // Dispatches a JSON object keyed by productId under the given status; a JSON failure
        // becomes an ERROR event instead.
        JSONObject obj = new JSONObject();
        try {
            obj.put("productId", productId);
            if(error != "")
                obj.put("error", error);
        } catch(Exception e) {
            postError(e.toString());
            return;
        }
        dispatchStatusEventAsync(status, obj.toString());
    }

    // Purchase a product. This will launch a dialog.
    public void purchaseProduct(String productId) throws IntentSender.SendIntentException, RemoteException, ProductStoreException {
        Bundle buyIntent = mService.getBuyIntent(3, mPackageName, productId, "inapp", null);
        int response = buyIntent.getInt("RESPONSE_CODE");
        // A nonzero response does not throw; it becomes a TRANSACTION_FAILED event for this
        // product, and no dialog opens.
        if(response != 0) {
            postTransactionResult(TRANSACTION_FAILED, productId, "Unable to complete purchase: product already owned?");
        }
        else {
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            // Stored before launching, so onActivityResult can name the product when the returned
            // data lacks it.
            mLastPurchaseProductId = productId;
            // Starts the purchase dialog; its result returns through onActivityResult with
            // PURCHASE_REQUEST_CODE.
            getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                    PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
        }
    }

    // Attempt to consume purchase.
    public void consumeProduct(String token) throws RemoteException, ProductStoreException {
        // The token identifies the purchase to consume. Any nonzero response throws, and
        // ConsumeProductFunction reports that as CONSUME_FAILED.
        int response = mService.consumePurchase(3, mPackageName, token);
        if(response != 0) {
            throw new ProductStoreException("Unable to consume purchase");
        }
    }
}
