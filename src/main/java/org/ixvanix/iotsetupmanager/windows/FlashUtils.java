/*
 * Holds the fixed sector layouts and image file names for the Raspberry Pi 3 and ARTIK 530
 * targets, plus helpers that delete the local image directory and copy packaged classpath
 * resources into a folder. The layout arrays are public, static and mutable, so every caller in
 * the process shares one copy of them, and resetState puts a fixed set of their entries back to 0.
 * TaskFuseImagesCommon reads the image-name, start-sector and total-sector arrays of one layout by
 * the same index i.
 */
package org.ixvanix.iotsetupmanager.windows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

public class FlashUtils {
	/**
	 * Relative to the working directory and ending in a separator, so callers append a file name
	 * directly, as in IMAGE_DIRECTORY + "hal.img".
	 */
	public static final String IMAGE_DIRECTORY = ".\\ism\\images\\";
	public static final long []RPI3_BOOT_SECTORS = {0,9183232,0,0,0,0,0,0};
	/**
	 * Ten entries against nine in RPI3_IMAGE_NAMES; the products give 4096 * 2 = 8192 and 68 *
	 * 1024 * 2 = 139264. Entries 4 to 6 are declared 0 and resetState sets them back to 0.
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
	 * Indexed like RPI3_PARTITION_START_SECTORS; for example 64 * 1024 * 2 = 131072 and 3072 *
	 * 1024 * 2 = 6291456. Entry 3 is declared 0 and resetState restores that.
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

	//artik 530
	public static final long ARTIK530_BOOT_SECTORS[] 	= { 0 /*mbr*/, 4333568 , 6430720 }; 
	/**
	 * The last two starts are one past the nonzero ARTIK530_BOOT_SECTORS values: 4333568 + 1 =
	 * 4333569 and 6430720 + 1 = 6430721.
	 */
	public static final long ARTIK530_PARTITION_START_SECTORS[] = { 8192 /* boot.img (does not overlap with fat) */, 73728 /* modules.img */, 139264 /* system-data.img */, 4333569 /* rootfs.img */, 6430721 /* user.img */ }; 
	public static final long ARTIK530_FILESYSTEM_TOTAL_SECTORS[] = { 65536 /* boot.img (fat filsystem */, 65536 /* modules.img (ext4) */,  4194304 /* system-data.img */ ,  2097151,  0 };
	public static final long ARTIK530_RESERVED_SECTOR_SIZE = 6430720;
	
	//order in raptor image, name only fits for loading method
	public static final String ARTIK530_IMAGE_NAMES[] = {
			"boot.img",
			"modules.img",
			"rootfs.img",
			"system-data.img",
			"user.img"
	};
			
	/**
	 * Starting at 1, each offset is the previous offset plus the previous count in
	 * ARTIK530_SDBOOT_FILES_TOTAL_SECTORS, giving 1, 129, 513, 769, 3841 and 5889; all three
	 * arrays line up by index with ARTIK530_SDBOOT_FILES.
	 */
	public static final long ARTIK530_SDBOOT_FILES_OFFSET[] = {1,  1 + 128,  1 + 128 + 384, 1 + 128 + 384 + 256, 1 + 128 + 384 + 256 + 3072 , 1 + 128 + 384 + 256 + 3072 + 2048 };
	public static final long ARTIK530_SDBOOT_FILES_TOTAL_SECTORS[] = {128, 384, 256, 3 * 1024, 2 * 1024 , 32};
	
	//order in raptor image, name only fits for loading method
	public static final String ARTIK530_SDBOOT_FILES[] = {
			"bl1-sdboot.img",
			"loader-sd.img",
			"bl_mon.img",
			"secureos.img",
			"bootloader.img",
			"params.bin"
	};
	
	public static final String[] ARTIK530_BOOT_PARTITION_FILES = {"ramdisk.img", "zImage", "uInitrd", "s5p4418-artik530-raptor-*"};
	
	public static final String[] ARTIK530_EMMC_INSTALLER_FILES_BOOT = {"bl1-emmcboot.img", "params.bin", 
			"bootloader.img", "loader-emmc.img", "bl_mon.img", "secureos.img"};
	public static final String[] ARTIK530_EMMC_INSTALLER_FILES_RES = {"init_emmc_boot.sh", "init"};
	
	
	//artik 530 installable
	public static final long ARTIK530_INSTALLABLE_BOOT_SECTORS[] 	= { 0 /*mbr*/, 2236416, 2850816, 3465216 }; 
	/**
	 * Same scheme as the non-installable layout with one more partition: each start after the
	 * first three is its boot sector + 1, for example 2236416 + 1 = 2236417. These arrays have six
	 * entries while ARTIK530_IMAGE_NAMES has five.
	 */
	public static final long ARTIK530_INSTALLABLE_PARTITION_START_SECTORS[] = { 8192 /* boot.img (does not overlap with fat) */, 73728 /* modules.img */, 139264 /* system-data.img */, 2236417 /* rootfs.img */, 2850817 /* user.img*/, 3465217/* install-data.img*/ }; 
	public static final long ARTIK530_INSTALLABLE_FILESYSTEM_TOTAL_SECTORS[] = { 65536 /* boot.img (fat filsystem */, 65536 /* modules.img (ext4) */,  2097152 /* system-data.img */ ,  614399,  614399 /*user.img*/, 2097151 /*install-data.img*/};
	
	
	/**
	 * Every entry listed here is declared 0, so this restores the declared values and drops
	 * anything stored into them since; the other entries are left as they are.
	 */
	public static void resetState() {
		RPI3_BOOT_SECTORS[2] = 0l;
		RPI3_BOOT_SECTORS[3] = 0l;
		RPI3_BOOT_SECTORS[4] = 0l;
		RPI3_PARTITION_START_SECTORS[4] = 0l;
		RPI3_PARTITION_START_SECTORS[5] = 0l;
		RPI3_PARTITION_START_SECTORS[6] = 0l;
		RPI3_FILESYSTEM_TOTAL_SECTORS[3] = 0l;
		ARTIK530_FILESYSTEM_TOTAL_SECTORS[4] = 0;
	}
	
	/**
	 * Deletes the whole directory with its contents. A missing directory is only logged, and a
	 * deletion error is printed rather than thrown.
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
	/**
	 * The destination directories are created first, and IOException is thrown if the folder still
	 * does not exist. A resource absent from the classpath makes getResourceAsStream return null,
	 * and the method then returns with nothing copied and no error; an existing target file is
	 * overwritten.
	 */
	public static void copyResourceFile(String directoryToCopyFrom, String resourceToCopy, String pathToCopyTo) throws IOException {
		Files.createDirectories(Paths.get(pathToCopyTo));
		if(!new File(pathToCopyTo).exists()) {
			System.err.println("Failed to create destination directory!!!");
			throw new IOException("Failed in directory creation!!!");
		}
		System.out.println("Created path: ");
		System.out.println(Paths.get(pathToCopyTo).toAbsolutePath().toString());
		// Plain concatenation, so directoryToCopyFrom and pathToCopyTo need trailing separators.
		// For example, ("windows/", "user.img") reads /org/ixvanix/iotsetupmanager/windows/user.img.
		InputStream is = FlashUtils.class.getResourceAsStream("/org/ixvanix/iotsetupmanager/"+ directoryToCopyFrom + resourceToCopy);
		if(is!=null) {
			File fileToCopy = new File(pathToCopyTo + resourceToCopy);
			try {
			Files.copy(is,fileToCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ex) {
				// Closes the stream before rethrowing so a failed copy does not leave it open.
				is.close();
				throw ex;
			}
			
			is.close();
		}

		
	}

	/**
	 * An empty directory makes the resource path /org/ixvanix/iotsetupmanager/ followed directly
	 * by the resource name.
	 */
	public static void copyResourceFile(String resourceToCopy, String pathToCopyTo) throws IOException {
		copyResourceFile("", resourceToCopy, pathToCopyTo);

	}


}
