/*
 * Implements the INetworkExtractor contract for Windows; getWirelessData returns null, so callers
 * receive no WifiInfo list.
 */
package org.ixvanix.iotsetupmanager.windows;

import java.util.List;

import org.ixvanix.iotsetupmanager.INetworkExtractor;
import org.ixvanix.iotsetupmanager.WifiInfo;

public class NetworkExtractorWindows implements INetworkExtractor {

	@Override
	public List<WifiInfo> getWirelessData() {
		return null;
	}

}
