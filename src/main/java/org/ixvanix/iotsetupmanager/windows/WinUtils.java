/*
 * Static helpers for writing a disk image onto a drive on Windows and for unpacking tar.gz and RPM
 * archives. Native work goes through the kernel32 binding in instance. getHandle opens a volume.
 * getPhysicalDriveHandle turns that volume handle into a handle on its single physical drive.
 * copySectorDataFromFileToPartition then reads an image file in chunks of up to 1024 sectors and
 * writes each chunk at a sector offset on the disk. The archive side decompresses into temporary
 * files inside the destination directory and then unpacks them, skipping entries whose path leaves
 * that directory. Paths are built by plain string concatenation, so destination directories must
 * end with a separator, and the RPM magic search keeps its state in static fields, so two scans
 * must not run at once.
 */
package org.ixvanix.iotsetupmanager.windows;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.ixvanix.iotsetupmanager.windows.ioctl.DiskGeometry;
import org.ixvanix.iotsetupmanager.windows.ioctl.ISWKernel32;
import org.ixvanix.iotsetupmanager.windows.ioctl.VolumeDiskExtents;

public class WinUtils {
	
	/**
	 * Opens an existing device or file for both reading and writing, while letting other handles
	 * read and write it too. On failure it logs the GetLastError code and returns null instead of
	 * INVALID_HANDLE_VALUE, so callers test for null. A non-null result should later be passed to
	 * releaseHandle.
	 */
	public static WinNT.HANDLE getHandle(String devicePath){
		WinNT.HANDLE handle = instance.CreateFile(devicePath,
				WinNT.GENERIC_READ | WinNT.GENERIC_WRITE,
				WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE,
				null,
				WinNT.OPEN_EXISTING,
				0,
				null);
		
				
		if(handle == Kernel32.INVALID_HANDLE_VALUE){
			int error = instance.GetLastError();
			System.err.println(String.format("Handle Creation for " + "\"" + devicePath + "\"" + " failed with error - %d",error));
			handle = null;
		}
		else{
			System.out.println("Handle successfully created for " + devicePath);
		}
		
		return handle;
	}
	
	/**
	 * Maps a volume handle to a handle on the physical disk that holds it.
	 * IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS fills a VolumeDiskExtents structure, and any count
	 * other than exactly one extent, zero included, yields null. Otherwise the disk number N of
	 * that extent becomes the path \\.\PhysicalDriveN, so disk 2 gives \\.\PhysicalDrive2, which
	 * getHandle then opens.
	 */
	public static WinNT.HANDLE getPhysicalDriveHandle(WinNT.HANDLE lHandle){
		if(lHandle == Kernel32.INVALID_HANDLE_VALUE || lHandle == null){
			System.err.println(String.format("Handle provided is " + (lHandle == null? "NULL":"INVALID")));
			return null;
		}
		
		IntByReference bytesReturned = new IntByReference();
		VolumeDiskExtents vExtents = new VolumeDiskExtents();
		// write() copies the Java-side fields into the structure's native memory before its
		// pointer is handed to DeviceIoControl.
		vExtents.write();
		
		boolean success = instance.DeviceIoControl(lHandle, 
												   Constants.IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS, 
												   null, 
												   0, 
												   vExtents.getPointer(), 
												   vExtents.size(), 
												   bytesReturned, 
												   null);
		
		if(!success){
			int error = instance.GetLastError();
			System.err.println(String.format("Failed to get volume extents with error - %d",error));
			return null;
		}
		else{
			// read() pulls what the driver wrote into native memory back into the Java fields;
			// without it numberOfDiskExtents and extents would keep their initial values.
			vExtents.read();
			System.out.println("Successfully received volume extents");
			
			System.out.println(String.format("Size of output buffer: %d",vExtents.size()));
			System.out.println(String.format("Bytes returned: %d",bytesReturned.getValue()));
			
			int numDisks = vExtents.numberOfDiskExtents;
			System.out.println(String.format("Number of disks: %d",numDisks));
			
			if(numDisks != 1){
				System.err.println("Multiple Disk Extents found!!!");
				return null;
			}
			else{
				int diskNum = vExtents.extents[0].diskNumber;
				System.out.println(String.format("Disk Number: %d", diskNum));
				
				System.out.println(String.format("Physical drive is : " + 
						String.format("\\\\.\\PhysicalDrive%d", diskNum)));
				
				return getHandle(String.format("\\\\.\\PhysicalDrive%d", diskNum));
			}
		}
	}
	
