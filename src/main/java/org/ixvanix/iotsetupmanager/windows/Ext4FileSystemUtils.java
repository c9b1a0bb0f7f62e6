/*
 * Wraps a native ext4 library, loaded through JNA, so that a Windows process can mount an ext4
 * disk or disk image and write into it. The constructor loads the library into a static handle
 * that every instance shares. Every other method calls through that handle, so an instance must be
 * constructed before any of them is used, and again after unLoadLibrary. A block device is
 * registered under a generated name and mounted at a path ending in '/'. Files, directories,
 * symlinks, modes and capability attributes are then addressed by paths under that mount point.
 * The copy methods walk a local directory tree, recreate its folders in the mounted image and
 * stream each file across.
 */
package org.ixvanix.iotsetupmanager.windows;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class Ext4FileSystemUtils {
	/**
	 * Counter for the generated block device names; it grows on every mount attempt, including
	 * failed ones, so a name is never reused within the process.
	 */
	private static int blockDevCount=0;
	/**
	 * Static native handle shared by all instances; it is null until the first constructor call
	 * and becomes null again after unLoadLibrary.
	 */
	private static LwExt4 INSTANCE = null;
	
	public Ext4FileSystemUtils() throws Exception
	{
		// The library loads only when no handle exists, so later constructions reuse the one
		// already loaded.
		if(INSTANCE==null)
		{
			String libraryName="lwext4";
		    // The JVM's data model picks the DLL, not the operating system, so a 32-bit JVM on
		    // 64-bit Windows still gets lwext4_32.
		    String arch=System.getProperty("sun.arch.data.model");
		    if(arch.compareTo("32")==0) {
		    	System.out.println("Loading 32 bit dll");
		    	libraryName="lwext4_32";
		    }
		    else if (arch.compareTo("64")==0) {
		    	System.out.println("Loading 64 bit dll");
		    	libraryName="lwext4";
		    }
		    else {
		    	System.out.println("Unknown architecture!! unable to load dll");
		    	throw new Exception("Architecture is neither 64-bit nor 32-bit!! Unable to load appropriate dll");
		    }
		    
			// The DLL is extracted to ./ism/ and the JNA search path is pointed there before
			// loadLibrary runs, because loadLibrary resolves the name against that path.
			FlashUtils.copyResourceFile(libraryName + ".dll", "./ism/");        
		    System.setProperty("jna.library.path", "./ism/");
		    // ASCII options make JNA pass Java strings to the native calls as single-byte C
		    // strings.
		    INSTANCE = Native.loadLibrary(libraryName, LwExt4.class, W32APIOptions.ASCII_OPTIONS);
		    
		}
		
	}
	
	/**
	 * Mirror of the native file handle; JNA lays out memory in the order getFieldOrder gives, so
	 * that order must match the native struct.
	 */
	public static class Ext4File extends Structure { //ext4_file
		public Pointer mp ; /* < Mount point */
	    public int inode ; /* < Inode of the file*/
	    public int flags ; /* < Open mode flags*/
	    public long fsize ; /* < Size of the file*/
	    public long fpos ; /* < Current position in the file*/
		protected List<String> getFieldOrder(){
			return Arrays.asList(new String[]{"mp", "inode", "flags", "fsize", "fpos"});
		}		
	}
	
	/**
	 * Directory entry with a fixed 255-byte name buffer, of which nameLength bytes are used; the
	 * pointer constructor maps the struct onto memory returned by the library.
	 */
	public static class Ext4Direntry extends Structure { //ext4_direntry
		public int inode;
		public short entryLength;
		public byte nameLength;
		public byte inodeType;
		public byte[] name= new byte[255];
		
		protected List<String> getFieldOrder(){
			return Arrays.asList(new String[]{"inode", "entryLength", "nameLength", "inodeType", "name"});
		}

		public Ext4Direntry(Pointer de) {
			super(de);
			
		}
		public Ext4Direntry() {}
	};
	
	/**
	 * JNA embeds the nested Ext4File and Ext4Direntry by value, so this struct's size includes
	 * both of them.
	 */
	public static class Ext4Dir extends Structure { //ext4_dir
		public Ext4File f;
		public Ext4Direntry de;
		public long nextOff;
		
		protected List<String> getFieldOrder(){
			return Arrays.asList(new String[]{"f", "de", "nextOff"});
		}

	
	};
	
	/** Directory entry inode types */
	public static final int EXT4_DE_UNKNOWN	=	0 ;
	public static final int EXT4_DE_REG_FILE	=	1;
	public static final int EXT4_DE_DIR		   =	2 ;
	public static final int EXT4_DE_CHRDEV		=	3 ;
	public static final int EXT4_DE_BLKDEV		=	4 ;
	public static final int EXT4_DE_FIFO		=	5 ;
	public static final int EXT4_DE_SOC		=	6 ;
	public static final int EXT4_DE_SYMLINK	=	7 ;

	
	
	/**
	 * View of the block device struct returned by the dll; it is built over that pointer, so
	 * read() fills these fields from native memory.
	 */
	public static class Ext4Blockdev extends Structure  { //Ext4_BlockDev
		public Pointer bdiff; /* Block device interface*/
		public long partOffset;		/* Partition start offset in bytes */
		public long partSize;		/* Partition size */
	
		public Pointer bc; /* Block cache.*/
	
		public int lgBsize;		/* Logical block size. */
		public long lgBcnt;		/* Logical blocks count. */
	
		public int cacheWriteBack;
	
		public Pointer fs;
		public Pointer journal;
	
		
		protected List<String> getFieldOrder(){
			return Arrays.asList(new String[]{"bdiff", "partOffset", "partSize", "bc", "lgBsize", "lgBcnt", "cacheWriteBack", "fs", "journal"});
		}
		public Ext4Blockdev(Pointer memory) {
			super(memory);
			
		}
	};
	
	
	/**
	 * Binding to the DLL's exports, matched by method name; every caller here treats an int result
	 * of 0 as success.
	 */
	public interface LwExt4 extends Library {
		Pointer dll_file_dev_get();
		void dll_file_dev_name_set(String fname);
		Pointer dll_file_windows_dev_get();
		void dll_file_windows_name_set(String fname);
		
		int dll_ext4_device_register(Pointer bdev, String name);
        int dll_ext4_device_unregister(String dev_name);
        int dll_ext4_device_unregister_all();
        int dll_ext4_mount(String dev_name, String mount_point, boolean read_only);
		int dll_ext4_umount(String mount_point);
		
		/** File Related Functions */
		int dll_ext4_fremove(String path);
		int dll_ext4_frename(String path, String new_path);
		int dll_ext4_flink(String path, String hardlink_path);
		int dll_ext4_fsymlink(String target, String path);
		int dll_ext4_fopen(Pointer file, String path, String flags);
		int dll_ext4_fclose(Pointer f);
		int dll_ext4_fread(Pointer file, Pointer buf, int size, IntByReference rcnt);
		int dll_ext4_fwrite(Pointer file, Pointer buf, int size, IntByReference wcnt);
		int dll_ext4_fseek(Pointer file, long offset, int origin);
		long dll_ext4_fsize(Pointer file);
		int dll_ext4_mode_set(String path, int mode);
		
		/** Directory Related Functions */
		int dll_ext4_dir_rm(String path);
		int dll_ext4_dir_mv(String path, String new_path);
		int dll_ext4_dir_mk(String path);

		int dll_ext4_dir_open(Pointer dir, String path);
		int dll_ext4_dir_close(Pointer dir);
		Pointer dll_ext4_dir_entry_next(Pointer dir);
		void dll_ext4_dir_entry_rewind(Pointer dir);
		
		int dll_ext4_inode_exist(String path, int type);
		int dll_ext4_setxattr(String path, String name, int name_len,Pointer data, int data_len);
		int dll_ext4_getxattr(String path, String name, int name_len, Pointer buf, int buf_len,IntByReference data_len);
		int dll_ext4_listxattr(String path, Pointer list, int size, IntByReference ret_size);
		int dll_ext4_removexattr(String path, String name, int name_len);
	};
	
	/**
	 * Mounts either a physical disk or an image file. The dll is first given the device name and
	 * then returns its block device struct, which is registered under a fresh name and mounted
	 * read-write at destination. Any failed check or native call returns false, and a failed mount
	 * step also unregisters the device.
	 */
	private boolean mountBlockDev(String devPath, String destination, boolean isDisk )
	{
		System.out.println("Starting to mount " + devPath + " to " + destination);
		// Check if destination is terminated with '/'
		if(destination.charAt(destination.length()-1) != '/')
		{
			System.err.println("Mount path should end with a '/'");
			return false;
		
		}
	//Check if destination exists
		
		File file = new File(destination);
		System.out.println("Mount path: " + file.getAbsolutePath());
	    // The existence check runs on the local file system, so destination must also exist as a
	    // local path.
	    if (!file.exists()) {
	    	System.err.println("Mount Path " + file.getAbsolutePath() + "  does not exist!!!");
	    	return false;
	    }
	    
		Pointer devP = null;
		if(isDisk)
		{
			INSTANCE.dll_file_windows_name_set(devPath);
			devP = INSTANCE.dll_file_windows_dev_get(); // devP Points to a ext4_Blockdev struct
			System.out.println("Obtained pointer to windows disk blockdevice");
		}
		else
		{
			INSTANCE.dll_file_dev_name_set(devPath);
			devP = INSTANCE.dll_file_dev_get(); // devP Points to a ext4_Blockdev struct
			System.out.println("Obtained pointer to disk image blockdevice");
		}
		// For example, the third mount attempt in a process gets swizBlockDev2; the mount call
		// below refers to the device by this name.
		String name = String.format("swizBlockDev%d", blockDevCount++);
		Ext4Blockdev blockDev = new Ext4Blockdev(devP);
		
		
		int rc = INSTANCE.dll_ext4_device_register(devP,name );
		
		// Copies the native struct into the Java fields once registration has run.
		blockDev.read();
		if(rc !=0)
		{
			System.err.println(String.format("Error registering device %d",rc));
			return false;
		}
		System.out.println(String.format("Registered device successfully with name : %s",name));
		
		rc=INSTANCE.dll_ext4_mount(name, destination, false);
		if(rc !=0)
		{
			System.err.println(String.format("Error Mounting device %d",rc));
			// Registration succeeded but the mount failed, so the name is released again; the
			// counter still moves on.
			INSTANCE.dll_ext4_device_unregister(name);
			return false;
		}
		System.out.println(String.format("Mounting Successful"));
		return true;
	}
	
	public boolean mountDisk(String disk_path, String destination)
	{
		return mountBlockDev(disk_path, destination, true);
		
	}
	public boolean mountDiskImage(String image_path,String destination)
	{
		return mountBlockDev(image_path, destination, false);
	}
	/**
	 * Unmounts the mount point named by destination; a non-zero native code is logged and returns
	 * false.
	 */
	public boolean unMountPath(String destination)
	{
		int rc = INSTANCE.dll_ext4_umount(destination);
		if(rc!=0)
		{
			System.err.println(String.format("Unmount failed with error %d",rc));
			return false;
		}
		System.out.println(String.format("Successfully unmounted - " + destination));
		return true;
	}
	/**
	 * Unregisters every block device known to the dll, whichever instance registered it, because
	 * the handle is shared.
	 */
	public boolean clearAllDevices()
	{
		int rc =  INSTANCE.dll_ext4_device_unregister_all(); 
		if(rc !=0)
		{
			System.err.println(String.format("Failed to unregister all block devices with error : %d",rc));
			return false;
		}
		return true;
	}
	
	/**
	 * Streams a local file into a new file at destination, a path inside a mounted image, in
	 * 10240-byte chunks. For example, a 25000-byte file is written as 10240, 10240 and 4520 bytes,
	 * leaving cpCount at 25000. An error or a short write stops the loop and returns false.
	 */
	public boolean copyFileToDirectory(String src, String destination)
	{
		File srcF = new File(src);
		if(!srcF.exists())
		{
			System.err.println(String.format("Source file does not exist -- %s",src));
			return false;
		}
		
		// The Java struct owns the native memory the dll fills in as the open file handle, so it
		// must stay reachable until fclose.
		Ext4File destFile = new Ext4File();
		Pointer destFilePtr =destFile.getPointer();
		destFile.write(); // Write is required to commit contents of java object to native memory
		int rc =  INSTANCE.dll_ext4_fopen(destFilePtr, destination, "wb");
		if(rc !=0)
		{
			System.err.println(String.format("Failed to create destination file: %s %d",destination,rc));
			// Nothing has been opened yet on this path, so no fclose is needed.
			return false;
		}
		
		destFile.read(); // Read is required to update java object fields from native memory updated by the dll
		boolean success=true;
		byte[] buf = new byte[10240]; 
		
		Pointer bufPtr=new Memory(buf.length); /* Native memory that is accessed by the dll also*/
		FileInputStream fis=null;
		try {
			fis = new FileInputStream(srcF);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			success=false;
		}
		long cpCount=0;
		int count=0;
		IntByReference wcnt = new IntByReference(0);
		if(success)
		{
			
			try {
				while((count=fis.read(buf,0,10240)) != -1)
				{
					// The whole buffer is copied to native memory, but only the first count bytes
					// are passed to fwrite.
					bufPtr.write(0, buf, 0, buf.length);
					rc = INSTANCE.dll_ext4_fwrite(destFilePtr,bufPtr,count,wcnt);
					// A write that reports fewer bytes than requested counts as a failure and is
					// not retried.
					if(rc !=0 || wcnt.getValue()!=count)
					{
						System.out.println(String.format("Writing bytes [%d] at offset [%d]", count, cpCount));
						System.out.println(String.format("Originally written [%d]", wcnt.getValue()));
						System.err.println(String.format("Failed to write to file with error %d",rc));
						System.out.flush();
						success=false;
						break;
					}
					cpCount+=count;
					
				}
			} catch (IOException e) {
				e.printStackTrace();
				success=false;
			}
			System.out.println(String.format("Copied bytes: %d",cpCount));
		}
		
		if(fis!=null)
		{
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Runs after both success and failure of the copy loop, once the open has succeeded.
		INSTANCE.dll_ext4_fclose(destFilePtr);
		return success;
	}
	
	/**
	 * Creates one directory level only, so callers create parents first, one level at a time.
	 */
	public boolean createDirectory(String directory)
	{
		int rc=INSTANCE.dll_ext4_dir_mk(directory);
		if(rc !=0)
		{
			System.err.println(String.format("Failed to create directory: %s",directory));
			return false;
		}
		return true;
	}
	
	public boolean removeFile(String path)
	{
		int rc = INSTANCE.dll_ext4_fremove(path);
		if(rc !=0)
		{
			System.err.println(String.format("Failed to remove file: %s",path));
			return false;
		}
		return true;
	}
	
	public boolean createSymlink(String target, String destination)
	{
		int rc = INSTANCE.dll_ext4_fsymlink(target, destination);
		if(rc!=0)
		{
			System.err.println(String.format("Failed to create symlink: %s %d",destination,rc));
			return false;
		}
		return true;
	}
	
	public boolean setMode(String path, int mode)
	{
		int rc = INSTANCE.dll_ext4_mode_set(path,mode);
		if(rc!=0)
		{
			System.err.println(String.format("Failed to set mode of %s to [%d]",path,mode));
			return false;
		}
		return true;
	}
	
	/**
	 * Takes a pointer to a native file handle, such as the one opened in copyFileToDirectory.
	 */
	public long getFileSize(Pointer file)
	{
		return INSTANCE.dll_ext4_fsize(file);
	}
	
	/** Check if file exists. The path can indicate either a directory or a file */
	public boolean doesFileExist(String path)
	{
		// EXT4_DE_UNKNOWN is passed as the type, and any non-zero return is treated as not found.
		int rc  = INSTANCE.dll_ext4_inode_exist(path, EXT4_DE_UNKNOWN );
		System.out.println(String.format("Retval is: [%d]",rc));
		if (rc != 0 )
			{
				System.out.println(String.format("Did not find file: %s",path));
				return false;
			}
		else
			{
				System.out.println(String.format("Found file: %s",path));
				return true;
			}
	}
	
	/**
	 * Copies every file under a local folder into the image below destParent and recreates its
	 * folders. When modeMap is given, it also sets modes keyed by the path relative to srcParent
	 * with '/' separators. Top-level lib, bin and sbin are moved under usr. destParent is joined
	 * with no separator, so it needs its own trailing '/'. The method returns true even when
	 * single files fail, because those failures are only logged.
	 */
	public boolean copyAllFiles(String srcParent, String destParent, HashMap<String,Integer> modeMap) 
	{
			    char c=srcParent.charAt(srcParent.length()-1);
			    if(c!='\\' && c!='/')
			    {
			    	// The appended separator makes the substring below start right after it.
			    	srcParent=srcParent+"\\";
			    }
			    
			    Collection<File> files = FileUtils.listFiles(new File(srcParent), null, true);
			    for(File file: files)
			    {
				    	// Example: with srcParent C:\root\ and file C:\root\bin\ls, relFilePath is
				    	// bin\ls, which gives folders [bin, ls] and the mode key bin/ls.
				    	String relFilePath = file.getPath().substring(srcParent.length());
				    	System.out.println(String.format("Extracting file: [%s]", relFilePath));
				    	String[] folders = relFilePath.split("(\\\\|/)"); 
				    	// A separate split keeps an array that the usr step never touches, for
				    	// building the mode key.
				    	String[] foldersOrig = relFilePath.split("(\\\\|/)"); 
				    	String pathStr="";
				    	String pathStrOrig="";
				    	for(int i=0;i<foldersOrig.length-1;i++)
				    		pathStrOrig+=foldersOrig[i]+"/";
				    	pathStrOrig+=foldersOrig[foldersOrig.length-1];
				    	String first=folders[0];
				    	System.out.println("First is: "+first);
				    	
				    	// Continuing the example, folders becomes [usr, bin, ls], so the file is
				    	// written to destParent + usr/bin/ls while its mode is still looked up
				    	// under bin/ls.
				    	if(first.compareTo("lib")==0 || first.compareTo("bin")==0 || first.compareTo("sbin")==0)
				    	{
				    		List<String> folderArray = Arrays.asList(folders);
				    		List<String> folderArrayNew = new ArrayList<String>();
	
				    		System.out.println("Adding usr");
				    		folderArrayNew.add("usr");
				    		for(String s:folderArray)
				    			folderArrayNew.add(s);
				    		folders = folderArrayNew.toArray(new String[0]);
				    		
				    	}
				    	
				    	// Each prefix is checked and created in turn, parent before child, because
				    	// createDirectory makes only one level; for usr/bin/ls that means usr,
				    	// then usr/bin.
				    	for(int i=0;i<folders.length-1;i++)
				    	{
				    		pathStr+=folders[i]+"/";
				    		System.out.println(pathStr);
				    		if (!doesFileExist(destParent+pathStr.substring(0, pathStr.length()-1)))
				    		{
				    			createDirectory(destParent+pathStr.substring(0, pathStr.length()-1));
				    		}
				    	}
				    	System.out.println(String.format("Writing to file [%s]",destParent+pathStr+folders[folders.length-1]));
				    	copyFileToDirectory(file.getPath(), destParent+pathStr+folders[folders.length-1]);
				    	// With no map, no modes are set; a file missing from the map is still
				    	// copied, and only the miss is logged.
				    	if(modeMap!=null)
				    	{
				    		if(modeMap.containsKey(pathStrOrig))
				    		{
				    			System.out.println("Setting filemode!!");
				    			setMode(destParent+pathStr+folders[folders.length-1], modeMap.get(pathStrOrig));
				    		}
				    		else
				    		{
				    			System.err.println(String.format("Error. File mode not set. File not present in Mode Map!!!\nKey not present [%s]",pathStrOrig));
				    		}
				    	}
			    }
			    return true;
		    
	}
	
	/**
	 * Like copyAllFiles, but paths are prefixed with topFolderName. The usr relocation applies
	 * only when toHalImage is false. For "hal", the prefix is dropped again, so files land
	 * relative to destParent.
	 */
	public boolean copyAllFilesUnderFolder(String srcParent, String destParent, HashMap<String, Integer> modeMap, String topFolderName, boolean toHalImage) {
	   char c=srcParent.charAt(srcParent.length()-1);
	   if(c!='\\' && c!='/')
	   {
	    	srcParent=srcParent+"\\";
	   }
	    
	    Collection<File> files = FileUtils.listFiles(new File(srcParent), null, true);
	    for(File file: files)
	    {
		    	String relFilePath = file.getPath().substring(srcParent.length());
		    	// Example: topFolderName rootfs and file bin\x give rootfs\bin\x, so the first
		    	// folder is rootfs and no usr is added.
		    	relFilePath = topFolderName+"\\"+relFilePath;
		    	System.out.println(String.format("Extracting file: [%s]", relFilePath));
		    	
		    	boolean isHalPresent=false;
		    	if(topFolderName.equals("hal"))
		    	{
		    		isHalPresent=true;
		    		// The four characters of hal plus its backslash are dropped, so hal\lib64\a.so
		    		// becomes lib64\a.so.
		    		relFilePath=relFilePath.substring(4); // 'hal\\' subfolder removed
		    	}
	    	
		    	// The test matches .so anywhere in the path, so a name like a.so.1 is skipped as
		    	// well.
		    	if (relFilePath.contains(".so") && !toHalImage && isHalPresent)
		    	{ 
		    		System.out.println("Driver .so file doesn't need to go there");
		    		continue;
		    	}
		    	
		    	String[] folders = relFilePath.split("(\\\\|/)"); 
		    	String[] foldersOrig = relFilePath.split("(\\\\|/)"); 
		    	String pathStr="";
		    	String pathStrOrig="";
		    	for(int i=0;i<foldersOrig.length-1;i++)
		    		pathStrOrig+=foldersOrig[i]+"/";
		    	pathStrOrig+=foldersOrig[foldersOrig.length-1];
		    	
		    	// Together with the usr step below, hal\lib64\x outside a hal image ends up at
		    	// usr/lib/x, while its mode key stays hal/lib64/x.
		    	if(!toHalImage && isHalPresent && (folders[0].compareTo("lib64")==0))
		    	{ 
		    	// Convert "lib64" to "lib" and proceed as usual
		    		folders[0]="lib";
		    	}
		    	
		    	String first=folders[0];
		    	System.out.println("First is: "+first);
		    	// Creating /usr if required
		    	if(!toHalImage && (first.compareTo("lib")==0 || first.compareTo("bin")==0 || first.compareTo("sbin")==0))
		    	{
		    		List<String> folderArray = Arrays.asList(folders);
		    		List<String> folderArrayNew = new ArrayList<String>();

		    		System.out.println("Adding usr");
		    		folderArrayNew.add("usr");
		    		for(String s:folderArray)
		    			folderArrayNew.add(s);
		    		folders = folderArrayNew.toArray(new String[0]);
		    	}
		    	
		    	for(int i=0;i<folders.length-1;i++)
		    	{
		    		pathStr+=folders[i]+"/";
		    		System.out.println(pathStr);
		    		if (!doesFileExist(destParent+pathStr.substring(0, pathStr.length()-1)))
		    		{
		    			System.out.println("Creating file/directory: "+destParent+pathStr.substring(0, pathStr.length()-1));
		    			createDirectory(destParent+pathStr.substring(0, pathStr.length()-1));
		    		}
		    	}
		    	System.out.println(String.format("Writing to file [%s]",destParent+pathStr+folders[folders.length-1]));
		    	copyFileToDirectory(file.getPath(), destParent+pathStr+folders[folders.length-1]);
		    	// The hal/ prefix is restored for the lookup, so modeMap entries for hal files
		    	// must be keyed under hal/.
		    	if(isHalPresent)
		    		pathStrOrig = "hal/" + pathStrOrig;
		    	
		    	if(modeMap!=null)
		    	{
		    		if(modeMap.containsKey(pathStrOrig))
		    		{
		    			System.out.println("Setting filemode!!");
		    			setMode(destParent+pathStr+folders[folders.length-1], modeMap.get(pathStrOrig));
		    		}
		    		else
		    		{
		    			System.err.println(String.format("Error. File mode not set. File not present in Mode Map!!!\nKey not present [%s]",pathStrOrig));
		    		}
		    	}
	    }
	    return true;
	}
	
	/**
	 * Stores the bytes as the security.capability extended attribute, passing the name length
	 * explicitly.
	 */
	public boolean setCapability(String path, byte[] capabilities)
	{
	   final String name="security.capability";
	   Pointer capabilities_ptr = new Memory(capabilities.length);
	   capabilities_ptr.write(0, capabilities, 0, capabilities.length);
	   int rc=INSTANCE.dll_ext4_setxattr(path, name, name.length(), capabilities_ptr, capabilities.length);
	   if(rc!=0)
	   {
		   System.err.println(String.format("Failed to set capability of %s",path));
		   return false;
	   }
	   return true;
	}
	
	public byte[] getCapability(String path)
	{
	   final String name="security.capability";
	   // The read buffer is fixed at 40 bytes, and only the dataLength bytes the dll reports are
	   // copied out, so the returned array can be shorter; a native error returns null.
	   final int size=40;
	   Pointer capabilities_ptr = new Memory(size);
	   IntByReference dataLength = new IntByReference(0);
	   int rc=INSTANCE.dll_ext4_getxattr(path, name, name.length(), capabilities_ptr, size, dataLength);
	   if(rc!=0)
	   {
		   System.err.println(String.format("Failed to get capability of %s [%d]",path,rc));
		   return null;
	   }
	   byte[] b=new byte[dataLength.getValue()];
	   capabilities_ptr.read(0, b , 0, dataLength.getValue());
	   return b;
	}
	
	/**
	 * With the static handle dropped, the next constructor call copies and loads the DLL again;
	 * System.gc only requests a collection.
	 */
	public static void unLoadLibrary()
	{
		INSTANCE=null; // The library will be unloaded only when the native peer is freed. 
		System.gc();
	}
	

}
