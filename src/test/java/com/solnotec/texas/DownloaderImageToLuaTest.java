/*
 * Tests DownloaderImageToLua.sendGet_tolua(callbackId, path, url) against the local server. A
 * successful download writes the file, closes it and reports 0, then releases the callback. If the
 * file already exists, a second call leaves it alone and reports nothing. A 404 or a malformed URL
 * writes nothing and reports nothing, while a connection that drops part way reports 1 and leaves
 * no file.
 */
package com.solnotec.texas;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;

public class DownloaderImageToLuaTest extends StartedTexas {
	/** Whether this process still holds the file open. */
	private static boolean isOpen(File file) throws IOException {
		Path path = file.toPath().toRealPath();
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			return descriptors.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(path);
				} catch (IOException gone) {
					return false;
				}
			});
		}
	}

	@Test
	public void writesWhatTheUrlServesOnceAndLeavesAnExistingFileAlone() throws Exception {
		File file = new File(texas.getCacheDir(), "picture.png");
		serve("/picture.png", 200, new byte[] {1, 2, 3});
		DownloaderImageToLua.sendGet_tolua(4, file.getPath(), url("/picture.png"));
		// Two entries are expected: the value, then the release.
		waitFor(() -> scripts().size() == 2);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
		assertFalse(isOpen(file));

		serve("/picture.png", 200, new byte[] {9});
		DownloaderImageToLua.sendGet_tolua(5, file.getPath(), url("/picture.png"));
		// Nothing is expected back here, so the test waits a fixed time for any background work
		// before it checks the file.
		Thread.sleep(500);
		idle();
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
		assertEquals(Arrays.asList("4 0", "release 4"), scripts());
	}

	@Test
	public void aFailedDownloadWritesAndSendsNothing() throws InterruptedException, IOException {
		File file = new File(texas.getCacheDir(), "missing.png");
		serve("/missing.png", 404, new byte[0]);
		DownloaderImageToLua.sendGet_tolua(4, file.getPath(), url("/missing.png"));
		// An unparseable URL, like the 404, must leave no file and no script call.
		DownloaderImageToLua.sendGet_tolua(5, file.getPath(), "not a url");
		Thread.sleep(500);
		idle();
		assertFalse(file.exists());
		assertTrue(scripts().isEmpty());

		// The connection drops after the first bytes: the part written is not kept.
		server.createContext("/cut.png", exchange -> {
			// A length of 0 selects chunked transfer, so the client reads the three bytes before
			// the exchange fails.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[] {1, 2, 3});
			exchange.getResponseBody().flush();
			throw new IOException("dropped");
		});
		DownloaderImageToLua.sendGet_tolua(6, file.getPath(), url("/cut.png"));
		waitFor(() -> scripts().size() == 2);
		assertEquals(Arrays.asList("6 1", "release 6"), scripts());
		assertFalse(file.exists());
	}
}
