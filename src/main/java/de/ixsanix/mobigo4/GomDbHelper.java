/*
 * Creates and migrates the app's SQLite database "gom.db" through SQLiteOpenHelper. onCreate
 * builds the full current schema, version 10, for a fresh install. onUpgrade brings an older
 * database up to date one step at a time. The two methods have to stay in step: a new column or
 * table goes into onCreate and also into a new guarded step in onUpgrade, together with a higher
 * DATENBANK_VERSION.
 */
package de.ixsanix.mobigo4;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.ixsanix.classes.mdbg;

public class GomDbHelper extends SQLiteOpenHelper
{
  private static final String DATENBANK_NAME="gom.db";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
   * time it is opened.
   */
  private static final int DATENBANK_VERSION = 10;

  public GomDbHelper(Context context)
  {
    super(context, DATENBANK_NAME, null, DATENBANK_VERSION);
  }
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    mdbg.dbugTx("onCreate!");
    String SQL;
// argat
    SQL =  "create table argat (_id integer primary key autoincrement,gatnr text not null,";
    SQL += "botbez text,gatmc text,mymc text";
    SQL += ");";
    db.execSQL(SQL);
    // Unique indexes reject a second row with the same key: gatnr here, and qtxnr, artnr and
    // cfgkey further down.
    db.execSQL("create unique index argat_gatnr on argat (gatnr)");
    db.execSQL("create index argat_botbez on argat (botbez)");
    db.execSQL("create index argat_gatmc on argat (gatmc)");
    db.execSQL("create index argat_mymc on argat (mymc)");
// arqtx
    SQL =  "create table arqtx (_id integer primary key autoincrement,qtxnr text not null,";
    SQL += "qtext text";
    SQL += ");";
    db.execSQL(SQL);
    db.execSQL("create unique index arqtx_qtxnr on arqtx (qtxnr)");
// artik
    SQL =  "create table artik (_id integer primary key autoincrement,artnr text not null,";
    SQL += "gatnr text,qtxnr text,groesse text,";
    SQL += "preis1 text,preis2 text,preis3 text,preis4 text,marked text";
    SQL += ");";
    db.execSQL(SQL);
    db.execSQL("create unique index artik_artnr on artik (artnr)");
    db.execSQL("create index artik_gatnr on artik (gatnr)");
// quart
    SQL =  "create table quart (_id integer primary key autoincrement,intname text,intext text";
    SQL += ");";
    db.execSQL(SQL);
    db.execSQL("create index quart_intname_intext on quart (intname,intext)");
// bestand
    SQL =  "create table bestand (_id integer primary key autoincrement,intname text,intext text";
    SQL += ",artnr text,verfmg text,bstnotiz text,chgtime text,newiname text , newiext text";
    SQL += ",addtime text,lagerort text,artprio text";
    SQL += ");";
    db.execSQL(SQL);
    db.execSQL("create index bestand_artnr on bestand (artnr)");
// worklog
    SQL =  "create table worklog (_id integer primary key autoincrement,anweisung text,notiz text,objtyp text,objekt text,addtime text";
    SQL += ");";
    db.execSQL(SQL);
  // config
    SQL =  "create table config (_id integer primary key autoincrement,cfgkey text not null,";
    SQL += "cfgval text";
    SQL += ");";
    db.execSQL(SQL);
    mdbg.dbugTx("created config-table");
    db.execSQL("create unique index cfgkey on config (cfgkey);");
    mdbg.dbugTx("created config/cfgkey index");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    mdbg.dbugTx("onUpgrade: " + oldVersion + " -> " + newVersion );
    if (oldVersion < 2)
    {
      db.execSQL("alter table bestand add column newiname text");
      db.execSQL("alter table bestand add column newiext text");
      mdbg.dbugTx("Bestand erweitert!");
    }
    if (oldVersion < 3)
    {
      db.execSQL("alter table artik add column marked text");
      mdbg.dbugTxSync("Artikel erweitert!");
    }
    if (oldVersion < 6)
    {
      // Replaces NULL in marked with an empty string, so existing rows have a value in that column
      // from this step on.
      db.execSQL("update artik set marked='' where marked is null");
      mdbg.dbugTx("marked: null-Felder entfernt");
    }
    if (oldVersion < 8)
    {
      // config
      String SQL =  "create table config (_id integer primary key autoincrement,cfgkey text not null,";
      SQL += "cfgval text";
      SQL += ");";
      db.execSQL(SQL);
      mdbg.dbugTx("created config-table");
      db.execSQL("create unique index cfgkey on config (cfgkey);");
      mdbg.dbugTx("created config/cfgkey index");
    }
    if (oldVersion < 9)
    {
      db.execSQL("alter table bestand add column lagerort text");
      mdbg.dbugTx("Bestand erweitert (lagerort)!");
    }
    if (oldVersion < 10)
    {
      db.execSQL("alter table bestand add column artprio text");
      mdbg.dbugTx("Bestand erweitert (artprio)!");
    }
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    mdbg.dbugTx("onDowngrade: " + oldVersion + " -> " + newVersion );
  }
}
