package org.ixvanix.iotsetupmanager;

import java.net.Inet4Address;

/**
 * This class represents the wired network setup of the target device.
 */
public class EthernetInfo {
	/**
	 * These Booleans may be null. Unboxing one, as setSelected in the edit dialog does, then
	 * throws NullPointerException.
	 */
	public Boolean enabled;
	public Boolean dhcpEnabled;
	public Inet4Address ipAddress;
	public Inet4Address netmask;
	public Inet4Address defaultGateway;
	public Inet4Address primaryDnsServer;

	/**
	 * Field-by-field copy that shares the same Inet4Address references.
	 */
	@Override
	public EthernetInfo clone() {
		EthernetInfo ei = new EthernetInfo();

		ei.enabled = this.enabled;
		ei.dhcpEnabled = this.dhcpEnabled;
		ei.ipAddress = this.ipAddress;
		ei.netmask = this.netmask;
		ei.defaultGateway = this.defaultGateway;
		ei.primaryDnsServer = this.primaryDnsServer;

		return ei;
	}
}
