/*
 * Consumes a purchase without blocking the caller. call reads a product id and a purchase token,
 * then starts a thread that asks the context to consume the token. The result comes back through a
 * Handler as a CONSUME_SUCCESS or CONSUME_FAILED status event, whose JSON carries productId and,
 * on failure, error.
 */
package com.lanviren.productstore;

import android.os.Handler;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONObject;

public class ConsumeProductFunction implements FREFunction {
    public static final String TAG = "ConsumeProductFunction";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        final ProductStoreExtensionContext ctx  = (ProductStoreExtensionContext)context;
        // The Handler binds to the calling thread's Looper, so events are dispatched on that
        // thread rather than on the worker.
        final Handler handler = new Handler();
        try {
            final String productId = args[0].getAsString();
            final String token = args[1].getAsString();

            (new Thread(new Runnable() {
                public void run() {
                    try {
                        threadFunction(ctx, handler, productId, token);
                    } catch(Exception e) {
                        postFailure(ctx, handler, productId, e.toString());
                    }
                }
            })).start();
        } catch(Exception e) {
            // Argument read failures raise a plain ERROR event, because no product id may be known
            // yet.
            ctx.postError(e.toString());
        }
        return null;
    }

    private void postFailure(final ProductStoreExtensionContext ctx, Handler handler, String productId, String error) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("productId", productId);
            obj.put("error", error);
        } catch(Exception e) {
            // When the payload cannot be built, an ERROR event replaces CONSUME_FAILED.
            ctx.postError(e.toString());
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                ctx.dispatchStatusEventAsync(ProductStoreExtensionContext.CONSUME_FAILED, obj.toString());
            }
        });
    }

    private void postSuccess(final ProductStoreExtensionContext ctx, Handler handler, String productId) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("productId", productId);
        } catch(Exception e) {
            ctx.postError(e.toString());
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                ctx.dispatchStatusEventAsync(ProductStoreExtensionContext.CONSUME_SUCCESS, obj.toString());
            }
        });
    }

    // Thread function for consuming a purchase.
    private void threadFunction(ProductStoreExtensionContext ctx, Handler handler, String productId, String token) {
        // consumeProduct throws ProductStoreException on a nonzero service response, so that case
        // is reported as CONSUME_FAILED with the exception text.
        try {
            ctx.consumeProduct(token);
            postSuccess(ctx, handler, productId);
        } catch(Exception e) {
            postFailure(ctx, handler, productId, e.toString());
        }
    }
}
