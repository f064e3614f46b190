package com.calletro.ocvpnaio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures the servers of the main screen's list on a worker thread: ping and reach rate by TCP
 * connects to address:SPEED_TEST_SERVER_PORT (three per accuracy level, level 0 included), speed by
 * downloading the test file from there with the configured number of threads. The results are
 * stored on the servers, the list is persisted and re-sorted, and the service stops. Stopping it
 * (AioData.loadServers replacing the list) ends the run without storing anything.
 */
public class SpeedTestService extends Service {

    static final String TAG = "SpeedTestService";
    static final int CONNECTS_PER_LEVEL = 3;
    static final int TIMEOUT_MS = 2000;
    static final int DOWNLOAD_MS = 5000;

    /**
     * These defaults hold only until reloadTestCfg, which runs at the start of each run.
     */
    static int threadsNum = 1;
    static int accuLevel = 0;
    static boolean bypassISP = false;
    static boolean antiObstruction = true;

    /**
     * Set false by onDestroy. The worker and the download threads check it between servers,
     * connects and reads.
     */
    volatile boolean running = false;
    Thread worker;

    public static void reloadTestCfg() {
        threadsNum = AioApplication.i.getSpeedTestThreadsNum();
        accuLevel = AioApplication.i.getSpeedTestAccuLevel();
        bypassISP = AioApplication.i.isSpeedTestBypassISP();
        antiObstruction = AioApplication.i.isAntiObstruction();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while this instance lives is ignored. worker is never cleared, so a new
        // run needs a new instance after stopSelf.
        if (worker != null) {
            return START_NOT_STICKY;
        }
        reloadTestCfg();
        final AioActivity.ServerAdapter adapter = AioApplication.aioActivity.adapter;
        // Copied on the main thread before the worker starts. The entries are the adapter's own
        // server objects, so results land on them directly.
        final List<ShadowSocksServer> servers = new ArrayList<ShadowSocksServer>();
        for (int k = 0; k < adapter.getCount(); k++) {
            servers.add(adapter.getItem(k));
        }
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                for (ShadowSocksServer server : servers) {
                    if (!running) {
                        return;
                    }
                    measure(server);
                }
                if (!running) {
                    return;
                }
                AioApplication.i.persistServers(servers);
                adapter.sortByType(AioApplication.i.getLastSortType());
                // Reached only after a full run. A stopped run persists and sorts nothing.
                stopSelf();
            }
        });
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    void measure(ShadowSocksServer server) {
        // Example: accuLevel 0 gives 3 connects and accuLevel 2 gives 9. Each connect may wait
        // TIMEOUT_MS, so at level 0 an unreachable server costs up to 6 s before any download.
        int tries = CONNECTS_PER_LEVEL * (accuLevel + 1);
        int reached = 0;
        long totalNanos = 0;
        // Stopping also ends this loop early with a low count. The check before storing discards
        // such results.
        for (int t = 0; t < tries && running; t++) {
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(server.address, AioData.SPEED_TEST_SERVER_PORT), TIMEOUT_MS);
                totalNanos += System.nanoTime() - start;
                reached++;
            } catch (IOException e) {
                Log.d(TAG, "no connect to " + server.address);
            }
        }
        // A ping of 0 means untested to the list's sort, so a reached server counts at least 1 ms.
        long ping = reached == 0 ? 0 : Math.max(1, totalNanos / reached / 1000000);
        // Rounds down: 2 of 3 reached gives 66. The ping averages only the reached connects: 40 ms
        // and 50 ms give 45.
        int reach = reached * 100 / tries;
        // With anti-obstruction on, a server no connect reached is not downloaded from.
        double speed = reached == 0 && antiObstruction ? 0 : download(server);
        // A stopped run leaves the server as it was: the three values are stored together or not at all.
        if (!running) {
            return;
        }
        server.ping = ping;
        server.reachRatePercentage = reach;
        server.speed = speed;
        Log.d(TAG, server.address + " ping " + ping + " reach " + reach + " speed " + speed);
    }

    /**
     * Bytes per second over all threads, each reading the test file until its end or DOWNLOAD_MS.
     * Bypassing the ISP adds a query that no cache on the way can have answered before.
     */
    double download(ShadowSocksServer server) {
        String url = "http://" + server.address + ":" + AioData.SPEED_TEST_SERVER_PORT
                + AioApplication.i.getTestFilePath();
        if (bypassISP) {
            url += "?nocache=" + System.nanoTime();
        }
        final String testUrl = url;
        // Shared by all threads, so bytes added by concurrent reads are not lost.
        final AtomicLong bytes = new AtomicLong();
        // All threads share this start, so the deadline is DOWNLOAD_MS after it for every thread,
        // not per thread.
        final long start = System.nanoTime();
        List<Thread> threads = new ArrayList<Thread>();
        for (int k = 0; k < threadsNum; k++) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) new URL(testUrl).openConnection();
                        conn.setConnectTimeout(TIMEOUT_MS);
                        conn.setReadTimeout(TIMEOUT_MS);
                        InputStream in = conn.getInputStream();
                        byte[] buf = new byte[8192];
                        int n;
                        // The deadline is checked only between reads, so a stalled read can run up
                        // to TIMEOUT_MS past it.
                        while (running && System.nanoTime() - start < DOWNLOAD_MS * 1000000L
                                && (n = in.read(buf)) > 0) {
                            bytes.addAndGet(n);
                        }
                        in.close();
                    } catch (IOException e) {
                        Log.d(TAG, "download failed " + testUrl);
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            });
            thread.start();
            threads.add(thread);
        }
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag. Any further join then throws at once, so the speed
                // counts only what was read so far.
                Thread.currentThread().interrupt();
            }
        }
        // The elapsed time includes connecting. Example: 10,000,000 bytes in 5 s gives 2,000,000
        // bytes per second. With threadsNum 0 nothing is read and the speed is 0.
        long elapsedNanos = Math.max(1, System.nanoTime() - start);
        return bytes.get() * 1e9 / elapsedNanos;
    }
}
