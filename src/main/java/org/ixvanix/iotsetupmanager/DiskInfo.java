package org.ixvanix.iotsetupmanager;

/**
 * A removable disk: its device path, its model and its size in GB.
 */
public class DiskInfo extends TargetDeviceInfo {

	private String path;
	private String model;
	private Float size;

	public DiskInfo(String path, String model, Float sizeInGB) {
		this.path = path;
		this.model = model;
		this.size = sizeInGB;
	}

	public String getPath() {
		return path;
	}

	public Float getSize() {
		return size;
	}

	@Override
	public String toString() {
		return path + " [" + model + ", " + size + " GB]";
	}
}
