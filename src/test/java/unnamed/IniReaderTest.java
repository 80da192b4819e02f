/*
 * Writes two small section files into the directory the test classes load from, so that
 * "/crlf_test.txt" and "/lf_test.txt" resolve as class path resources. Then it checks that
 * IniReader and SectionFile return the same lines per section. Both must drop a leading byte-order
 * mark and text before the first section. An empty section must read as "null: empty", a final
 * line without a line end must be kept, and a missing resource must throw IOException.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** IniReader and its twin SectionFile read the same CRLF and LF files, written onto the class path. */
class IniReaderTest {

    private static File file, lf;

    @BeforeAll
    static void write() throws Exception {
        // The code source location is the test classes directory, the root that resource paths
        // starting with "/" are looked up from.
        file = new File(new File(IniReaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "crlf_test.txt");
        // A UTF-8 byte-order mark and a line before the first section, an empty section, no final CRLF.
        Files.write(file.toPath(), "\uFEFFjunk\r\n[a]\r\nx=1\r\ncaf\u00E9\r\n[empty]\r\n[b]\r\nlast".getBytes("UTF-8"));
        lf = new File(file.getParentFile(), "lf_test.txt");
        Files.write(lf.toPath(), "[a]\nx=1\n\ny\n[b]\nlast".getBytes("UTF-8"));
    }

    @AfterAll
    static void delete() {
        // Removing both files after the run keeps them off the class path for later tests.
        file.delete();
        lf.delete();
    }

    @Test
    void iniReaderReadsSections() throws Exception {
        IniReader r = new IniReader("/crlf_test.txt");
        // "café" must come back intact, so the bytes are decoded as UTF-8, and the lines "junk"
        // and "[empty]" must not leak into section a.
        assertArrayEquals(new String[] {"x=1", "caf\u00E9"}, r.getLines("a"));
        assertArrayEquals(new String[] {"last"}, r.getLines("b"));
        assertArrayEquals(new String[] {"null: empty"}, r.getLines("empty"));
        assertThrows(java.io.IOException.class, () -> new IniReader("/missing.txt"));
        // With LF endings a blank line inside a section is kept as an empty string.
        assertArrayEquals(new String[] {"x=1", "", "y"}, new IniReader("/lf_test.txt").getLines("a"), "LF endings");
    }

    @Test
    void sectionFileReadsSections() throws Exception {
        SectionFile r = new SectionFile("/crlf_test.txt");
        assertArrayEquals(new String[] {"x=1", "caf\u00E9"}, r.getLines("a"));
        assertArrayEquals(new String[] {"last"}, r.getLines("b"));
        assertArrayEquals(new String[] {"null: empty"}, r.getLines("empty"));
        assertThrows(java.io.IOException.class, () -> new SectionFile("/missing.txt"));
        assertArrayEquals(new String[] {"x=1", "", "y"}, new SectionFile("/lf_test.txt").getLines("a"), "LF endings");
    }
}
