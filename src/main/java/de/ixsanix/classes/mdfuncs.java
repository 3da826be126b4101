/*
 * Small helpers that reduce a string to one digit or X, and that locate, and create when needed,
 * the app's gom subfolder under its external Downloads files directory.
 */
package de.ixsanix.classes;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class mdfuncs {

	public static String normC0to9orX (String cIn) {
		String c0to9 = "0123456789";
		String cRet = cIn;
		// For example, "" gives X, "7b" is cut to "7" and kept, and "a1" is cut to "a" and becomes
		// X.
		if (cRet.length() < 1) {
			cRet = "X";
		} else {
			if (cRet.length() > 1) {
				cRet = cRet.substring(0,1);
			}
		}
		if (!c0to9.contains(cRet)) cRet = "X";
		return cRet;
	}
	
	public static File getCommonGomFolder(Context ctx) {
		String cFldName;
		File gomFile;

		File extFldr = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		cFldName = extFldr.toString();
		// If the subfolder can't be made, the Downloads directory itself is returned.
		if (bldFolder(cFldName, "gom")) {
			cFldName += "/gom";
		}
		gomFile = new File(cFldName);
		return gomFile;
	}

	public static boolean bldFolder(String cParent, String cFldName) {
		File oFolder = new File(cParent + "/" + cFldName);
		if (oFolder.isDirectory()) {
			return true;
		}
		return oFolder.mkdir();

	}

}