	/**
	 * Closes the handle only when it is neither null nor INVALID_HANDLE_VALUE, so a failed result
	 * of getHandle or getPhysicalDriveHandle can be passed in directly. The message is printed in
	 * every case.
	 */
	public static void releaseHandle(WinNT.HANDLE handle){
		
		if(handle != null && handle != Kernel32.INVALID_HANDLE_VALUE)
			instance.CloseHandle(handle);
		System.out.println("Handle Released!!");
	}
	
	/**
	 * Sends FSCTL_LOCK_VOLUME with no input or output buffer and returns what DeviceIoControl
	 * reports, logging the error code on failure. Unlike getDiskGeometry, the handle is passed on
	 * without a null or validity check.
	 */
	public static boolean lockVolume(WinNT.HANDLE handle){
		
		IntByReference bytesReturned = new IntByReference();
		
		boolean success = instance.DeviceIoControl(handle, 
												   Constants.FSCTL_LOCK_VOLUME,
												   null,
												   0,
												   null,
												   0,
												   bytesReturned,
												   null);
		
		if(!success){
			int error = instance.GetLastError();
			System.err.println(String.format("Failed to lock volume with error - %d",error));
			return false;
		}
		
		System.out.println("Successfully locked volume");
		
		return true;
	}
	
	/**
	 * Undoes lockVolume through FSCTL_UNLOCK_VOLUME on the same handle, again with no buffers and
	 * with the error code logged on failure.
	 */
	public static boolean unlockVolume(WinNT.HANDLE handle){
		
		IntByReference bytesReturned = new IntByReference();
		
		boolean success = instance.DeviceIoControl(handle, 
												   Constants.FSCTL_UNLOCK_VOLUME,
												   null,
												   0,
												   null,
												   0,
												   bytesReturned,
												   null);
		
		if(!success){
			int error = instance.GetLastError();
			System.err.println(String.format("Failed to remove lock on volume with error - %d",error));
			return false;
		}
		
		System.out.println("Successfully removed lock on volume");
		
		return true;
	}
	
	/**
	 * Sends FSCTL_DISMOUNT_VOLUME with no buffers and returns true only when DeviceIoControl
	 * succeeds.
	 */
	public static boolean dismountVolume(WinNT.HANDLE handle){
		
		IntByReference bytesReturned = new IntByReference();
		
		boolean success = instance.DeviceIoControl(handle,
				                                   Constants.FSCTL_DISMOUNT_VOLUME,
				                                   null,
				                                   0,
				                                   null,
				                                   0,
				                                   bytesReturned,
				                                   null);
		
		if(!success){
			int error = instance.GetLastError();
			System.err.println(String.format("Failed to dismout volume with error - %d",error));
			return false;
		}
		
		System.out.println("Successfully dismounted volume");
		
		return true;
	}
	
	private static final String PHYSICAL_DRIVE_PREFIX = "\\\\.\\PhysicalDrive";
	
	/**
	 * Keeps the logical drive strings whose type, queried through the \\.\ device prefix, equals
	 * DRIVE_REMOVABLE, in the order Kernel32Util lists them. When none match it returns null
	 * rather than an empty list, so callers must test for null before iterating.
	 */
	public static List<String> getRemovableDriveLetters(){
		List<String> allDrives = Kernel32Util.getLogicalDriveStrings();
		List<String> remDrives = new ArrayList<String>();
		
		for(String drive : allDrives){
			if(Kernel32Util.getDriveType("\\\\.\\" + drive) == Constants.DRIVE_REMOVABLE){
				remDrives.add(drive);
			}
		}
		
		if(remDrives.size() == 0)
			return null;
		
		return remDrives;
	}
	
