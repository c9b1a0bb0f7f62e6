/*
 * JNA structure for a drive layout: a partition count and a signature, followed by an inline array
 * of PartitionInformation entries whose length the caller picks at construction.
 */
package org.ixvanix.iotsetupmanager.windows.ioctl;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class DriveLayoutInformation extends Structure {

    public int partitionCount;
    public int signature;

    public PartitionInformation partitionEntry[];

    public DriveLayoutInformation(int numberOfPartitionEntries) {

        // The array length fixes the structure's native size, so only this many entries can be
        // read back.
        this.partitionEntry = new PartitionInformation[numberOfPartitionEntries];

    }

    @Override
    protected List<String> getFieldOrder() {

        return Arrays.asList(new String[] { "partitionCount", "signature", "partitionEntry" });
    }

}
