/*
 * Supplies a list of WifiInfo entries for wireless data.
 */
package org.ixvanix.iotsetupmanager;

import java.util.List;

public interface INetworkExtractor {
	public List<WifiInfo> getWirelessData();
}