	/**
	 * Returns a DiskGeometry filled by IOCTL_DISK_GET_DRIVE_GEOMETRY, or null when the handle is
	 * null or invalid or when the call fails. read() runs only after a successful call and copies
	 * the native bytes into the structure's fields.
	 */
	public static DiskGeometry getDiskGeometry(WinNT.HANDLE handle){
		DiskGeometry geometry = new DiskGeometry();
		IntByReference bytesReturned = new IntByReference();
		
		if(handle == Kernel32.INVALID_HANDLE_VALUE || handle == null){
			System.err.println(String.format("Handle provided is " + (handle == null? "NULL":"INVALID")));
			return null;
		}
		
		boolean success = instance.DeviceIoControl(handle, 
												   Constants.IOCTL_DISK_GET_DRIVE_GEOMETRY, 
												   null, 
												   0, 
												   geometry.getPointer(),
												   geometry.size(),
												   bytesReturned,
												   null);
		
		if(!success){
			int error = instance.GetLastError();
			System.err.println(String.format("Failed to get disk geometry information with error - %d",error));
			return null;
		}
		
		System.out.println("Successfully received geometry");
		
		System.out.println(String.format("Size of output buffer: %d",geometry.size()));
		System.out.println(String.format("Bytes returned: %d",bytesReturned.getValue()));
		
		geometry.read();
		
		return geometry;
	}
	
	//writes only the first numSectors * sectorSize bytes of buffer, starting at startSector
	public static boolean writeSectorsToFile(WinNT.HANDLE toHandle, byte[] buffer, int startSector, int numSectors, int sectorSize){
		// The byte offset is computed in long before it is split, so large sector numbers do not
		// overflow int. Sector 8,388,608 with 512-byte sectors is 4,294,967,296, which splits into
		// low part 0 and high part 1. Move method 0 measures the offset from the start of the
		// handle.
		WinNT.LARGE_INTEGER fileOffset = new WinNT.LARGE_INTEGER(((long)startSector)*sectorSize);
		instance.SetFilePointer(toHandle, new WinDef.LONG(fileOffset.getLow().longValue()), new IntByReference(fileOffset.getHigh().intValue()), new WinDef.DWORD(0L));
		
		IntByReference bytesWritten = new IntByReference();
		// The product is int arithmetic, and buffer must hold at least this many bytes. The copy
		// loop passes at most 1024 sectors, for example 1024 × 512 = 524,288 bytes.
		int bytesToWrite = numSectors * sectorSize;
		
		boolean success = instance.WriteFile(toHandle, buffer, bytesToWrite, bytesWritten, null);
		if(!success){
			int error = instance.GetLastError();
			System.out.println(String.format("\nFailed to Write sectors - %d", error));
		}
		
		return success;
	}
	
	//bytes not read up to numSectors * sectorSize (e.g. at the end of the file) are filled with zero
	public static byte[] readSectorsFromFile(WinNT.HANDLE fromHandle, int startSector, int numSectors, int sectorSize){
		// Uses the same long offset split as writeSectorsToFile, positioning the handle at
		// startSector * sectorSize before reading.
		WinNT.LARGE_INTEGER fileOffset = new WinNT.LARGE_INTEGER(((long)startSector)*sectorSize);
		instance.SetFilePointer(fromHandle, new WinDef.LONG(fileOffset.getLow().longValue()), new IntByReference(fileOffset.getHigh().intValue()), new WinDef.DWORD(0L) );
	
		IntByReference bytesReturned = new IntByReference();
		int bytesToRead = numSectors * sectorSize;
		byte[] buffer = new byte[bytesToRead];
		
		// A successful ReadFile may return fewer bytes than requested, for example near the end of
		// the file; bytesReturned holds the real count from which the zero fill starts.
		boolean success = instance.ReadFile(fromHandle, buffer, bytesToRead, bytesReturned, null);
		
		if(!success){
			int error = instance.GetLastError();
			System.out.println(String.format("\nFailed to Read sectors - %d", error));
			return null;
		}
		
		for(int i = bytesReturned.getValue(); i < bytesToRead; i++){
			buffer[i] = 0;
		}
		
		return buffer;
	}
	
	/**
	 * Reads the eight bytes as a little-endian signed long, the layout of the LARGE_INTEGER that
	 * GetFileSizeEx writes.
	 */
	private static long bytesToLong(byte[] bytes){
	    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	    return buffer.getLong();
	}
	
