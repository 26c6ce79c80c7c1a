/*
 * Checks three file helpers against a JUnit temporary directory. TemporaryFiles creates locked,
 * signature-named files and sweeps unlocked ones, AutoDeletingFile deletes its file on close, and
 * FileIterator walks a tree depth first.
 */
package de.sytavia.sst.shared.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTest {

	@Test // I10
	void temporaryFiles(@TempDir File dir) throws IOException {
		TemporaryFiles files = new TemporaryFiles("report", ".xml", dir);
		File f = files.newFile(null, null, new ByteArrayInputStream("hello".getBytes(UTF_8)));
		assertTrue(f.getName().startsWith("report." + TemporaryFiles.SIGNATURE), f.getName());
		assertTrue(f.getName().endsWith(".xml"));
		assertEquals("hello", Files.readString(f.toPath()));
		// Locked while in use.
		try(FileOutputStream probe = new FileOutputStream(f, true)) {
			assertThrows(OverlappingFileLockException.class, () -> probe.getChannel().tryLock());
		}

		// The sweep removes abandoned files and keeps locked ones.
		File abandoned = new File(dir, "x." + TemporaryFiles.SIGNATURE + "1.tmp");
		assertTrue(abandoned.createNewFile());
		TemporaryFiles.shutdown();
		assertFalse(abandoned.exists());
		assertTrue(f.exists());

		files.close();
		assertFalse(f.exists());
		assertTrue(IOUtils.getTemporaryDirectory().isDirectory());
	}

	@Test // I10
	void autoDeletingFile(@TempDir File dir) throws IOException {
		File f = new File(dir, "a");
		assertTrue(f.createNewFile());
		try(AutoDeletingFile a = new AutoDeletingFile(f)) {
			assertSame(f, a.get());
		}
		assertFalse(f.exists());
		// Closing a second time fails because the file is gone. With false as the second argument,
		// a missing file passes quietly, and so does a null file.
		assertThrows(IOException.class, () -> new AutoDeletingFile(f).close());
		new AutoDeletingFile(f, false).close();
		new AutoDeletingFile(null).close();
	}

	@Test // I11
	void walksATreeDepthFirst(@TempDir File dir) throws IOException {
		File sub = new File(dir, "sub");
		assertTrue(new File(sub, "deeper").mkdirs());
		assertTrue(new File(sub, "deeper/x.txt").createNewFile());
		assertTrue(new File(dir, "y.txt").createNewFile());
		List<File> seen = new ArrayList<>();
		FileIterator i = new FileIterator(dir);
		i.forEachRemaining(seen::add);
		// Four entries are expected: sub, deeper, x.txt and y.txt. The root itself is not
		// returned, each directory comes before its content, and x.txt follows deeper directly.
		assertEquals(4, seen.size());
		assertTrue(seen.indexOf(sub) < seen.indexOf(new File(sub, "deeper")));
		assertEquals(seen.indexOf(new File(sub, "deeper")) + 1, seen.indexOf(new File(sub, "deeper/x.txt")));
		assertThrows(NoSuchElementException.class, i::next);
		// An iterator started on a plain file yields nothing.
		assertFalse(new FileIterator(new File(dir, "y.txt")).hasNext());
	}
}
