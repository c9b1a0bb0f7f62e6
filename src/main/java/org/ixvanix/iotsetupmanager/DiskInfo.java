package org.ixvanix.iotsetupmanager;

/**
 * A removable disk: its device path, its model and its size in GB.
 */
public class DiskInfo extends TargetDeviceInfo {

	private String path;
	private String model;
	private Float size;

	/**
	 * The size is stored as given and may be null, in which case toString prints "null GB".
	 */
	public DiskInfo(String path, String model, Float sizeInGB) {
		this.path = path;
		this.model = model;
		this.size = sizeInGB;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The device path of partition number, with a "p" before the number on an mmcblk device, as
	 * the flashing scripts name them: /dev/sdb2, /dev/mmcblk0p2.
	 */
	public String getPartitionPath(int number) {
		// The number is not checked: 0 on /dev/sdb gives /dev/sdb0.
		return path + (path.contains("mmcblk") ? "p" : "") + number;
	}

	public Float getSize() {
		return size;
	}

	@Override
	public String toString() {
		return path + " [" + model + ", " + size + " GB]";
	}
}
