package org.ixvanix.iotsetupmanager.windows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

public class FlashUtils {
	public static final String IMAGE_DIRECTORY = ".\\ism\\images\\";
	/**
	 * Boot sector table. Entries 2 to 4 start at 0, and resetState puts them back to 0.
	 */
	public static final long []RPI3_BOOT_SECTORS = {0,9183232,0,0,0,0,0,0};
	/**
	 * Indexed in step with RPI3_IMAGE_NAMES, so entry i is the start sector for image i. For
	 * example, 4096*2 = 8192 for boot.img and 68*1024*2 = 139264 for rootfs.img. There is one more
	 * entry than there are image names.
	 */
	public static final long []RPI3_PARTITION_START_SECTORS = {
			(4096 * 2),
			(68*1024*2),
			6430720,
			9183233,
			0l,
			0l,
			0l,
			0l,
			0l,
			0};
	/**
	 * Sector count per image, in step with RPI3_IMAGE_NAMES. For example, 64*1024*2 = 131072 for
	 * boot.img. The user.img entry is 0.
	 */
	public static final long []RPI3_FILESYSTEM_TOTAL_SECTORS = {
			64*1024*2,
			3072*1024*2,
			1344*1024*2,
			0,
			32*1024*2,
			32*1024*2,
			32*1024*2,
			16384,
			256*1024*2,
			256000
			};

	public static final long RPI3_RESERVED_SECTOR_SIZE = 10177540L;
	public static final String []RPI3_IMAGE_NAMES = {
													"boot.img",
													"rootfs.img",
													"system-data.img",
													"user.img",
													"modules.img",
													"ramdisk.img",
													"ramdisk-recovery.img",
													"inform.img",
													"hal.img"
													};
	
	/**
	 * These arrays are public, static and mutable. This resets the runtime-filled entries to their
	 * declared zeros, so a later flash in the same process starts clean.
	 */
	public static void resetState() {
		RPI3_BOOT_SECTORS[2] = 0l;
		RPI3_BOOT_SECTORS[3] = 0l;
		RPI3_BOOT_SECTORS[4] = 0l;
		RPI3_PARTITION_START_SECTORS[4] = 0l;
		RPI3_PARTITION_START_SECTORS[5] = 0l;
		RPI3_PARTITION_START_SECTORS[6] = 0l;
		RPI3_FILESYSTEM_TOTAL_SECTORS[3] = 0l;
	}
	
	/**
	 * A missing directory or a failed delete is only logged, never thrown.
	 */
	public static void removeImages() {
		File imageDirectory = new File(IMAGE_DIRECTORY);
		if(!imageDirectory.exists()) {
			System.err.println("Images directory does not exist!!! Skipping");
			return;
		}
		try {
			FileUtils.deleteDirectory(imageDirectory);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void copyResourceFile(String directoryToCopyFrom, String resourceToCopy, String pathToCopyTo) throws IOException {
		Files.createDirectories(Paths.get(pathToCopyTo));
		if(!new File(pathToCopyTo).exists()) {
			System.err.println("Failed to create destination directory!!!");
			throw new IOException("Failed in directory creation!!!");
		}
		System.out.println("Created path: ");
		System.out.println(Paths.get(pathToCopyTo).toAbsolutePath().toString());
		// Resolves to FlashUtils, so the absolute resource path below works from any caller.
		Class currentClass = new Object() {}.getClass().getEnclosingClass();
		// Plain concatenation, so directoryToCopyFrom and pathToCopyTo need trailing separators.
		// For example, ("windows/", "user.img") reads /org/ixvanix/iotsetupmanager/windows/user.img.
		InputStream is = currentClass.getResourceAsStream("/org/ixvanix/iotsetupmanager/"+ directoryToCopyFrom + resourceToCopy);
		// A missing resource returns silently with no file written. Callers must check for the
		// file themselves.
		if(is!=null) {
			File fileToCopy = new File(pathToCopyTo + resourceToCopy);
			try {
			Files.copy(is,fileToCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ex) {
				// Closes the stream before rethrowing, so a failed copy does not leak it.
				is.close();
				throw ex;
			}
			
			is.close();
		}

		
	}

	public static void copyResourceFile(String resourceToCopy, String pathToCopyTo) throws IOException {
		copyResourceFile("", resourceToCopy, pathToCopyTo);

	}


}
