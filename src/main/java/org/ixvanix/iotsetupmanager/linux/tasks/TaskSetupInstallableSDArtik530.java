/*
 * Rewires the boot of a fused Artik 530 card. It mounts partition 1, mounts ramdisk.img from it,
 * and replaces the ramdisk's sbin/init with init_2, then unmounts both. It then stages
 * init_emmc_boot.sh and init in emmcboot_files and copies that directory into etc/ on partition 3.
 * Finally it points that partition's sbin/init at the script through a symlink. Temporary mount
 * points are created and removed under the working directory.
 */
package org.ixvanix.iotsetupmanager.linux.tasks;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.DiskInfo;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.linux.ProcessManagerLinux;

public class TaskSetupInstallableSDArtik530 extends AbstractFlashingTask
{
    /**
     * Mount-point paths end in "/" so that names can be appended directly; for example, TMPROOTDIR
     * + INIT_FILE gives "ism/artik530/tmproot/sbin/init".
     */
    private static String TMPBOOTDIR = "ism/artik530/tmpboot/";
    private static String TMPROOTDIR = "ism/artik530/tmproot/";
    private static String TMPRAMDISKDIR = "ism/artik530/tmpramdisk/";
    private static String INIT_FILE = "sbin/init";
    private static String EMMCFILEDIR = "emmcboot_files/";
    private static String SCRIPT_FILE = "init_emmc_boot.sh";

    public TaskSetupInstallableSDArtik530(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter)
    {
        super(flashProfile, targetDevice, reporter);
    }

    @Override
    public Boolean call() throws Exception
    {
        reporter.startStep("Preparing Installable SD...");
        ProcessManagerLinux pm = new ProcessManagerLinux();

        pm.runCommand(false, "mkdir", TMPBOOTDIR);
        pm.runCommand(false, "mkdir", TMPRAMDISKDIR);

        // Partition 1 of "/dev/sdb" is "/dev/sdb1", and of "/dev/mmcblk0" "/dev/mmcblk0p1".
        pm.runCommandElevated(false, "mount", "-n", ((DiskInfo) targetDevice).getPartitionPath(1), TMPBOOTDIR);
        // ramdisk.img lives on the boot partition, so it can be mounted only after partition 1 and
        // must be unmounted before it.
        pm.runCommandElevated(false, "mount", "-n", "-o", "rw", TMPBOOTDIR + "ramdisk.img", TMPRAMDISKDIR);

        pm.runCommandElevated(false, "cp", "ism/artik530/init_2", TMPRAMDISKDIR + INIT_FILE);

        pm.runCommand(false, "sync");
        pm.runCommand(false, "sync");
        pm.runCommandElevated(false, "sleep", "0.5");

        // The -d option also frees the loop device that the image was mounted through.
        pm.runCommandElevated(false, "umount", "-fd", TMPRAMDISKDIR);

        pm.runCommand(false, "sync");
        pm.runCommand(false, "sync");
        pm.runCommandElevated(false, "sleep", "0.5");


        pm.runCommandElevated(false, "umount", "-f", TMPBOOTDIR);

        pm.runCommand(false, "rm", "-rf", TMPRAMDISKDIR);
        pm.runCommand(false, "rm", "-rf", TMPBOOTDIR);

        pm.runCommandElevated(false, "cp", "ism/artik530/" + SCRIPT_FILE, "ism/artik530/" + EMMCFILEDIR);
        pm.runCommandElevated(false, "chmod", "+x", "ism/artik530/" + EMMCFILEDIR + SCRIPT_FILE);
        pm.runCommandElevated(false, "cp", "ism/artik530/init", "ism/artik530/" + EMMCFILEDIR);
        pm.runCommand(false, "mkdir", TMPROOTDIR);
        pm.runCommandElevated(false, "mount", "-n", ((DiskInfo) targetDevice).getPartitionPath(3), TMPROOTDIR);
        pm.runCommandElevated(false, "cp", "-r", "ism/artik530/" + EMMCFILEDIR, TMPROOTDIR + "etc/");
        pm.runCommandElevated(false, "rm", TMPROOTDIR + INIT_FILE);
        // The absolute link target resolves once this partition is the root, where the copied
        // directory sits at /etc/emmcboot_files.
        pm.runCommandElevated(false, "ln", "-s", "/etc/emmcboot_files/init_emmc_boot.sh", TMPROOTDIR + INIT_FILE);
        pm.runCommandElevated(false, "rm", "-rf", "ism/artik530/" + EMMCFILEDIR);
        pm.runCommand(false, "sync");
        pm.runCommand(false, "sync");
        pm.runCommandElevated(false, "sleep", "0.5");
        // Flush and pause before the forced unmount so the copied files and the new link are
        // written to the card.
        pm.runCommandElevated(false, "umount", "-f", TMPROOTDIR);
        pm.runCommand(false, "rm", "-rf", TMPROOTDIR);

        reporter.finishStep("Installable SD Prepared");
        return true;
    }
}
