/*
 * Extension entry point: createContext returns a new ProductStoreExtensionContext whatever type is
 * asked for, dispose nulls both static fields, and initialize does nothing.
 */
package com.lanviren.productstore;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ProductStoreExtension implements FREExtension {
    public static final String TAG = "ProductStoreExtension";
    public static Context appContext;
    public static FREContext extensionContext;

    @Override
    public FREContext createContext(String contextType) {
        return new ProductStoreExtensionContext();
    }

    @Override
    public void dispose() {
        appContext = null;
        extensionContext = null;
    }

    @Override
    public void initialize() {
    }

}
