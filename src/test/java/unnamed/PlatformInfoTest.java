/*
 * PlatformInfo reads the microedition.platform property when constructed, so parse sets the
 * property first and clear removes it after each test. The text before the first slash becomes
 * deviceName and the next part becomes softwareVersion. The rest holds semicolon-separated pairs,
 * where a bare key such as c maps to itself and a repeated key keeps its first value.
 * isS60Platform matches without regard to case and returns false for null.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PlatformInfoTest {

    private static PlatformInfo parse(String platform) {
        System.setProperty("microedition.platform", platform);
        return new PlatformInfo();
    }

    @AfterEach
    void clear() {
        System.clearProperty("microedition.platform");
    }

    @Test
    void splitsNameVersionAndPairs() {
        PropertyStore p = parse("Phone/1.0/a=b;c;a=x").info;
        assertEquals("Phone", p.get("deviceName"));
        assertEquals("1.0", p.get("softwareVersion"));
        assertEquals("b", p.get("a"), "the first value of a key is kept");
        assertEquals("c", p.get("c"));
    }

    @Test
    void withoutSlashOnlyAnEmptyNameIsStored() {
        PropertyStore p = parse("Phone1.0").info;
        assertEquals("", p.get("deviceName"));
        assertNull(p.get("softwareVersion"));
    }

    @Test
    void s60CheckIgnoresCase() {
        assertTrue(PlatformChecker.isS60Platform(parse("N/1/sw_platform=s60")));
        assertFalse(PlatformChecker.isS60Platform(parse("N/1/sw_platform=S40")));
        assertFalse(PlatformChecker.isS60Platform(null));
    }
}
