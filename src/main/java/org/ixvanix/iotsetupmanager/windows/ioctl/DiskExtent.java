/*
 * JNA structure for one disk extent: a disk number followed by a 64-bit starting offset and a
 * 64-bit length.
 */
package org.ixvanix.iotsetupmanager.windows.ioctl;

import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;

import java.util.Arrays;
import java.util.List;

public class DiskExtent extends Structure {

	public int diskNumber;
	public WinNT.LARGE_INTEGER startingOffset;
	public WinNT.LARGE_INTEGER extentLength;
	
	public DiskExtent() {

		this.diskNumber = 0;
		this.startingOffset = new WinNT.LARGE_INTEGER(0);
		this.extentLength = new WinNT.LARGE_INTEGER(0);

	}
	@Override
	protected List<String> getFieldOrder() {
		// JNA lays out native memory in this list's order, and each name must match a public field
		// exactly.
		return Arrays.asList(new String[] { "diskNumber", "startingOffset", "extentLength" });
	}

}
