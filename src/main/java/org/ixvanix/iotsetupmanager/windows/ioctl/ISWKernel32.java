package org.ixvanix.iotsetupmanager.windows.ioctl;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

/**
 * Adds two raw file-pointer and file-size calls to the JNA Kernel32 binding.
 */
public interface ISWKernel32 extends Kernel32 {

	/**
	 * The high part of the distance is a 32-bit LONG, which the call reads and then overwrites
	 * with the high part of the new position.
	 */
	public WinDef.DWORD SetFilePointer(WinNT.HANDLE file, WinDef.LONG lDistanceToMove,IntByReference lpDistanceToMoveHigh, WinDef.DWORD dwMoveMethod);

	/**
	 * lpFileSize must point at 8 writable bytes for the 64-bit size.
	 */
	WinDef.BOOL GetFileSizeEx(WinNT.HANDLE hFile, Pointer lpFileSize);


}