	//return 0 in case of error
	private static int getNumSectorsOfFile(WinNT.HANDLE fileHandle, int sectorSize){
		// Rounds the file size up to whole sectors: 1,025 bytes with 512-byte sectors is 2 full
		// sectors plus 1 for the remainder, so 3. A failed size query and an empty file both give
		// 0, and the result is narrowed to int.
		byte[] fileSizeArray = new byte[8];
		Pointer ptr = new Memory(fileSizeArray.length);
		// The native buffer starts out as a copy of the zeroed Java array.
		ptr.write(0, fileSizeArray, 0, fileSizeArray.length); 
		
		WinDef.BOOL success = instance.GetFileSizeEx(fileHandle, ptr);
		if(!success.booleanValue()){
			int error = instance.GetLastError();
			System.out.println(String.format("\nFailed to get file size - %d", error));
			return 0;
		}
		
		// Copies the native result back into the array, which is printed in hex and then decoded.
		ptr.read(0, fileSizeArray, 0, fileSizeArray.length);
		
		for(int i=0; i < fileSizeArray.length ;i++){
			System.out.print(String.format("%02x ", fileSizeArray[i]));
		}
		System.out.println();
		
		long numBytes = bytesToLong(fileSizeArray);
		System.out.println();
		
		int numSectors = (int) ((numBytes / sectorSize) + ((numBytes % sectorSize == 0 )?0:1)); 
		return numSectors;
	}
	
	/**
	 * Prints the first 512 bytes of buffer as 32 rows of 16 hex bytes; a buffer shorter than 512
	 * bytes throws ArrayIndexOutOfBoundsException.
	 */
	public static void printBootRecord(byte[] buffer){
		
		for(int i = 0; i < 32; i++){
			for(int j = 0; j < 16; j++){
				System.out.print(String.format("%02X ",buffer[i*16 + j]));
			}
			System.out.println("");
		}
		
		System.out.println("");
		System.out.println("");
	}
	
	//copy the data from given file to given partition
	public static boolean copySectorDataFromFileToPartition(WinNT.HANDLE fileHandle, WinNT.HANDLE diskHandle, int partitionOffset, int numPartitionSectors, int sectorSize){
		
		// Both handles are checked before any I/O. partitionOffset is a sector number on the disk,
		// and numPartitionSectors is the capacity in sectors that the image must fit into.
		if(fileHandle == null || fileHandle == Kernel32.INVALID_HANDLE_VALUE){
			System.err.println("Invalid File handle!!!");
			return false;
		}
		
		if(diskHandle == null || diskHandle == Kernel32.INVALID_HANDLE_VALUE){
			System.err.println("Invalid Disk handle!!!");
			return false;
		}
		
		// A result of 0 here means either an empty file or a failed size query; both stop the copy
		// before anything is written.
		int numFileSectors = getNumSectorsOfFile(fileHandle, sectorSize);
		
		if(numFileSectors == 0){
			System.err.println("Error - File Size is zero !!!");
			return false;
		}
		
		System.out.println(String.format("FileSectors: %d -- PartitionSectors: %d",numFileSectors,numPartitionSectors));
		
		// The image is rejected when it needs more sectors than the partition has, for example
		// 2,049 file sectors into a 2,048-sector partition, and nothing is written.
		if(numFileSectors > numPartitionSectors){
			System.err.println("Disk Image is larger than the size of partition!!!");
			return false;
		}
		
		System.out.println("Starting to copy sectors....");
		
		boolean copySucceeded = true;
		int numSectorsToCopy = 0;
		
		// Each pass copies the smaller of 1024 and the remaining sectors, so a 2,500-sector file
		// goes as 1,024, 1,024 and 452. The file is read at sector and the disk is written at
		// partitionOffset + sector, so the image lands contiguously from the start of the
		// partition.
		for(int sector = 0; sector < numFileSectors; sector += 1024){ //copy up to 1024 sectors at a time
			numSectorsToCopy = (numFileSectors - sector) > 1024 ? 1024 : numFileSectors - sector;
			
			byte[] sectorData = readSectorsFromFile(fileHandle, sector, numSectorsToCopy, sectorSize);
			// A failed read or write stops the loop at once and false is returned; sectors already
			// written remain on the disk.
			if(sectorData == null){
				System.out.println(String.format("\nFailed to Read sectors. Halting!!!"));
				copySucceeded = false;
				break;
			}
			
			boolean success = writeSectorsToFile(diskHandle, sectorData, partitionOffset + sector, numSectorsToCopy, sectorSize);
			
			if(!success){
				System.out.println(String.format("\nFailed to Write sectors. Halting!!!"));
				copySucceeded = false;
				break;
			}
		}
		
		if(copySucceeded)
			System.out.println(String.format("Successfuly copied %d sectors of data",numFileSectors));
		
		return copySucceeded;
	}

