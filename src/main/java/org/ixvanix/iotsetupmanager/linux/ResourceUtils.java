/*
 * Stages helper scripts bundled as class-path resources into a working directory under the
 * process's current directory. The Linux flashing tasks read scripts, images and mount points from
 * there, and the clean-up task removes it. copyToFile is called once per resource. Every task
 * builds its paths from the constants here, so they all agree on where things live.
 */
package org.ixvanix.iotsetupmanager.linux;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

public class ResourceUtils {
    
    public static final String FILEDIR = "ism/";
    public static final String RPIDIR = "rpi3/";
    public static final String ARTIKDIR = "artik530/";
    
    /**
     * Has no trailing slash, so users append "/" before a file name, as in
     * IMAGEDIR+"/ramdisk.img".
     */
    public static final String IMAGEDIR = FILEDIR+"images";
    
    /**
     * Shared mutable flag. When it is true, the clean-up task sets it back to false and turns the
     * GNOME automount-open setting back on.
     */
    public static boolean automount = false;
    
    public static final String DEFAULT_BUILD = "tizen-4.0-unified_20171016.1";
    
    public static List<String> ARTIKFILES = Arrays.asList("init", "init_2", "init_3", "init_emmc_boot.sh", "mk_sdboot.sh", "ramdisk.img",
            "sdb-workaround-headed.service", "sdb-workaround.service", "sdb-workaround.timer", "tizen-sd-boot-artik530.tar.gz");
    public static List<String> RPIFILES = Arrays.asList("sd_fusing_rpi3.sh");
    
    /**
     * Copies one resource to FILEDIR+res. For example, "rpi3/sd_fusing_rpi3.sh" lands at
     * "ism/rpi3/sd_fusing_rpi3.sh", the path the RPi3 format task checks. A resource that isn't
     * found is skipped without error, and an existing target is overwritten.
     */
    public static void copyToFile(String res) throws IOException {
    	
    	// All three directories are created on every call, so a res under either device folder has
    	// a parent directory to copy into.
    	Files.createDirectories(Paths.get(FILEDIR));
    	Files.createDirectories(Paths.get(FILEDIR + ARTIKDIR));
    	Files.createDirectories(Paths.get(FILEDIR + RPIDIR));
    	
    	// The lookup is relative to this class's package unless res starts with "/".
    	InputStream is = ResourceUtils.class.getResourceAsStream(res);
    	
        if (is != null) {
        	
            File targetFile = new File(FILEDIR+res);

            try {
            	Files.copy(is, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                is.close();
                throw e;
            }
            is.close();        

        }

    }

}
