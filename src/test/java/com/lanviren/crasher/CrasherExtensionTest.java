/*
 * Checks the crash function's two paths. With a string argument, a RuntimeException carrying that
 * message is thrown on a thread other than the caller's. With no arguments, the call itself throws
 * on the calling thread. The first test captures the exception through the default
 * uncaught-exception handler, waits at most five seconds and restores the previous handler.
 */
package com.lanviren.crasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CrasherExtensionTest {
    /**
     * The context is created directly, without initialize or a status listener, since crash
     * reports no events.
     */
    private final FREContext context = new CrasherExtension().createContext("");
    private final FREFunction crash = context.getFunctions().get("crash");

    @Test
    public void crashThrowsTheMessageOnANewThread() throws Exception {
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        CompletableFuture<Thread> crashedThread = new CompletableFuture<Thread>();
        CompletableFuture<Throwable> crashed = new CompletableFuture<Throwable>();
        // The futures let the test thread wait for and read what the crash thread hands over.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            crashedThread.complete(thread);
            crashed.complete(e);
        });
        try {
            crash.call(context, new FREObject[] {new FREObject("game over")});
            Throwable e = crashed.get(5, TimeUnit.SECONDS);
            assertEquals(RuntimeException.class, e.getClass());
            assertEquals("game over", e.getMessage());
            // This proves the exception came from a separate thread, not from the call itself.
            assertNotSame(Thread.currentThread(), crashedThread.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
    }

    @Test
    public void crashWithoutAMessageThrowsOnTheCallingThread() {
        assertThrows(RuntimeException.class, () -> crash.call(context, new FREObject[0]));
    }
}
