/*
 * Prepares Robolectric's phone for code that calls the test server and sends texts. setUp sets the
 * server address property, marks the network as online, installs an SMS service and grants the SMS
 * permission. idleUntil is the shared wait that the tests use: it pumps the main looper until a
 * condition holds.
 */
package com.garnera.roni.motsystem;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/**
 * The phone's part under Robolectric, for the tests and the start example: an online Wi-Fi
 * network, an SMS service, SEND_SMS granted, and the app's server URLs pointed at the stand-in.
 */
final class PhoneHost {

    private PhoneHost() {
    }

    static void setUp(String server) {
        System.setProperty("motsystem.server", server);
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Gives the active network Wi-Fi transport with internet capability, so code that checks
        // connectivity through ConnectivityManager sees the phone as online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Registers an ISms service under "isms" built from a dynamic proxy. asBinder returns a
        // new Binder, methods returning int get 1, methods returning boolean get true, and all
        // others, void included, get null, so SmsManager has a service to call.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return new Binder();
                    if (method.getReturnType() == int.class) return 1;
                    if (method.getReturnType() == boolean.class) return true;
                    return null;
                }));
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Clears any message left from earlier, so a test's null or address check sees only its
        // own sends.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    /** Runs the main looper, where Volley answers, until done or 30 s have passed. */
    static void idleUntil(BooleanSupplier done) {
        // This is 30 s in nanoseconds; nanoTime is not affected by wall-clock changes.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets background threads, such as a network reply, finish before
                // the next idle pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }
}
