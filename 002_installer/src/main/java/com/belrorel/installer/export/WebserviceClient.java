package com.belrorel.installer.export;

import com.belrorel.installer.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Client of the document server's web services under {url}/ws: the license answer, the check of
 * an api key (sent in the X-API-KEY header) and the lookup of a folder by its path.
 */
public class WebserviceClient {

	/**
	 * True only when the server answers that its license enables the feature; false on any other
	 * answer or error.
	 */
	public static boolean validateLicense(String url) {
		try {
			return "true".equals(get(url + "/ws/license", null).trim());
		} catch (IOException e) {
			Log.error("Cannot check the license at " + url, e);
			return false;
		}
	}

	/**
	 * True when the server accepts the api key.
	 */
	public static boolean testCredentials(String url, String apikey) {
		try {
			get(url + "/ws/credentials", apikey);
			return true;
		} catch (IOException e) {
			Log.error("Credentials refused by " + url, e);
			return false;
		}
	}

	/**
	 * The folder at the given path, for instance /Default/Invoices.
	 * 
	 * @throws IOException for a wrong api key, an unknown folder or a server that cannot be reached
	 */
	public static WSFolder getFolder(String url, String apikey, String path) throws IOException {
		Properties folder = new Properties();
		folder.load(new StringReader(get(url + "/ws/folder?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8), apikey)));
		return new WSFolder(Long.parseLong(folder.getProperty("id")), folder.getProperty("path"));
	}

	private static String get(String address, String apikey) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			if (apikey != null)
				connection.setRequestProperty("X-API-KEY", apikey);
			int code = connection.getResponseCode();
			InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream();
			String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (code != 200)
				throw new IOException("HTTP " + code + " from " + address + ": " + body.trim());
			return body;
		} finally {
			connection.disconnect();
		}
	}
}
