package org.ixvanix.iotsetupmanager.windows;

/**
 * Windows control codes and drive types used with DeviceIoControl and GetDriveType.
 */
public class Constants {
	/**
	 * These are control codes for DeviceIoControl, and the Windows API fixes their values.
	 */
	public static final int IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS = 0x00560000;
	public static final int FSCTL_LOCK_VOLUME = 0x00090018;
	public static final int FSCTL_UNLOCK_VOLUME = 0x0009001C;
	public static final int FSCTL_DISMOUNT_VOLUME = 0x00090020;
	public static final int IOCTL_DISK_GET_DRIVE_GEOMETRY = 0x00070000;
	/**
	 * GetDriveType returns this for removable media.
	 */
	public static final int DRIVE_REMOVABLE = 2;
}
