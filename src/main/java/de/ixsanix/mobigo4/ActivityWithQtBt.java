/*
 * Base activity that fills two autocomplete fields from the quart table. One field gets every
 * distinct intname, and the other gets the intext values belonging to one given intname. When the
 * config flag global.hideQtBt is set, both fields get empty adapters, so no suggestions appear.
 * Each call opens and closes its own database helper.
 */
package de.ixsanix.mobigo4;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import de.ixsanix.classes.CfgSave;

import java.util.ArrayList;

public class ActivityWithQtBt extends Activity {
	
	protected void readBeete(AutoCompleteTextView oAcetBeete, String cnewin) {
		String cquery;
		GomDbHelper    oDbHelper;
		SQLiteDatabase oSlite;
		Cursor oCursor;
		String[] aBeete;

		// The field is cleared on every call, even when suggestions are then hidden.
		oAcetBeete.setText("");
		// An empty name or the hide flag skips the query; e.g. cnewin "" gives an empty adapter.
		if (!(cnewin.length() < 1 || CfgSave.getCfgBool(this, "global.hideQtBt"))) {
		oDbHelper = new GomDbHelper(this);
		oSlite = oDbHelper.getReadableDatabase();
		// Only the column side is lower-cased, so rows match only if the caller passes the name
		// already in lower case; trimming happens at the bind below.
		cquery = "select distinct intext from quart where lower(trim(intname))=?";
		cquery = cquery + " order by intext";
		oCursor = oSlite.rawQuery(cquery,new String[] { cnewin.trim() });
		ArrayList<String> al = new ArrayList<String>();
		if (oCursor.moveToFirst()) {
			do {
				al.add(oCursor.getString(0));
			} while (oCursor.moveToNext());
		}
		oCursor.close();
		oDbHelper.close();
		aBeete = al.toArray(new String[0]);
		ArrayAdapter < String > adapter2 = new ArrayAdapter < String >(this, android.R.layout.select_dialog_item, aBeete);
		// Threshold 1 makes suggestions appear from the first typed character.
		oAcetBeete.setThreshold(1);
		oAcetBeete.setAdapter(adapter2);
		} else {
			aBeete = new String[0];
			oAcetBeete.setAdapter(new ArrayAdapter < String >(this,android.R.layout.select_dialog_item,aBeete));
		}
	}

	protected void readQuartiere(AutoCompleteTextView oAcetQuart) {
		String cquery;
		GomDbHelper    oDbHelper;
		SQLiteDatabase oSlite;
		Cursor oCursor;
		String[] aQuart;

		if (!CfgSave.getCfgBool(this, "global.hideQtBt")) {
		oDbHelper = new GomDbHelper(this);
		oSlite = oDbHelper.getReadableDatabase();
		cquery = "select distinct intname from quart order by intname";
		oCursor = oSlite.rawQuery(cquery,null);
		ArrayList<String> al = new ArrayList<String>();
		if (oCursor.moveToFirst()) {
			do {
				al.add(oCursor.getString(0));
			} while (oCursor.moveToNext());
		}
		oCursor.close();
		oDbHelper.close();
		aQuart = al.toArray(new String[0]);
		ArrayAdapter < String > adapter1 = new ArrayAdapter < String >(this, android.R.layout.select_dialog_item, aQuart);
		// Threshold 1 makes suggestions appear from the first typed character.
		oAcetQuart.setThreshold(1);
		oAcetQuart.setAdapter(adapter1);
		} else {
			aQuart = new String[0];
			oAcetQuart.setAdapter(new ArrayAdapter < String >(this,android.R.layout.select_dialog_item,aQuart));
		}
	}

}
