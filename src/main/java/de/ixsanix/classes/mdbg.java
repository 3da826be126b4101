/*
 * Writes debug output to logcat and, once setLogFile has chosen a file in the app's gom folder,
 * appends timestamped lines to that file. Until setLogFile runs, logFile is null and messages go
 * only to logcat with a <no-dbg-file> prefix. logException writes a framed stack trace to the file
 * and a short summary to logcat.
 */
package de.ixsanix.classes;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class mdbg {
	private static File logFile;

	static String curTStamp() {
		Date currentDate;
		SimpleDateFormat sdf;
		String cRet;

		currentDate = new Date(); // Current date of the system
		sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		cRet = sdf.format(currentDate);
		return cRet;
	}

	public static void setLogFile(Context ctx) {
		File gomFld;

		gomFld = mdfuncs.getCommonGomFolder(ctx);
		logFile = new File(gomFld, "mobigo_rt-debug.TXT");
		dbugTx(logFile.toString());
	}

	public static void dbugTxSync(String cMsg) {
		dbugTx("mdbsync", cMsg);
	}
	
	public static void dbugTx(String cMsg) {
		dbugTx("mdbg",cMsg);
	}

	public static void dbugTx(String cSrc,String cMsg) {
		String cTS;

		if (logFile == null) {
			Log.d(cSrc,"<no-dbg-file> " + cMsg);
		} else
		{
			// The file is opened in append mode for each message and closed by try-with-resources,
			// so nothing stays open between calls.
			try (PrintWriter out = new PrintWriter(new FileOutputStream(logFile,true)))
			{
				cTS = curTStamp();
				cMsg = cTS + "> " + cMsg;
				Log.d(cSrc,cMsg);
				out.println(cMsg);
			} catch (FileNotFoundException e) {
				// If the file can't be opened, the message still reaches logcat without a
				// timestamp, and the failure itself is logged.
				Log.d(cSrc,cMsg);
				logException(e);
			}
		}
		
	}

	public static void logException(Exception e) {
		PrintWriter out;
		String cTS;
		
		cTS = "===== " + curTStamp() + " =====";
		if (logFile != null) {
			out = null;
			try {
				out = new PrintWriter(new FileOutputStream(logFile,true));
				out.println();
				out.println(cTS);
				e.printStackTrace(out);
				out.println("---------------------------");
			} catch (FileNotFoundException e1) {
				// log file not writable: log to logcat only
			} finally {
				if (out != null) out.close();
			}
		}
		Log.d("mdbg",cTS);
		Log.d("mdbg","EXCEPTION!!!");
		// String.valueOf turns a missing exception message into the text "null" instead of passing
		// null to Log.d.
		Log.d("mdbg",String.valueOf(e.getLocalizedMessage()));
		Log.d("mdbg","---------------------------");
	}

	
}
