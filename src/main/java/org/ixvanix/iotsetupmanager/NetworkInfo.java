package org.ixvanix.iotsetupmanager;

import com.google.gson.Gson;

import java.io.FileWriter;
import java.io.IOException;
import java.net.Inet4Address;

/**
 * The network setup written for the target device; public fields are serialized to JSON by Gson.
 * A new object leaves wifi and ethernet null.
 */
public class NetworkInfo {
	public String version;
	public WifiInfo wifi;
	public EthernetInfo ethernet;
	/**
	 * Proxy host and port may be null; Gson leaves null fields out of the JSON by default.
	 */
	public Inet4Address httpProxyHost;
	public Integer httpProxyPort;

	/**
	 * wifi and ethernet are cloned when present, so edits to the copy do not reach this object.
	 */
	@Override
	public NetworkInfo clone() {
		NetworkInfo ni = new NetworkInfo();

		// version and httpProxyPort are shared; String and Integer are immutable.
		ni.version = this.version;
		ni.wifi = (this.wifi == null) ? null : this.wifi.clone();
		ni.ethernet = (this.ethernet == null) ? null : this.ethernet.clone();
		ni.httpProxyHost = this.httpProxyHost;
		ni.httpProxyPort = this.httpProxyPort;

		return ni;
	}

	/**
	 * Returns false, after printing the error, when the file could not be written, as
	 * FlashProfile.write does.
	 */
	public boolean write(final String path) {
		Gson gson = new Gson();
		// FileWriter replaces any existing file at path.
		try (FileWriter writer = new FileWriter(path)) {
			gson.toJson(this, writer);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void delete(final String path) {
		FlashProfile.deleteFile(path);
	}
}
