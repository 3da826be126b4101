/*
 * Fills the app database with the fixed rows that the screen tests search, list and edit, and
 * reads query results back as one string for assertions. Both methods open their own GomDbHelper
 * database and close it before returning.
 */
package de.ixsanix.mobigo4;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Test data for the stock screens: the rows the sync import brings (with its '*n-a*' rows) and
 * two bestand rows.
 */
class StockData
{
  static void load(Context ctx)
  {
    SQLiteDatabase db = new GomDbHelper(ctx).getWritableDatabase();
    // The rows are inserted with bound parameters, so null becomes SQL NULL; G1 Rosa canina is the
    // plant of articles 1001 to 1003.
    Object[][] argat = { { "*n-a*", "[Neue Sorte]", null, null }, { "G1", "Rosa canina", "ROSCAN", "HUNDSROSE" },
        { "G2", "Acer campestre", "ACECAM", "FELD AHORN" }, { "G3", "Rosa rugosa", "ROSRUG", "KARTOFFELROSE" } };
    for (Object[] r : argat) db.execSQL("insert into argat (gatnr,botbez,gatmc,mymc) values (?,?,?,?)", r);
    Object[][] arqtx = { { "*n-a*", "[Bestandsnote]" }, { "Q1", "Topf 2 l" }, { "Q2", "Solitär" } };
    for (Object[] r : arqtx) db.execSQL("insert into arqtx (qtxnr,qtext) values (?,?)", r);
    // The three Rosa canina articles differ in size (range 40-60, single 50 and none), and the
    // size filter tests rely on this.
    Object[][] artik = { { "*n-a*", "*n-a*", "*n-a*", "" }, { "1001", "G1", "Q1", "40-60" },
        { "1002", "G1", "Q2", "50" }, { "1003", "G1", "Q1", "" }, { "1004", "G2", "Q1", "100" } };
    for (Object[] r : artik) db.execSQL("insert into artik (artnr,gatnr,qtxnr,groesse,marked) values (?,?,?,?,'')", r);
    Object[][] quart = { { "C", "       3" }, { "D", "       1" } };
    for (Object[] r : quart) db.execSQL("insert into quart (intname,intext) values (?,?)", r);
    // intext is right-aligned to eight characters, as the app stores beets; these rows get _id 1
    // (C / 3, 1001) and _id 2 (D / 1, 1004).
    Object[][] bestand = { { "C", "       3", "1001", "40" }, { "D", "       1", "1004", "7" } };
    for (Object[] r : bestand)
      db.execSQL("insert into bestand (intname,intext,artnr,verfmg,bstnotiz,newiname,newiext) values (?,?,?,?,'','','')", r);
    db.close();
  }

  // rows of a query as "a|b;c|d;"
  static String rows(Context ctx, String sql)
  {
    SQLiteDatabase db = new GomDbHelper(ctx).getReadableDatabase();
    Cursor c = db.rawQuery(sql, null);
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext())
    {
      // getString gives null for SQL NULL, which append writes as the text null; the placeholder
      // plant row reads "*n-a*|[Neue Sorte]|null|null;".
      for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "|" : "").append(c.getString(i));
      sb.append(";");
    }
    c.close();
    db.close();
    return sb.toString();
  }
}
