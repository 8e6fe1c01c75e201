package com.calvifen.marmitondeals;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.calvifen.common.request.VolleyManager;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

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

    /** Stops it, first cancelling the requests still queued, so that no answer reaches a later test. */
    public static void stopServer(DealsStubServer server) {
        VolleyManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> true);
        server.stop();
    }

    /** Starts it over a copy of its data file that edit changes. */
    public static DealsStubServer startServer(UnaryOperator<String> edit) throws Exception {
        Path data = Files.createTempFile("deals", ".json");
        data.toFile().deleteOnExit();
        Files.writeString(data, edit.apply(Files.readString(Paths.get("stubs/data/deals.json"))));
        System.setProperty("stub.data", data.toString());
        try {
            return startServer();
        } finally {
            System.clearProperty("stub.data");
        }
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
