package com.solnotec.texas;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class DownloaderImageToLuaTest extends StartedTexas {
	@Test
	public void writesWhatTheUrlServesOnceAndLeavesAnExistingFileAlone() throws Exception {
		File file = new File(texas.getCacheDir(), "picture.png");
		serve("/picture.png", 200, new byte[] {1, 2, 3});
		DownloaderImageToLua.sendGet_tolua(4, file.getPath(), url("/picture.png"));
		waitFor(() -> scripts().size() == 2);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));

		serve("/picture.png", 200, new byte[] {9});
		DownloaderImageToLua.sendGet_tolua(5, file.getPath(), url("/picture.png"));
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
		DownloaderImageToLua.sendGet_tolua(5, file.getPath(), "not a url");
		Thread.sleep(500);
		idle();
		assertFalse(file.exists());
		assertTrue(scripts().isEmpty());
	}
}
