package com.calletro.ocvpnaio;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends one text as one UDP datagram. AioAuthService.speak may run on the main thread, so the
 * send happens on a thread of its own.
 */
public class SpeakClient {

    static final String TAG = "SpeakClient";

    public static void speak(final String host, final int port, final String text) {
        // Each call starts its own thread, which also does the host lookup. A UDP send gets no
        // reply and is not retried.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // text must not be null, and its UTF-8 bytes must fit in one datagram: at most
                // 65507 bytes over IPv4.
                byte[] data = text.getBytes(StandardCharsets.UTF_8);
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                } catch (IOException e) {
                    Log.e(TAG, "speak to " + host + ":" + port + " failed", e);
                }
            }
        }).start();
    }
}
