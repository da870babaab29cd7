package app.melvavik.apexsignal.face.warp51;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Root service running in process :apexroot. It owns the merged data index
 * (feed planes, Bonjour services, HAL devices, the held share), the grant
 * policy gate, and the container log.
 *
 * A client enrolls over a Messenger (MSG_REGISTER with a reply endpoint);
 * only the enrolled client's submissions are merged, and every state change
 * is released to it as one sealed snapshot (MSG_SNAPSHOT) when the egress
 * grant covers what the snapshot carries. Submissions from anyone else are
 * logged as denied and dropped. A client that can no longer be reached is
 * unenrolled.
 */
public class ApexRootService extends Service {

    // ── Messenger protocol: message codes ───────────────────────────────

    /** shell → root: enroll. Bundle{ face: String, catalog: String (JSON array of {slug, label}) }. */
    public static final int MSG_REGISTER = 1;
    /** shell → root: de-enroll. */
    public static final int MSG_UNREGISTER = 2;
    /** shell → root: feed entry. Bundle{ plane, type, id, label, hasStrength(bool), strength(int), seenWall(long) }. */
    public static final int MSG_FEED_PUT = 3;
    /** shell → root: settle. Bundle{ plane, keys: String[] } — keys present; absent ones of the plane are evicted. */
    public static final int MSG_FEED_PRUNE_PLANE = 4;
    /** shell → root: plane state. Bundle{ plane, state: ok|denied|off }. */
    public static final int MSG_FEED_STATE = 5;
    /** shell → root: Bonjour service. Bundle{ name, type, host, port(int), seenWall(long) }. */
    public static final int MSG_BONJOUR_PUT = 6;
    /** shell → root: Bonjour evict. Bundle{ key = type + "|" + name }. */
    public static final int MSG_BONJOUR_REMOVE = 7;
    /** shell → root: settle. Bundle{ type } — drops every service of that type. */
    public static final int MSG_BONJOUR_PRUNE_TYPE = 8;
    /** shell → root: Bonjour availability. Bundle{ on?: bool, off?: bool } — off = NOT ANSWERING. */
    public static final int MSG_BONJOUR_STATE = 9;
    /** shell → root: share ingest (payload held only). Bundle{ json: String }. */
    public static final int MSG_SHARE_PUT = 10;
    /** shell → root: face now holding the window. Bundle{ slug: String }. */
    public static final int MSG_FACE_PUT = 11;
    /** shell → root: HAL device. Bundle{ id, kind, label?, detail?, formats?: String[], known: bool, seenWall(long) }. */
    public static final int MSG_HAL_PUT = 12;
    /** shell → root: HAL device unplugged. Bundle{ key }. */
    public static final int MSG_HAL_REMOVE = 13;
    /** shell → root: HAL availability. Bundle{ off?: bool } — off = NOT ANSWERING. */
    public static final int MSG_HAL_STATE = 14;
    /** root → shell: one sealed root snapshot. */
    public static final int MSG_SNAPSHOT = 100;
    // Snapshot bundle keys: version:long, feed:String, bonjour:String, hal:String, share:String?, root:String.

    // Data classes named by the grants.
    public static final String PII_CONTENT_REF = "content-ref";
    public static final String PII_LOCATION = "location";
    public static final String PII_NETWORK_ID = "network-id";
    public static final String PII_SERVICE_NAME = "service-name";
    public static final String PII_SIGNAL = "signal";
    public static final String PII_USER_CONTENT = "user-content";

    // ── bounds ───────────────────────────────────────────────────────────
    private static final int FEED_MAX_ENTRIES = 2048;
    private static final int BONJOUR_MAX_SERVICES = 512;
    private static final int CATALOG_MAX_ENTRIES = 256;
    private static final long ENTRY_TTL_MS = 120_000L;
    private static final long SEAL_TICK_MS = 1000L;
    private static final int LOG_RING_CAP = 512;
    private static final int LOG_TAIL_LINES = 24;
    private static final long LOG_FILE_CAP = 256 * 1024L;
    private static final String LOG_FILE = "apex-root.log";

    /** The published grants: every ingress submission and the egress
     *  snapshot are decided against these, by flow, class set, and
     *  audience. The only egress flow is the seal to the enrolled face. */
    private static final Grant[] POLICY = new Grant[] {
        // Ingress: submissions arriving from the enrolled client.
        new Grant(true,  "feed-submit",     null,  "signal", "network-id"),
        new Grant(true,  "bonjour-submit",  null,  "service-name", "network-id"),
        new Grant(true,  "share-submit",    null,  "user-content", "content-ref"),
        new Grant(true,  "hal-submit",      null,  "signal", "network-id"),
        // Egress: the root speaks ONLY what these grants cover.
        new Grant(false, "index-snapshot",  "face",
                  "signal", "network-id", "service-name", "user-content", "content-ref"),
    };

    /** One standing grant: to carry `classes` along `flow`, optionally
     *  toward a named `audience`. Default deny everywhere the grants do not
     *  reach. */
    private static final class Grant {
        final boolean ingress;
        final String flow;
        /**
         * Null on every ingress grant; decide never compares it for ingress.
         */
        final String audience;       // egress only
        final Set<String> classes;

        Grant(boolean ingress, String flow, String audience, String... classes) {
            this.ingress = ingress;
            this.flow = flow;
            this.audience = audience;
            this.classes = new HashSet<>();
            for (String c : classes) this.classes.add(c);
        }
    }

