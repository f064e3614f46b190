/*
 * Finds a working portal server by walking a chain of resource pools, each turning one kind of
 * address into the next. LocalPool seeds gate addresses, GatePool fetches planb URLs from them,
 * PlanbPool fetches portal URLs from each planb, and PortalPool probes each portal's /status. A
 * pool hands new addresses down to its child through prepareSuccessSingle and, when it has nothing
 * untried left, asks its parent for more, so cached entries are tried before slower fallbacks. The
 * first portal that answers ok is recorded in AioData and persisted. postPortalFetched then starts
 * a second chain that ends in PlanbAppPool to load the remote config, and all network replies
 * arrive on OkHttp callback threads.
 */
package com.calletro.ocvpnaio;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 1.预置portal
 *  1.1.加载缓存portal
 *  1.2.加载元数据
 * 2.预置planB
 * 3.门户获取防屏蔽方案
 * 3.1.通过防屏蔽方案返回结果
 * 3.1.1.通过防屏蔽方案中的梯度获取planB/portal
 */
public class AioDataProxy {

    /**
     * Set by findPortal before any pool is built, because every pool constructor runs init and the
     * init methods read metadata through it; postPortalFetched and PortalPool also pass it on.
     */
    static AioActivity aioActivity;

    /**
     * The chain started by the last findPortal call, kept so that a repeat call can see whether
     * that chain is still busy.
     */
    static PortalPool portalPool;

    AioData aioData;

    /**
     * Middle pool that asks each gate address for a list of planb hosts and turns every host into
     * a full planb URL for its child.
     */
    static class GatePool extends ResourcePool<String, String> {

        /**
         * Template URL built in init from the PlanB metadata; it carries the local placeholder
         * host that actSource replaces for each planb host.
         */
        String metaPlanB;

        @Override
        protected void init() {
            // Runs from the ResourcePool constructor; metaPlanB has no field initializer, so the
            // value set here survives the rest of subclass construction.
            metaPlanB = AioData.getMetaData(aioActivity, "PlanB").replace("http://legacy-host.example/", "http://127.0.0.1:18777/");
        }

        @Override
        protected void actSource(final String jbUrl) {
            // setTimeout only takes effect on a client built after custom(), which this pool does
            // not call, so the request goes through the shared default client.
            AioHttp.AioHttpGet conn = AioHttp.getPrepare().setTimeout(30000).setMaxRetriesAndTimeout(3, 2000);
            logClient(STEP_FETCHBS, jbUrl, "", "");
            conn.getAsync(jbUrl, new AioJsonResponseHandler(new AioJsonResponseHandler.OnSuccessListenerStr() {
                @Override
                public void onSuccess(String res) {
                    // A non-object or malformed body leaves jo null and counts as a failure.
                    JsonObject jo = null;
                    try {
                        jo = new JsonParser().parse(res).getAsJsonObject();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An empty planbs array still counts as success; the child then reads with
                    // nothing new and falls back up the chain.
                    if (jo != null && jo.has("planbs")) {
                        JsonArray planbs = jo.get("planbs").getAsJsonArray();
                        Iterator<JsonElement> it = planbs.iterator();
                        List<String> planBs = new ArrayList<String>();
                        while (it.hasNext()) {
                            JsonElement e = it.next();
                            String planStr = e.getAsString();
                            planBs.add(planStr);
                            prepareSuccessSingle(metaPlanB.replace("http://127.0.0.1:18777/", planStr));
                        }
                        logClient(STEP_FETCHBS_SUCC, jbUrl, "", "planbs:" + planBs);
                        // Called after all URLs are queued, so the child's readSources already
                        // sees them.
                        postPrepareSuccess(jbUrl);
                    } else {
                        logClient(STEP_FETCHBS_FAILURE, jbUrl, "Bad response", "statusCode:998, res:" + res);
                        postPrepareFailure(jbUrl);
                    }
                }
            }, new AioJsonResponseHandler.OnFailtureListener() {
                @Override
                public void onFailure() {
                    logClient(STEP_FETCHBS_FAILURE, jbUrl, "onFailure", "statusCode:998");
                    postPrepareFailure(jbUrl);
                }
            }));
        }
    }

    /**
     * 内置的舞台背后gatePool(从本地接收数据)
     * 
     */
    static class LocalPool extends ResourcePool<String, String> {

        @Override
        protected void init() {
            // Seeds the root of the chain with gate addresses; LocalPool has no parent, so once
            // these are used up readSources stops here.
            sources.addAll(UserBonusUtils.getJbs());
        }

