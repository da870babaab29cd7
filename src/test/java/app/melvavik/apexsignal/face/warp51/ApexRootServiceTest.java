/*
 * Tests ApexRootService under Robolectric. Each test gets a freshly created and bound service and
 * an enrolled shell Messenger. It sends verb messages and reads back the snapshot Bundles the
 * service posts to that Messenger. Each send idles the main looper, so the message is handled
 * before the next line runs. tick advances one second so housekeeping can seal dirty state into a
 * new snapshot. Assertions parse the JSON strings in the latest snapshot: feed, bonjour, hal,
 * share and root, where root carries faces, per-verb overflow buckets and log lines.
 */
package app.melvavik.apexsignal.face.warp51;

import static app.melvavik.apexsignal.face.warp51.ApexRootService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives the root service as the app runs it: created from the manifest, bound, and spoken to over Messengers. */
@RunWith(RobolectricTestRunner.class)
public class ApexRootServiceTest {

    /**
     * Every MSG_SNAPSHOT sent to the shell, in arrival order; tests count it to tell whether a
     * seal happened.
     */
    private final List<Bundle> snapshots = new ArrayList<>();
    private final Messenger shell = replyTo(snapshots);
    private Messenger root;

    /**
     * Keeps its own Bundle copy of each snapshot's data and ignores every other message type; used
     * both for the enrolled shell and for an unenrolled stranger.
     */
    private static Messenger replyTo(List<Bundle> into) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                if (m.what == MSG_SNAPSHOT) into.add(new Bundle(m.getData()));
            }
        });
    }

    /**
     * Enrolling the shell with face Radar and a two-face catalogue produces the first snapshot, so
     * every test starts with exactly one entry in snapshots.
     */
    @Before
    public void bindAndEnroll() throws Exception {
        ApexRootService service = Robolectric.buildService(ApexRootService.class).create().get();
        root = new Messenger(service.onBind(new Intent(service, ApexRootService.class)));
        send(MSG_REGISTER, shell, bundle("face", "Radar", "catalog",
                "[{\"slug\":\"radar\",\"label\":\"Radar\"},{\"slug\":\"sky\",\"label\":\"Sky\"}]"));
    }

    /**
     * Pairs consecutive arguments as key then value; an odd count throws
     * ArrayIndexOutOfBoundsException on keyValues[i + 1].
     */
    private static Bundle bundle(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return b;
    }

    /**
     * replyTo is what the service checks to tell an enrolled sender from anyone else. A null
     * Bundle (as in unregister) is passed through unchanged.
     */
    private void send(int what, Messenger from, Bundle b) throws Exception {
        Message m = Message.obtain(null, what);
        m.replyTo = from;
        m.setData(b);
        root.send(m);
        // Runs everything queued on the main looper, so the service's handler and any snapshot
        // reply finish before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void submit(int what, Bundle b) throws Exception {
        send(what, shell, b);
    }

    /**
     * One second of looper time is enough for a housekeeping pass. Submissions alone do not seal a
     * snapshot (count stays 1), but a tick does.
     */
    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Parses one JSON field of the newest snapshot; the list is never empty after setup.
     */
    private JSONObject last(String key) throws Exception {
        return new JSONObject(snapshots.get(snapshots.size() - 1).getString(key));
    }

    /**
     * Finds the overflow bucket whose point matches a verb name. Returns null when that verb has
     * refused nothing, as the prune case in the grammar test shows.
     */
    private JSONObject bucket(String point) throws Exception {
        JSONArray buckets = last("root").getJSONArray("buckets");
        for (int i = 0; i < buckets.length(); i++) {
            if (buckets.getJSONObject(i).getString("point").equals(point)) return buckets.getJSONObject(i);
        }
        return null;
    }

    /**
     * A feed entry of type "ap"; seenWall is the wall-clock stamp that housekeeping compares
     * against for eviction.
     */
    private static Bundle feed(String plane, String id, String label, long seenWall) {
        Bundle b = bundle("plane", plane, "type", "ap", "id", id, "label", label);
        b.putLong("seenWall", seenWall);
        return b;
    }

    /**
     * Device entry fixed to kind serial-ingest; with no formats given the array is empty.
     */
    private static Bundle hal(String id, String... formats) {
        Bundle b = bundle("id", id, "kind", "serial-ingest");
        b.putStringArray("formats", formats);
        return b;
    }

    /**
     * Ids of the newest feed snapshot, space-separated in the order the service lists them.
     */
    private String feedIds() throws Exception {
        StringBuilder ids = new StringBuilder();
        JSONArray entries = last("feed").getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) ids.append(entries.getJSONObject(i).getString("id")).append(' ');
        return ids.toString().trim();
    }

    /**
     * Container log in the app's files dir; rotation moves it to the same path plus ".old".
     */
    private static Path logPath() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "apex-root.log").toPath();
    }

    private static String logFile() throws Exception {
        return new String(Files.readAllBytes(logPath()), "UTF-8");
    }

    /**
     * Log lines carried in the root snapshot, separate from the log file on disk.
     */
    private String logText() throws Exception {
        return last("root").getJSONArray("log").toString();
    }

    @Test
    public void startRunsDeclaredServiceInItsProcessAndAnswersEnrollment() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("app.melvavik.apexsignal.face.warp51:apexroot", app.getPackageManager()
                .getServiceInfo(new ComponentName(app, ApexRootService.class), 0).processName);
        assertEquals(R.style.AppTheme, app.getApplicationInfo().theme);
        // Enrollment alone seals one snapshot, numbered version 1.
        assertEquals(1, snapshots.size());
        assertEquals(1, snapshots.get(0).getLong("version"));
        assertTrue(logText().contains("ROOT UP"));
    }

    @Test
    public void enrollSeatsCatalogueAndUnenrollStopsSubmissions() throws Exception {
        JSONArray faces = last("root").getJSONArray("faces");
        assertEquals(2, faces.length());
        // Catalogue order is kept: the second entry is sky.
        assertEquals("sky", faces.getJSONObject(1).getString("slug"));
        // After unregistering, a face submission plus a housekeeping tick yields no new snapshot,
        // so the count stays at one.
        send(MSG_UNREGISTER, shell, null);
        submit(MSG_FACE_PUT, bundle("slug", "sky"));
        tick();
        assertEquals(1, snapshots.size());
    }

    @Test
    public void refusedCatalogueFallsBackToFaceLabel() throws Exception {
        // Re-registering with the uppercase slug "Sky" fails the shape check. The faces list drops
        // to a single entry labelled with the face name, and the register bucket records kind
        // shape.
        send(MSG_REGISTER, shell, bundle("face", "Radar", "catalog", "[{\"slug\":\"Sky\",\"label\":\"Sky\"}]"));
        JSONArray faces = last("root").getJSONArray("faces");
        assertEquals(1, faces.length());
        assertEquals("Radar", faces.getJSONObject(0).getString("label"));
        assertEquals("shape", bucket("register").getString("lastKind"));
    }

    @Test
    public void feedIndexMergesPrunesAndShowsPlaneStates() throws Exception {
        long now = System.currentTimeMillis();
        submit(MSG_FEED_PUT, feed("wifi", "aa:bb", "Home", now));
        submit(MSG_FEED_PUT, feed("ble", "tag-1", "Tag", now));
        submit(MSG_FEED_STATE, bundle("plane", "cell", "state", "denied"));
        tick();
        assertEquals("aa:bb tag-1", feedIds());
        // The first feeds entry reports each plane: wifi has an entry so it is on, cell was
        // reported denied, and gnss was never mentioned so it is idle.
        JSONObject planes = last("root").getJSONArray("feeds").getJSONObject(0).getJSONObject("planes");
        assertEquals("on", planes.getString("wifi"));
        assertEquals("denied", planes.getString("cell"));
        assertEquals("idle", planes.getString("gnss"));

        // wifi|aa:bb is not among the listed keys, so the wifi entry is dropped while the ble
        // entry on another plane stays.
        Bundle prune = bundle("plane", "wifi");
        prune.putStringArray("keys", new String[] {"wifi|other"});
        submit(MSG_FEED_PRUNE_PLANE, prune);
        tick();
        assertEquals("tag-1", feedIds());
    }

    @Test
    public void feedStateKeepsPlaneInOneSet() throws Exception {
        submit(MSG_FEED_STATE, bundle("plane", "gnss", "state", "off"));
        submit(MSG_FEED_STATE, bundle("plane", "gnss", "state", "denied"));
        tick();
        // A later state moves the plane out of the earlier set, and an emptied set is left out of
        // the JSON.
        assertEquals("[\"gnss\"]", last("feed").getJSONArray("denied").toString());
        assertFalse(last("feed").has("off"));
        submit(MSG_FEED_STATE, bundle("plane", "gnss", "state", "paused"));
        submit(MSG_FEED_STATE, bundle("plane", "gnss", "state", "ok"));
        tick();
        // denied is cleared, while the feed-state bucket shows a refusal on the state field from
        // one of these two reports.
        assertFalse(last("feed").has("denied"));
        assertEquals("state", bucket("feed-state").getString("lastField"));
    }

    @Test
    public void bonjourIndexPutsRemovesPrunesAndReportsState() throws Exception {
        Bundle printer = bundle("name", "Printer", "type", "_ipp._tcp", "host", "printer.local");
        printer.putInt("port", 631);
        submit(MSG_BONJOUR_PUT, printer);
        // Desk carries no host or port, and Nas uses a type that differs from _http._tcp only by a
        // trailing character.
        submit(MSG_BONJOUR_PUT, bundle("name", "Desk", "type", "_http._tcp"));
        submit(MSG_BONJOUR_PUT, bundle("name", "Nas", "type", "_http._tcpx"));
        Bundle on = new Bundle();
        on.putBoolean("on", true);
        submit(MSG_BONJOUR_STATE, on);
        tick();
        JSONObject bonjour = last("bonjour");
        assertTrue(bonjour.getBoolean("on"));
        // All three services are held, with Printer first, keeping its port.
        assertEquals(3, bonjour.getJSONArray("services").length());
        assertEquals(631, bonjour.getJSONArray("services").getJSONObject(0).getInt("port"));

        // Removal takes a type|name key. The type prune matches exactly, so Nas under _http._tcpx
        // survives while Desk goes.
        submit(MSG_BONJOUR_REMOVE, bundle("key", "_ipp._tcp|Printer"));
        submit(MSG_BONJOUR_PRUNE_TYPE, bundle("type", "_http._tcp"));
        Bundle off = new Bundle();
        off.putBoolean("off", true);
        submit(MSG_BONJOUR_STATE, off);
        tick();
        bonjour = last("bonjour");
        assertEquals(1, bonjour.getJSONArray("services").length());
        assertEquals("Nas", bonjour.getJSONArray("services").getJSONObject(0).getString("name"));
        // The off flag lists bonjour in the off array.
        assertEquals("[\"bonjour\"]", bonjour.getJSONArray("off").toString());
    }

    @Test
    public void shareIsHeldAndSealedAtOnce() throws Exception {
        // A newline inside the text value is accepted.
        String json = "{\"action\":\"send\",\"text\":\"line one\nline two\",\"streams\":[\"content://x/1\"]}";
        submit(MSG_SHARE_PUT, bundle("json", json));
        // No tick: a share is sealed straight away, giving a second snapshot whose share string
        // equals the submitted JSON.
        assertEquals(2, snapshots.size());
        assertEquals(json, snapshots.get(1).getString("share"));
        // The third feeds entry reports the share as held.
        assertTrue(last("root").getJSONArray("feeds").getJSONObject(2).getBoolean("held"));
    }

    @Test
    public void shareWithForeignKeyOrTooManyStreamsIsRefused() throws Exception {
        // Refused for carrying a key outside the accepted share fields.
        submit(MSG_SHARE_PUT, bundle("json", "{\"text\":\"hi\",\"token\":\"x\"}"));
        JSONArray streams = new JSONArray();
        // 33 streams exceed the stream limit, so the whole share is refused.
        for (int i = 0; i < 33; i++) streams.put("content://x/" + i);
        submit(MSG_SHARE_PUT, bundle("json", new JSONObject().put("streams", streams).toString()));
        // A face change plus a tick forces a seal, so the refusals can be read from the root
        // buckets.
        submit(MSG_FACE_PUT, bundle("slug", "sky"));
        tick();
        assertFalse(snapshots.get(snapshots.size() - 1).containsKey("share"));
        JSONObject bucket = bucket("share-put");
        // Both shares are counted as refused, and the later one's field, streams, is recorded
        // last.
        assertEquals(2, bucket.getLong("refused"));
        assertEquals("streams", bucket.getString("lastField"));
    }

    @Test
    public void facePutSetsActiveFace() throws Exception {
        submit(MSG_FACE_PUT, bundle("slug", "sky"));
        tick();
        assertEquals("sky", last("root").getString("activeFace"));
    }

    @Test
    public void halDevicesPutRemoveAndState() throws Exception {
        // Builds the device the way a probe would: the registry SDR pair gives the label RTL2832U
        // SDR and the iq-stream format.
        ApexHalProbe.Classification c = ApexHalProbe.classify(0x0BDA, 0x2832, "RTL", new int[] {255});
        Bundle sdr = bundle("id", ApexHalProbe.deviceId(0x0BDA, 0x2832), "kind", c.kind, "label", c.gear);
        sdr.putStringArray("formats", c.formats);
        sdr.putBoolean("known", c.known);
        submit(MSG_HAL_PUT, sdr);
        submit(MSG_HAL_PUT, hal("usb:1234:0001"));
        tick();
        JSONArray devices = last("hal").getJSONArray("devices");
        assertEquals(2, devices.length());
        assertEquals("RTL2832U SDR", devices.getJSONObject(0).getString("label"));
        assertEquals("[\"iq-stream\"]", devices.getJSONObject(0).getJSONArray("formats").toString());
        // The fourth feeds entry counts known devices; only the classified SDR set known, so it is
        // 1.
        assertEquals(1, last("root").getJSONArray("feeds").getJSONObject(3).getInt("known"));

        // Devices are removed by their id, and the off flag turns the hal state off.
        submit(MSG_HAL_REMOVE, bundle("key", "usb:1234:0001"));
        Bundle off = new Bundle();
        off.putBoolean("off", true);
        submit(MSG_HAL_STATE, off);
        tick();
        assertEquals(1, last("hal").getJSONArray("devices").length());
        assertFalse(last("hal").getBoolean("on"));
    }

    @Test
    public void halRegistryAtBoundRefusesNewKeysButUpdatesKnownOnes() throws Exception {
        // 64 distinct ids fill the registry; the 65th new id is refused as registry-full.
        for (int i = 0; i < 64; i++) submit(MSG_HAL_PUT, hal("usb:0000:" + (1000 + i)));
        submit(MSG_HAL_PUT, hal("usb:0000:2000"));
        // An update to an id already held is accepted at the bound. The device keeps its first
        // position and takes the new formats.
        submit(MSG_HAL_PUT, hal("usb:0000:1000", "cdc-acm"));
        tick();
        JSONArray devices = last("hal").getJSONArray("devices");
        assertEquals(64, devices.length());
        assertEquals("cdc-acm", devices.getJSONObject(0).getJSONArray("formats").getString(0));
        assertEquals("registry-full", bucket("hal-put").getString("lastKind"));
    }

    @Test
    public void policyGateDropsSubmissionsFromUnenrolledSender() throws Exception {
        List<Bundle> strangerSnapshots = new ArrayList<>();
        // Two senders outside the enrollment: a stranger's Messenger and no replyTo at all.
        send(MSG_FACE_PUT, replyTo(strangerSnapshots), bundle("slug", "sky"));
        send(MSG_FACE_PUT, null, bundle("slug", "sky"));
        tick();
        // Neither gets a snapshot, the shell sees no new one, and the log file records a gate
        // denial and never the face switch.
        assertTrue(strangerSnapshots.isEmpty());
        assertEquals(1, snapshots.size());
        String log = logFile();
        assertTrue(log.contains("PE GATE DENY — submission on verb 11 from an unenrolled source"));
        assertFalse(log.contains("FACE ON WINDOW"));
    }

    @Test
    public void refusedInputLandsInOverflowBucketAndIsNeverMerged() throws Exception {
        long now = System.currentTimeMillis();
        // A 257-character label is over the size limit, so the entry is never merged.
        submit(MSG_FEED_PUT, feed("ble", "tag", "x".repeat(257), now));
        submit(MSG_FACE_PUT, bundle("slug", "sky"));
        tick();
        assertEquals(0, last("feed").getJSONArray("entries").length());
        JSONObject bucket = bucket("feed-put");
        assertEquals("oversize", bucket.getString("lastKind"));
        // The bucket records kind oversize and absorbs all 257 characters, and the root log notes
        // one absorbed overflow.
        assertEquals(257, bucket.getLong("absorbedChars"));
        assertTrue(logText().contains("overflow absorbed×1"));
    }

    @Test
    public void shapeGrammarsAdmitAndRefuseByKind() throws Exception {
        long now = System.currentTimeMillis();
        // Of the four feed puts only usb:1.0 passes, so the feed-put bucket counts three refusals.
        submit(MSG_FEED_PUT, feed("WiFi", "a", "upper plane", now));   // token: no uppercase
        submit(MSG_FEED_PUT, feed("ble", "usb:1.0", "ok", now));        // identifier: ':' and '.'
        submit(MSG_FEED_PUT, feed("ble", "a|b", "pipe", now));          // identifier: no '|'
        submit(MSG_FEED_PUT, feed("ble", "b", "tab\there", now));       // display-text: no tab
        Bundle prune = bundle("plane", "ble");
        prune.putStringArray("keys", new String[] {"ble|usb:1.0"});   // key: '|', ':' and '.'
        submit(MSG_FEED_PRUNE_PLANE, prune);
        submit(MSG_SHARE_PUT, bundle("json", "{\n\"subject\":\"a\tb\"}"));   // json and user-text: tab, newline
        tick();
        assertEquals("usb:1.0", feedIds());
        assertEquals(3, bucket("feed-put").getLong("refused"));
        // The prune key with '|', ':' and '.' is accepted, so no bucket exists for that verb.
        assertNull(bucket("feed-prune-plane"));
        // The share containing a tab and newlines is accepted and sealed.
        assertTrue(snapshots.get(snapshots.size() - 1).containsKey("share"));
    }

    @Test
    public void arrayOverItemCountIsRefusedWhole() throws Exception {
        // 17 formats exceed the item count, so the device is refused whole. For an array the
        // bucket's absorbed figure is the item count, 17.
        String[] formats = new String[17];
        java.util.Arrays.fill(formats, "cdc-acm");
        submit(MSG_HAL_PUT, hal("usb:0000:0001", formats));
        submit(MSG_FACE_PUT, bundle("slug", "sky"));
        tick();
        assertEquals(0, last("hal").getJSONArray("devices").length());
        assertEquals(17, bucket("hal-put").getLong("absorbedChars"));
    }

    @Test
    public void housekeepingSealsDirtyStateAndEvictsStaleEntries() throws Exception {
        // Stamped 121 seconds in the past, so housekeeping treats these entries as stale.
        long stale = System.currentTimeMillis() - 121_000L;
        submit(MSG_FEED_PUT, feed("ble", "old", "Old", stale));
        submit(MSG_FEED_PUT, feed("wifi", "kept", "Kept", stale));
        Bundle service = bundle("name", "Old", "type", "_ipp._tcp");
        service.putLong("seenWall", stale);
        submit(MSG_BONJOUR_PUT, service);
        Bundle device = hal("usb:0000:0001");
        device.putLong("seenWall", stale);
        submit(MSG_HAL_PUT, device);
        // Submissions alone do not seal.
        assertEquals(1, snapshots.size());
        tick();
        assertEquals(2, snapshots.size());
        // The first tick evicts the stale ble entry, the stale Bonjour service and the stale
        // device, yet the equally old wifi entry is kept.
        assertEquals("kept", feedIds());
        assertEquals(0, last("bonjour").getJSONArray("services").length());
        assertEquals(0, last("hal").getJSONArray("devices").length());
        // A second tick with nothing dirty sends no further snapshot.
        tick();
        assertEquals(2, snapshots.size());
    }

    @Test
    public void containerLogIsWrittenAndRotatedPastItsCap() throws Exception {
        // Enrollment already wrote its line to the log file.
        assertTrue(logFile().contains("ENROLL — shell client registered"));
        // Fills the log one byte past 256 KiB so the next log write rotates it.
        Files.write(logPath(), new byte[256 * 1024 + 1]);
        submit(MSG_FACE_PUT, bundle("slug", "sky"));
        // Rotation happens while the face submission is handled, with no tick. The .old file keeps
        // every byte of the full log.
        assertEquals(256 * 1024 + 1, new File(logPath() + ".old").length());
        String log = logFile();
        // The fresh log holds only the new line, in the "[apex-root] EVENT — detail" form ending
        // in a newline, and none of the earlier entries.
        assertTrue(log.endsWith("[apex-root] FACE ON WINDOW — sky\n"));
        assertFalse(log.contains("ENROLL"));
    }
}
