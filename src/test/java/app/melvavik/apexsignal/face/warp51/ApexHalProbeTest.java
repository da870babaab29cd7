/*
 * Checks how ApexHalProbe turns a USB vendor id, product id, product name and interface classes
 * into a classification, and how it builds a device id. A vendor and product pair found in the
 * registry sets the gear label and shape first. Without a match, the interface classes and then
 * the product name decide the kind. deviceId is checked for 16-bit masking and four-digit
 * lowercase hex.
 */
package app.melvavik.apexsignal.face.warp51;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ApexHalProbeTest {

    /**
     * Packs kind, comma-joined formats and the known flag into one string so one assertion covers
     * all three; empty formats leave two spaces, as in "unknown  false".
     */
    private static String shape(ApexHalProbe.Classification c) {
        return c.kind + " " + String.join(",", c.formats) + " " + c.known;
    }

    @Test
    public void classifyNamesRegistryGearFirst() {
        ApexHalProbe.Classification c = ApexHalProbe.classify(0x10C4, 0xEA60, "CP2102", new int[] {2, 10, 3});
        assertEquals("CP2102 serial bridge (M5Stack)", c.gear);
        assertEquals("serial-ingest cdc-acm,nmea-sentences,hid-reports true", shape(c));
        // A registry pair still classifies with a null product name and null interface classes.
        assertEquals("sdr iq-stream true", shape(ApexHalProbe.classify(0x0BDA, 0x2838, null, null)));
    }

    @Test
    public void classifyFallsBackToClassShapeInPrecedence() {
        // Order within the class array does not matter here: {3, 2, 10} gives the same
        // serial-ingest shape as {2, 10, 3}, while {2, 3} without class 10 gives sensor-hub.
        assertEquals("serial-ingest cdc-acm,nmea-sentences,hid-reports true",
                shape(ApexHalProbe.classify(1, 1, null, new int[] {3, 2, 10})));
        assertEquals("sensor-hub hid-reports true", shape(ApexHalProbe.classify(1, 1, null, new int[] {2, 3})));
        // With only class 1 the product name decides: "USB FM Tuner" gives radio-fm, but "Audio"
        // stays unknown.
        assertEquals("radio-fm fm-audio,rds-text true", shape(ApexHalProbe.classify(1, 1, "USB FM Tuner", new int[] {1})));
        assertEquals("unknown  false", shape(ApexHalProbe.classify(1, 1, "Audio", new int[] {1})));
        ApexHalProbe.Classification vendor = ApexHalProbe.classify(1, 1, null, new int[] {255, 2});
        assertEquals("unknown  false", shape(vendor));
        assertNull(vendor.gear);
        // Sharing vendor 0x0BDA with the SDR entry is not enough; 0x2833 has no registry match.
        assertFalse(ApexHalProbe.classify(0x0BDA, 0x2833, null, null).known);
    }

    @Test
    public void deviceIdMasksAndPads() {
        assertEquals("usb:0bda:2832", ApexHalProbe.deviceId(0x0BDA, 0x2832));
        // 0x10BDA masked to 16 bits gives 0bda, and 0x1A is zero-padded to 001a.
        assertEquals("usb:0bda:001a", ApexHalProbe.deviceId(0x10BDA, 0x1A));
    }
}
