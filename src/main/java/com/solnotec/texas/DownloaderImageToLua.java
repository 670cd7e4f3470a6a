/*
 * Downloads a file with an HTTP GET on a new thread, saves it to a local path and reports the
 * result to a script callback. sendGet_tolua starts the thread. loadToSdcard opens the response
 * stream, downloader skips paths that already exist, and createFile copies the bytes. createFile
 * then calls Helper.executeScriptHandler with "0" on success or "1" on failure.
 */
package com.solnotec.texas;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloaderImageToLua {
	/**
	 * Returns at once, because the download and the callback happen on the new thread, so the
	 * caller cannot expect the file to exist on return.
	 */
	public static void sendGet_tolua(final int cb_tolua, final String path,final String url) {       	

		new Thread(){
			@Override
			public void run() {
				loadToSdcard(url, path,cb_tolua);
			}
		}.start();		

	}
	
	
	/**
	 * Returns null when the URL is malformed, the connection fails, or the status is anything
	 * other than 200, so callers must handle a null stream.
	 */
	private static InputStream getInputStream(String urlStr) {
		InputStream inputStream = null;
		try {
			URL url = new URL(urlStr);
			if (url != null) {
				HttpURLConnection httpURLConnection = (HttpURLConnection) url
						.openConnection();
				httpURLConnection.setConnectTimeout(10000);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setRequestMethod("GET");
				int responseCode = httpURLConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					inputStream = httpURLConnection.getInputStream();
				} else {
					httpURLConnection.disconnect();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	private static void downloader(InputStream is, String path,int cb_tolua) {

		// When the file already exists or the stream is null, nothing is written and no callback
		// value is sent.
		if (!fileExist(path)) {
			if (is != null) {
				createFile(is, path,cb_tolua);
			}
		}
	}

	private static boolean filepathExist(String filepath) {
		File file = new File(filepath);
		return file.exists();
	}

	private static boolean fileExist(String filename) {

		return filepathExist(filename);
	}

	private static void createFile(InputStream is, String filepath,int cb_tolua) {
		File file = new File(filepath);
		try (OutputStream os = new FileOutputStream(file)) {
			// Copies in 1 KiB chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			// Closed before success is reported, so the script finds the whole file.
			os.close();
			Helper.executeScriptHandler(cb_tolua, "0",false);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Helper.executeScriptHandler(cb_tolua, "1",false);
		} catch (IOException e) {
			e.printStackTrace();
			// A part written before the failure is not kept, so a later download fetches it whole.
			file.delete();
			Helper.executeScriptHandler(cb_tolua, "1",false);
		}
	}

	private static void loadToSdcard(String url, String filepath,int cb_tolua) {

		// Closing the stream, read or not, releases its connection.
		try (InputStream is = getInputStream(url)) {
			downloader(is, filepath,cb_tolua);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
