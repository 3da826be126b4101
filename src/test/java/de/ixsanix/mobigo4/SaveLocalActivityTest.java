/*
 * Tests the local export of the bestand table to a CSV file in the common folder. runExport
 * confirms the start dialog, waits for the save thread and reads back the single export file. Each
 * line is tab-separated fields wrapped in {fs} and {fe} and ended by CRLF, and the fixed version
 * line comes first.
 */
package de.ixsanix.mobigo4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import de.ixsanix.classes.mdfuncs;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveLocalActivityTest
{
  private static final String VERSION_LINE = "{fs}**mobigo** <4.0.1> [$EA31$FFFE$D004]{fe}";

  private String runExport() throws Exception
  {
    SaveLocalActivity act = Robolectric.setupActivity(SaveLocalActivity.class);
    // The export starts only once the dialog is confirmed.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // After the join, the second idle runs what the thread queued for the main looper, so the end
    // texts are in the views when they are checked.
    act.saveThread.join();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Sichern - ENDE!", ((TextView) act.findViewById(R.id.tv_svloc_Info)).getText().toString());
    assertEquals("Zurück", ((Button) act.findViewById(R.id.btn_svloc_StopSave)).getText().toString());
    // The name carries an eight-digit date and a six-digit time, and exactly one such file must
    // exist.
    File[] exports = mdfuncs.getCommonGomFolder(act).listFiles((d, n) -> n.matches("GOM-BST-EXPORT_\\d{8}-\\d{6}\\.CSV"));
    assertEquals(1, exports.length);
    return new String(Files.readAllBytes(exports[0].toPath()));
  }

  @Test
  public void exportWritesVersionHeaderAndRows() throws Exception
  {
    // MainActivity serves as the helper's context; the two rows get _id 1 and 2.
    SQLiteDatabase db = new GomDbHelper(Robolectric.setupActivity(MainActivity.class)).getWritableDatabase();
    String[][] rows = { { "C", "       3", "1001", "40" }, { "D", "       1", "1002", "5" } };
    for (String[] r : rows)
    {
      ContentValues cv = new ContentValues();
      cv.put("intname", r[0]);
      cv.put("intext", r[1]);
      cv.put("artnr", r[2]);
      cv.put("verfmg", r[3]);
      db.insert("bestand", null, cv);
    }
    db.close();

    // The -1 limit keeps the empty string after the last CRLF, so version, header, two rows and
    // that empty string make five.
    String[] lines = runExport().split("\r\n", -1);
    assertEquals(5, lines.length);
    assertEquals(VERSION_LINE, lines[0]);
    assertEquals("{fs}_id{fe}\t{fs}intname{fe}\t{fs}intext{fe}\t{fs}artnr{fe}\t{fs}verfmg{fe}\t{fs}bstnotiz{fe}"
        + "\t{fs}chgtime{fe}\t{fs}newiname{fe}\t{fs}newiext{fe}\t{fs}addtime{fe}\t{fs}lagerort{fe}\t{fs}artprio{fe}", lines[1]);
    // Columns left unset come out as the text null.
    assertEquals("{fs}1{fe}\t{fs}C{fe}\t{fs}       3{fe}\t{fs}1001{fe}\t{fs}40{fe}\t{fs}null{fe}"
        + "\t{fs}null{fe}\t{fs}null{fe}\t{fs}null{fe}\t{fs}null{fe}\t{fs}null{fe}\t{fs}null{fe}", lines[2]);
    assertTrue(lines[3].startsWith("{fs}2{fe}\t{fs}D{fe}\t{fs}       1{fe}\t{fs}1002{fe}\t{fs}5{fe}"));
    assertEquals("", lines[4]);
  }

  @Test
  public void exportOfEmptyTableHasOnlyVersionLine() throws Exception
  {
    // With no bestand rows, not even the header line is written.
    assertEquals(VERSION_LINE + "\r\n", runExport());
  }
}
