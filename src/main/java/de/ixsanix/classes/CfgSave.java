/*
 * Stores settings as text in the config table of the database opened through GomDbHelper, keyed by
 * the lower-cased key. Booleans are stored as "1" or an empty string, and ints as decimal text.
 * Every read and write opens and closes its own database connection. putCfgString first reads the
 * old value, then inserts, updates or does nothing.
 */
package de.ixsanix.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.ixsanix.mobigo4.GomDbHelper;

public class CfgSave {

	public static void putCfgBool(Context ctx, String s, boolean b) {
		String je;
		// False is stored as an empty string, so getCfgBool reads a missing key and a false one
		// alike.
		if (b == true) {
			je = "1";
		} else {
			je = "";
		}
		putCfgString(ctx, s, je);
	}

	public static void putCfgInt(Context ctx, String s, int i) {
		putCfgString(ctx, s, Integer.toString(i));
	}

	public static void putCfgString(Context ctx, String cKey, String cVal) {
		String cOldVal, cQ, cEscVal;
		GomDbHelper oDbHelper;
		SQLiteDatabase oSqLiDb;

		oDbHelper = new GomDbHelper(ctx);
		oSqLiDb = oDbHelper.getWritableDatabase();

		// nulEmpty true makes a missing row come back as null rather than "", which is how insert
		// is told apart from update.
		cOldVal = getCfgString(ctx, cKey, true);
		cQ = "\'";
		// Doubles single quotes so the value fits inside the quoted SQL literal; e.g. it's becomes
		// it''s.
		cEscVal = cVal.replace(cQ, cQ + cQ);
		if (cOldVal == null) {
			oSqLiDb.execSQL("insert into config (cfgkey,cfgval) values " + "(" + cQ + cKey.toLowerCase() + cQ
					+ "," + cQ + cEscVal + cQ + ");");
		} else {
			// The stored value comes back unescaped, so it is compared with the raw new value, and
			// equal values skip the write.
			if (!cOldVal.equals(cVal)) {
				oSqLiDb.execSQL("update config " + "set cfgval=" + cQ + cEscVal + cQ
						+ " where cfgkey=" + cQ + cKey.toLowerCase() + cQ + ";");
			}
		}
		oSqLiDb.close();
		oDbHelper.close();
	}

	public static boolean getCfgBool(Context ctx, String cKey) {
		String cVal;
		
		cVal = getCfgString(ctx, cKey);
		return cVal.equals("1");
	}

	public static int getCfgInt(Context ctx, String cKey) {
		String cVal;
		int iVal;

		cVal = getCfgString(ctx, cKey);
		iVal = 0;
		// A missing or empty value gives 0; other non-numeric text makes parseInt throw
		// NumberFormatException.
		if (cVal.length() > 0) {
			iVal = Integer.parseInt(cVal);
		}
		return iVal;
	}

	public static String getCfgString(Context ctx, String cKey) {
		return getCfgString(ctx, cKey, false);
	}

	public static String getCfgString(Context ctx, String cKey, boolean nulEmpty) {
		String cSql, cRet;
		Cursor oCursor;
		GomDbHelper oDbHelper;
		SQLiteDatabase oSqLiDb;

		oDbHelper = new GomDbHelper(ctx);
		oSqLiDb = oDbHelper.getReadableDatabase();

		cRet = null;
		cSql = "select cfgval from config " + "where cfgkey='" + cKey.toLowerCase() + "';";
		oCursor = oSqLiDb.rawQuery(cSql, null);
		if (oCursor.moveToFirst()) {
			cRet = oCursor.getString(0);
		}
		oCursor.close();
		oSqLiDb.close();
		oDbHelper.close();
		// Turning a missing row into "" lets getCfgBool and getCfgInt call methods on the result
		// without a null check.
		if (nulEmpty == false && cRet == null) {
			cRet = "";
		}
		return cRet;
	}

}
