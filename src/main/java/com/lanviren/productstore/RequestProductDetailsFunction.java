/*
 * Collects product ids from an ActionScript array, fetches their details on a new background
 * thread, and reports the outcome as a status event: the JSON details array on success, or a JSON
 * object holding an error string on failure. Events are posted through a Handler made on the
 * calling thread, so dispatch happens back on that thread rather than on the worker.
 */
package com.lanviren.productstore;

import android.os.Handler;
import android.os.RemoteException;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestProductDetailsFunction implements FREFunction {

	public static final String TAG = "RequestProductDetails"; 
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		final ProductStoreExtensionContext psCtx = (ProductStoreExtensionContext) context;
		final ArrayList<String> productIds = new ArrayList<String>();
		// Created before the thread starts so that it binds to the calling thread's Looper.
		final Handler handler = new Handler();
		
		try {
			FREArray skus = (FREArray) args[0];
			for (int i = 0; i < skus.getLength(); i++) {
				FREObject sku = skus.getObjectAt(i);
				productIds.add(sku.getAsString());
			}
		}
		catch (Exception e) {
			// A single unconvertible element aborts the whole request, and no thread is started.
			postFailure(psCtx, handler, e.toString());
			return null;
		}
		
		new Thread(new Runnable() {
			@Override public void run() {
				try {
					threadFunction(psCtx, handler, productIds);
				}
				catch (Exception e) {
					postFailure(psCtx, handler, e.toString());
				}
			}
		}).start();
		
		return null;
	}
	
	
	private void postFailure(final ProductStoreExtensionContext ctx, Handler handler, final String error) {
		final JSONObject obj = new JSONObject();
		try {
			obj.put("error", error);
		} catch (Exception e) {
			// If even the error object cannot be built, the message goes out through postError and
			// no failure event is dispatched.
			ctx.postError(e.toString());
			return;
		}
		
		handler.post(new Runnable() {
			@Override public void run() {
				ctx.dispatchStatusEventAsync(ProductStoreExtensionContext.REQUEST_DETAILS_FAILURE, obj.toString());
			}
		});
	}
	
	private void postSuccess(final ProductStoreExtensionContext ctx, Handler handler, final JSONArray details) {
		handler.post(new Runnable() {
			@Override public void run() {
				ctx.dispatchStatusEventAsync(ProductStoreExtensionContext.REQUEST_DETAILS_SUCCESS, details.toString());
			}
		});
	}
	
	private void threadFunction(ProductStoreExtensionContext context, Handler handler, ArrayList<String> productIds) throws RemoteException {
		
		try {
			JSONArray details = context.requestProductDetails(productIds);
			postSuccess(context, handler, details);
		}
		catch (Exception e) {
			postFailure(context, handler, e.toString());
		}
		
	}
	
}
