package org.ixvanix.iotsetupmanager.windows;

import org.ixvanix.iotsetupmanager.DiskInfo;

/**
 * A removable drive on Windows: its path is the drive root such as "E:\", and its physical drive
 * has numSectors sectors of sectorSize bytes.
 */
public class DiskInfoWindows extends DiskInfo {

	private int sectorSize;
	private long numSectors;

	/**
	 * In DiskManagerWindows, sizeInGB is numSectors times sectorSize divided by 2^30, so the three
	 * values describe the same drive.
	 */
	public DiskInfoWindows(String path, String model, Float sizeInGB, int sectorSize, long numSectors) {
		super(path, model, sizeInGB);
		this.sectorSize = sectorSize;
		this.numSectors = numSectors;
	}

	public int getSectorSize() {
		return sectorSize;
	}

	public long getNumSectors() {
		return numSectors;
	}
}
