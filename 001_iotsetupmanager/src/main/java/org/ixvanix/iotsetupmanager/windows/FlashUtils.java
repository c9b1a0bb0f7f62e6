package org.ixvanix.iotsetupmanager.windows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

/**
 * Shared layout tables and file helpers for flashing. The arrays are public static and mutable, so
 * their state lasts across runs until resetState is called.
 */
public class FlashUtils {
	
	//TODO adapt structures to target
	final public static String IMAGE_DIRECTORY = ".\\ism\\images\\";
	
	//TODO: consider removing options for more devices in RPI3 and ARTIK 530 imagesets since we overwrite it anyway
	//disk layout based on original raptor image
	
	//raspberry Pi 3  
	public static final long RPI3_BOOT_SECTORS[] 	= { 0,      	7479296,        0,       0,        0 ,        0 }; 
	/**
	 * These arrays are indexed in parallel with RPI3_IMAGE_NAMES, so entry i of each belongs to
	 * the same image. A zero marks a value that is filled in later.
	 */
	public static final long RPI3_PARTITION_START_SECTORS[] = { 8192,   139264,  6430720, 7479297,        0 ,        0,        0,        0 }; 
	public static final long RPI3_FILESYSTEM_TOTAL_SECTORS[] = { 131072,  6291456,  1048576,       0,    40959 ,    16383,    24577 , 16385};
	public static final long RPI3_RESERVED_SECTOR_SIZE = 7578628;
	
	//order in raptor image, name only fits for loading method
	public static final String RPI3_IMAGE_NAMES[] = {
			"boot.img",
			"rootfs.img",
			"system-data.img",
			"user.img",
			"modules.img",
			"ramdisk.img",
			"ramdisk-recovery.img",
			"inform.img"
	};
	

	//artik 530
	public static final long ARTIK530_BOOT_SECTORS[] 	= { 0 /*mbr*/, 4333568 , 6430720 }; 
	/**
	 * Each start sector is one past the matching boot-sector entry: for example, 4333568 + 1 =
	 * 4333569 for rootfs and 6430720 + 1 = 6430721 for user.
	 */
	public static final long ARTIK530_PARTITION_START_SECTORS[] = { 8192 /* boot.img (does not overlap with fat) */, 73728 /* modules.img */, 139264 /* system-data.img */, 4333569 /* rootfs.img */, 6430721 /* user.img */ }; 
	public static final long ARTIK530_FILESYSTEM_TOTAL_SECTORS[] = { 65536 /* boot.img (fat filsystem */, 65536 /* modules.img (ext4) */,  4194304 /* system-data.img */ ,  2097151,  0 };
	public static final long ARTIK530_RESERVED_SECTOR_SIZE = 6427647;
	
	//order in raptor image, name only fits for loading method
	public static final String ARTIK530_IMAGE_NAMES[] = {
			"boot.img",
			"modules.img",
			"rootfs.img",
			"system-data.img",
			"user.img"
	};
			
	/**
	 * Each offset is the running sum of the previous sizes, so the boot files are laid out back to
	 * back from sector 1. For example, entry 2 is 1 + 128 + 384 = 513. Changing a size in the
	 * table below means updating this table too.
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
	
	/**
	 * The trailing * is a name pattern, not a literal file name.
	 */
	public static final String[] ARTIK530_BOOT_PARTITION_FILES = {"ramdisk.img", "zImage", "uInitrd", "s5p4418-artik530-raptor-*"};
	
	public static final String[] ARTIK530_EMMC_INSTALLER_FILES_BOOT = {"bl1-emmcboot.img", "params.bin", 
			"bootloader.img", "loader-emmc.img", "bl_mon.img", "secureos.img"};
	public static final String[] ARTIK530_EMMC_INSTALLER_FILES_RES = {"init_emmc_boot.sh", "init"};
	
	
	//artik 530 installable
	public static final long ARTIK530_INSTALLABLE_BOOT_SECTORS[] 	= { 0 /*mbr*/, 2236416, 2850816, 3465216 }; 
	/**
	 * The same rule holds here as for the non-installable layout: the start sector is the
	 * boot-sector entry plus 1, for example 2850816 + 1 = 2850817.
	 */
	public static final long ARTIK530_INSTALLABLE_PARTITION_START_SECTORS[] = { 8192 /* boot.img (does not overlap with fat) */, 73728 /* modules.img */, 139264 /* system-data.img */, 2236417 /* rootfs.img */, 2850817 /* user.img*/, 3465217/* install-data.img*/ }; 
	public static final long ARTIK530_INSTALLABLE_FILESYSTEM_TOTAL_SECTORS[] = { 65536 /* boot.img (fat filsystem */, 65536 /* modules.img (ext4) */,  2097152 /* system-data.img */ ,  614399,  614399 /*user.img*/, 2097151 /*install-data.img*/};
	
	
	/**
	 * This resets only the entries that get filled in during a run, putting them back to zero. Any
	 * new entry that is written at run time must be added here as well, or values will leak into
	 * the next run.
	 */
	public static void resetState() {	
		//this is needed to reinit static state in case of multiple consecutive runs
		RPI3_BOOT_SECTORS[2] =  0;
		RPI3_BOOT_SECTORS[3] = 0;
		RPI3_BOOT_SECTORS[4] = 0;
		RPI3_PARTITION_START_SECTORS[4] = 0;
		RPI3_PARTITION_START_SECTORS[5] = 0;
		RPI3_PARTITION_START_SECTORS[6] = 0;
		RPI3_FILESYSTEM_TOTAL_SECTORS[3] = 0;
		ARTIK530_FILESYSTEM_TOTAL_SECTORS[4] = 0;
	}
	
	/**
	 * A missing directory is treated as nothing to do. A failed delete is printed and not thrown,
	 * so callers cannot tell that it failed.
	 */
	public static void removeImages() {
		File directory = new File(IMAGE_DIRECTORY);
		if (!directory.exists()) {
			System.err.println("Images directory does not exist!!! Skipping");
			return; // no directory
		}
		
		try {
			FileUtils.deleteDirectory(directory);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void copyResourceFile(String relativePath, String fileName, String destinationDir) throws IOException {
		Files.createDirectories(Paths.get(destinationDir));
		File tempFile = new File(destinationDir);
		if (!tempFile.exists()) {
			System.err.println("Failed to create destination directory!!!");
			throw new IOException("Failed in directory creation!!!");
		}
		
		System.out.println("Created path: ");
		System.out.println(Paths.get(destinationDir).toAbsolutePath().toString());
		
		// The enclosing class is looked up through an anonymous subclass. The resource path is
		// absolute under /org/ixvanix/iotsetupmanager/.
		final Class currentClass = new Object() {}.getClass().getEnclosingClass();
		
		InputStream is = currentClass.getResourceAsStream("/org/ixvanix/iotsetupmanager/" + relativePath + fileName);		
		
		// A missing resource is skipped silently, with no exception. The destination is built by
		// plain string joining, so destinationDir must end with a separator.
		if (is != null) {
			File destinationFile = new File (destinationDir + fileName);
			try {
				Files.copy(is, destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException ioe) {
				// The stream is closed on both paths, and a copy that fails still throws.
				is.close();
				throw ioe;
			}
			is.close();
		}
	}
	
	public static void copyResourceFile(String fileName, String destinationDir) throws IOException {
		copyResourceFile("", fileName, destinationDir);
	}
	
	
}
