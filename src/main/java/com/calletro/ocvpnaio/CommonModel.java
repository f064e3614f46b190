package com.calletro.ocvpnaio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gson models that EmptyActivity exchanges with the root server, its web page and the local
 * client. Lists and maps start empty, so callers can add to them right away.
 */
public class CommonModel {
    public static final String PAY_ALIPAY = "alipay";
    public static final String PAY_GOOGLE_IAB = "google_iab";

    /** Settings kept in the "CommonPref" data file (Utils.getPref / savePref); the values are the defaults. */
    public static class CommonPref {
        public static final String PING = "ping";
        public static final String SSNG = "ssng";
        public static final String AIONG = "aiong";

        public User user;
        public boolean enableUdp = true;
        public boolean enableHttp = true;
        public boolean enableSsng = true;
        public boolean userAutoGened;
        public boolean stopBenchWhenConnect = true;
        public int socksPort = 10808;
        public int httpPort = 10809;
        public int socksPortSs = 10818;
        public int socksPortTest = 10828;
        public int socksPortTestSs = 10838;
        public int downloadTestSeconds = 10;
        public Object ignoreVersion;
        public long installTs;
    }

    public static class User {
        public String userName;
        public String userPass;
        public String email;
        public boolean autoGened;
    }

    /** What the local client is started with (AioVpnService.startLocalProxy, the "localConnCfg" extra). */
    public static class LocalConnCfg {
        public ShadowSocksServer server;
        public boolean forBench;
        public String protocol;
        public AiongConnCfg aiongConnCfg;
        public ConnExtraToQuicServer connExtra;
        public int socksPort;
        public User user;
        public boolean enableUdp;
        public boolean enableHttp;
        public int httpPort;
        public String deviceId;
    }

    /** The root server's answer to /connaiongcfg, and one entry of /smartconnaiongcfg. */
    public static class AiongConnCfg {
        public int code;
        public String desc;
        public ShadowSocksServer server;
        public boolean udpValid;
        public long connTs;
        public long expireTs;
        public List<AiongConnCfgServerTuple> serverTuples = new ArrayList<>();
        public String downloadTestHostname;
        public String downloadTestFileUrl;
        public boolean isSmartTest;
    }

    public static class AiongConnParam {
        public List<AiongConnCfgServerTuple> serverTuples = new ArrayList<>();
    }

    public static class AiongConnCfgServerTuple {
        public String address;
        public int serverIndex;
        public int port;
        public int quicPort;
    }

    /** A server tuple as the local client reads it (snake case). */
    public static class AiongConnCfgServerTupleClient {
        public String server_host;
        public int server_port;
        public int server_index;
        public int quic_port;
    }

    /** The connection extra handed to the local client. */
    public static class ConnExtraToQuicServer {
        public long conn_ts;
        public String root_server;
        public String node_addr;
        public List<AiongConnCfgServerTupleClient> server_tuples = new ArrayList<>();
        public boolean is_for_speed_test;
        public String speed_test_dst_host;
    }

    /** Measured stats per protocol (PING, AIONG, SSNG), each per server group. */
    public static class ServerStats {
        public Map<String, ServerStatProtocol> protocolStats = new HashMap<>();

        public synchronized ServerStatProtocol ensureProtocol(String protocol) {
            ServerStatProtocol stat = protocolStats.get(protocol);
            if (stat == null) {
                stat = new ServerStatProtocol();
                protocolStats.put(protocol, stat);
            }
            return stat;
        }
    }

    public static class ServerStatProtocol {
        // filled by several ping threads at once
        public ConcurrentHashMap<String, ShadowSocksServer.ServerStat> servers = new ConcurrentHashMap<>();
    }

    public static class ShadowSocksServers {
        public List<ShadowSocksServer> servers = new ArrayList<>();
    }

    public static class BenchServerResult {
        public String groupId;
        public long speedPing;
        public double speedAiong;
        public double speedSsng;
    }

    public static class BenchResult {
        public String userName;
        public String userPass;
        public String clientIp;
        public List<BenchServerResult> serverResults = new ArrayList<>();
    }

    public static class SmartConnParam {
        public String sourceIp;
        public List<BenchServerResult> serverBenches = new ArrayList<>();
    }

    public static class SmartConnAiong {
        public int code;
        public String desc;
        public List<AiongConnCfg> connCfgs = new ArrayList<>();
        public double minSpeedTestBps;
    }

    public static class ClientState {
        public String mKey;
        public Object mValue;
    }

    public static class ClientInfo {
        public String userName;
        public String userPass;
        public String locale;
        public String packageName;
        public long installTs;
        public int versionCode;
    }

    public static class ClientWebCfg {
        public boolean usePayGate;
        public String deviceId;
        public String androidOaid;
        public String appName;
        public String versionCode;
        public String packageName;
    }

    public static class PlatformCfg {
        public String rootUrl;
        public ClientWebCfg clientWebCfg;
    }

    /** The root server's /getAiongInitCfg answer, passed on to the page. */
    public static class ServerInitCfg {
        public int latestVersionCode;
        public String updateUrl;
        public String notice;
    }

    /** The /configAiong answer: res is the Base64 of a ShadowSocksServers JSON. */
    public static class ConfigAiongClient {
        public String res;
    }

    public static class MsgPrompt {
        public String msg;
        public String msgCn;
        public String msgEn;
        public String msgKey;
        public String type;
    }

    /** One command to the page: handleCmdJson({"cmd":..., "obj":...}). */
    public static class ToWebObj {
        public String cmd;
        public Object obj;
    }

    /** The page's forms: login, register, password change, mail, reset mail. */
    public static class WebForm {
        public String userName;
        public String password;
        public String email;
        public String invCode;
        public String newPass;
        public String newPassConfirm;
        public String resetPassMail;
    }

    public static class AppProxyInfo {
        public String packageName;
        public String appName;
    }

    public static class AppProxyInfos {
        public List<AppProxyInfo> apps = new ArrayList<>();
    }

    public static class PerProxySettings {
        public boolean isSystem;
        public List<AndroidRuleProfile> profiles = new ArrayList<>();
        public String currentProfileId;
        public AndroidRuleProfile currentProfile;
        public List<AppProxyInfo> apps = new ArrayList<>();
    }

    /** The merged settings (system and user profiles) shown on the page. */
    public static class PerProxySettingsUI extends PerProxySettings {
    }

    /** A per-app proxy profile: the packages it lists are proxied (white list) or bypassed. */
    public static class AndroidRuleProfile {
        public String id;
        public String titleI18nKey;
        public boolean uneditable;
        public boolean isWhiteListMode;
        public List<String> packageNames = new ArrayList<>();
    }

    public static class AndroidProxyProfileRequest {
        public boolean isSystem;
        public List<String> packageNames = new ArrayList<>();
    }
}
