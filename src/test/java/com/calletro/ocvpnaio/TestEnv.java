package com.calletro.ocvpnaio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calletro.ocvpnaio.stub.StubServer;

import java.util.concurrent.Callable;

/** Test helpers: the stand-in server, a fresh process state, and waiting on the app's HTTP threads. */
public class TestEnv {

    /** Starts the stand-in server on the manifest's port and forgets the process-wide state of the last test. */
    public static StubServer start() throws Exception {
        reset();
        return StubServer.start(StubServer.PORT);
    }

    /**
     * Add any new static state of the app here, or it leaks from one test into the next.
     */
    public static void reset() {
        AioApplication.i = null;
        AioApplication.aioActivity = null;
        AioApplication.accountActivity = null;
        AioApplication.login = false;
        AioApplication.userName = null;
        AioApplication.userPwd = null;
        AioApplication.expireMs = null;
        AioApplication.points = 0;
        AioApplication.userType = 0;
        AioApplication.bonusCode = null;
        AioData.portalDetermined = false;
        AioData.servers.clear();
        AioDataProxy.portalPool = null;
        AioActivity.server = null;
    }

    /** Runs the main looper until the condition holds; the app's HTTP answers arrive on other threads. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks the HTTP threads posted to the main thread, so the condition sees
            // their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Polled every 50 ms, so at most about 400 checks before the 20 s deadline.
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in 20 s");
    }
}
