/*
 * JNA structure for one partition entry: a 64-bit offset and a 64-bit length, two 32-bit ints and
 * four single-byte flags, laid out in getFieldOrder's sequence. DriveLayoutInformation embeds an
 * array of these.
 */
package org.ixvanix.iotsetupmanager.windows.ioctl;

import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;

import java.util.Arrays;
import java.util.List;

public class PartitionInformation extends Structure {

    public WinNT.LARGE_INTEGER startingOffset;    			// 8 Byte
	public WinNT.LARGE_INTEGER partitionLength;       			// 8 Byte
    public int hiddenSectors;           			// 4 Byte
    public int partitionNumber;         			// 4 Byte
 	public byte partitionType;          			// 1 Byte
    public byte bootIndicator;          			// 1 Byte
    public byte recognizedPartition;    			// 1 Byte
    public byte rewritePartition;       			// 1 Byte

    
	public PartitionInformation () {

		// The nested LARGE_INTEGER values are created up front so neither is null when the
		// structure is written to or read from native memory.
		startingOffset = new WinNT.LARGE_INTEGER ();
		
		partitionLength = new WinNT.LARGE_INTEGER ();
		
		this.hiddenSectors = 0;
		this.partitionNumber = 0;
		this.partitionType = 0;		// 1 Byte
		this.bootIndicator = 0;			// 1 Byte
		this.recognizedPartition = 0;	// 1 Byte
		this.rewritePartition = 0;		// 1 Byte

	}
	
	
	@Override
	protected List<String> getFieldOrder() {

		// The sizes add up as 8 + 8 + 4 + 4 + 4 × 1 = 28 bytes, before any trailing alignment
		// padding that JNA adds.
		return Arrays.asList(new String[] { "startingOffset", "partitionLength", "hiddenSectors", "partitionNumber", "partitionType", "bootIndicator", "recognizedPartition", "rewritePartition" });
	}
}
