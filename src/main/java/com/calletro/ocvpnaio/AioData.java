/*
 * Finds a working portal server, downloads the VPN server configuration from it and fills the
 * activity's server list. init and prepare set the starting portal, and doChallenge asks a
 * portal's /status endpoint; the first "ok" fixes ROOT_SERVER and calls continuePrepare. Each
 * failed challenge falls back to portalPlanB, which reads portal lists from plan-B URLs taken in
 * turn from the saved value, the manifest default and the fetched standby lists. Then
 * fetchServersRemote fetches /config and prepareConfig decodes it on the main thread. All state is
 * held in static fields shared by these callbacks, with portalDetermined as the one-way flag that
 * ends the search.
 */
package com.calletro.ocvpnaio;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AioData {

    /**
     * Log tag for every Log call in this class.
     */
    static final String TAG = "AioData";
    static final String API_BASE = "/ocvpnaio";
    static final String ROOT_API_CFG = "/config";
    /**
     * Portal base URL used for /status and /config. It is replaced by the cached portal, the
     * "RootInit" manifest value or the first portal that answers "ok".
     */
    static String ROOT_SERVER = "http://root.example/ocvpnaiomaster";
    /**
     * Servers last loaded from the network or the cache. It is reassigned as a whole, never
     * changed in place here.
     */
    static List<ShadowSocksServer> servers = new ArrayList<ShadowSocksServer>();
    static List<TapjoyExchangeConfig> exchangeConfigs = new ArrayList<TapjoyExchangeConfig>();
    /**
     * Default of five minutes, overwritten by freeLimitSeconds from the downloaded config.
     */
    static long FREE_LIMIT_MS = 5 * 60 * 1000l;
    /**
     * Default of ten minutes, overwritten by prepareConfig with a value derived from
     * aliveRateSeconds.
     */
    static long ALIVE_RATE_MS = 10 * 60 * 1000l;
    static int SPEED_TEST_SERVER_PORT = 218;
    static String CN_SEED_SVC_PORT = "80";

    /**
     * Set once by the first successful challenge. After that doChallenge returns at once and
     * portalPlanB ignores further portal lists.
     */
    static boolean portalDetermined = false;
    static Gson gson = new Gson();

    // planb
    static int JBS_IDX = 2;
    /**
     * Plan-B URL prefixes fetched by fetchBs, keyed by the standby index they were fetched for.
     */
    static Map<Integer, List<String>> jbsMap = new HashMap<Integer, List<String>>();
    /**
     * Make getPlanB use the persisted plan B and then the manifest plan B at most once each,
     * before it moves to regroupPlanB.
     */
    static boolean pbLocalUsed = false;
    static boolean pbDefaultUsed = false;
    static int chc = 0;
    static String planB = null;
    static int accessCount = 0;
    static String LOG_ID = null;
    static int PRE_GROUP_COUNT = 0;
    static int CHALLENGE_COUNT = 0;
    static Set<String> FAILED_PORTALS = new HashSet<String>();

    /**
     * Step codes passed to logClient so each stage of the portal search can be told apart in the
     * logs.
     */
    static final int STEP_CHALLENGE_PORTAL = 100;
    static final int STEP_FETCHBS = 500;
    static final int STEP_FETCHBS_FAILURE = 530;
    static final int STEP_FETCHBS_SUCC = 550;
    static final int STEP_GET_PLANB_ADDR = 400;
    static final int STEP_TRY_PORTAL_IN_PLANB = 350;
    static final int STEP_PLANB_REGROUP_FINISH = 450;
    static final int STEP_READ_PORTAL_FAILURE = 130;
    static final int STEP_FETCH_PORTAL_IN_PLANB = 300;
    static final int STEP_READ_PLANB_FAILURE = 330;
    static final int STEP_SUCC = 10000;

    /**
     * End of the current three-minute window that limits plan-B requests. It is null until
     * resetAccessNode first runs.
     */
    static Long nextAccessNodeMS;
    /**
     * Speed, ping and reach figures of cached servers, keyed by groupId, so that fresh server data
     * can keep the last measured values.
     */
    static Map<String, ShadowSocksServer> cacheMaps = new HashMap<String, ShadowSocksServer>();


    /**
     * Restores the last working portal so the first requests go to it. A null or empty cache keeps
     * the built-in ROOT_SERVER.
     */
    public static void init(AioActivity aioActivity) {
        String portalCache = AioApplication.i.getPortalCache();
        if (portalCache != null && !portalCache.equals("")) {
            ROOT_SERVER = portalCache;
        }
    }

    /**
     * Starts or restarts the whole sequence. The access window is reset so plan-B requests get a
     * fresh budget of 20, and ROOT_SERVER goes back to the manifest "RootInit" value. If a portal
     * was already found and servers are still missing, only the post-portal step is triggered.
     */
    public static void prepare(AioActivity aioActivity) {
        Log.d(TAG, "start to prepare aiodata");

        PRE_GROUP_COUNT++;
        resetAccessNode();
        ROOT_SERVER = AioData.getMetaData(aioActivity, "RootInit");
        if (!portalDetermined) {
            AioDataProxy.findPortal();
        } else {
            if (!aioActivity.serverFetched) {
                AioDataProxy.postPortalFetched();
            }
        }
    }

    /**
     * Runs after a portal is fixed. The serverFetched guard stops a second /config request once
     * prepareConfig has succeeded.
     */
    public static void continuePrepare(AioActivity aioActivity) {

        Log.d(TAG, "continue to prepare aiodata");

        if (aioActivity.serverFetched) {
            return;
        }

        fetchServersRemote(aioActivity);
    }

    /**
     * Reads a string from the application's manifest meta-data. It returns "" if the package info
     * or its meta-data bundle is missing, and null if the bundle lacks the key, as
     * Bundle.getString does.
     */
    public static String getMetaData(android.content.Context ctx, String key) {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo =
                    ctx.getPackageManager().getApplicationInfo(
                            ctx.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (applicationInfo != null) {
            if (applicationInfo.metaData != null) {
                return applicationInfo.metaData.getString(key);
            }
        }

        return "";
    }

    private static String getPlanB(AioActivity aioActivity) {
        return getPlanB(aioActivity, false);
    }

    /**
     * Picks the next plan-B URL. The first call returns the persisted plan B if one is stored. The
     * next call returns the manifest "PlanB" value, and every later call goes through
     * regroupPlanB. When no persisted value exists, the first call falls through and returns the
     * manifest value straight away.
     */
    private static String getPlanB(AioActivity aioActivity, boolean log) {
        if (!pbLocalUsed) {
            String pba = AioApplication.i.getPb();
            if (pba != null) {
                pbLocalUsed = true;
                return pba;
            }
            if (log) {
                // Only reached when pba is null, so the logged path is null.
                logClient(STEP_GET_PLANB_ADDR, pba, "pbLocal", "");
            }

            pbLocalUsed = true;
        }

        String metaPb = AioData.getMetaData(aioActivity, "PlanB");
        if (!pbDefaultUsed) {
            pbDefaultUsed = true;

            if (log) {
                logClient(STEP_GET_PLANB_ADDR, metaPb, "pbDefault", "");
            }
            return metaPb;
        }

        return regroupPlanB(metaPb, log);
    }

    /**
     * Turns the manifest plan-B URL into one on a standby host, moving through the standby sources
     * in a ring. After one host prefix is rewritten to the canonical one, that canonical prefix is
     * swapped for a random prefix fetched for the current index. With no standby list the URL is
     * returned unchanged.
     */
    private static String regroupPlanB(String metaPb, boolean log) {
        metaPb =
                metaPb.replace("http://planb-old.example/", "http://planb.example/");

        List<String> standbys = UserBonusUtils.getJbs();
        if (standbys.size() == 0) {
            return metaPb;
        }

        List<String> planbs = jbsMap.get(JBS_IDX);
        // The first visit to an index only starts an asynchronous fetch and returns the URL
        // unrewritten. Later visits to that index use the cached list.
        if (planbs == null) {
            fetchBs(standbys.get(JBS_IDX), JBS_IDX, log);
        } else {
            metaPb =
                    metaPb.replace("http://planb.example/",
                            planbs.get(new Random().nextInt(planbs.size())));
        }

        // Advances the index and wraps to 0 after the last entry. For example, with 4 standbys, 3
        // becomes 0 and 1 becomes 2.
        if (JBS_IDX >= standbys.size() - 1) {
            JBS_IDX = 0;
        } else {
            JBS_IDX = JBS_IDX + 1;
        }

        if (log) {
            logClient(STEP_PLANB_REGROUP_FINISH, metaPb, "", "JBS_IDX:" + JBS_IDX);
        }
        return metaPb;
    }

    /**
     * Challenges the current ROOT_SERVER once with a single retry, and uses plan B on failure only
     * while no portal is known.
     */
    private static void prepPortal(AioActivity aioActivity) {

        doChallenge(ROOT_SERVER, aioActivity, 1, !portalDetermined, null);
    }

    /**
     * Requests ROOT_SERVER + "/config" with the resFlag parameter, waiting up to 30 seconds with 3
     * retries 2 seconds apart. No failure listener is set, so a failed request leaves
     * serverFetched false.
     */
    private static void fetchServersRemote(final AioActivity aioActivity) {
        AioHttp.AioHttpGet aioHttpGet = AioHttp.getPrepare();
        aioHttpGet.setTimeout(30 * 1000);
        aioHttpGet.setMaxRetriesAndTimeout(3, 2000);
        Map<String, String> params = new HashMap<String, String>();
        params.put("resFlag", AioApplication.i.getResFlag());
        aioHttpGet.getAsync(ROOT_SERVER + ROOT_API_CFG,
                params, new AioJsonResponseHandler(
                new AioJsonResponseHandler.OnSuccessListener() {
                    @Override
                    public void onSuccess(final JSONObject jsonObject) {
                        // The response may arrive off the UI thread. prepareConfig touches the
                        // adapter and views, so it is posted to the main looper.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                prepareConfig(aioActivity, jsonObject);
                            }
                        });
                    }
                }));
    }

    private static void logClient(int step, String path, String comment, String extra) {
        SpeakLogCenter.logPoolStep("deprecatedLog", step, path, comment, extra);
    }

    /**
     * Asks challengePortal + "/status" whether the portal works. portalPlan decides whether a
     * failure starts plan B. usedPb is the plan-B URL that listed this portal, or null for the
     * root portal.
     */
    private static void doChallenge(final String challengePortal, final AioActivity aioActivity,
            int retries, final boolean portalPlan, final String usedPb) {
        if (portalDetermined) {
            return;
        }
        CHALLENGE_COUNT++;
        logClient(STEP_CHALLENGE_PORTAL, challengePortal, "", "");
        AioHttp.AioHttpGet aioHttpGet = AioHttp.getPrepare();
        aioHttpGet.setTimeout(6 * 1000);
        aioHttpGet.setMaxRetriesAndTimeout(retries, 2000);
        final Map<String, String> params = new HashMap<String, String>();
        params.put("challengePortal", challengePortal);
        aioHttpGet.getAsync(challengePortal + "/status", params,
                new AioJsonResponseHandler(
                        new AioJsonResponseHandler.OnSuccessListenerStr() {
                            @Override
                            public void onSuccess(String status) {
                                // Several challenges can run at once from one portal list, so the
                                // !portalDetermined check lets only the first "ok"
                                // (case-insensitive) take effect.
                                if (status != null && status.equalsIgnoreCase("ok") && !portalDetermined) {
                                    portalDetermined = true;
                                    ROOT_SERVER = challengePortal;
                                    AioApplication.i.persistPortalCache(ROOT_SERVER);
                                    AioApplication.i.initUserStatus();
                                    UserBonusUtils.checkBonus(aioActivity);
                                    ApkUpdateUtils.checkUpdate(aioActivity, null);
                                    ApkUpdateUtils.checkUpdate(aioActivity, "com.calletro.ocvpnaio.allpay.archie");
                                    // Stores the plan-B URL that led to the working portal, so
                                    // that getPlanB tries it first on a later start.
                                    if (usedPb != null) {
                                        planB = usedPb;
                                        AioApplication.i.persistPb(usedPb);
                                    }
                                    AioData.logClient(STEP_SUCC, challengePortal, "",
                                            "pb:" + (usedPb == null ? "" : usedPb));

                                    AioData.continuePrepare(aioActivity);

                                } else {
                                    // Any answer other than "ok" counts as a failure, like an HTTP
                                    // error. Each failure of a plan-enabled challenge starts
                                    // another plan-B round.
                                    if (portalPlan) {
                                        AioData.logClient(STEP_READ_PORTAL_FAILURE, "", "Bad response", status);
                                        portalPlanB(aioActivity, challengePortal);
                                    }
                                }
                            }
                        },
                        new AioJsonResponseHandler.OnFailtureListener() {
                            @Override
                            public void onFailure() {
                                if (portalPlan) {
                                    AioData.logClient(STEP_READ_PORTAL_FAILURE, "", "Http failure", "");
                                    portalPlanB(aioActivity, challengePortal);
                                }
                            }
                        }));
    }

    /**
     * Opens a new three-minute window and clears its request count.
     */
    private static void resetAccessNode() {
        nextAccessNodeMS = System.currentTimeMillis() + 60 * 3 * 1000;
        accessCount = 0;
    }

    /**
     * Counts one plan-B request in the current window and starts a new window when the old one has
     * ended. The count is incremented before the comparison, so calls 1 to 20 pass and call 21
     * returns true.
     */
    private static boolean exceedsThreshold() {
        if (nextAccessNodeMS == null || System.currentTimeMillis() > nextAccessNodeMS) {
            resetAccessNode();
        }

        return ++accessCount > 20;
    }

    /**
     * Fetches the next plan-B URL's JSON and challenges every portal in its "portal" array with 3
     * retries. Failed challenges call back into this method, so the loop is bounded only by
     * exceedsThreshold, which allows 20 rounds per window.
     */
    private static void portalPlanB(final AioActivity aioActivity, String challengePortal) {
        if (exceedsThreshold()) {
            Log.d(TAG, "exceedsThreshold");
            return;
        }

        AioHttp.AioHttpGet aioHttpGet = AioHttp.getPrepare();
        aioHttpGet.setTimeout(20 * 1000);
        aioHttpGet.setMaxRetriesAndTimeout(3, 2000);

        final String pb = getPlanB(aioActivity, true);
        AioData.logClient(STEP_FETCH_PORTAL_IN_PLANB, pb, "", "");

        aioHttpGet.getAsync(pb,
                new AioJsonResponseHandler(
                        new AioJsonResponseHandler.OnSuccessListener() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                try {
                                    JSONArray portals = jsonObject.getJSONArray("portal");

                                    // A portal may have been found while this request was in
                                    // flight, and then the list is ignored.
                                    if (portalDetermined) {
                                        return;
                                    }

                                    for (int i = 0; i < portals.length(); i++) {
                                        String challengePortal = portals.getString(i);
                                        AioData.logClient(STEP_TRY_PORTAL_IN_PLANB, challengePortal,
                                                "", "pb:" + pb);
                                        // The portalPlan flag is read at each call, so portals
                                        // started after a success do not reopen plan B.
                                        doChallenge(challengePortal, aioActivity, 3, !portalDetermined, pb);
                                    }
                                } catch (JSONException e) {
                                    AioData.logClient(STEP_READ_PLANB_FAILURE, pb, "JSONException", "");
                                    e.printStackTrace();
                                }
                            }
                        },
                        new AioJsonResponseHandler.OnFailtureListener() {
                            @Override
                            public void onFailure() {
                                AioData.logClient(STEP_READ_PLANB_FAILURE, pb, "onFailure", "");
                            }
                        }));
    }

    /**
     * Applies a downloaded config. serverFetched is set first so continuePrepare does not start a
     * second fetch while this one is being applied. Missing required keys (servers,
     * freeLimitSeconds, aliveRateSeconds, exchangeConfigs) throw into the outer catch, while the
     * optional keys are guarded by has() and a separate try.
     */
    protected static void prepareConfig(AioActivity aioActivity, JSONObject jsonObject) {
        Log.d(TAG, "prepareConfig: ");
        aioActivity.serverFetched = true;
        try {
            JsonParser parser = new JsonParser();
            String tValue = jsonObject.getString("res");
            // the "res" payload is encoded and has to be decoded before parsing
            JsonObject o = parser.parse(new String(org.apache.commons.net.util.Base64.decodeBase64(tValue), org.apache.commons.io.Charsets.UTF_8)).getAsJsonObject();
            if (o.has("serverRes")) {
                String serverRes = o.get("serverRes").getAsString();
                if (serverRes != null) {
                    AioApplication.i.persistResServer(serverRes);
                }
            }
            // Fresh data is loaded with fromCache false, which copies cached speed and ping values
            // into matching servers before the list is persisted.
            servers = loadServers(aioActivity, o.get("servers").getAsString(), false);
            aioActivity.adapter.resLoaded = false;
            aioActivity.adapter.clear();
            aioActivity.adapter.addAll(servers);

            aioActivity.adapter.sortByType(AioApplication.i.getLastSortType());
            AioApplication.i.persistServers(servers);
            // The later lines can still throw, which resets serverFetched even though the adapter
            // has already been refilled.
            FREE_LIMIT_MS = o.get("freeLimitSeconds").getAsInt() * 1000;
            ALIVE_RATE_MS = o.get("aliveRateSeconds").getAsInt() * 1000;
            // Uses half of the alive rate less two minutes, with one minute as the floor. For
            // example, 600 s gives (600000 - 120000) / 2 = 240000 ms, while 200 s gives 40000 ms,
            // which is raised to 60000 ms.
            ALIVE_RATE_MS = Math.max(1 * 60 * 1000, (ALIVE_RATE_MS - 2 * 60 * 1000) / 2);

            try {
                if (o.has("isRateToPromoApp")) {
                    boolean isRateToPromoApp = o.get("isRateToPromoApp").getAsBoolean();
                    AioApplication.i.persistRateToPromoApp(isRateToPromoApp);
                }
                if (o.has("speedTestServerPort")) {
                    SPEED_TEST_SERVER_PORT = o.get("speedTestServerPort").getAsInt();
                }
                if (o.has("cnSeedSvcPort")) {
                    CN_SEED_SVC_PORT = o.get("cnSeedSvcPort").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Type exchangeConfigsType = new TypeToken<List<TapjoyExchangeConfig>>() {
            }.getType();
            exchangeConfigs =
                    gson.fromJson(o.get("exchangeConfigs").getAsString(), exchangeConfigsType);

            ProgressBarUtil.toReady(aioActivity.progressWheel);
        } catch (Exception e) {
            // not fetched after all, so the next continuePrepare reads the config again
            aioActivity.serverFetched = false;
            e.printStackTrace();
        }
    }

    /**
     * Builds "country - city" for a server. The country name comes first from the resource
     * server's translation for the device locale key, such as "en_US", then from
     * Locale.getDisplayCountry, and finally from the raw country code.
     */
    public static void prepareServerDisplayName(AioActivity aioActivity, ShadowSocksServer server, AioResServer arsp) {
        StringBuilder sb = new StringBuilder();
        String localeString = null;
        try {
            String l = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
            if (arsp != null && arsp.countryValues.containsKey(server.country)) {
                localeString = arsp.countryValues.get(server.country).localeValues.get(l);
            }
            if (localeString == null || localeString.equals("")) {
                // A locale with only a country part lets getDisplayCountry give the country's name
                // in the device language.
                Locale locale = new Locale("unknown", server.country);
                localeString = locale.getDisplayCountry();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        localeString = localeString == null || localeString.equals("") ? server.country : localeString;
        // Ten known city names, matched without regard to case, are replaced with localized string
        // resources, and any other city is shown as sent.
        String c = server.city.equalsIgnoreCase("tokyo")
                ? aioActivity.getString(R.string.city_tokyo)
                : server.city.equalsIgnoreCase("lax")
                ? aioActivity.getString(R.string.city_lax)
                : server.city.equalsIgnoreCase("buffalo")
                ? aioActivity.getString(R.string.city_buffalo)
                : server.city.equalsIgnoreCase("chicago")
                ? aioActivity.getString(R.string.city_chicago)
                : server.city.equalsIgnoreCase("dallas")
                ? aioActivity.getString(R.string.city_dallas)
                : server.city.equalsIgnoreCase("beijing")
                ? aioActivity.getString(R.string.city_beijing)
                : server.city.equalsIgnoreCase("shanghai")
                ? aioActivity.getString(R.string.city_shanghai)
                : server.city.equalsIgnoreCase("fremont")
                ? aioActivity.getString(R.string.city_fremont)
                : server.city.equalsIgnoreCase("seattle")
                ? aioActivity.getString(R.string.city_seattle)
                : server.city.equalsIgnoreCase("singapore")
                ? aioActivity.getString(R.string.city_singapore)
                : server.city;
        sb.append(localeString)
                .append(" - ")
                .append(c);
        server.displayName = sb.toString();
    }

    /**
     * Parses a server list and drops the servers whose on flag is false. In cache mode each kept
     * server is recorded in cacheMaps. In fresh mode the measurements of the cached server with
     * the same groupId are copied into it. Every kept server gets a displayName. If an exception
     * occurs, the list is returned as processed up to that point.
     */
    static List<ShadowSocksServer> loadServers(AioActivity aioActivity, String json, boolean fromCache) {
        Type ls = new TypeToken<List<ShadowSocksServer>>() {
        }.getType();
        List<ShadowSocksServer> servers = gson.fromJson(json, ls);

        AioResServer arsp = aioActivity.getAioApplication().getResServer();

        Log.d(TAG, "loadServers ars " + arsp);

        try {

            if (!fromCache) {
                aioActivity.stopSpeedTestService();
            }

            Iterator<ShadowSocksServer> it = servers.iterator();

            // This call is made only for its effect of filling cacheMaps, and its returned list is
            // ignored.
            if (!fromCache && cacheMaps.isEmpty()) {
                loadServersFromCache(aioActivity);
            }

            while (it != null && it.hasNext()) {
                ShadowSocksServer server = it.next();
                if (!server.on) {
                    it.remove();
                } else {
                    if (fromCache) {
                        cacheMaps.put(server.groupId, server);
                    } else {
                        if (cacheMaps.containsKey(server.groupId)) {
                            ShadowSocksServer s = cacheMaps.get(server.groupId);
                            server.speed = s.speed;
                            server.ping = s.ping;
                            server.reachRatePercentage = s.reachRatePercentage;
                        }
                    }

                    prepareServerDisplayName(aioActivity, server, arsp);
                }
            }
            // The cached measurements are cleared once merged, so the next fresh load reads the
            // persisted cache again.
            if (!fromCache) {
                cacheMaps.clear();
            }
        } catch (Exception e) {
            Log.e(TAG, "loadServers error due to cache or return data");
            e.printStackTrace();
        }

        return servers;
    }

    /**
     * Returns an empty list, not null, when nothing is cached, so callers can call isEmpty on the
     * result.
     */
    public static List<ShadowSocksServer> loadServersFromCache(AioActivity aioActivity) {
        String serversCacheJson = AioApplication.i.getServersCache();
        if (serversCacheJson != null) {
            Log.d(TAG, "load servers cache");
            return loadServers(aioActivity, serversCacheJson, true);
        }
        return new ArrayList<ShadowSocksServer>();
    }

    /**
     * Shows the persisted server list right away, sorted the last way the user chose, before any
     * network data arrives. An empty cache leaves the adapter as it is.
     */
    public static void showCacheServers(AioActivity aioActivity) {
        Log.d(TAG, "showCacheServers start");
        servers = loadServersFromCache(aioActivity);
        if (!servers.isEmpty()) {
            synchronized (servers) {
                aioActivity.adapter.clear();
                aioActivity.adapter.addAll(servers);
                aioActivity.adapter.sortByType(AioApplication.i.getLastSortType());
            }
        }
        Log.d(TAG, "showCacheServers end");
    }

    /**
     * Downloads the "planbs" array from a standby URL and stores it under jbs_idx for regroupPlanB
     * to use on its next visit to that index. A bad or failed response stores nothing, so that
     * index stays unrewritten and is fetched again on its next visit.
     */
    private static void fetchBs(final String url, final int jbs_idx, final boolean log) {
        if (log) {
            logClient(STEP_FETCHBS, url, "", "idx:" + jbs_idx);
        }
        AioHttp.AioHttpGet aioHttpGet = AioHttp.getPrepare();
        aioHttpGet.setTimeout(30 * 1000);
        aioHttpGet.setMaxRetriesAndTimeout(3, 2000);

        aioHttpGet.getAsync(url,
                new AioJsonResponseHandler(
                        new AioJsonResponseHandler.OnSuccessListenerStr() {
                            @Override
                            public void onSuccess(String jsons) {
                                JsonParser parser = new JsonParser();
                                JsonObject root = null;
                                try {
                                    // Parse errors leave root null and are handled below as a bad
                                    // response.
                                    root = parser.parse(jsons).getAsJsonObject();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (root != null && root.has("planbs")) {
                                    JsonArray jbsJson = root.get("planbs").getAsJsonArray();
                                    Iterator<JsonElement> it = jbsJson.iterator();
                                    List<String> planbs = new ArrayList<String>();
                                    while (it.hasNext()) {
                                        planbs.add(it.next().getAsString());
                                    }
                                    jbsMap.put(jbs_idx, planbs);
                                    if (log) {
                                        logClient(STEP_FETCHBS_SUCC, url, "", "planbs:" + planbs);
                                    }
                                } else {
                                    if (log) {
                                        logClient(STEP_FETCHBS_FAILURE, url, "Bad response", "statusCode:" + 200 + ", res:" + jsons);
                                    }
                                }
                            }
                        },
                        new AioJsonResponseHandler.OnFailtureListener() {
                            @Override
                            public void onFailure() {
                                if (log) {
                                    logClient(STEP_FETCHBS_FAILURE, url, "onFailure", "statusCode:" + 998);
                                }
                            }
                        }));
    }

    /**
     * Returns the port suffix for seed-service URLs. Only servers that isServerCn reports get one,
     * and port "80" gives "" because it is the HTTP default. For example, "8080" gives ":8080".
     */
    public static String getSeedSvcPort(String domain) {
        if (AioApplication.i.isServerCn(domain)) {
            return CN_SEED_SVC_PORT.equals("80") ? "" : ":" + CN_SEED_SVC_PORT;
        }
        return "";
    }

    /**
     * Same suffix as getSeedSvcPort, without checking the domain.
     */
    public static String getCnSeedSvcPort() {
        return CN_SEED_SVC_PORT.equals("80") ? "" : ":" + CN_SEED_SVC_PORT;
    }
}