	/*
	 *  FOR UNPACKING TAR.GZ FILES
	 */
	private static boolean extractGzFile(String sourcePath,String destinationPath){
		// Streams the gzip file at sourcePath, decompressed, into a new file at destinationPath in
		// 2,048-byte chunks. Each failure path prints the stack trace, closes what it opened so
		// far and returns false; by then the output file may already exist with partial data.
		InputStream fin = null;
		try {
			fin = Files.newInputStream(Paths.get(sourcePath));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		BufferedInputStream in = new BufferedInputStream(fin);
		OutputStream out = null;
		try {
			out = Files.newOutputStream(Paths.get(destinationPath));
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fin.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
		
		GzipCompressorInputStream gzIn = null;
		try {
			gzIn = new GzipCompressorInputStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fin.close();
				out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
		final byte[] buffer = new byte[2048];
		int n = 0;
		try {
			// read returns -1 only at the end of the decompressed data, so the loop writes every
			// byte produced.
			while (-1 != (n = gzIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fin.close();
				out.close();
				gzIn.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
		try {
			fin.close();
			out.close();
			gzIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	private static boolean isInsideDirectory(String directory, String path){
		// Both paths are made absolute and normalized before comparing, so ".." segments are
		// resolved first. With directory "out/", an entry "../x" becomes "x" in the working
		// directory and fails the check. Path.startsWith matches whole name elements, so "out2/x"
		// is not treated as inside "out".
		Path base = Paths.get(directory).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		return target.startsWith(base);
	}
	
	private static boolean extractTarFile(String sourcePath,String destinationDirectory){
		
		// Unpacks each regular-file entry of the tar at sourcePath under destinationDirectory,
		// building each target by appending the entry name. Entries that would resolve outside
		// that directory are skipped with a message.
		InputStream fin = null;
		try {
			fin = Files.newInputStream(Paths.get(sourcePath));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		BufferedInputStream in = new BufferedInputStream(fin);
		TarArchiveInputStream tin = new TarArchiveInputStream(in);
		
		TarArchiveEntry entry = null;
		boolean retVal = true;
		try {
			while( (entry = tin.getNextTarEntry()) != null){

	        	final String fileName = entry.getName();

	        	if(!isInsideDirectory(destinationDirectory, destinationDirectory + fileName)){
	        		System.err.println(String.format("Entry [%s] is outside the destination directory... Skipping", fileName));
	        		continue;
	        	}

	        	// Folders are made as the files inside them need them.
	        	if(entry.isDirectory()){
	        		continue;
	        	}

	        	final byte[] buffer = new byte[2048];
				OutputStream out = null;
				try {
					// Creating the parent folders for every file also covers archives that contain
					// no directory entries at all.
					Files.createDirectories(Paths.get(destinationDirectory + fileName).getParent());
					out = Files.newOutputStream(Paths.get(destinationDirectory + fileName));
				} catch (IOException e) {
					e.printStackTrace();
					try {
						fin.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						
					}
					
					// This path returns false straight away instead of going through the closing
					// block at the end of the method.
					return false;
				}
				
				int n = 0;
				try {
					// tin.read returns -1 at the end of the current entry, not of the archive, so
					// each loop copies exactly one entry's data.
					while (-1 != (n = tin.read(buffer, 0, 2048))) {
						out.write(buffer, 0, n);
					}
				} catch (IOException e) {
					e.printStackTrace();
					retVal = false;
				}
				
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// After a copy error the current output is still closed before the loop stops, and
				// the archive streams are closed below.
				if(!retVal)
					break;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			retVal = false;
		}
    	
		try {
			tin.close();
			in.close();
			fin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return retVal;
	}
	
	public static boolean extractTarGzFile(String sourcePath,String destinationDirectory){
		
		try {
			// Unpacks in two stages: the gzip layer goes to temp_file.tar inside
			// destinationDirectory, and that tar is then extracted into the same directory. The
			// temporary file is deleted only after both stages succeed; any failure returns false
			// and leaves it behind. createDirectories also succeeds when the directory already
			// exists.
			Files.createDirectories(Paths.get(destinationDirectory));
		} catch (IOException e2) {
			e2.printStackTrace();
			return false;
		}
		
		final String tempFilePath = destinationDirectory + "temp_file.tar";
		
		if( ! extractGzFile(sourcePath, tempFilePath)){
			System.err.println("Failed to uncompress GZip file!!! " + sourcePath);
			return false;
		}
		
		if(! extractTarFile(tempFilePath, destinationDirectory)){
			System.err.println("Failed to extract Tar file!!!");
			return false;
		}
		try {
			Files.delete(Paths.get(tempFilePath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	private static boolean extractXzFile(String sourcePath,String destinationPath){
		// Works like extractGzFile but decodes an XZ stream, writing the raw decompressed bytes to
		// destinationPath.
		InputStream fin = null;
		try {
			fin = Files.newInputStream(Paths.get(sourcePath));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		BufferedInputStream in = new BufferedInputStream(fin);
		OutputStream out = null;
		try {
			out = Files.newOutputStream(Paths.get(destinationPath));
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fin.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
		
		XZCompressorInputStream xzIn = null;
		try {
			xzIn = new XZCompressorInputStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fin.close();
				out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
		final byte[] buffer = new byte[2048];
		int n = 0;
		try {
			while (-1 != (n = xzIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fin.close();
				out.close();
				xzIn.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
		try {
			fin.close();
			out.close();
			xzIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	private static boolean extractCpioFile(String sourcePath,String destinationDirectory, HashMap<String, Integer> modeMap){
		
		// Unpacks regular files from a cpio archive into destinationDirectory. Output names drop
		// the first two characters of each entry name. When modeMap is given, it records the
		// entry's permission bits from getModeFromHex under that shortened name. A later entry
		// with the same shortened name overwrites both the file and its map value.
		InputStream fin = null;
		try {
			fin = Files.newInputStream(Paths.get(sourcePath));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		BufferedInputStream in = new BufferedInputStream(fin);
		CpioArchiveInputStream cin = new CpioArchiveInputStream(in); 
		
		CpioArchiveEntry entry = null;
		boolean retVal = true;
		try {
			while((entry = cin.getNextCPIOEntry()) != null){
				System.out.println(String.format("Extracting file [%s]", entry.getName()));
				
				if(entry.isDirectory()){
					System.out.println(String.format("File is a directory... Skipping"));
					continue;
				}
				
				// Names shorter than two characters are skipped, since substring(2) needs them.
				// The path is checked both with and without those two characters, and the entry is
				// skipped if either form lies outside the destination.
				if(entry.getName().length() < 2
						|| !isInsideDirectory(destinationDirectory, destinationDirectory + entry.getName())
						|| !isInsideDirectory(destinationDirectory, destinationDirectory + entry.getName().substring(2))){
					System.err.println(String.format("Entry [%s] is outside the destination directory... Skipping", entry.getName()));
					continue;
				}
				
				System.out.println(String.format("File mode is: %02X", entry.getMode()));
				
				if(modeMap != null){
					modeMap.put(entry.getName().substring(2), getModeFromHex(entry.getMode()));
				}
				

	        	final String fileName = entry.getName();
	        	
	        	final byte[] buffer = new byte[2048];
				OutputStream out = null;
				try {
					// Parent folders are derived from the full entry name, while the file itself
					// is written under the shortened name below.
					File tf = new File(destinationDirectory + fileName).getParentFile();
					if(  tf != null && !tf.exists()){
						Files.createDirectories(Paths.get(tf.getPath()));
					}
					
					out = Files.newOutputStream(Paths.get(destinationDirectory + fileName.substring(2)));
				} catch (IOException e) {
					e.printStackTrace();
					try {
						fin.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					return false;
				}
				int n = 0;
				try {
					// read returns -1 at the end of the current cpio entry, so each loop copies
					// one file.
					while (-1 != (n = cin.read(buffer, 0, 2048))) {
						out.write(buffer, 0, n);
					}
				} catch (IOException e) {
					e.printStackTrace();
					retVal = false;
				}
				
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(!retVal)
					break;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			retVal = false;
		}
    	
		try {
			cin.close();
			in.close();
			fin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return retVal;
	}

	/**
	 * xzMatchedFD to xzMatched5A are used by matchXZMagic and gzMatched1F by matchGZMagic.
	 */
	private static boolean xzMatchedFD = false;
	private static boolean xzMatched37 = false;
	private static boolean xzMatched7A = false;
	private static boolean xzMatched58 = false;
	private static boolean xzMatched5A = false;
	private static boolean gzMatched1F = false;
	
	/**
	 * Clears all six matcher flags so a new scan does not start with progress left over from an
	 * earlier one; extractRPMPayload calls it before each of its scans.
	 */
	private static void reset(){
		gzMatched1F = false;
		xzMatched5A = false;
		xzMatched58 = false;
		xzMatched7A = false;
		xzMatched37 = false;
		xzMatchedFD = false;
	}
		  
	/**
	 * Returns true only on the byte that completes 1F 8B, the gzip magic. gzMatched1F records that
	 * 0x1F was the previous byte; a 0x8B without it falls into the default and clears the state.
	 */
	private static boolean matchGZMagic(byte input){
		boolean found = false;
		
		switch(input){
		case (byte)0x1f:
			gzMatched1F = true;
			break;
		case (byte)0x8b:
			if(gzMatched1F){
				found = true;
				break;
			}
		default:
			gzMatched1F = false;
			break;
		}
		
		if(found)
			gzMatched1F = false;
		
		return found;
	}
	
	/**
	 * Matches the six-byte XZ magic FD 37 7A 58 5A 00 one byte per call. xzMatchedFD to
	 * xzMatched5A record how far the sequence has got, and each case only advances when the flag
	 * for the byte before it is set. A byte that does not continue the sequence falls through to
	 * the default, which clears all progress. The state lives in static fields, so reset() must
	 * run before each scan and scans must not overlap.
	 */
	private static boolean matchXZMagic(byte input){
		boolean found = false;
		
		switch(input){
		case (byte)0xFD:
			xzMatchedFD = true;
			break;
		case (byte)0x37:
			if(xzMatchedFD){
				xzMatched37 = true;
				break;
			}
		case (byte)0x7a:
			if(xzMatched37){
				xzMatched7A = true;
				break;
			}
		case (byte)0x58:
			if(xzMatched7A){
				xzMatched58 = true;
				break;
			}
		case (byte)0x5A:
			if(xzMatched58){
				xzMatched5A = true;
				break;
			}
		// Reaching this point with xzMatched5A set completes the magic. There is no break, so the
		// default below still runs and clears the flags.
		case (byte)0x00:
			if(xzMatched5A){
				found = true;
			}
		default:
			xzMatched5A = false;
			xzMatched58 = false;
			xzMatched7A = false;
			xzMatched37 = false;
			xzMatchedFD = false;
			break;
		}
		
		if(found){
			xzMatched5A = false;
			xzMatched58 = false;
			xzMatched7A = false;
			xzMatched37 = false;
			xzMatchedFD = false;
		}
		
		return found;
	}
	
	/**
	 * Pulls the compressed payload out of an RPM file and unpacks its cpio archive into
	 * destinationDirectory. After skipping the 96-byte lead, it looks for the first XZ magic, or
	 * failing that the first gzip magic. It copies everything from that magic to the end into a
	 * temp file, decompresses it into a second temp file, and extracts that with extractCpioFile.
	 * Once the copy has been attempted, both temp files are deleted whatever the result.
	 */
	public static boolean extractRPMPayload(String sourcePath,String destinationDirectory, HashMap<String,Integer> modeMap){
		/*
		 *   This method takes in a path to an RPM file and extracts the payload from it
		 *   
		 */
		
		try {
			Files.createDirectories(Paths.get(destinationDirectory));
		} catch (IOException e2) {
			e2.printStackTrace();
			return false;
		}
		
		InputStream fin = null;
		try {
			// Buffered, since the magic search below marks and resets the stream.
			fin = new BufferedInputStream(Files.newInputStream(Paths.get(sourcePath)));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// The first 96 bytes are read and discarded. A short read is accepted, and only -1, an
		// empty file, stops here.
		byte [] header = new byte [96];
		final byte[] buffer = new byte[2048];
		int off = 2;
		
		boolean foundXZ = false;
		boolean foundGZ = false;
		int b;
		
		try {
			int n = fin.read(header,0,96);
			
			if( n == -1 ){
				System.out.println("Error!!! Cannot read rpm file");
				try {
					fin.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				return false;
			}
			
			// The mark sits just after the lead. A limit of Integer.MAX_VALUE lets
			// BufferedInputStream keep every byte read during the XZ scan, so reset() can rewind
			// for the gzip scan.
			fin.mark(Integer.MAX_VALUE);
			
			WinUtils.reset();
			while( (b = fin.read()) != -1){
				if(WinUtils.matchXZMagic((byte)b)){
					System.out.println("Found XZ magic");
					foundXZ = true;
					break;
				}
			}
			
			// The gzip scan runs only when the XZ scan reached the end of the file without a
			// match, so an XZ payload takes precedence.
			if(!foundXZ){
				WinUtils.reset();
				fin.reset();
				while( (b = fin.read()) != -1){
					if(WinUtils.matchGZMagic((byte)b)){
						System.out.println("Found GZ magic");
						foundGZ = true;
						break;
					}
				}
			}
			
			if(!foundXZ){
				if(!foundGZ){
					System.err.println("No GZ or XZ magic found in RPM file");
					fin.close();
					return false;
				}
				
				
				// The scan has already consumed the magic bytes, so they are put back at the front
				// of buffer. off records how many: 2 for gzip and 6 for XZ. This way the temp file
				// starts with a complete compressed stream.
				buffer[0] = (byte)0x1F;
				buffer[1] = (byte)0x8B;
				off = 2;
				
			}
			else{
				buffer[0] = (byte)0xFD;
				buffer[1] = (byte)0x37;
				buffer[2] = (byte)0x7a;
				buffer[3] = (byte)0x58;
				buffer[4] = (byte)0x5a;
				buffer[5] = (byte)0x00;
				off = 6;
			}
			
		} catch (IOException e2) {
			e2.printStackTrace();
			
			try {
				fin.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			return false;
		}
		
		// Temp file names are appended straight to destinationDirectory. The first holds the raw
		// compressed payload and the second the decompressed cpio archive.
		String tempZipFilePath = destinationDirectory + "temp1234.gz.xz.temp";
		String tempCpioFilePath = destinationDirectory + "temp1234.cpio.temp";
		
		OutputStream out = null;
		int n = 0;
		boolean extracted = true;
		try {
			out = Files.newOutputStream(Paths.get(tempZipFilePath));
		} catch (IOException e) {
			e.printStackTrace();
			
			try {
				fin.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			return false;
		}
		
		try {
			// The first read fills the buffer after the magic bytes, so with off 6 it asks for up
			// to 2,042 bytes, and n + off bytes are written so the magic and the data go out
			// together. Later reads reuse the whole buffer from index 0.
			n = fin.read(buffer, off, 2048 - off);
			
			System.out.println(n);
			out.write(buffer, 0, n + off);
			
			while (-1 != (n = fin.read(buffer))) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
			extracted = false;
			
			try {
				out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		
		try {
			fin.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Exactly one of foundGZ and foundXZ is set at this point, and it selects the decoder for
		// the temp file.
		if(extracted && foundGZ){
			extracted = extractGzFile(tempZipFilePath, tempCpioFilePath);
		}
		else if(extracted && foundXZ){
			extracted = extractXzFile(tempZipFilePath, tempCpioFilePath);
		}
		
		// The && makes cpio extraction run only when the copy and the decompression both
		// succeeded.
		extracted = extracted && extractCpioFile(tempCpioFilePath, destinationDirectory, modeMap);
		
		// Deletion failures are only logged and do not change the returned result.
		try {
			Files.delete(Paths.get(tempZipFilePath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			Files.delete(Paths.get(tempCpioFilePath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return extracted;
	}
	
	public static int getModeFromHex(long modeHex){
		// Keeps the low nine bits of the cpio mode, which are the permission bits. 0x81ED (octal
		// 100755) becomes 0x1ED, which is 493, or octal 755.
		return (int)modeHex & 0x01FF;
	}
	
	/**
	 * Every native call in the class goes through this kernel32 binding, loaded once during class
	 * initialization with JNA's default Win32 options.
	 */
	private static final ISWKernel32 instance = Native.loadLibrary("kernel32", ISWKernel32.class,W32APIOptions.DEFAULT_OPTIONS);
}
