/*
 * Takes a product id string from the first argument and hands it to the context's purchase call;
 * any exception, including a missing argument, is reported through postError instead.
 */
package com.lanviren.productstore;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class PurchaseProductFunction implements FREFunction {

	public static final String TAG = "PurchaseProductFunction"; 
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		ProductStoreExtensionContext ctx = (ProductStoreExtensionContext) context;
		
		try { 
			String productId = args[0].getAsString();
			ctx.purchaseProduct(productId);
		}
		catch (Exception e) {
			ctx.postError(e.toString());
		}
		
		return null;
	}

}
