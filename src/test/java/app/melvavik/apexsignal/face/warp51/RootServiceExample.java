/*
 * Runnable walk-through of ApexRootService, not a test of outcomes; it asserts nothing. It creates
 * and binds the service, then enrolls a shell Messenger. It submits one of most kinds of input:
 * two feed entries, a plane state, a Bonjour service, a face switch, a share, and two USB devices
 * classified through ApexHalProbe. A final one-second idle lets housekeeping seal pending state.
 * Every snapshot that reaches the shell is printed key by key.
 */
package app.melvavik.apexsignal.face.warp51;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the root service in its host and plays the shell client once:
 * mvn -B -q test -Dtest=RootServiceExample
 * Robolectric stands in for Android; every sealed snapshot that comes back is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class RootServiceExample {

    /**
     * Set in run from the bound service before any send uses it.
     */
    private Messenger root;
    /**
     * Prints the version and the five JSON payloads of each snapshot; a key missing from the
     * Bundle prints as null.
     */
    private final Messenger shell = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            if (m.what != ApexRootService.MSG_SNAPSHOT) return;
            Bundle b = m.getData();
            System.out.println("SNAPSHOT v" + b.getLong("version"));
            for (String key : new String[] {"feed", "bonjour", "hal", "share", "root"}) {
                System.out.println("  " + key + ": " + b.getString(key));
            }
        }
    });

    /**
     * Every message names the shell as replyTo so the service accepts it from the enrolled client.
     * Idling handles it before returning.
     */
    private void send(int what, Bundle b) throws RemoteException {
        Message m = Message.obtain(null, what);
        m.replyTo = shell;
        m.setData(b);
        root.send(m);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bundle strings(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return b;
    }

    /**
     * Turns one probe result into a MSG_HAL_PUT: the id comes from deviceId, and kind, label,
     * formats and known from classify.
     */
    private void sendDevice(int vid, int pid, String product, int... ifaceClasses) throws RemoteException {
        ApexHalProbe.Classification c = ApexHalProbe.classify(vid, pid, product, ifaceClasses);
        Bundle b = strings("id", ApexHalProbe.deviceId(vid, pid), "kind", c.kind, "label", c.gear);
        b.putStringArray("formats", c.formats);
        b.putBoolean("known", c.known);
        send(ApexRootService.MSG_HAL_PUT, b);
    }

    @Test
    public void run() throws RemoteException {
        // The host's part: create the service declared in the manifest and bind it.
        ApexRootService service = Robolectric.buildService(ApexRootService.class).create().get();
        root = new Messenger(service.onBind(new Intent(service, ApexRootService.class)));

        // The shell's part: enroll, then submit as the enrolled client.
        send(ApexRootService.MSG_REGISTER, strings("face", "Radar", "catalog",
                "[{\"slug\":\"radar\",\"label\":\"Radar\"},{\"slug\":\"sky\",\"label\":\"Sky\"}]"));
        // hasStrength flags that the strength value of -52 is present.
        Bundle wifi = strings("plane", "wifi", "type", "ap", "id", "aa:bb:cc:dd:ee:ff", "label", "Home");
        wifi.putBoolean("hasStrength", true);
        wifi.putInt("strength", -52);
        send(ApexRootService.MSG_FEED_PUT, wifi);
        send(ApexRootService.MSG_FEED_PUT, strings("plane", "ble", "type", "tag", "id", "tag-1", "label", "Keys"));
        send(ApexRootService.MSG_FEED_STATE, strings("plane", "cell", "state", "denied"));
        Bundle printer = strings("name", "Printer", "type", "_ipp._tcp", "host", "printer.local");
        printer.putInt("port", 631);
        send(ApexRootService.MSG_BONJOUR_PUT, printer);
        send(ApexRootService.MSG_FACE_PUT, strings("slug", "sky"));
        send(ApexRootService.MSG_SHARE_PUT, strings("json", "{\"action\":\"send\",\"mime\":\"text/plain\",\"text\":\"hello\"}"));
        // 0x0BDA/0x2832 is the registry SDR pair, while 0x1234/0x5678 is not in the registry.
        sendDevice(0x0BDA, 0x2832, "RTL2838UHIDIR", 255);
        sendDevice(0x1234, 0x5678, "Gadget", 255);

        // One housekeeping tick seals what is still dirty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
