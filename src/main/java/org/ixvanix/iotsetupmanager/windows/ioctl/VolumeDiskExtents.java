/*
 * JNA structure with an extent count followed by an inline DiskExtent array whose size is set in
 * the constructor.
 */
package org.ixvanix.iotsetupmanager.windows.ioctl;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class VolumeDiskExtents extends Structure {

	public int numberOfDiskExtents;
	public DiskExtent [] extents;
	
	public VolumeDiskExtents() {

		// Space is reserved for a single DiskExtent, so the native size covers exactly one extent.
		extents = new DiskExtent[1];
		
	}
	
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList(new String[] {"numberOfDiskExtents", "extents"});
	}

}
