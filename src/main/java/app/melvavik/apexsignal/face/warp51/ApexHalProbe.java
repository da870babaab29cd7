package app.melvavik.apexsignal.face.warp51;

/**
 * Classifies attached USB peripherals from their device identity (VID/PID) and USB
 * interface class codes (CDC-ACM=2/CDC-Data=10, HID=3, Audio=1, Vendor=255):
 *   - VID/PID-first gear matching, then a class-shape fallback
 *   - a stable per-device id built from VID/PID
 *
 * This only names an attached device; it does not drive the link.
 */
public final class ApexHalProbe {

    private ApexHalProbe() {}

    // USB interface class codes
    private static final int CLASS_AUDIO = 1;
    private static final int CLASS_CDC_COMM = 2;
    private static final int CLASS_CDC_DATA = 10;
    private static final int CLASS_HID = 3;
    private static final int CLASS_VENDOR = 255;

    // Gear / format identifiers
    public static final String KIND_SDR = "sdr";
    public static final String KIND_SERIAL = "serial-ingest";
    public static final String KIND_FM = "radio-fm";
    public static final String KIND_SENSOR_HUB = "sensor-hub";
    public static final String KIND_UNKNOWN = "unknown";

    public static final String FMT_IQ = "iq-stream";
    public static final String FMT_CDC = "cdc-acm";
    public static final String FMT_NMEA = "nmea-sentences";
    public static final String FMT_HID = "hid-reports";
    public static final String FMT_FM_AUDIO = "fm-audio";
    public static final String FMT_RDS = "rds-text";
    public static final String FMT_VENDOR = "vendor-bridge";

    /** Result of classifying one attached device. */
    public static final class Classification {
        public final String kind;       // one of the KIND_* constants
        public final String[] formats;  // data formats the detected gear exposes (FMT_*)
        public final boolean known;     // false when neither the registry nor the class shape matched
        public final String gear;       // human-readable gear name, or null for the class-shape fallback

        Classification(String kind, String[] formats, boolean known, String gear) {
            this.kind = kind;
            this.formats = formats;
            this.known = known;
            this.gear = gear;
        }
    }

    /** Stable per-device id: "usb:vid:pid", 4-digit lowercase hex, so the same
     * physical device always maps to the same id. */
    public static String deviceId(int vid, int pid) {
        // For example, vid 0x0BDA and pid 0x2832 give "usb:0bda:2832".
        return "usb:" + hex4(vid) + ":" + hex4(pid);
    }

    private static String hex4(int v) {
        // Only the low 16 bits are kept, so 0x10BDA and 0x0BDA both give "0bda". Short values are
        // zero-padded, so 0x1A gives "001a".
        String s = Integer.toHexString(v & 0xFFFF);
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < 4; i++) sb.append('0');
        sb.append(s);
        return sb.toString();
    }

    /**
     * VID/PID registry of explicitly named gear - unrecognized devices fall through to
     * class-shape detection instead.
     */
    private static final class KnownGear {
        final int vid, pid;
        final String kind;
        final String gear;

        KnownGear(int vid, int pid, String kind, String gear) {
            this.vid = vid;
            this.pid = pid;
            this.kind = kind;
            this.gear = gear;
        }
    }

    private static final KnownGear[] KNOWN_GEAR = {
            new KnownGear(0x0BDA, 0x2832, KIND_SDR, "RTL2832U SDR"),
            new KnownGear(0x0BDA, 0x2838, KIND_SDR, "RTL2838 SDR"),
            new KnownGear(0x303A, 0x1001, KIND_SERIAL, "ESP32 native USB-Serial/JTAG"),
            new KnownGear(0x1A86, 0x7523, KIND_SERIAL, "CH340 serial bridge (CYD)"),
            new KnownGear(0x10C4, 0xEA60, KIND_SERIAL, "CP2102 serial bridge (M5Stack)"),
    };

    /**
     * Classifies one attached peripheral. VID/PID registry match first, then class-shape
     * fallback (CDC-ACM+Data pair = serial, HID = sensor hub, Audio+"fm" name = FM
     * tuner), else {@code known=false} with no formats.
     *
     * @param vid vendor id, compared as-is against the registry
     * @param pid product id, compared as-is against the registry
     */
    public static Classification classify(int vid, int pid, String product, int[] ifaceClasses) {
        boolean hasCdcComm = false, hasCdcData = false, hasHid = false, hasAudio = false, hasVendor = false;
        // A null interface list is treated as no interfaces. Duplicate codes are harmless, and
        // codes outside the five classes are ignored.
        if (ifaceClasses != null) {
            for (int c : ifaceClasses) {
                if (c == CLASS_CDC_COMM) hasCdcComm = true;
                else if (c == CLASS_CDC_DATA) hasCdcData = true;
                else if (c == CLASS_HID) hasHid = true;
                else if (c == CLASS_AUDIO) hasAudio = true;
                else if (c == CLASS_VENDOR) hasVendor = true;
            }
        }

        KnownGear gear = null;
        // The first exact match wins, so entry order matters only if a VID/PID pair is listed
        // twice.
        for (KnownGear g : KNOWN_GEAR) {
            if (g.vid == vid && g.pid == pid) {
                gear = g;
                break;
            }
        }

        java.util.ArrayList<String> formats = new java.util.ArrayList<>();
        // IQ streaming is reported only for registry SDR entries; no class shape produces FMT_IQ.
        if (gear != null && KIND_SDR.equals(gear.kind)) formats.add(FMT_IQ);
        // Both the comm and data interfaces are required; a lone class 2 interface counts for
        // nothing.
        if (hasCdcComm && hasCdcData) {
            formats.add(FMT_CDC);
            formats.add(FMT_NMEA);
        }
        if (hasHid) formats.add(FMT_HID);
        // FM/RDS detection keys off the product name containing "fm"
        if (hasAudio && product != null && product.toLowerCase().contains("fm")) {
            formats.add(FMT_FM_AUDIO);
            formats.add(FMT_RDS);
        }
        if (hasVendor && formats.isEmpty()) formats.add(FMT_VENDOR);

        String kind;
        boolean known;
        // Kind follows a fixed precedence: registry first, then CDC pair, then HID, then FM audio.
        // Formats are gathered independently, so a device with a CDC pair and HID is KIND_SERIAL
        // but lists both CDC and HID formats.
        if (gear != null) {
            kind = gear.kind;
            known = true;
        } else if (hasCdcComm && hasCdcData) {
            kind = KIND_SERIAL;
            known = true;
        } else if (hasHid) {
            kind = KIND_SENSOR_HUB;
            known = true;
        } else if (hasAudio && product != null && product.toLowerCase().contains("fm")) {
            kind = KIND_FM;
            known = true;
        } else {
            kind = KIND_UNKNOWN;
            known = false;
        }
        if (!known) formats.clear(); // unknown devices expose no formats

        return new Classification(kind, formats.toArray(new String[0]), known, gear == null ? null : gear.gear);
    }
}