        @Override
        protected void actSource(String t) {
            // Needs no request: the value goes straight into the child's queue, and the success
            // call makes the child read it, all on the calling thread.
            prepareSuccessSingle(t);
            postPrepareSuccess(t);
        }
    }

    /**
     * 开车的portalPool
     * 
     */
    static class PortalPool extends ResourcePool<String, String> {

        @Override
        protected void init() {
            String portalCache = AioApplication.i.getPortalCache();
            // The cached portal is added first so insertion order tries it before the RootInit
            // entry; a null or empty cache adds nothing.
            if (portalCache != null && !portalCache.equals("")) {
                sources.add(portalCache);
            }
            sources.add(AioData.getMetaData(aioActivity, "RootInit"));
        }

        @Override
        protected void actSource(final String challengePortal) {
            // Another portal already won: this returns without either post call, so this source
            // stays marked in flight and nothing more is read from this pool.
            if (AioData.portalDetermined) {
                return;
            }
            logClient(STEP_CHALLENGE_PORTAL, challengePortal, "", "");
            AioHttp.AioHttpGet conn = AioHttp.getPrepare().setTimeout(6000).setMaxRetriesAndTimeout(3, 2000);
            Map<String, String> params = new HashMap<String, String>();
            params.put("challengePortal", challengePortal);
            // The probe sends GET <portal>/status?challengePortal=<portal>; only a body equal to
            // ok, ignoring case, wins.
            conn.getAsync(challengePortal + "/status", params, new AioJsonResponseHandler(new AioJsonResponseHandler.OnSuccessListenerStr() {
                @Override
                public void onSuccess(String res) {
                    // Re-checking portalDetermined here sends a reply that arrives after a winner
                    // was recorded down the failure path.
                    if (res == null || !res.equalsIgnoreCase("ok") || AioData.portalDetermined) {
                        logClient(STEP_CHALLENGE_PORTAL_FAILURE, "", "Bad response", res);
                        postPrepareFailure(challengePortal);
                    } else {
                        AioData.portalDetermined = true;
                        AioData.ROOT_SERVER = challengePortal;
                        // Persisting the winner makes the next PortalPool init try this portal
                        // first.
                        AioApplication.i.persistPortalCache(AioData.ROOT_SERVER);
                        // Starts the findPlanb chain; the postPrepareSuccess call below only
                        // clears the in-flight mark, since PortalPool has no child in findPortal.
                        postPortalFetched();
                        logClient(STEP_CHALLENGE_PORTAL_SUCC, challengePortal, "", "");
                        SpeakLogCenter.finishAndSend(aioActivity, logGroup);
                        postPrepareSuccess(challengePortal);
                        AioData.continuePrepare(aioActivity);
                    }
                }
            }, new AioJsonResponseHandler.OnFailtureListener() {
                @Override
                public void onFailure() {
                    logClient(STEP_CHALLENGE_PORTAL_FAILURE, "", "Http failure", "");
                    postPrepareFailure(challengePortal);
                }
            }));
        }
    }

    /**
     * Runs once a portal is chosen and relies on aioActivity set by findPortal. It fires the
     * follow-up requests, then builds LocalPool <- GatePool <- PlanbAppPool, which ends in
     * PlanbAppPool instead of a portal pool, and starts reading from PlanbAppPool under the
     * findPlanb log group.
     */
    public static void postPortalFetched() {
        // 获得远程的各种json文件
        AioApplication.i.initUserStatus();
        AioAuthService.getPayItems();
        UserBonusUtils.checkBonus(aioActivity);
        ApkUpdateUtils.checkUpdate(aioActivity, null);
        ApkUpdateUtils.checkUpdate(aioActivity, "com.calletro.ocvpnaio.allpay.archie");
        ResourcePool<String, String> planbPool = new PlanbAppPool();
        ResourcePool<String, String> gatePool = new GatePool();
        ResourcePool<String, String> localPool = new LocalPool();
        // setParent returns the pool it is called on, so this sets gate.parent = local and
        // planb.parent = gate, and links each child back.
        planbPool.setParent(gatePool.setParent(localPool));
        planbPool.setLogGroupAndParent("findPlanb");
        planbPool.readSources();
    }

    // 自建应用池
    static class PlanbAppPool extends PlanbPool {

