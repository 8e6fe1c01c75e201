package com.calvifen.marmitondeals;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.DealsStubServer;

/** Shared test steps: the stub server on the app's base URL, and waiting for Volley's answers. */
public final class NetworkSupport {

    private NetworkSupport() {
    }

    /** Starts the stub deals server on the port of the app's base_url setting. */
    public static DealsStubServer startServer() throws Exception {
        Uri base = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url));
        return DealsStubServer.start(base.getPort());
    }

    /** Runs the main looper (where Volley delivers) until the condition holds; fails after 20 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
