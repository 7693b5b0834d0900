/*
 * Runs the Utils file helpers in a JUnit temporary directory. These are writing with and without
 * replacement, ranged reads, memory-mapped reads and appending into a folder that does not exist
 * yet. archive moves or gzips a file into an archive folder, and loadFile reads either a classpath
 * resource or a file whose path a system property names.
 */
package org.brivefen.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsFilesTest {

	static final byte[] DATA = "0123456789".getBytes();

	@TempDir
	Path dir;

	@Test
	void writeAndRead() throws Exception {
		Path f = dir.resolve("f");
		Utils.write(f, DATA);
		// Without the flag the existing file is kept, so the single byte is not written; with true
		// it is replaced.
		Utils.write(f, new byte[] {1});
		assertArrayEquals(DATA, Utils.read(f));
		Utils.write(f, "abc".getBytes(), true);
		assertArrayEquals("abc".getBytes(), Utils.read(f));

		Utils.write(f, DATA, true);
		// Offset 8, length 2 of the 10 bytes gives "89". Offset 8 with length 3 runs past the end,
		// and a negative offset is rejected; a missing file reads as null.
		assertArrayEquals("89".getBytes(), Utils.read(f, 8, 2));
		assertThrows(IllegalArgumentException.class, () -> Utils.read(f, 8, 3));
		assertThrows(IllegalArgumentException.class, () -> Utils.read(f, -1, 2));
		assertNull(Utils.read(dir.resolve("missing")));

		// The mapped buffer's remaining bytes are the whole file.
		ByteBuffer bb = Utils.readBB(f);
		byte[] mapped = new byte[bb.remaining()];
		bb.get(mapped);
		assertArrayEquals(DATA, mapped);
	}

	@Test
	void appendMakesItsFolder() throws Exception {
		// The "new" folder does not exist until append creates it; the Path and String overloads
		// both add to the same file.
		Path f = dir.resolve("new").resolve("log");
		Utils.append(f, "a".getBytes());
		Utils.append(f.toString(), "b".getBytes());
		assertArrayEquals("ab".getBytes(), Files.readAllBytes(f));
	}

	@Test
	void archiveMovesOrCompresses() throws Exception {
		Path f = dir.resolve("app.log");
		Files.write(f, DATA);
		// A null folder sends the file to "archives" beside it. With no compression the bytes are
		// moved unchanged and the original is gone.
		Utils.archive(null, f, false);
		assertFalse(Files.exists(f));
		assertArrayEquals(DATA, Files.readAllBytes(dir.resolve("archives").resolve("app.log")));

		Files.write(f, DATA);
		// With compression on, the file becomes app.log.gz in the named folder, and the original
		// is removed.
		Utils.archive(dir.resolve("gz").toString(), f.toString(), true);
		assertFalse(Files.exists(f));
		try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(dir.resolve("gz").resolve("app.log.gz")))) {
			assertArrayEquals(DATA, in.readAllBytes());
		}
		// A shorter archive of the same name replaces the longer one whole.
		long longer = Files.size(dir.resolve("gz").resolve("app.log.gz"));
		Files.write(f, new byte[] {1});
		Utils.archive(dir.resolve("gz").toString(), f.toString(), true);
		assertTrue(Files.size(dir.resolve("gz").resolve("app.log.gz")) < longer);
	}

	@Test
	void loadFileFromClassPathOrSetting() throws Exception {
		// A classpath resource name is read directly, here this test's own class file.
		assertTrue(Utils.loadFile("org/brivefen/utils/UtilsFilesTest.class").length() > 0);
		Path f = dir.resolve("settings.txt");
		Files.write(f, "from a setting".getBytes());
		System.setProperty("utils.test.file", f.toString());
		try {
			assertEquals("from a setting", Utils.loadFile("utils.test.file"));
			// Two-byte characters straddle the 1024-byte rounds the file is read in.
			Files.write(f, ("x" + "\u00e9".repeat(1000)).getBytes(StandardCharsets.UTF_8));
			// The expected text decodes the bytes with the platform's default charset, as new
			// String(byte[]) does.
			assertEquals(new String(Files.readAllBytes(f)), Utils.loadFile("utils.test.file"));
		} finally {
			System.clearProperty("utils.test.file");
		}
		// A name that is neither a resource nor a set property gives null.
		assertNull(Utils.loadFile("no/such/resource"));
	}
}