        @Override
        protected void actSource(final String pb) {
            AioHttp.AioHttpGet conn = AioHttp.getPrepare().setTimeout(30000 * 4).setMaxRetriesAndTimeout(3, 2000);
            logClient(STEP_READ_PLANB, pb, "", "");
            conn.getAsync(pb, new AioJsonResponseHandler(new AioJsonResponseHandler.OnSuccessListener() {

                @Override
                public void onSuccess(JSONObject res) {
                    // readRemoteConfig runs inside the try, so an exception from it marks this
                    // planb failed and the next source is read.
                    try {
                        logClient(STEP_READ_PLANB_SUCC, pb, "", "");
                        SpeakLogCenter.finishAndSend(AioApplication.aioActivity, logGroup);
                        AioApplication.i.persistPb(pb);
                        AioApplication.i.readRemoteConfig(res);
                        postPrepareSuccess(pb);
                    } catch (Exception e) {
                        e.printStackTrace();
                        logClient(STEP_READ_PLANB_FAILURE, pb, "onFailure", "");
                        postPrepareFailure(pb);
                    }
                }
            }, new AioJsonResponseHandler.OnFailtureListener() {
                @Override
                public void onFailure() {
                    postPrepareFailure(pb);
                }
            }));
        }
    }

    // 开车的planbPool
    static class PlanbPool extends ResourcePool<String, String> {

        @Override
        protected void init() {
            String pb = AioApplication.i.getPb();
            if (pb != null) {
                sources.add(pb);
            }
            sources.add(AioData.getMetaData(aioActivity, "PlanB"));
        }

        @Override
        protected void actSource(final String pb) {
            AioHttp.AioHttpGet conn = AioHttp.getPrepare().setTimeout(20000).setMaxRetriesAndTimeout(3, 2000);
            logClient(STEP_READ_PLANB, pb, "", "");
            conn.getAsync(pb, new AioJsonResponseHandler(new AioJsonResponseHandler.OnSuccessListener() {

                @Override
                public void onSuccess(JSONObject res) {
                    try {
                        // A missing or non-array portal key throws JSONException, which the catch
                        // turns into a failure; portals queued before a later error stay queued.
                        JSONArray portals = res.getJSONArray("portal");
                        for (int i = 0; i < portals.length(); i++) {
                            String portal = portals.getString(i);
                            prepareSuccessSingle(portal);
                        }
                        logClient(STEP_READ_PLANB_SUCC, portals.toString(), "", "pb:" + pb);
                        // Success first makes the child read the new portals; the planb URL is
                        // persisted afterwards so the next run's init tries it first.
                        postPrepareSuccess(pb);
                        AioApplication.i.persistPb(pb);
                    } catch (Exception e) {
                        logClient(STEP_READ_PLANB_FAILURE, pb, "JSONException", "");
                        e.printStackTrace();
                        postPrepareFailure(pb);
                    }

                }
            }, new AioJsonResponseHandler.OnFailtureListener() {
                @Override
                public void onFailure() {
                    logClient(STEP_READ_PLANB_FAILURE, pb, "onFailure", "");
                    postPrepareFailure(pb);
                }
            }));
        }
    }

    /**
     * One step of the chain, where T is the address kind this pool consumes and C the kind it
     * produces for its child. Each source is taken at most once per pool instance, from the front
     * of sources in insertion order.
     */
    static abstract class ResourcePool<T, C> {
        /**
         * Set by setDoneToParents; once true, readSources does nothing for this pool.
         */
        boolean done = false;
        ResourcePool child;
        ResourcePool<?, T> parent;
        /**
         * Holds a key for every source ever taken: true while its request is outstanding, false
         * once postPrepareSuccess or postPrepareFailure has run.
         */
        Map<T, Boolean> usedSources = new HashMap<T, Boolean>();
        /**
         * Untried sources; the set drops duplicates and keeps insertion order, which decides the
         * order they are tried in.
         */
        LinkedHashSet<T> sources = new LinkedHashSet<T>();
        String logGroup;

        /**
         * init runs before the subclass's own field initializers, so it may only rely on fields
         * declared here or subclass fields without initializers.
         */
        ResourcePool() {
            init();
        }

        protected abstract void init();

        protected abstract void actSource(T t);

        /**
         * True while this pool or any ancestor has a request outstanding; requests of child pools
         * are not counted.
         */
        boolean isRunning() {
            Log.d("isRunning", String.format("this=%s running=%s parent=%s running=%s", this, isSourceRunning(), parent, parent == null ? "" : parent.isRunning()));
            if (isSourceRunning()) {
                return true;
            }
            if (parent != null && parent.isRunning()) {
                return true;
            }
            return false;
        }

