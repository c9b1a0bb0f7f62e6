package org.ixvanix.iotsetupmanager.windows.ioctl;

import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mapping of DISK_GEOMETRY: cylinders, media type, tracks per cylinder, sectors per track and
 * bytes per sector.
 */
public class DiskGeometry extends Structure {

	public WinNT.LARGE_INTEGER cylinders;
	public int mediaType;
	public int tracksPerCylinder;
	public int sectorsPerTrack;
	public int bytesPerSector;

	public DiskGeometry() {

		this.cylinders = new WinNT.LARGE_INTEGER(0);

	}

	@Override
	protected List<String> getFieldOrder() {
		// JNA lays the fields out in this order, so it must match the native DISK_GEOMETRY layout;
		// reordering would shift every later field.
		return Arrays.asList(new String[] { "cylinders", "mediaType", "tracksPerCylinder", "sectorsPerTrack", "bytesPerSector" });
	}

}
