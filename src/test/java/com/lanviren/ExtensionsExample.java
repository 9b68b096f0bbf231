package com.lanviren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInBillingService;
import com.lanviren.crasher.CrasherExtension;
import com.lanviren.productstore.ProductStoreExtension;
import com.lanviren.productstore.ProductStoreExtensionContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the game runtime's part and the device's: loads both extensions, calls each function with
 * arguments it builds and prints every status event. Run it with: mvn test -Dtest=ExtensionsExample
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsExample {
    // The game's Base64 public key would go here; none is made, so no purchase verifies.
    public static final String PUBLIC_KEY = "the-game-public-key";

    /** Starts an Activity and hands it to the runtime's activity wrapper. */
    public static Activity startActivity() {
        // setup() takes the Activity through create, start and resume. The wrapper is a single
        // shared instance, so each call replaces the Activity that every context's getActivity
        // returns.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidActivityWrapper.GetAndroidActivityWrapper().setActivity(activity);
        return activity;
    }

    /** Makes the service the one that the billing bind intent finds and binds. */
    public static void installBillingService(Activity activity, IInAppBillingService.Stub service) {
        // Both registrations below are keyed by this intent, so a bind whose action or package
        // differs is not matched by them.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service);
    }

    /** Loads an extension as the runtime does, and collects its context's events as "code level". */
    public static FREContext load(FREExtension extension, List<String> events) {
        // initialize comes before createContext, in the order the runtime uses.
        extension.initialize();
        FREContext context = extension.createContext("");
        // Replaces the context's default no-op listener. An event with an empty level is still
        // recorded with its space, for example "initialized ".
        context.setStatusEventListener((code, level) -> {
            events.add(code + " " + level);
            System.out.println("event: " + code + " " + level);
        });
        return context;
    }

    /** Calls a function, then idles the main looper until the worker threads' events are in. */
    public static void call(FREContext context, List<String> events, int expected, String name, FREObject... args) throws InterruptedException {
        // The baseline makes expected count only the events this call adds.
        int before = events.size();
        context.getFunctions().get(name).call(context, args);
        // Polls for at most 500 rounds of 10 ms, stopping as soon as before + expected events are
        // in. With expected 0 it exits at once. It never fails on a timeout; a short count shows
        // up in the caller's assertions.
        for(int i = 0; i < 500 && events.size() < before + expected; i++) {
            // Robolectric's main looper runs queued tasks only when idled. Without this step, work
            // posted to the main thread would not run and the loop would simply time out.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Wraps a Java string as the game would pass it; getAsString on the extension side reads it
     * back.
     */
    public static FREObject string(String value) {
        return new FREObject(value);
    }

    @Test
    public void run() throws Exception {
        Activity activity = startActivity();
        StandInBillingService service = new StandInBillingService(activity);
        installBillingService(activity, service);
        service.addProduct("gems_100", "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"100 gems\"}");
        service.addProduct("gems_500", "{\"productId\":\"gems_500\",\"type\":\"inapp\",\"price\":\"$3.99\",\"title\":\"500 gems\"}");

        List<String> events = new ArrayList<String>();
        FREExtension store = new ProductStoreExtension();
        FREContext ctx = load(store, events);
        System.out.println("functions: " + ctx.getFunctions().keySet());

        System.out.println("> init");
        // init reports two events: the service connection and the initialization.
        call(ctx, events, 2, "init", string(activity.getPackageName()), string(PUBLIC_KEY));
        System.out.println("> requestProductDetails [gems_100, gems_500, coins_50]");
        call(ctx, events, 1, "requestProductDetails", new FREArray(string("gems_100"), string("gems_500"), string("coins_50")));
        System.out.println("> getOwnedProducts");
        // Nothing is owned yet, so a single success event with an empty list is expected.
        call(ctx, events, 1, "getOwnedProducts");
        System.out.println("> purchaseProduct gems_100");
        // Zero events are expected, because a purchase reports only once the buy screen's result
        // comes back.
        call(ctx, events, 0, "purchaseProduct", string("gems_100"));
        // The buy screen ends as it does for a purchase nobody paid for: the user cancels.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        System.out.println("buy screen launched with request code " + requestCode + "; the user cancels");
        // The result is delivered through the wrapper as the runtime would deliver it. A response
        // code of 1 is reported as transaction_cancelled.
        AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityResult(requestCode, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1));
        System.out.println("> consumeProduct gems_100 token-1");
        call(ctx, events, 1, "consumeProduct", string("gems_100"), string("token-1"));
        System.out.println("> consumeProduct gems_100 (no token)");
        // With the token argument missing, the store reports an error event rather than throwing
        // to the caller.
        call(ctx, events, 1, "consumeProduct", string("gems_100"));

        FREExtension crasher = new CrasherExtension();
        FREContext crash = load(crasher, events);
        // The crash surfaces as an uncaught exception on another thread. The host handler is saved
        // so that the finally block can put it back.
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            System.out.println("> crash \"Crash requested by the game\"");
            crash.getFunctions().get("crash").call(crash, new FREObject[] {string("Crash requested by the game")});
            // Waits up to about five seconds for the crash thread's exception to reach the
            // collecting handler.
            for(int i = 0; i < 500 && crashes.isEmpty(); i++) {
                Thread.sleep(10);
            }
            System.out.println("uncaught-exception handler got: " + crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }

        System.out.println("> dispose");
        // Each context is disposed before its extension.
        ctx.dispose();
        store.dispose();
        crash.dispose();
        crasher.dispose();
    }
}
