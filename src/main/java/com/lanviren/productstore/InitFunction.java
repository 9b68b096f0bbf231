/*
 * Reads the package name and the base64 public key from the two arguments and passes them to the
 * context's init, which binds to the billing service.
 */
package com.lanviren.productstore;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class InitFunction implements FREFunction {
    public static final String TAG = "InitFunction";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        ProductStoreExtensionContext psCtx = (ProductStoreExtensionContext)context;
        String packageName;
        String pubKey64;
        try {
            packageName = args[0].getAsString();
            pubKey64 = args[1].getAsString();
        } catch(Exception e) {
            // Reports argument read failures as an ERROR event and skips init.
            psCtx.postError(e.toString());
            return null;
        }
        psCtx.init(packageName, pubKey64);
        return null;
    }
}