    // ── index state ──────────────────────────────────────────────────────
    private final Map<String, JSONObject> feedEntries = new LinkedHashMap<>(); // key plane|scoped-id
    /**
     * A plane sits in at most one of feedDenied and feedOff; submitFeedState keeps that.
     */
    private final TreeSet<String> feedDenied = new TreeSet<>();
    private final TreeSet<String> feedOff = new TreeSet<>();
    private final Map<String, JSONObject> bonjourServices = new LinkedHashMap<>(); // key type|name
    private boolean bonjourOn = false;
    private boolean bonjourOffFlag = false; // Bonjour reported NOT ANSWERING
    private final Map<String, JSONObject> halDevices = new LinkedHashMap<>(); // key = device id
    private boolean halOff = false;         // HAL layer reported NOT ANSWERING
    private String shareJson = null;        // held payload: only the current share is kept
    // The enrolled face's label, shown in the root-status lens when no catalogue is seated.
    private String faceLabel = null;
    // The face catalogue (JSON array of {slug, label}) handed in at enrollment.
    private String catalogJson = null;
    private String activeFace = null;       // slug of the face currently holding the window
    private long indexVersion = 0;
    private boolean dirty = false;

    private Messenger client = null;
    private IBinder clientBinder = null;

    private final ArrayDeque<String> logRing = new ArrayDeque<>();
    // Per-event timestamp with milliseconds and zone for every root log line.
    private final SimpleDateFormat logStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
    // Per-flow allow/deny counts, drained into each SEAL log line. Touched on the main looper only.
    private final Map<String, long[]> gateTallies = new HashMap<>(); // flow → [allow, deny]

    /**
     * Ingestion bound for one field at one boundary point. Input over the
     * bound or of the wrong shape is not truncated: it is refused and
     * summarised into the overflow bucket for its point.
     */
    private static final class IngestSpec {
        final String point, field, shape;
        final int maxChars, maxItems;

        IngestSpec(String point, String field, int maxChars, int maxItems, String shape) {
            this.point = point; this.field = field; this.maxChars = maxChars;
            this.maxItems = maxItems; this.shape = shape;
        }
    }

    /** Per-point summary of refused input — reported in the seal line and
     *  the root-status lens. */
    private static final class OverflowBucket {
        long refused = 0;
        long absorbedChars = 0;        // how much was shown at the door, not held
        String lastKind = "";          // "oversize" | "shape" | "recursive-overflow" | "registry-full"
        String lastField = "";
        void absorb(String kind, String field, long chars) {
            refused++; absorbedChars += chars; lastKind = kind; lastField = field;
        }
    }

    /**
     * Insertion-ordered, so the lens lists points in the order of their first refusal. Buckets are
     * never reset.
     */
    private final Map<String, OverflowBucket> buckets = new LinkedHashMap<>();
    /**
     * Cumulative since the service started; the seal line repeats the running total, not a delta.
     */
    private long totalRefused = 0;

    private OverflowBucket bucketFor(String point) {
        OverflowBucket b = buckets.get(point);
        if (b == null) { b = new OverflowBucket(); buckets.put(point, b); }
        return b;
    }

    private void absorbRefusal(String point, String kind, String field, long size, long bound) {
        bucketFor(point).absorb(kind, field, size);
        totalRefused++;
        rootLog("INGEST REFUSED — point=" + point + " field=" + field + " kind=" + kind +
                " size=" + size + " bound=" + bound + " → overflow bucket"
                + " (absorbed and reported; never merged)");
    }

    // Bounds are measured in chars (String.length()); shapes are checked per kind.
    private static final IngestSpec[] INGEST_SPECS = new IngestSpec[] {
        new IngestSpec("register", "face", 128, 1, "display-text"),
        new IngestSpec("register", "catalog", 65_536, 1, "json"),
        new IngestSpec("register", "slug", 64, 1, "token"),
        new IngestSpec("register", "label", 256, 1, "display-text"),
        new IngestSpec("feed-put", "plane", 16, 1, "token"),
        new IngestSpec("feed-put", "type", 32, 1, "token"),
        new IngestSpec("feed-put", "id", 128, 1, "identifier"),
        new IngestSpec("feed-put", "label", 256, 1, "display-text"),
        new IngestSpec("feed-prune-plane", "plane", 16, 1, "token"),
        new IngestSpec("feed-prune-plane", "keys", 160, 1024, "key"),
        new IngestSpec("feed-state", "plane", 16, 1, "token"),
        new IngestSpec("feed-state", "state", 16, 1, "token"),
        new IngestSpec("bonjour-put", "name", 253, 1, "display-text"),
        new IngestSpec("bonjour-put", "type", 64, 1, "display-text"),
        new IngestSpec("bonjour-put", "host", 255, 1, "display-text"),
        new IngestSpec("bonjour-remove", "key", 320, 1, "display-text"),
        new IngestSpec("bonjour-prune-type", "type", 64, 1, "display-text"),
        new IngestSpec("share-put", "json", 16_384, 1, "json"),
        new IngestSpec("share-put", "text", 8_192, 1, "user-text"),
        new IngestSpec("share-put", "subject", 512, 1, "user-text"),
        new IngestSpec("share-put", "mime", 128, 1, "display-text"),
        new IngestSpec("share-put", "action", 64, 1, "display-text"),
        new IngestSpec("share-put", "streams", 1024, 32, "display-text"),
        new IngestSpec("face-put", "slug", 64, 1, "token"),
        new IngestSpec("hal-put", "id", 128, 1, "identifier"),
        new IngestSpec("hal-put", "kind", 32, 1, "token"),
        new IngestSpec("hal-put", "label", 256, 1, "display-text"),
        new IngestSpec("hal-put", "detail", 512, 1, "display-text"),
        new IngestSpec("hal-put", "formats", 64, 16, "token"),
        new IngestSpec("hal-remove", "key", 128, 1, "identifier"),
    };

    private static IngestSpec specFor(String point, String field) {
        for (IngestSpec s : INGEST_SPECS) {
            if (s.point.equals(point) && s.field.equals(field)) return s;
        }
        return null; // no spec: the field is not bounded
    }

