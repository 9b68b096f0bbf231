/*
 * Queries the purchases the user owns on a background thread and reports them through a Handler.
 * GET_OWNED_PRODUCTS_SUCCESS carries the JSON array built by the context's getOwnedProducts.
 * GET_OWNED_PRODUCTS_FAILURE carries an object with an error string.
 */
package com.lanviren.productstore;

import android.os.Handler;
import android.os.RemoteException;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetOwnedProductsFunction implements FREFunction {
    public static final String TAG = "GetOwnedProductsFunction";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        final ProductStoreExtensionContext psCtx = (ProductStoreExtensionContext)context;
        // Created on the calling thread, so the posted runnables dispatch on its Looper and not on
        // the worker thread.
        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            public void run() {
                try {
                    threadFunction(psCtx, handler);
                } catch(Exception e) {
                    postFailure(psCtx, handler, e.toString());
                }
            }
        })).start();

        return null;
    }

    private void postFailure(final ProductStoreExtensionContext ctx, Handler handler, String error) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("error", error);
        } catch(Exception e) {
            // If the error object cannot be built, a plain ERROR event is sent instead.
            ctx.postError(e.toString());
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                ctx.dispatchStatusEventAsync(ProductStoreExtensionContext.GET_OWNED_PRODUCTS_FAILURE, obj.toString());
            }
        });
    }

    private void postSuccess(final ProductStoreExtensionContext ctx, Handler handler, final JSONArray details) {
        handler.post(new Runnable() {
            public void run() {
                // The payload is the serialized array, for example [] when no verified purchases
                // are owned.
                ctx.dispatchStatusEventAsync(ProductStoreExtensionContext.GET_OWNED_PRODUCTS_SUCCESS, details.toString());
            }
        });
    }

    // Thread function for querying owned products.
    private void threadFunction(ProductStoreExtensionContext context, Handler handler) throws RemoteException {
        try {
            // Any service, JSON or ProductStoreException failure, such as a nonzero RESPONSE_CODE,
            // is caught here and becomes GET_OWNED_PRODUCTS_FAILURE.
            JSONArray ownedProd = context.getOwnedProducts();
            postSuccess(context, handler, ownedProd);
        } catch(Exception e) {
            postFailure(context, handler, e.toString());
        }
    }
}
