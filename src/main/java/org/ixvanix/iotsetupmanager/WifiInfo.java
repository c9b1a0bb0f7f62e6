/*
 * Holds the settings of one WiFi network for the target device: name, password, an enabled flag, a
 * DHCP flag and static IPv4 addresses. Only the secondary DNS server is private; the other fields
 * are public and read directly.
 */
package org.ixvanix.iotsetupmanager;

import java.net.Inet4Address;

/**
 * This class represents an WiFi network to connect to on the target device.
 */
public class WifiInfo {
	public String ssid;
	public String password;
	public Boolean enabled;
	public Boolean dhcpEnabled;
	public Inet4Address ipAddress;
	public Inet4Address netmask;
	public Inet4Address defaultGateway;
	public Inet4Address primaryDNSServer;
	private Inet4Address secondaryDNSServer;

	public WifiInfo(String ssid, String password, Boolean enabled, Boolean dhcpEnabled, Inet4Address ipAddress,
			Inet4Address netmask, Inet4Address defaultGateway, Inet4Address primaryDNSServer, Inet4Address secondaryDNSServer) {
		this.ssid = ssid;
		this.password = password;
		this.enabled = enabled;
		this.dhcpEnabled = dhcpEnabled;
		this.ipAddress = ipAddress;
		this.netmask = netmask;
		this.defaultGateway = defaultGateway;
		this.primaryDNSServer = primaryDNSServer;
		this.secondaryDNSServer = secondaryDNSServer;

	}

	/**
	 * Leaves the network enabled with DHCP on and every static address null.
	 */
	public WifiInfo(String ssid, String password) {
		this(ssid, password, true, true, null, null, null, null, null);
	}

	public WifiInfo() {
		this(null, null);
	}

	@Override
	public WifiInfo clone() {
		WifiInfo wi = new WifiInfo();

		wi.ssid = this.ssid;
		wi.password = this.password;
		wi.enabled = this.enabled;
		wi.dhcpEnabled = this.dhcpEnabled;

		wi.ipAddress = this.ipAddress;
		wi.netmask = this.netmask;
		wi.defaultGateway = this.defaultGateway;
		wi.primaryDNSServer = this.primaryDNSServer;
		wi.secondaryDNSServer = this.secondaryDNSServer;

		return wi;
	}
}