    // Content kinds (display-text, user-text, json) refuse DEL and control
    // characters; user-text and json additionally allow tab, newline and CR.
    // Every other kind is an ASCII grammar: lowercase, digits, '-', '_';
    // identifier and key also allow uppercase, ':' and '.'; key also '|'.
    private static boolean shapeOk(String shape, String v) {
        // Content kinds: DEL is always refused. Below 0x20, only tab, newline and CR pass, and
        // only for user-text and json; display-text refuses them all.
        if ("display-text".equals(shape) || "user-text".equals(shape) || "json".equals(shape)) {
            for (int i = 0; i < v.length(); i++) {
                char c = v.charAt(i);
                if (c == 0x7F) return false;                           // DEL
                if (c < 0x20) {
                    boolean ws = (c == '\t' || c == '\n' || c == '\r');
                    if (!ws || (!"user-text".equals(shape) && !"json".equals(shape)))
                        return false;                                  // surviving controls never pass
                }
            }
            return true;
        }
        // Grammar kinds: "token" is lowercase only, so "wifi" passes and "WiFi" is refused as a
        // shape. An identifier such as "usb:1.0" passes.
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_';
            if (!ok && ("identifier".equals(shape) || "key".equals(shape))) {
                ok = (c >= 'A' && c <= 'Z') || c == ':' || c == '.';
                if (!ok && "key".equals(shape)) ok = (c == '|');
            }
            if (!ok) return false;
        }
        return true;
    }

    // True = refused (absorbed into the bucket); the caller must not merge.
    private boolean refuseString(String point, String field, String v) {
        if (v == null) return false;
        IngestSpec s = specFor(point, field);
        // Specs are found by exact point and field strings; a pair with no row is unbounded, so a
        // misspelled name here or at a call site silently drops the bound.
        if (s == null) return false;
        // Length is in UTF-16 chars. A surrogate pair counts as two, so a 128-char bound admits 64
        // such characters.
        if (v.length() > s.maxChars) {
            absorbRefusal(point, "oversize", field, v.length(), s.maxChars);
            return true;
        }
        if (!shapeOk(s.shape, v)) {
            // Shape refusals report maxChars as the bound even though the size fit; the kind tells
            // the two cases apart.
            absorbRefusal(point, "shape", field, v.length(), s.maxChars);
            return true;
        }
        return false;
    }

    private boolean refuseArray(String point, String field, String[] arr) {
        if (arr == null) return false;
        IngestSpec s = specFor(point, field);
        if (s == null) return false;
        // The item count is checked before any item, and the first bad item refuses the whole
        // array. Null items are skipped, not counted as refusals.
        if (arr.length > s.maxItems) {
            absorbRefusal(point, "oversize", field, arr.length, s.maxItems);
            return true;
        }
        for (String item : arr) {
            if (item == null) continue;
            if (item.length() > s.maxChars) {
                absorbRefusal(point, "oversize", field, item.length(), s.maxChars);
                return true;
            }
            if (!shapeOk(s.shape, item)) {
                absorbRefusal(point, "shape", field, item.length(), s.maxChars);
                return true;
            }
        }
        return false;
    }

    /**
     * Both this handler and IncomingHandler run on the main looper, so index mutations, seals and
     * tallies never run concurrently.
     */
    private final Handler rootHandler = new Handler(Looper.getMainLooper());
    private final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Starts the housekeeping tick, which keeps reposting itself until onDestroy removes it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        rootLog("ROOT UP — Apex controller set seated in process :apexroot; index, policy, and log owned here (container scope §C)");
        rootHandler.postDelayed(housekeeping, SEAL_TICK_MS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        rootHandler.removeCallbacks(housekeeping);
        rootLog("ROOT DOWN — controller set stopping");
        super.onDestroy();
    }

    // ── container log: in-memory ring plus an append-only file, rotated
    //    once it passes LOG_FILE_CAP. A failing file write never throws. ──

    private void rootLog(String event) {
        String line = logStamp.format(new java.util.Date(System.currentTimeMillis())) + " [apex-root] " + event;
        // The ring is read under the same lock when the root-status lens copies its tail.
        synchronized (logRing) {
            logRing.addLast(line);
            while (logRing.size() > LOG_RING_CAP) logRing.removeFirst();
        }
        try {
            File f = new File(getFilesDir(), LOG_FILE);
            // The size check runs before the write, so the file can pass LOG_FILE_CAP by one line.
            // One ".old" generation is kept, which caps disk use near 2 × 256 KiB. If the rename
            // fails the current file is deleted instead.
            if (f.length() > LOG_FILE_CAP) {
                File old = new File(getFilesDir(), LOG_FILE + ".old");
                if (old.exists()) old.delete();
                if (!f.renameTo(old)) f.delete();
            }
            FileOutputStream out = new FileOutputStream(f, true);
            try {
                out.write((line + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // the ring still holds the line
        }
    }

    // ── policy gate: default deny; one decision procedure for every gated
    //    flow; decisions are counted and denials are logged. ─────────────

    private boolean decide(boolean ingress, String flow, String audience, Set<String> classes) {
        for (Grant g : POLICY) {
            if (g.ingress != ingress || !g.flow.equals(flow)) continue;
            // The audience is compared only on egress, and only when the caller names one; a null
            // audience matches any egress grant on the flow.
            if (!ingress && audience != null && !audience.equals(g.audience)) continue;
            // containsAll on an empty set is true, so an empty class set passes any grant whose
            // flow matches. For example, a share with only mime and action offers no classes and
            // is allowed, and so is a seal over an empty index.
            if (g.classes.containsAll(classes)) { tally(flow, true); return true; }
        }
        tally(flow, false);
        rootLog("PE GATE DENY — " + (ingress ? "ingress" : "egress") + " flow=" + flow +
                (audience == null ? "" : " audience=" + audience) + " classes=" + classes
                + " (no grant covers it; default deny)");
        return false;
    }

    private void tally(String flow, boolean allow) {
        long[] t = gateTallies.get(flow);
        if (t == null) { t = new long[2]; gateTallies.put(flow, t); }
        t[allow ? 0 : 1]++;
    }

    // Render-and-reset the per-flow allow/deny counts as one SEAL-line segment.
    // Empty when no decisions were taken since the last seal.
    private String drainTallies() {
        if (gateTallies.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(" gate[");
        boolean first = true;
        for (Map.Entry<String, long[]> kv : gateTallies.entrySet()) {
            if (!first) sb.append(", ");
            first = false;
            sb.append(kv.getKey()).append(" allow×").append(kv.getValue()[0])
              .append(" deny×").append(kv.getValue()[1]);
        }
        sb.append("]");
        // Cleared on every seal, so each SEAL line shows only the decisions taken since the
        // previous seal.
        gateTallies.clear();
        return sb.toString();
    }

    private static Set<String> classesOf(String... classes) {
        Set<String> s = new HashSet<>();
        for (String c : classes) s.add(c);
        return s;
    }

    // ── submissions from the enrolled client, merged into the index;
    //    each store keeps its own discipline (TTL, settle-per-plane,
    //    registry bounds). ───────────────────────────────────────────────

    private void submitFeedPut(Bundle b) {
        if (!decide(true, "feed-submit", null, classesOf("signal", "network-id"))) return;
        String plane = b.getString("plane");
        String id = b.getString("id");
        if (plane == null || id == null) return;
        // Bounds at the front door; an over-contract field is absorbed
        // into its boundary's overflow bucket and never reaches a merge.
        if (refuseString("feed-put", "plane", plane)
                || refuseString("feed-put", "type", b.getString("type"))
                || refuseString("feed-put", "id", id)
                || refuseString("feed-put", "label", b.getString("label"))) return;
        String key = plane + "|" + id;
        // A missing seenWall means now. A supplied seenWall is stored as lastSeen and compared
        // against this device's clock, so a value older than ENTRY_TTL_MS (120 s) is evicted on
        // the next tick.
        long now = b.getLong("seenWall", System.currentTimeMillis());
        // The bound applies only to new keys, so entries already indexed keep updating while the
        // store is full.
        if (!feedEntries.containsKey(key) && feedEntries.size() >= FEED_MAX_ENTRIES) {
            absorbRefusal("feed-put", "registry-full", "entries", feedEntries.size(), FEED_MAX_ENTRIES);
            return;
        }
        JSONObject e = feedEntries.get(key);
        try {
            if (e == null) {
                e = new JSONObject();
                e.put("plane", plane);
                e.put("type", b.getString("type"));
                e.put("id", id);
                e.put("firstSeen", now);
                feedEntries.put(key, e);
            }
            e.put("label", b.getString("label"));
            e.put("strength", b.getBoolean("hasStrength", false) ? b.getInt("strength") : JSONObject.NULL);
            e.put("lastSeen", now);
        } catch (Exception ex) {
        }
        dirty = true;
    }

    private void submitFeedPrunePlane(Bundle b) {
        String plane = b.getString("plane");
        String[] keys = b.getStringArray("keys");
        if (plane == null || keys == null) return;
        if (refuseString("feed-prune-plane", "plane", plane)
                || refuseArray("feed-prune-plane", "keys", keys)) return;
        Set<String> live = new HashSet<>();
        for (String k : keys) live.add(k);
        boolean changed = false;
        for (Iterator<String> it = feedEntries.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            // settle touches the named plane only
            if (key.startsWith(plane + "|") && !live.contains(key)) {
                it.remove();
                changed = true;
            }
        }
        if (changed) dirty = true;
    }

    private void submitFeedState(Bundle b) {
        String plane = b.getString("plane");
        String state = b.getString("state");
        if (plane == null || state == null) return;
        if (refuseString("feed-state", "plane", plane)
                || refuseString("feed-state", "state", state)) return;
        // only ok|denied|off are states; anything else is refused as a shape
        if (!"ok".equals(state) && !"denied".equals(state) && !"off".equals(state)) {
            // The bound 16 mirrors the feed-state.state spec row.
            absorbRefusal("feed-state", "shape", "state", state.length(), 16);
            return;
        }
        boolean changed;
        if ("denied".equals(state)) {
            // Non-short-circuit '|' on purpose: both sets must be updated even when the add
            // already changed something. With '||' a plane moving from off to denied would stay in
            // feedOff and sit in both sets.
            changed = feedDenied.add(plane) | feedOff.remove(plane);
        } else if ("off".equals(state)) {
            changed = feedOff.add(plane) | feedDenied.remove(plane);
        } else {
            changed = feedDenied.remove(plane) | feedOff.remove(plane);
        }
        if (changed) dirty = true;
    }

    private void submitBonjourPut(Bundle b) {
        if (!decide(true, "bonjour-submit", null, classesOf("service-name", "network-id"))) return;
        String name = b.getString("name");
        String type = b.getString("type");
        if (name == null || type == null) return;
        // oversize/misshapen = absorbed, rendered, explicitly NOT merged.
        if (refuseString("bonjour-put", "name", name)
                || refuseString("bonjour-put", "type", type)
                || refuseString("bonjour-put", "host", b.getString("host"))) return;
        // An absent port reads as 0, which is in range; the accepted range is 0 to 65535.
        int port = b.getInt("port", 0);
        if (port < 0 || port > 65535) {
            absorbRefusal("bonjour-put", "shape", "port", port, 65535);
            return;
        }
        // MSG_BONJOUR_REMOVE keys must be built the same way, type then '|' then name.
        String key = type + "|" + name;
        long now = b.getLong("seenWall", System.currentTimeMillis());
        if (!bonjourServices.containsKey(key) && bonjourServices.size() >= BONJOUR_MAX_SERVICES) {
            absorbRefusal("bonjour-put", "registry-full", "services", bonjourServices.size(), BONJOUR_MAX_SERVICES);
            return;
        }
        JSONObject s = bonjourServices.get(key);
        try {
            if (s == null) {
                s = new JSONObject();
                s.put("name", name);
                s.put("type", type);
                s.put("firstSeen", now);
                bonjourServices.put(key, s);
            }
            String host = b.getString("host");
            s.put("host", host == null ? JSONObject.NULL : host);
            s.put("port", port);
            s.put("lastSeen", now);
        } catch (Exception ex) {
            // the rest of a failed put is skipped
        }
        dirty = true;
    }

    private void submitBonjourRemove(Bundle b) {
        String key = b.getString("key");
        if (key == null || refuseString("bonjour-remove", "key", key)) return;
        if (bonjourServices.remove(key) != null) dirty = true;
    }

    private void submitBonjourPruneType(Bundle b) {
        String type = b.getString("type");
        if (type == null) return;
        if (refuseString("bonjour-prune-type", "type", type)) return;
        boolean changed = false;
        for (Iterator<String> it = bonjourServices.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            // The '|' in the prefix keeps type "_http._tcp" from matching a longer type that
            // starts with it.
            if (key.startsWith(type + "|")) {
                it.remove();
                changed = true;
            }
        }
        if (changed) dirty = true;
    }

    private void submitBonjourState(Bundle b) {
        if (b.containsKey("on")) {
            boolean on = b.getBoolean("on");
            if (on != bonjourOn) { bonjourOn = on; dirty = true; }
        }
        if (b.containsKey("off")) {
            boolean off = b.getBoolean("off");
            if (off != bonjourOffFlag) { bonjourOffFlag = off; dirty = true; }
        }
    }

    private void submitFacePut(Bundle b) {
        String slug = b.getString("slug");
        // Resending the current slug returns before any bound check, so it neither logs nor seals.
        if (slug == null || slug.equals(activeFace)) return;
        // bounded like every other intake
        if (refuseString("face-put", "slug", slug)) return;
        activeFace = slug;
        rootLog("FACE ON WINDOW — " + slug);
        dirty = true;
    }

    private void submitHalPut(Bundle b) {
        if (!decide(true, "hal-submit", null, classesOf("signal", "network-id"))) return;
        // Every field of a device packet is re-measured at the door.
        String id = b.getString("id");
        String kind = b.getString("kind");
        if (id == null || kind == null) return;
        String[] hfmts = b.getStringArray("formats");
        if (refuseString("hal-put", "id", id)
                || refuseString("hal-put", "kind", kind)
                || refuseString("hal-put", "label", b.getString("label"))
                || refuseString("hal-put", "detail", b.getString("detail"))
                || refuseArray("hal-put", "formats", hfmts)) return;
        long now = b.getLong("seenWall", System.currentTimeMillis());
        if (!halDevices.containsKey(id) && halDevices.size() >= HAL_MAX_DEVICES) {
            absorbRefusal("hal-put", "registry-full", "devices", halDevices.size(), HAL_MAX_DEVICES);
            return;
        }
        JSONObject d = halDevices.get(id);
        try {
            if (d == null) {
                d = new JSONObject();
                d.put("id", id);
                d.put("firstSeen", now);
                halDevices.put(id, d);
                // Logged only on the first sighting of an id; later puts update the fields
                // quietly.
                rootLog("HAL — device plugged and known: " + id + " kind=" + kind
                        + (b.getBoolean("known", false) ? "" : " (UNKNOWN gear — named, not utilised)"));
            }
            d.put("kind", kind);
            String label = b.getString("label");
            d.put("label", label == null ? JSONObject.NULL : label);
            String detail = b.getString("detail");
            d.put("detail", detail == null ? JSONObject.NULL : detail);
            JSONArray fmts = new JSONArray();
            // Null format items are left out; the array is rebuilt on every put, so formats from
            // an earlier put do not persist.
            if (hfmts != null) for (String f : hfmts) if (f != null) fmts.put(f);
            d.put("formats", fmts);
            // An absent known flag reads as false, which the lens counts as unknown gear.
            d.put("known", b.getBoolean("known", false));
            d.put("lastSeen", now);
        } catch (Exception ex) {
        }
        dirty = true;
    }

    private void submitHalRemove(Bundle b) {
        String key = b.getString("key");
        if (key == null || refuseString("hal-remove", "key", key)) return;
        if (halDevices.remove(key) != null) {
            rootLog("HAL — device unplugged: " + key);
            dirty = true;
        }
    }

    private void submitHalState(Bundle b) {
        if (b.containsKey("off")) {
            boolean off = b.getBoolean("off");
            if (off != halOff) {
                halOff = off; dirty = true;
                rootLog("HAL — slide layer " + (off ? "NOT ANSWERING (named off by the shell)" : "answering"));
            }
        }
    }

    private void submitSharePut(Bundle b) {
        String json = b.getString("json");
        if (json == null) return;
        // The whole payload obeys the character contract before anyone
        // looks inside it.
        if (refuseString("share-put", "json", json)) return;
        JSONObject s;
        try {
            s = new JSONObject(json);
        } catch (Throwable t) {
            // A StackOverflowError from deep nesting is not an Exception, so
            // Throwable is caught and recorded as a recursive overflow.
            absorbRefusal("share-put",
                    (t instanceof StackOverflowError) ? "recursive-overflow" : "shape", "json",
                    json.length(), specFor("share-put", "json").maxChars);
            return;
        }
        // whitelist root keys — one item may not carry ten others
        for (Iterator<String> it = s.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!"action".equals(k) && !"mime".equals(k) && !"text".equals(k)
                    && !"subject".equals(k) && !"streams".equals(k) && !"receivedAt".equals(k)) {
                // The field name is recorded as the offending field, and a bound of 0 marks it as
                // not allowed at all.
                absorbRefusal("share-put", "shape", k, k.length(), 0);
                return;
            }
        }
        // getString/getJSONArray throw on a malformed kept field, which is
        // refused as a shape.
        try {
            if (s.has("text") && refuseString("share-put", "text", s.getString("text"))) return;
            if (s.has("subject") && refuseString("share-put", "subject", s.getString("subject"))) return;
            // A JSON null mime is allowed and skips the check; the other fields must be strings
            // when present.
            if (s.has("mime") && !s.isNull("mime") && refuseString("share-put", "mime", s.getString("mime"))) return;
            if (s.has("action") && refuseString("share-put", "action", s.getString("action"))) return;
            if (s.has("streams")) {
                JSONArray streams = s.getJSONArray("streams");
                IngestSpec spec = specFor("share-put", "streams");
                // The item count is checked before any item is read, matching refuseArray.
                if (streams.length() > spec.maxItems) {
                    absorbRefusal("share-put", "oversize", "streams", streams.length(), spec.maxItems);
                    return;
                }
                for (int i = 0; i < streams.length(); i++) {
                    if (refuseString("share-put", "streams", streams.getString(i))) return;
                }
            }
        } catch (Throwable t) {
            absorbRefusal("share-put", "shape", "json", json.length(), specFor("share-put", "json").maxChars);
            return;
        }
        // The payload may be held only under a grant that covers the
        // classes it offers: text/subject and stream references.
        Set<String> shareClasses = new HashSet<>();
        // Classes come from which keys are present, not from their contents: a present but empty
        // text still counts as user-content.
        if (s.has("text") || s.has("subject")) shareClasses.add("user-content");
        if (s.has("streams")) shareClasses.add("content-ref");
        if (!decide(true, "share-submit", null, shareClasses)) return;
        // The raw submitted string is held as it arrived and replaces any earlier share; only one
        // share is ever kept.
        shareJson = json;
        dirty = true;
        rootLog("SHARE INGRESS — payload held in the index share inbox, classes="
                + shareClasses);
        // sealed now rather than on the next housekeeping tick
        seal();
    }

    // ── housekeeping tick: TTL eviction + dirty drain ────────────────────

    private final Runnable housekeeping = new Runnable() {
        @Override
        public void run() {
            pruneStale();
            pruneBonjour();
            pruneHal();
            if (dirty) seal();
            // Reposted after the work, so ticks are SEAL_TICK_MS apart plus the time a seal takes.
            rootHandler.postDelayed(this, SEAL_TICK_MS);
        }
    };

    private void pruneStale() {
        long cutoff = System.currentTimeMillis() - ENTRY_TTL_MS;
        boolean changed = false;
        for (Iterator<Map.Entry<String, JSONObject>> it = feedEntries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, JSONObject> kv = it.next();
            // wifi entries are not aged out here; they leave only through a plane prune
            if (kv.getKey().startsWith("wifi|")) continue;
            // A missing lastSeen reads as 0, so such an entry is evicted on the first tick.
            if (kv.getValue().optLong("lastSeen", 0) < cutoff) {
                it.remove();
                changed = true;
            }
        }
        if (changed) dirty = true;
    }

    private void pruneBonjour() {
        long cutoff = System.currentTimeMillis() - ENTRY_TTL_MS;
        boolean changed = false;
        for (Iterator<Map.Entry<String, JSONObject>> it = bonjourServices.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, JSONObject> kv = it.next();
            if (kv.getValue().optLong("lastSeen", 0) < cutoff) {
                it.remove();
                changed = true;
            }
        }
        if (changed) dirty = true;
    }

    private static final int HAL_MAX_DEVICES = 64;

    private void pruneHal() {
        long cutoff = System.currentTimeMillis() - ENTRY_TTL_MS;
        boolean changed = false;
        for (Iterator<Map.Entry<String, JSONObject>> it = halDevices.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, JSONObject> kv = it.next();
            if (kv.getValue().optLong("lastSeen", 0) < cutoff) {
                it.remove();
                changed = true;
            }
        }
        if (changed) dirty = true;
    }

    // ── the seal: one snapshot of root state, released to the enrolled
    //    client only if the egress grant covers what it carries ──────────

    private void seal() {
        // Cleared before building, so a direct seal (enrollment, share) also absorbs the pending
        // change and the next tick does not seal again without new input.
        dirty = false;
        // The version advances even when the snapshot is denied or undeliverable, so a client may
        // see gaps between versions it receives.
        indexVersion++;
        String feedJson = buildFeedJson();
        String bonjourJson = buildBonjourJson();
        String halJson = buildHalJson();
        // the data classes the snapshot carries
        Set<String> carried = new HashSet<>();
        // With the current POLICY, every class seal() can add here is covered by the
        // index-snapshot grant, so release is refused only if POLICY or these additions change.
        if (!feedEntries.isEmpty()) {
            carried.add("signal");
            carried.add("network-id");
        }
        if (!bonjourServices.isEmpty()) {
            carried.add("service-name");
            carried.add("network-id");
        }
        if (!halDevices.isEmpty()) {
            carried.add("signal");
            carried.add("network-id");
        }
        // The held share contributes the classes its shape offers; an
        // unparseable one is treated as user content.
        if (shareJson != null) {
            try {
                JSONObject s = new JSONObject(shareJson);
                if (s.has("text") || s.has("subject")) carried.add("user-content");
                if (s.has("streams")) carried.add("content-ref");
            } catch (Exception e) {
                carried.add("user-content");
            }
        }
        boolean release = decide(false, "index-snapshot", "face", carried);
        rootLog("SEAL v" + indexVersion + " feed=" + feedEntries.size() +
                " bonjour=" + bonjourServices.size() +
                " hal=" + halDevices.size() +
                " share=" + (shareJson == null ? 0 : 1) +
                " egress->face " + (release ? "ALLOW" : "DENY") +
                (totalRefused > 0 ? " overflow absorbed×" + totalRefused : "") + drainTallies());
        if (!release || client == null) return;
        Bundle b = new Bundle();
        b.putLong("version", indexVersion);
        b.putString("feed", feedJson);
        b.putString("bonjour", bonjourJson);
        b.putString("hal", halJson);
        if (shareJson != null) b.putString("share", shareJson);
        b.putString("root", buildRootStatusJson());
        Message m = Message.obtain(null, MSG_SNAPSHOT);
        m.setData(b);
        try {
            client.send(m);
        } catch (RemoteException e) {
            // Enrollment cleared; a fresh client re-enrolls and is sealed again.
            client = null;
            clientBinder = null;
            rootLog("CLIENT LOST — sealed snapshot undeliverable; enrollment cleared");
        } catch (RuntimeException e) {
            // Binder may refuse the transaction (e.g. too large); the snapshot
            // is dropped and root state is kept.
            rootLog("SEAL DELIVERY REFUSED — snapshot not deliverable (" + e.getClass().getSimpleName() + "); root state unchanged");
        }
    }

    private String buildFeedJson() {
        try {
            JSONObject root = new JSONObject();
            // The feed section always reports on; per-plane availability is carried by denied and
            // off.
            root.put("on", true);
            JSONArray arr = new JSONArray();
            for (JSONObject e : feedEntries.values()) arr.put(e);
            root.put("entries", arr);
            // TreeSet yields the plane names sorted, so the arrays are stable from one seal to the
            // next.
            if (!feedDenied.isEmpty()) root.put("denied", new JSONArray(feedDenied));
            if (!feedOff.isEmpty()) root.put("off", new JSONArray(feedOff));
            return root.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private String buildHalJson() {
        // `on` = the HAL layer is answering (not off), `devices` = what is plugged right now.
        try {
            JSONObject root = new JSONObject();
            // "on" is the negation of the NOT ANSWERING report, so it is true until the shell
            // reports off.
            root.put("on", !halOff);
            JSONArray arr = new JSONArray();
            for (JSONObject d : halDevices.values()) arr.put(d);
            root.put("devices", arr);
            return root.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private String buildBonjourJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("on", bonjourOn);
            JSONArray arr = new JSONArray();
            for (JSONObject s : bonjourServices.values()) arr.put(s);
            root.put("services", arr);
            if (bonjourOffFlag) {
                JSONArray offArr = new JSONArray();
                offArr.put("bonjour");
                root.put("off", offArr);
            }
            return root.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The root-status lens: faces, feed states, grants, ingest bounds,
     *  overflow buckets and the log tail. */
    private String buildRootStatusJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("service", "apex-root");
            root.put("process", ":apexroot");
            root.put("bound", true);
            root.put("version", indexVersion);
            // the seated catalogue if there is one, else the enrolled face
            JSONArray faces = new JSONArray();
            if (catalogJson != null) {
                try {
                    JSONArray cat = new JSONArray(catalogJson);
                    for (int i = 0; i < cat.length(); i++) {
                        JSONObject e = cat.getJSONObject(i);
                        JSONObject f = new JSONObject();
                        f.put("slug", e.optString("slug"));
                        f.put("label", e.optString("label"));
                        faces.put(f);
                    }
                } catch (Exception ignore) { /* lens shows what parses; never blocks the seal */ }
            } else if (faceLabel != null) {
                JSONObject f = new JSONObject();
                f.put("label", faceLabel);
                faces.put(f);
            }
            root.put("faces", faces);
            root.put("activeFace", activeFace == null ? JSONObject.NULL : activeFace);
            // per-feed state cards
            JSONArray feeds = new JSONArray();
            JSONObject scan = new JSONObject();
            scan.put("id", "scan");
            JSONObject planes = new JSONObject();
            for (String plane : new String[] {"wifi", "ble", "cell", "gnss"}) {
                String state;
                // Precedence: denied over off over live entries over idle. Planes outside these
                // four get no card even when they hold entries.
                if (feedDenied.contains(plane)) state = "denied";
                else if (feedOff.contains(plane)) state = "off";
                else if (hasPlaneEntries(plane)) state = "on";
                else state = "idle";
                planes.put(plane, state);
            }
            scan.put("planes", planes);
            feeds.put(scan);
            JSONObject bonjour = new JSONObject();
            bonjour.put("id", "bonjour");
            bonjour.put("on", bonjourOn);
            bonjour.put("services", bonjourServices.size());
            feeds.put(bonjour);
            JSONObject share = new JSONObject();
            share.put("id", "share");
            share.put("held", shareJson != null);
            feeds.put(share);
            JSONObject hal = new JSONObject();
            hal.put("id", "hal");
            hal.put("on", !halOff);
            hal.put("devices", halDevices.size());
            int known = 0;
            for (JSONObject d : halDevices.values()) if (d.optBoolean("known", false)) known++;
            hal.put("known", known);
            feeds.put(hal);
            root.put("feeds", feeds);
            // the grants, read from the policy the gate enforces
            JSONArray grants = new JSONArray();
            for (Grant g : POLICY) {
                // Example rendering: "egress:index-snapshot->face" and "ingress:feed-submit".
                grants.put((g.ingress ? "ingress:" : "egress:") + g.flow
                        + (g.audience == null ? "" : "->" + g.audience));
            }
            root.put("grants", grants);
            // last LOG_TAIL_LINES lines of the ring
            JSONArray tail = new JSONArray();
            synchronized (logRing) {
                int skip = Math.max(0, logRing.size() - LOG_TAIL_LINES);
                int idx = 0;
                for (String line : logRing) {
                    if (idx++ >= skip) tail.put(line);
                }
            }
            JSONArray ingest = new JSONArray();
            for (IngestSpec s : INGEST_SPECS) {
                // Example rendering: "feed-prune-plane.keys≤160×1024 key"; the item count appears
                // only when more than one item is allowed.
                ingest.put(s.point + "." + s.field + "≤" + s.maxChars +
                        (s.maxItems > 1 ? "×" + s.maxItems : "") + " " + s.shape);
            }
            root.put("ingest", ingest);
            // per-point overflow buckets; empty array = nothing refused
            JSONArray bucketArr = new JSONArray();
            for (Map.Entry<String, OverflowBucket> kv : buckets.entrySet()) {
                JSONObject bj = new JSONObject();
                bj.put("point", kv.getKey());
                bj.put("refused", kv.getValue().refused);
                bj.put("absorbedChars", kv.getValue().absorbedChars);
                bj.put("lastKind", kv.getValue().lastKind);
                bj.put("lastField", kv.getValue().lastField);
                bucketArr.put(bj);
            }
            root.put("buckets", bucketArr);
            root.put("log", tail);
            return root.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private boolean hasPlaneEntries(String plane) {
        for (String key : feedEntries.keySet()) {
            if (key.startsWith(plane + "|")) return true;
        }
        return false;
    }

    // ── inbound messages ─────────────────────────────────────────────────

    private boolean fromClient(Message msg) {
        // The sender is matched by the enrolled reply endpoint's binder, compared by reference; a
        // message without replyTo is never from the client.
        return msg.replyTo != null && clientBinder != null
                && msg.replyTo.getBinder() == clientBinder;
    }

    private class IncomingHandler extends Handler {
        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            switch (msg.what) {
                case MSG_REGISTER: {
                    if (msg.replyTo == null) {
                        // no reply endpoint = no enrollment
                        return;
                    }
                    // A second MSG_REGISTER replaces the current client; the previous one is not
                    // told and receives no further snapshots.
                    client = msg.replyTo;
                    clientBinder = msg.replyTo.getBinder();
                    faceLabel = b == null ? null : b.getString("face");
                    // A refused face label is dropped, but enrollment still goes ahead.
                    if (refuseString("register", "face", faceLabel)) faceLabel = null;
                    catalogJson = b == null ? null : b.getString("catalog");
                    // The whole catalogue is bounded too; refused wholesale
                    // if oversize or misshapen.
                    int catN = -1;
                    // Order matters: the raw string is bounded before it is parsed, so oversize or
                    // control-laden input never reaches the JSON parser.
                    if (catalogJson != null && refuseString("register", "catalog", catalogJson)) catalogJson = null;
                    if (catalogJson != null) {
                        try {
                            JSONArray cat = new JSONArray(catalogJson);
                            if (cat.length() > CATALOG_MAX_ENTRIES) {
                                absorbRefusal("register", "oversize", "catalog", cat.length(), CATALOG_MAX_ENTRIES);
                                catalogJson = null;
                            } else {
                                for (int ci = 0; ci < cat.length(); ci++) {
                                    JSONObject ce = cat.getJSONObject(ci);
                                    // Any one bad slug or label refuses the whole catalogue, and
                                    // the lens then falls back to the enrolled face.
                                    if (refuseString("register", "slug", ce.optString("slug"))
                                            || refuseString("register", "label", ce.optString("label"))) { catalogJson = null; break; }
                                }
                                // catN stays -1 whenever the catalogue is absent or refused, which
                                // leaves the catalogue clause out of the enrollment log line.
                                if (catalogJson != null) catN = cat.length();
                            }
                        } catch (Throwable t) {
                            if (t instanceof StackOverflowError) {
                                absorbRefusal("register", "recursive-overflow", "catalog",
                                        catalogJson.length(), specFor("register", "catalog").maxChars);
                            } else {
                                // An unparseable catalogue falls back to the enrolled face, logged.
                                rootLog("ENROLL — catalogue payload did not parse; registry holds the enrolled face only");
                            }
                            catalogJson = null;
                        }
                    }
                    rootLog("ENROLL — shell client registered"
                            + (faceLabel == null ? "" : " for face \"" + faceLabel + "\"")
                            + (catN >= 0 ? "; face catalogue seated at the root: " + catN + " faces (converged container, scope §D.3)" : "")
                            + "; index, policy, and log answer here from now on");
                    dirty = true;
                    // dirty is set first so the enrollment seal carries a fresh version even if
                    // nothing else changed. The snapshot still goes out only if the egress gate
                    // allows.
                    seal(); // the reply is the sealed root, not a hello
                    break;
                }
                case MSG_UNREGISTER:
                    // An unregister from anyone but the enrolled client is ignored without a log
                    // line.
                    if (fromClient(msg)) {
                        client = null;
                        clientBinder = null;
                        rootLog("UNENROLL — shell client gone; root holds the index");
                    }
                    break;
                default:
                    // Submission and state verbs are accepted only from the
                    // enrolled client; anything else is logged and dropped.
                    if (!fromClient(msg)) {
                        rootLog("PE GATE DENY — submission on verb " + msg.what
                                + " from an unenrolled source; dropped, never merged");
                        break;
                    }
                    if (b == null) return;
                    switch (msg.what) {
                        case MSG_FEED_PUT: submitFeedPut(b); break;
                        case MSG_FEED_PRUNE_PLANE: submitFeedPrunePlane(b); break;
                        case MSG_FEED_STATE: submitFeedState(b); break;
                        case MSG_BONJOUR_PUT: submitBonjourPut(b); break;
                        case MSG_BONJOUR_REMOVE: submitBonjourRemove(b); break;
                        case MSG_BONJOUR_PRUNE_TYPE: submitBonjourPruneType(b); break;
                        case MSG_BONJOUR_STATE: submitBonjourState(b); break;
                        case MSG_SHARE_PUT: submitSharePut(b); break;
                        case MSG_FACE_PUT: submitFacePut(b); break;
                        case MSG_HAL_PUT: submitHalPut(b); break;
                        case MSG_HAL_REMOVE: submitHalRemove(b); break;
                        case MSG_HAL_STATE: submitHalState(b); break;
                        default:
                            rootLog("PE GATE DENY — unknown verb " + msg.what + "; dropped");
                            break;
                    }
            }
        }
    }
}