        boolean isSourceRunning() {
            for (boolean used : usedSources.values()) {
                if (used) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Moves to the next source before clearing this one's mark, so isRunning never reports
         * idle in between on this thread.
         */
        void postPrepareFailure(T t) {
            readSources();
            usedSources.put(t, false);
        }

        /**
         * Lets the child consume what prepareSuccessSingle queued; a pool without a child just
         * clears the mark.
         */
        void postPrepareSuccess(T t) {
            if (child != null) {
                child.readSources();
            }
            usedSources.put(t, false);
        }

        /**
         * Only the front source is examined: if new, it is marked, removed and acted on;
         * otherwise, or when sources is empty, the parent is asked. Example: an empty portal pool
         * asks the planb pool, which takes its persisted URL; if that is empty too, the gate pool
         * is asked, and a pool with no parent stops.
         */
        void readSources() {
            if (done) {
                return;
            }
            T sourceFirst = null;
            Iterator<T> it = sources.iterator();
            if (it.hasNext()) {
                sourceFirst = it.next();
            }
            if (sourceFirst != null && !usedSources.keySet().contains(sourceFirst)) {
                usedSources.put(sourceFirst, true);
                it.remove();
                actSource(sourceFirst);
            } else {
                if (parent == null) {
                    return;
                }
                parent.readSources();
            }
        }

        /**
         * The raw parameter lets any pools be linked, but prepareSuccessSingle casts the child, so
         * linked types must match; it returns this, not the parent, so chains are built
         * innermost-first.
         */
        ResourcePool<T, C> setParent(ResourcePool parent) {
            this.parent = parent;
            parent.child = this;
            return this;
        }

        /**
         * Marks this pool and every ancestor done and drops their in-flight marks, which also
         * makes isRunning false for them.
         */
        void setDoneToParents() {
            done = true;
            usedSources.clear();
            if (parent != null) {
                parent.setDoneToParents();
            }
        }

        /**
         * Propagates upward only; pools below this one keep their own group.
         */
        ResourcePool<T, C> setLogGroupAndParent(String logGroup) {
            this.logGroup = logGroup;
            if (parent != null) {
                parent.setLogGroupAndParent(logGroup);
            }
            return this;
        }

        void logClient(int step, String target, String reason, String msg) {
            SpeakLogCenter.logPoolStep(logGroup, step, target, reason, msg);
        }

        /**
         * A source already taken is not queued again, so it cannot block the sources behind it.
         */
        void addSource(T t) {
            if (!usedSources.containsKey(t)) {
                sources.add(t);
            }
        }

        /**
         * Requires a child; the unchecked cast assumes that the child consumes C.
         */
        void prepareSuccessSingle(C c) {
            ((ResourcePool<C, ?>) child).addSource(c);
        }
    }

    /**
     * A call made while the previous chain or its ancestors still have requests outstanding does
     * nothing; otherwise a fresh LocalPool <- GatePool <- PlanbPool <- PortalPool chain replaces
     * it.
     */
    public static void findPortal() {
        if (portalPool != null) {
            if (portalPool.isRunning()) {
                return;
            } else {
                portalPool = null;
            }
        }
        // Must come before the pool constructors, whose init methods read it.
        aioActivity = AioApplication.aioActivity;

        portalPool = new PortalPool();
        ResourcePool<String, String> planbPool = new PlanbPool();
        ResourcePool<String, String> gatePool = new GatePool();
        ResourcePool<String, String> localPool = new LocalPool();
        portalPool.setParent(planbPool.setParent(gatePool.setParent(localPool)));
        portalPool.setLogGroupAndParent("findPortal");
        // Starts at the bottom, so the cached and RootInit portals are probed before any planb or
        // gate request is made.
        portalPool.readSources();
    }

    /**
     * Step codes handed to SpeakLogCenter.logPoolStep to tag each pool event.
     */
    static final int STEP_CHALLENGE_PORTAL = 100;
    static final int STEP_CHALLENGE_PORTAL_SUCC = 999;
    static final int STEP_CHALLENGE_PORTAL_FAILURE = 130;

    static final int STEP_GET_PLANB_ADDR = 400;
    static final int STEP_READ_PLANB = 300;
    static final int STEP_READ_PLANB_SUCC = 350;
    static final int STEP_READ_PLANB_FAILURE = 330;
    static final int STEP_PLANB_REGROUP_FINISH = 450;

    static final int STEP_FETCHBS = 500;
    /**
     * Gives 550 and 530, the same +50 and +30 offsets the planb steps use from 300.
     */
    static final int STEP_FETCHBS_SUCC = STEP_FETCHBS + 50;
    static final int STEP_FETCHBS_FAILURE = STEP_FETCHBS + 30;

    static int PORTAL_HASH = 0;

}
