/*
 * Checks that ByteData writes the right bytes from an array slice, a file range or a channel. The
 * tests also cover that a channel made rewindable can be written twice and that its backing file
 * goes with close. Merged parts read as their concatenation, and array streams skip correctly.
 * Each byte source is checked through written.
 */
package org.brivefen.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ByteDataTest {

	static final byte[] DATA = {1, 2, 3, 4, 5, 6, 7};

	@TempDir
	Path dir;

	/**
	 * Collects into memory whatever writeFully sends to a channel.
	 */
	static byte[] written(ByteData bd) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bd.writeFully(Channels.newChannel(out), 3);
		return out.toByteArray();
	}

	@Test
	void arrayFileAndChannelWriteTheirBytes() throws Exception {
		// Start 2 and end 5 take the bytes at indices 2 to 4, which are 3, 4 and 5.
		assertArrayEquals(new byte[] {3, 4, 5}, written(new ByteData(DATA, 2, 5)));
		Path f = dir.resolve("f");
		Files.write(f, DATA);
		assertArrayEquals(new byte[] {2, 3, 4, 5, 6}, written(new ByteData(f, 1, 6)));
		assertArrayEquals(DATA, written(ByteData.wrap(f)));
		assertArrayEquals(DATA, written(new ByteData(Channels.newChannel(new ByteArrayInputStream(DATA)), DATA.length)));
		// An end of 5 past a 4-byte array throws.
		assertThrows(IllegalArgumentException.class, () -> new ByteData(new byte[4], 2, 5));
	}

	@Test
	void aChannelTurnedRewindableCanBeWrittenTwice() throws Exception {
		ByteData bd = new ByteData(Channels.newChannel(new ByteArrayInputStream(DATA)), DATA.length);
		assertFalse(bd.isRewindable());
		// Until toRewindable, a channel can only be read once.
		bd.toRewindable();
		assertTrue(bd.isRewindable());
		assertArrayEquals(DATA, written(bd));
		assertArrayEquals(DATA, written(bd));
		Path file = bd.getFile();
		bd.close();
		assertFalse(Files.exists(file));
	}

	@Test
	void mergeReadsAsTheConcatenation() throws Exception {
		Path f = dir.resolve("f");
		Files.write(f, DATA);
		List<ByteData> parts = List.of(new ByteData(DATA, 5, 7), new ByteData(f, 1, 3));
		// Parts keep their order: DATA[5..7) is 6, 7 and the file's [1..3) is 2, 3.
		assertArrayEquals(new byte[] {6, 7, 2, 3}, Utils.wrap(parts).readAllBytes());
		assertArrayEquals(new byte[] {6, 7, 2, 3}, written(ByteData.merge(parts)));
		assertEquals(4, ByteData.merge(parts).length());
	}

	@Test
	void anArrayStreamWithNoEndBoundSkipsToItsEnd() throws Exception {
		// An end of 0 means no end bound, so the stream covers all 7 bytes. Reading 1 and skipping
		// 2 leaves 4 next, and only 3 bytes remain to skip.
		InputStream in = Utils.wrap(new ByteData(DATA, 0, 0));
		in.read();
		assertEquals(2, in.skip(2));
		assertEquals(4, in.read());
		assertEquals(3, in.skip(10));
		assertEquals(-1, in.read());
	}

	@Test
	void channelsTurnedRewindableAtOnceKeepTheirOwnFiles() throws Exception {
		List<ByteData> all = new ArrayList<>();
		for(int i = 0; i < 20; i++) {
			ByteData bd = new ByteData(Channels.newChannel(new ByteArrayInputStream(new byte[] {(byte) i})), 1);
			// All twenty share one directory, yet closing the first must leave the others' bytes
			// readable.
			bd.toRewindable(dir.toString(), 8);
			all.add(bd);
		}
		all.get(0).close();
		for(int i = 1; i < 20; i++) {
			assertArrayEquals(new byte[] {(byte) i}, written(all.get(i)));
		}
	}

	@Test
	void tempFileIsDeletedOnClose() throws Exception {
		ByteData bd = ByteData.createTempFile();
		Path file = bd.getFile();
		assertTrue(Files.exists(file));
		bd.close();
		assertFalse(Files.exists(file));
	}
}
