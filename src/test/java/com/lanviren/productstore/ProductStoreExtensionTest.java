package com.lanviren.productstore;

import static com.lanviren.ExtensionsExample.PUBLIC_KEY;
import static com.lanviren.ExtensionsExample.call;
import static com.lanviren.ExtensionsExample.installBillingService;
import static com.lanviren.ExtensionsExample.load;
import static com.lanviren.ExtensionsExample.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.android.vending.billing.StandInBillingService;
import com.lanviren.ExtensionsExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductStoreExtensionTest {
    private static final String GEMS = "{\"productId\":\"gems\",\"price\":\"$0.99\"}";
    /**
     * Its purchaseToken "tok" matches the token used with addPurchase in the consume test.
     */
    private static final String GEMS_PURCHASE = "{\"productId\":\"gems\",\"purchaseToken\":\"tok\"}";
    /**
     * The request code the extension launches its buy intent with; results under any other code
     * are ignored.
     */
    private static final int PURCHASE = ProductStoreExtensionContext.PURCHASE_REQUEST_CODE;

    private final List<String> events = new ArrayList<String>();
    /**
     * The same shared wrapper the extension listens on, so a result passed to it reaches each
     * context registered there.
     */
    private final AndroidActivityWrapper wrapper = AndroidActivityWrapper.GetAndroidActivityWrapper();
    private final FREExtension extension = new ProductStoreExtension();
    private Activity activity;
    private StandInBillingService service;
    private FREContext context;

    @Before
    public void start() {
        activity = ExtensionsExample.startActivity();
        service = new StandInBillingService(activity);
        service.addProduct("gems", GEMS);
        context = load(extension, events);
    }

    @After
    public void stop() {
        // Disposing the context unbinds the service and stops its result listening before the
        // extension is disposed.
        context.dispose();
        extension.dispose();
    }

    private void init() throws Exception {
        // Installing at init time, not in start, lets a test's replacement service be the one that
        // gets bound.
        installBillingService(activity, service);
        // Waits for the two init events: "info Service connected." and "initialized ".
        call(context, events, 2, "init", string(activity.getPackageName()), string(PUBLIC_KEY));
        events.clear();
    }

    private void result(int requestCode, int resultCode, Intent data) {
        wrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Test
    public void startRegistersTheFunctionsAndDisposeLetsGo() throws Exception {
        assertEquals(new HashSet<String>(Arrays.asList("init", "requestProductDetails", "getOwnedProducts",
                "purchaseProduct", "consumeProduct")), context.getFunctions().keySet());
        init();
        Intent cancelled = new Intent().putExtra("RESPONSE_CODE", 1);
        // One cancelled result gives exactly one event.
        result(PURCHASE, Activity.RESULT_CANCELED, cancelled);
        assertEquals(1, events.size());

        context.dispose();
        // After dispose, the connection made by init has been unbound, and the same result
        // produces no further event.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        result(PURCHASE, Activity.RESULT_CANCELED, cancelled);
        assertEquals(1, events.size());
    }

    @Test
    public void initBindsTheBillingService() throws Exception {
        installBillingService(activity, service);
        call(context, events, 2, "init", string(activity.getPackageName()), string(PUBLIC_KEY));
        assertEquals(Arrays.asList("info Service connected.", "initialized "), events);
    }

    @Test
    public void initReportsAMissingServiceOrArgument() throws Exception {
        // No service is installed, so the bind finds nothing and init reports "Service
        // unavailable.".
        call(context, events, 1, "init", string(activity.getPackageName()), string(PUBLIC_KEY));
        // The missing second argument surfaces as an ArrayIndexOutOfBoundsException, reported in
        // an error event.
        call(context, events, 1, "init", string(activity.getPackageName()));
        assertEquals("error {\"error\":\"Service unavailable.\"}", events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("error {\"error\":\"java.lang.ArrayIndexOutOfBoundsException"));
    }

    @Test
    public void requestProductDetailsAnswersTheKnownIds() throws Exception {
        init();
        call(context, events, 1, "requestProductDetails", new FREArray(string("gems"), string("unknown")));
        assertEquals(Arrays.asList("request_details_success [" + GEMS + "]"), events);
    }

    @Test
    public void requestProductDetailsFailsOnABadElementOrResponse() throws Exception {
        // The override answers every details request with response code 6 and no list.
        service = new StandInBillingService(activity) {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 6);
                return result;
            }
        };
        init();
        // The element 7 is not a string, so getAsString throws IllegalStateException and the
        // request fails before reaching the service.
        call(context, events, 1, "requestProductDetails", new FREArray(string("gems"), new FREObject(7)));
        // With a string-only list the service is reached, but its code 6 answer is reported as a
        // failure.
        call(context, events, 1, "requestProductDetails", new FREArray(string("gems")));
        assertTrue(events.get(0), events.get(0).startsWith("request_details_failure {\"error\":\"java.lang.IllegalStateException"));
        assertTrue(events.get(1), events.get(1).contains("Unable to retrieve product details"));
    }

    @Test
    public void getOwnedProductsAnswersOnlyVerifiedPurchases() throws Exception {
        init();
        call(context, events, 1, "getOwnedProducts");
        // One purchase has a signature and one has none. Neither verifies against the placeholder
        // key, so both calls answer an empty list.
        service.addPurchase("tok", GEMS_PURCHASE, "c2lnbmF0dXJl");
        service.addPurchase("tok2", "{\"productId\":\"gems2\"}", null);
        call(context, events, 1, "getOwnedProducts");
        assertEquals(Arrays.asList("get_owned_products_success []", "get_owned_products_success []"), events);
    }

    @Test
    public void getOwnedProductsFailsBeforeInit() throws Exception {
        // Without init no service is bound, and the resulting NullPointerException is reported as
        // a failure event.
        call(context, events, 1, "getOwnedProducts");
        assertTrue(events.get(0), events.get(0).startsWith("get_owned_products_failure {\"error\":\"java.lang.NullPointerException"));
    }

    @Test
    public void purchaseProductLaunchesTheBuyIntentAndReportsItsResult() throws Exception {
        init();
        // Zero events are expected here; the test reads the launched request's code instead.
        call(context, events, 0, "purchaseProduct", string("gems"));
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        assertEquals(PURCHASE, requestCode);
        result(requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(Arrays.asList("transaction_cancelled {\"productId\":\"gems\"}"), events);
    }

    @Test
    public void purchaseProductFailsOnAnUnknownProductOrMissingArgument() throws Exception {
        init();
        call(context, events, 1, "purchaseProduct", string("unknown"));
        call(context, events, 1, "purchaseProduct");
        assertEquals("transaction_failed {\"productId\":\"unknown\",\"error\":\"Unable to complete purchase: product already owned?\"}",
                events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("error {\"error\":\"java.lang.ArrayIndexOutOfBoundsException"));
    }

    @Test
    public void activityResultBranches() throws Exception {
        init();
        call(context, events, 0, "purchaseProduct", string("gems"));
        Intent signed = new Intent().putExtra("INAPP_PURCHASE_DATA", GEMS_PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "c2ln");
        // Eight results for one launched purchase combine missing or present data, signature and
        // response code. Together they must yield exactly the six events listed below, in order.
        result(PURCHASE, Activity.RESULT_OK, null);
        result(PURCHASE, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", "0"));
        result(PURCHASE, Activity.RESULT_OK, new Intent().putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
        result(PURCHASE, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", GEMS_PURCHASE));
        result(PURCHASE, Activity.RESULT_OK, signed);
        result(PURCHASE, Activity.RESULT_OK, new Intent(signed).putExtra("RESPONSE_CODE", 6));
        result(PURCHASE, Activity.RESULT_CANCELED, new Intent(signed).putExtra("RESPONSE_CODE", 1));
        // A different request code, which the extension is expected to ignore.
        result(PURCHASE + 1, Activity.RESULT_CANCELED, signed);
        assertEquals(Arrays.asList(
                "transaction_failed {\"productId\":\"gems\",\"error\":\"Unable to complete purchase: no data.\"}",
                "transaction_failed {\"productId\":\"gems\",\"error\":\"Unknown error\"}",
                "transaction_failed {\"productId\":\"gems\",\"error\":\"Unknown error\"}",
                "transaction_failed {\"productId\":\"gems\",\"error\":\"Couldn't verify signature.\"}",
                "transaction_failed {\"productId\":\"gems\",\"error\":\"Unknown error\"}",
                "transaction_cancelled {\"productId\":\"gems\"}"), events);
    }

    @Test
    public void responseCodeIsReadAsIntegerOrLongAndDefaultsToZero() throws Exception {
        // The cast works because load returns the extension's own context type.
        ProductStoreExtensionContext store = (ProductStoreExtensionContext) context;
        // An Integer extra is read as is, and a Long (5L) gives 5; with no RESPONSE_CODE extra the
        // code defaults to 0.
        assertEquals(3, store.getResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", 3)));
        assertEquals(5, store.getResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", 5L)));
        assertEquals(0, store.getResponseCodeFromIntent(new Intent().putExtra("INAPP_PURCHASE_DATA", GEMS_PURCHASE)));
    }

    @Test
    public void consumeProductConsumesAnOwnedPurchaseOnce() throws Exception {
        init();
        // Makes "tok" owned so that the first consume has something to remove.
        service.addPurchase("tok", GEMS_PURCHASE, "c2ln");
        call(context, events, 1, "consumeProduct", string("gems"), string("tok"));
        call(context, events, 1, "consumeProduct", string("gems"), string("tok"));
        // A missing token argument gives an error event rather than a consume result.
        call(context, events, 1, "consumeProduct", string("gems"));
        assertEquals("consume_success {\"productId\":\"gems\"}", events.get(0));
        assertEquals("consume_failed {\"productId\":\"gems\",\"error\":\"com.lanviren.productstore.ProductStoreException: Unable to consume purchase\"}",
                events.get(1));
        assertTrue(events.get(2), events.get(2).startsWith("error {\"error\":\"java.lang.ArrayIndexOutOfBoundsException"));
    }
}
