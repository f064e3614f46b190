package com.calletro.ocvpnaio;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.conn.util.InetAddressUtils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@Deprecated
public class AipVpnService extends VpnService {

    static String BASE;
    static String PRIVATE_VLAN = "26.26.26.%s";
    Config config;

    private void startDnsDaemon() {
        String cmd = BASE + "pdnsd -c " + BASE + "pdnsd.conf";

        Utils.runScript(cmd);
    }


    private void startVpn() throws UnknownHostException {
        Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name));
        builder.setMtu(1500);
        builder.addAddress(String.format(PRIVATE_VLAN, "1"), 24);
        builder.addDnsServer("8.8.8.8");
        String vserver = config.proxy;

        if (InetAddressUtils.isIPv6Address(vserver)) {
            builder.addRoute("0.0.0.0", 0);
        } else {
            if (!config.isGFWList) {
                for (int ip = 1; ip <= 254; ip++) {
                    if (ip == 26)
                        continue;// ip 26 is the private VLAN
                    if (ip == 127)
                        continue;// ip 127 is local loop
                    String address = ip + ".0.0.0";
                    String cidr = address + "/8";
                    org.apache.commons.net.util.SubnetUtils subnetInfo = new org.apache.commons.net.util.SubnetUtils(cidr);
                    if (subnetInfo.getInfo().isInRange(vserver)) {
                        for (int i = 0; i <= 255; i++) {
                            address = ip + "." + i + ".0.0";
                            cidr = address + "/16";
                            subnetInfo = new org.apache.commons.net.util.SubnetUtils(cidr);
                            if (!subnetInfo.getInfo().isInRange(vserver)) {
                                if (InetAddress.getByName(address).isSiteLocalAddress())
                                    continue;
                                builder.addRoute(address, 16);
                            }
                        }
                    } else {
                        if (!InetAddress.getByName(address).isSiteLocalAddress()) {
                            builder.addRoute(address, 8);
                        }
                    }
                }
            }

        }


        builder.addRoute("8.8.0.0", 16);

        // establish() returns null when the VPN permission is not given; the service then stops.
        ParcelFileDescriptor exfd = builder.establish();
        if (exfd == null) {
            stopSelf();
            return;
        }


        String exeCmd;

        exeCmd = String.format(BASE + "tun2socks --netif-ipaddr %s" +
                        " --dnsgw  %s:8153" +
                        " --netif-netmask 255.255.255.0" +
                        " --socks-server-addr 127.0.0.1:%d" +
                        " --tunfd %d" +
                        " --tunmtu %d" +
                        " --loglevel 3" +
                        " --pid %stun2socks.pid",
                String.format(PRIVATE_VLAN, "2"),
                String.format(PRIVATE_VLAN, "1"),
                config.localPort,
                exfd.getFd(),
                1500,
                BASE);
        Utils.runScript(exeCmd);

        Log.d("AioVpnService", "tun2socks cmd:  " + exeCmd);
    }


    public void init() {

        BASE = AioActivity.BIN_PATH;

        Config config = new Config();
        config.proxy = "203.0.113.20";
        config.remotePort = 8388;
        config.localPort = 1080;
        config.sitekey = "PLACEHOLDER_PASSWORD";
        config.encMethod = "aes-128-cfb";

        this.config = config;
    }

    /**
     * Runs the steps in order on the calling thread, so ss-local and pdnsd are started before
     * tun2socks needs them.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        init();
        startShadowsocksDaemon();

        startDnsDaemon();


        try {
            startVpn();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        if (getApplicationInfo().targetSdkVersion < 5) {
            return START_STICKY_COMPATIBILITY;
        }
        return START_STICKY;
    }


    public void startShadowsocksDaemon() {

        String sscmd = BASE + "shadowsocks -b 127.0.0.1 -s \"%s\" -p \"%d\" -l \"%d\" -k \"%s\" -m \"%s\" -f %sshadowsocks.pid";
        sscmd = String.format(sscmd, config.proxy, config.remotePort, config.localPort, config.sitekey, config.encMethod, BASE);

        Utils.runScript(sscmd);

    }

    class Config {
        String proxy;
        int remotePort;
        int localPort;
        String sitekey;
        String encMethod;
        public boolean isGFWList = false;

        public Config() {
        }


    }
}
