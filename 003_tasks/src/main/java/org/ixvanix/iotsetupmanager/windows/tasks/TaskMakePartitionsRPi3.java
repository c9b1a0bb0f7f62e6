package org.ixvanix.iotsetupmanager.windows.tasks;

import com.sun.jna.platform.win32.WinNT;

import java.io.InputStream;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.windows.BootRecord;
import org.ixvanix.iotsetupmanager.windows.DiskInfoWindows;
import org.ixvanix.iotsetupmanager.windows.FlashUtils;
import org.ixvanix.iotsetupmanager.windows.WinUtils;

public class TaskMakePartitionsRPi3 extends AbstractFlashingTask 
{
	/**
	 * Holds the boot records read from the backup resource. readSectorBackup requires exactly 8.
	 */
	BootRecord[] bootRec = new BootRecord[8];
	int numParts = 10;
	int userPartNumber = 3;
	
	/**
	 * Every sector beyond the fixed 9735172 goes to the user partition, e.g. 15523840 total
	 * sectors leave 5788668.
	 */
	private int getUserPartitionSize(long totalSectors)
	{
		//Calculate user partition size from total size, and total size of other partitions
		return (int) (totalSectors - 9735172L);
	}
	
	/**
	 * Writes into the static FlashUtils tables, which setSectorInfo and writeSectorInfoToDisk
	 * read, so it must run first. Sizes are stored as count minus one.
	 */
	private void calcPartOffsets(long userPartNumSectors)
	{
		//Calculate sectors to be written
		FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[userPartNumber]= (userPartNumSectors - 1);
		for(int i = userPartNumber+1; i < numParts; i++)
		{
			// For example, start 1000 with stored size 4999 gives the next start 6000 and boot
			// sector 5999.
			FlashUtils.RPI3_PARTITION_START_SECTORS[i] = FlashUtils.RPI3_PARTITION_START_SECTORS[i-1] + 
					FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[i-1] + 1;
			
			FlashUtils.RPI3_BOOT_SECTORS[i-2] = FlashUtils.RPI3_PARTITION_START_SECTORS[i] - 1;
		}
	}
	
	public TaskMakePartitionsRPi3(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) 
	{
		super(flashProfile, targetDevice, reporter);

		if(!DiskInfoWindows.class.isInstance(targetDevice))
		{
			throw new IllegalArgumentException("Target Device is not an instance of DiskInfoWindows!!!");
		}
	}
	
	/**
	 * Reads the boot sector backup resource into bootRec
	 * @param path resource path relative to the windows package
	 * @throws Exception if fewer than 8 boot records were read
	 */
	private void readSectorBackup(String path) throws Exception
	{
		 //Load the boot sector backup resource as we need partition info from it.
		path =  "/org/ixvanix/iotsetupmanager/windows/" + path;

	     InputStream is = getClass().getResourceAsStream(path);
	     byte[] buffer = new byte[512];
	     int len = 0;
	     
	     int count = 0;
	     
	     if(is != null)
	     {
	         try 
	         {
	             // Stops at the first read shorter than 512 bytes. Each record gets its own copy
	             // because buffer is reused. A read error is only printed, and a ninth record
	             // fails its array store, so both cases end in the count check below.
	             while((len = is.read(buffer, 0, 512)) >= 512)
	             {
	                 System.out.println(String.format("Read %d bytes", len));
	                 WinUtils.printBootRecord(buffer);
	                 bootRec[count++] = new BootRecord(buffer.clone());
	             }
	         } 
	         catch (Exception e)
	         {
	             e.printStackTrace(); 
	         }
	         
	         is.close();      
	     }
	     
	     if(count != 8)
	     {
			 throw new Exception(
					 String.format("Failed to read boot sector backup. Only read %d values", count));
	     }
	}
	
	/**
	 * Sets the partition sector info in boot sectors
	 */
	private void setSectorInfo()
	{
		// Partitions 3 to 9 each add their stored size plus one. The total becomes entry 3 of the
		// first record.
		int sum = 0;
		for(int i=3; i < 10; i++)
		{
			sum += FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[i] + 1;
		}
		
		bootRec[0].setPartitionTotalSectors(3, sum);
		
		for(int i=1; i < 7; i++)
		{
			// sum shrinks by one partition each pass, so entry 1 of record i covers the rest, at
			// an offset relative to RPI3_BOOT_SECTORS[1].
			sum -= (FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[2+i]+1);
			bootRec[i].setPartitionStartLBA(0, 1);
			bootRec[i].setPartitionTotalSectors(0, (int) FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[2+i]);
			bootRec[i].setPartitionStartLBA(1,  (int) (FlashUtils.RPI3_BOOT_SECTORS[i+1] - FlashUtils.RPI3_BOOT_SECTORS[1]) );
			bootRec[i].setPartitionTotalSectors(1, sum);						
		}
		
		// bootRec[7] gets no entry 1.
		bootRec[7].setPartitionStartLBA(0, 1);
		bootRec[7].setPartitionTotalSectors(0, (int) FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[9]);
		
	}
	
	/**
	 * Writes partition info to DISK
	 * 
	 * @return false if a disk handle could not be obtained
	 */
	public boolean writeSectorInfoToDisk()
	{
		// The first two path characters name the volume, e.g. "E:\" gives "\\.\E:".
		WinNT.HANDLE handle = WinUtils.getHandle("\\\\.\\" + ((DiskInfoWindows)targetDevice).getPath().substring(0, 2));
		
		if(handle == null)
		{
			System.err.println("Received empty logical disk handle");
			return false;
		}
		
		WinNT.HANDLE pHandle = WinUtils.getPhysicalDriveHandle(handle);
		if(pHandle == null)
		{
			System.err.println("Received empty physical disk handle");
			return false;
		}

		// The volume stays locked and dismounted while raw sectors are written.
		WinUtils.lockVolume(handle);
		WinUtils.dismountVolume(handle);
		
		for(int i=0; i < 8; i++)
		{
			boolean success = WinUtils.writeSectorsToFile(pHandle, 
					bootRec[i].getBytes(), 
					(int)FlashUtils.RPI3_BOOT_SECTORS[i], 
					1, 
					((DiskInfoWindows)targetDevice).getSectorSize()
					);
			
			// A failed write is only logged, and the method still returns true.
			if(!success)
				System.err.println(String.format("Failed to write boot sector no: %d", i));
		}

		WinUtils.unlockVolume(handle);
		
		WinUtils.releaseHandle(pHandle);
		WinUtils.releaseHandle(handle);
		
		return true;
	}
	
	/**
	 * Creates additional partitions on the SD Card
	 */
	@Override
	public Boolean call() throws Exception 
	{
		reporter.startStep("Partitioning the disk...");
		
		//1. Find SD card size
		int userPartSize = getUserPartitionSize(((DiskInfoWindows)targetDevice).getNumSectors());
		
		//2. If sufficient size not available, stop
		if(userPartSize < 204800)
		{
			System.err.println("SD Card size too small!!! Use SD Card larger than 4GB...");
			reporter.failedStep("SD Card is too small. Please use SD Card greated than 4GB!!!");
			return false;
		}
		
		//3. Calculate partition sizes and offsets for sector writing
		calcPartOffsets(userPartSize);
		
		//4. Read partition info from backed up file(DOS format)
		readSectorBackup("rpi3/sectors.bin.bk");
		
		//5. Set partition sector info based on calculations
		setSectorInfo();
		
		//6. Write partition info on SD Card
		writeSectorInfoToDisk();

		reporter.finishStep("Partitioning completed");
		return true;
	}
}
