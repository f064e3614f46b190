package com.calletro.ocvpnaio.stub;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in: a Robolectric shadow of VpnService.Builder, whose String overloads call
 * Android-only InetAddress methods and whose establish() needs the system VPN service. It records
 * the addresses, routes and apps the app asks for (the DNS server it drops) and establish() hands
 * back the read end of a pipe as the "tun" fd, or null, as for an app without the VPN permission,
 * while {@link #refuse} is set.
 * Register it with @Config(shadows = ShadowVpnServiceBuilder.class); {@link #latest} is the
 * builder most recently used.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static ShadowVpnServiceBuilder latest;
    public static boolean refuse;

    @RealObject
    private VpnService.Builder realObject;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    /** Both ends of the pipe establish() made ([0] went to the app); null before establish(). */
    public ParcelFileDescriptor[] tunPipe;

    private VpnService.Builder used() {
        latest = this;
        return realObject;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return used();
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return used();
    }

    /**
     * Drops the address; Android adds it as a DNS server and rejects an invalid one.
     */
    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return used();
    }

    /**
     * Android throws for an uninstalled package or after addDisallowedApplication; this stub does
     * not.
     */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApplications.add(packageName);
        return used();
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return used();
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        used();
        if (refuse) {
            return null;
        }
        tunPipe = ParcelFileDescriptor.createPipe();
        return tunPipe[0];
    }
}
