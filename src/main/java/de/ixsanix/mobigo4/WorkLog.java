/*
 * Records stock changes as rows in the worklog table, each row holding a command string and a
 * readable German note. Each public method builds the command as a verb followed by {key}={value}
 * pairs, turning every doubled single quote in a value back into one. It then passes the command
 * and note to addLogLine. addLogLine writes a debug trace and inserts the row together with object
 * type, object name and a timestamp. It opens and closes a database helper on each call.
 */
package de.ixsanix.mobigo4;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import de.ixsanix.classes.mdbg;

import java.util.ArrayList;

public class WorkLog
{
  protected static final String OBJECT_BST        = "Bestand";
  protected static final int    OBJTYP_BESTAND    = 0;

  /**
   * Looked up by type index; OBJTYP_BESTAND, which is 0, maps to OBJECT_BST, the only entry.
   */
  private static final String[] OBJTYPEN          =
    new String[]{
      OBJECT_BST
    };


  /**
   * The fixed keys !intname, !intext and !artnr name the old location and the article, and every
   * pair from cValues follows them. Only newiname and newiext are also added to the note, so the
   * note shows the target only if cValues holds them.
   */
  public static void addUmbuchenBst(Activity callerActivity,
    ContentValues cValues, String bstanr, String artnr, String quartName, String beetName)
  {
    String notiz = "Bestand umbuchen " + bstanr;
    notiz += " von " + quartName.trim();
    notiz += " / " + beetName.trim() + ", ";
    notiz += " auf ";

    // For example, quartName A''s becomes {!intname}={A's}.
    String anw = "umbuchQuart {!intname}={" + quartName.replace("''", "'") + "}";
    anw += "{!intext}={" + beetName.replace("''", "'") + "}";
    anw += "{!artnr}={" + artnr.replace("''", "'") + "}";
    ArrayList<String[]> keyVal = Funcs.arrayFromStringContValues(cValues);
    int numKeyVals = keyVal.size();
    for (int i = 0; i < numKeyVals; i++)
    {
      String[] oneKV = keyVal.get(i);
      String key = oneKV[0];
      String val = oneKV[1];
      anw += "{" + key + "}={" + val.replace("''", "'") + "}";
      if (key.equalsIgnoreCase("newiname"))
        notiz += " Quart.=" + val;
      else if (key.equalsIgnoreCase("newiext"))
        notiz += " Beet=" + val;
    }

    addLogLine(callerActivity, OBJTYP_BESTAND, OBJECT_BST, anw, notiz);
  }


  /**
   * Only the three fixed keys identify the stock to delete; no extra values are logged.
   */
  public static void addLoeschBestand(Activity callerActivity,
    String bstanr, String artnr, String quartName, String beetName)
  {
    String notiz = "Bestand löschen für " + bstanr;
    notiz += " Quartier=" + quartName.trim();
    notiz += " Beet=" + beetName.trim() + ", ";

    String anw = "delBst {!intname}={" + quartName.replace("''", "'") + "}";
    anw += "{!intext}={" + beetName.replace("''", "'") + "}";
    anw += "{!artnr}={" + artnr.replace("''", "'") + "}";

    addLogLine(callerActivity, OBJTYP_BESTAND, OBJECT_BST, anw, notiz);
  }


  /**
   * Every pair from cValues is logged, but only verfmg also appears in the note.
   */
  public static void addAendrgBestand(Activity callerActivity,
    ContentValues cValues, String bstanr, String artnr, String quartName, String beetName)
  {
    String notiz = "Bestand ändern für " + bstanr;
    notiz += " Quartier=" + quartName.trim();
    notiz += " Beet=" + beetName.trim() + ", ";

    String anw = "updBst {!intname}={" + quartName.replace("''", "'") + "}";
    anw += "{!intext}={" + beetName.replace("''", "'") + "}";
    anw += "{!artnr}={" + artnr.replace("''", "'") + "}";
    ArrayList<String[]> keyVal = Funcs.arrayFromStringContValues(cValues);
    int numKeyVals = keyVal.size();
    for (int i = 0; i < numKeyVals; i++)
    {
      String[] oneKV = keyVal.get(i);
      String key = oneKV[0];
      String val = oneKV[1];
      anw += "{" + key + "}={" + val.replace("''", "'") + "}";
      if (key.equalsIgnoreCase("verfmg"))
        notiz += " Menge=" + val;
    }

    addLogLine(callerActivity, OBJTYP_BESTAND, OBJECT_BST, anw, notiz);
  }


  public static void addNeuerBestand(Activity callerActivity,
    ContentValues cValues, String artnr)
  {
    String notiz = "Neuer Bestand für " + artnr;

    // There are no fixed keys, so the command consists only of the cValues pairs after the verb,
    // and the note names quarter, bed or amount only when intname, intext or verfmg is present.
    String anw = "addBst ";
    ArrayList<String[]> keyVal = Funcs.arrayFromStringContValues(cValues);
    int numKeyVals = keyVal.size();
    for (int i = 0; i < numKeyVals; i++)
    {
      String[] oneKV = keyVal.get(i);
      String key = oneKV[0];
      String val = oneKV[1];
      anw += "{" + key + "}={" + val.replace("''", "'") + "}";
      if (key.equalsIgnoreCase("intname"))
        notiz += " Quartier=" + val.trim();
      else if (key.equalsIgnoreCase("intext"))
        notiz += " Beet=" + val.trim();
      else if (key.equalsIgnoreCase("verfmg"))
        notiz += " Menge=" + val;
    }

    addLogLine(callerActivity, OBJTYP_BESTAND, OBJECT_BST, anw, notiz);
  }


  public static void addClearQuart(Activity callerActivity, String quartierName)
  {
    String quart = quartierName.replace("''", "'");
    // The quarter is a single braced argument with no key, and it is also used as the row's object
    // in place of OBJECT_BST.
    String anw = "clearQuart {" + quart + "}";
    String notiz = "Quartier komplett räumen: " + quart;

    addLogLine(callerActivity, OBJTYP_BESTAND, quart, anw, notiz);
  }


  /**
   * typIdx must index OBJTYPEN, so only 0 is accepted; any other value throws
   * ArrayIndexOutOfBoundsException before anything is written.
   */
  private static void addLogLine(Activity callerActivity, int typIdx, String objekt,
    String anw, String notiz)
  {
    mdbg.dbugTx("mdbg-worklog", "----------\r\n"
      + "A=" + anw + "\r\n"
      + "T=" + OBJTYPEN[typIdx] + "\r\n"
      + "O=" + objekt + "\r\n"
      + "N=" + notiz);

    final GomDbHelper dbHlpr = new GomDbHelper(callerActivity);
    SQLiteDatabase wDb = dbHlpr.getWritableDatabase();
    ContentValues cvals = new ContentValues();
    cvals.put("objtyp", OBJTYPEN[typIdx]);
    cvals.put("objekt", objekt);
    cvals.put("anweisung", anw);
    cvals.put("notiz", notiz);
    cvals.put("addtime", Funcs.curTimeStamp());
    // insert returns -1 when it fails; the row is then not stored and the user only sees the
    // toast.
    if (wDb.insert("worklog", null, cvals) < 0)
      Toast.makeText(callerActivity, "Fehler bei Quartiersanlage!", Toast.LENGTH_LONG).show();
    dbHlpr.close();
  }
}
