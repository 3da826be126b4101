/*
 * Tests the sync screen both over TCP to a local test server and through the go file in the common
 * folder. runSync confirms the start dialog, waits for the sync thread and returns the end text.
 * In the go file, a '#table;columns' line starts a section and the ';'-led lines after it are its
 * rows. A '#+' section with a '*' column updates matching rows and adds the others, and '!' lines
 * are run as SQL. The tests read the tables back with StockData.rows, check what the app sent and
 * that a bad line rolls the import back. They also check that an interrupted sync ends as
 * cancelled with the stock kept.
 */
package de.ixsanix.mobigo4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import de.ixsanix.classes.CfgSave;
import de.ixsanix.classes.mdfuncs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GomDeskServer;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest
{
  private final Context ctx = RuntimeEnvironment.getApplication();

  private String runSync() throws Exception
  {
    SyncActivity act = Robolectric.setupActivity(SyncActivity.class);
    // The sync starts only after the dialog is confirmed.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // After the join, the second idle lets the end text reach tvInfo before it is read.
    act.syncThread.join();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Zurück", ((Button) act.findViewById(R.id.btnStopSync)).getText().toString());
    return ((TextView) act.findViewById(R.id.tvInfo)).getText().toString();
  }

  private SQLiteDatabase db()
  {
    return new GomDbHelper(ctx).getWritableDatabase();
  }

  /**
   * Every row added here is beet 1 with amount 12.
   */
  private void putBestand(String intname, String artnr)
  {
    ContentValues cv = new ContentValues();
    cv.put("intname", intname);
    cv.put("intext", "       1");
    cv.put("artnr", artnr);
    cv.put("verfmg", "12");
    SQLiteDatabase db = db();
    db.insert("bestand", null, cv);
    db.close();
  }

  private void writeGoFile(File f, String... lines) throws Exception
  {
    // The go file is written in ISO-8859-1, one byte per character.
    Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
  }

  @Test
  public void tcpSyncSendsStockAndImportsDeskTables() throws Exception
  {
    putBestand("C", "1001");
    File go = File.createTempFile("gofile", ".txt");
    File received = File.createTempFile("recv", ".txt");
    // Prices are decimal-comma text and come back in the table as the same text.
    writeGoFile(go,
        "#argat;gatnr;botbez;gatmc;mymc", ";G1;Rosa canina;ROSA;",
        "#arqtx;qtxnr;qtext", ";Q1;Topf 2 l",
        "#artik;artnr;gatnr;qtxnr;groesse;preis1;preis2;preis3;preis4;marked",
        ";1001;G1;Q1;40-60;1,50;1,40;1,30;1,20;",
        "#quart;intname;intext", ";C;       1");
    // Port 0 picks a free port; with a backlog of 1 and loopback only, the server thread accepts
    // the single sync connection.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Thread desk = new Thread(() -> {
      // GomDeskServer answers with the go file and writes what the app sent into received.
      try { GomDeskServer.serve(server.accept(), go.toPath(), received.toPath()); }
      catch (Exception e) { throw new RuntimeException(e); }
    });
    desk.start();
    CfgSave.putCfgString(ctx, "global.HostURL", "localhost");
    CfgSave.putCfgInt(ctx, "global.ComPort", server.getLocalPort());

    assertEquals("Sync - ENDE!", runSync());
    desk.join();
    server.close();

    List<String> sent = Files.readAllLines(received.toPath());
    // The app sent the version line, the header and the one bestand row.
    assertEquals(3, sent.size());
    assertEquals("{fs}**mobigo** <4.0.1> [$EA31$FFFE$D004]{fe}", sent.get(0));
    assertTrue(sent.get(1).startsWith("{fs}_id{fe}\t{fs}intname{fe}"));
    assertTrue(sent.get(2).startsWith("{fs}1{fe}\t{fs}C{fe}\t{fs}       1{fe}\t{fs}1001{fe}\t{fs}12{fe}"));
    assertTrue(new File(mdfuncs.getCommonGomFolder(ctx), "GOM-GOFILE.TXT").exists());

    // After the import, argat holds a '*n-a*' row with NULL short names plus G1, whose empty mymc
    // field is stored as an empty string rather than NULL.
    assertEquals("*n-a*|[Neue Sorte]|null|null;G1|Rosa canina|ROSA|;",
        StockData.rows(ctx, "select gatnr,botbez,gatmc,mymc from argat order by _id"));
    assertEquals("*n-a*|[Bestandsnote];Q1|Topf 2 l;", StockData.rows(ctx, "select qtxnr,qtext from arqtx order by _id"));
    assertEquals("*n-a*|*n-a*|*n-a*||null;1001|G1|Q1|40-60|1,50;",
        StockData.rows(ctx, "select artnr,gatnr,qtxnr,groesse,preis1 from artik order by _id"));
    assertEquals("C|       1;", StockData.rows(ctx, "select intname,intext from quart"));
    // bestand is empty after a TCP sync that sent it.
    assertEquals("", StockData.rows(ctx, "select * from bestand"));
  }

  @Test
  public void fileSyncImportsGoFileAndAddsBestandLines() throws Exception
  {
    putBestand("C", "1001");
    // With syncToFile set, the sync reads GOM-GOFILE.TXT from the common folder instead of
    // connecting.
    CfgSave.putCfgBool(ctx, "global.syncToFile", true);
    writeGoFile(new File(mdfuncs.getCommonGomFolder(ctx), "GOM-GOFILE.TXT"),
        "#argat;gatnr;botbez", ";G1;Rosa canina",
        "#bestand;intname;intext;artnr;verfmg", ";X;       9;1002;5",
        "!insert into quart (intname,intext) values ('Z','       2')");

    assertEquals("Sync - ENDE!", runSync());
    assertEquals("*n-a*|[Neue Sorte];G1|Rosa canina;", StockData.rows(ctx, "select gatnr,botbez from argat order by _id"));
    // A '#bestand' section adds rows: the existing C row stays and X is appended.
    assertEquals("C|1001;X|1002;", StockData.rows(ctx, "select intname,artnr from bestand order by _id"));
    // The '!' line ran as plain SQL.
    assertEquals("Z|       2;", StockData.rows(ctx, "select intname,intext from quart"));
  }

  @Test
  public void plusTableUpdatesKeyedRowsAndAddsOthers() throws Exception
  {
    SQLiteDatabase db = db();
    db.execSQL("insert into artik (artnr,gatnr,qtxnr,groesse) values (?,?,?,?)", new Object[] { "1001", "G1", "Q1", "10" });
    db.execSQL("insert into artik (artnr,gatnr,qtxnr,groesse) values (?,?,?,?)", new Object[] { "1003", "G3", "Q1", "30" });
    db.close();
    CfgSave.putCfgBool(ctx, "global.syncToFile", true);
    writeGoFile(new File(mdfuncs.getCommonGomFolder(ctx), "GOM-GOFILE.TXT"),
        "#+artik;*artnr;gatnr;groesse", ";1001;G2;15", ";1002;G1;20");

    assertEquals("Sync - ENDE!", runSync());
    assertEquals("1001|G2|15;1002|G1|20;1003|G3|30;", StockData.rows(ctx, "select artnr,gatnr,groesse from artik order by artnr"));
  }

  @Test
  public void tcpSyncWithoutServerFails() throws Exception
  {
    // Opening and then closing a server gives a loopback port nobody listens on, so the connection
    // fails.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.close();
    CfgSave.putCfgString(ctx, "global.HostURL", "localhost");
    CfgSave.putCfgInt(ctx, "global.ComPort", closed.getLocalPort());

    assertEquals("Sync - Fehler!", runSync());
  }

  @Test
  public void fileSyncSkipsBlankLinesAndRollsBackOnABadLine() throws Exception
  {
    CfgSave.putCfgBool(ctx, "global.syncToFile", true);
    File go = new File(mdfuncs.getCommonGomFolder(ctx), "GOM-GOFILE.TXT");
    // Blank lines between and after sections are skipped without error.
    writeGoFile(go, "#argat;gatnr;botbez", ";G1;Rosa canina", "", "#arqtx;qtxnr;qtext", ";Q1;Topf 2 l", "");
    assertEquals("Sync - ENDE!", runSync());
    assertEquals("*n-a*|[Bestandsnote];Q1|Topf 2 l;", StockData.rows(ctx, "select qtxnr,qtext from arqtx order by _id"));

    // The last row has four fields for two columns, so the import fails; G2 is not kept either,
    // and argat still holds the rows of the first sync.
    writeGoFile(go, "#argat;gatnr;botbez", ";G2;Acer", ";G3;zu;viele;Felder");
    assertEquals("Sync - Fehler!", runSync());
    assertEquals("*n-a*|[Neue Sorte];G1|Rosa canina;", StockData.rows(ctx, "select gatnr,botbez from argat order by _id"));
  }

  @Test
  public void syncWaitingOnASilentServerEndsOnAbbruch() throws Exception
  {
    putBestand("C", "1001");
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Thread desk = new Thread(() -> {
      // The server reads the upload up to its ++EOT line, sends one progress line and then holds
      // the connection open without sending more.
      try (Socket s = server.accept())
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        while (!"++EOT".equals(in.readLine())) { }
        s.getOutputStream().write("%#%>10\r\n".getBytes(StandardCharsets.ISO_8859_1));
        Thread.sleep(60000);
      }
      catch (Exception e) { }
    });
    desk.start();
    CfgSave.putCfgString(ctx, "global.HostURL", "localhost");
    CfgSave.putCfgInt(ctx, "global.ComPort", server.getLocalPort());
    SyncActivity act = Robolectric.setupActivity(SyncActivity.class);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TextView info = act.findViewById(R.id.tvInfo);
    // Polls up to 500 times 10 ms, about five seconds, and idles the looper each time so that
    // progress texts reach tvInfo.
    for (int i = 0; i < 500 && !info.getText().toString().startsWith("Datenempfang"); i++)
    {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("Datenempfang bei 10 %", info.getText().toString());

    // Interrupting the sync thread is what ends the wait, and the thread must stop within five
    // seconds.
    act.syncThread.interrupt();
    act.syncThread.join(5000);
    assertFalse(act.syncThread.isAlive());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Sync - abgebrochen!", info.getText().toString());
    // A cancelled sync keeps the bestand rows, unlike the completed TCP sync, which empties them.
    assertEquals("C|1001;", StockData.rows(ctx, "select intname,artnr from bestand"));
    act.findViewById(R.id.btnStopSync).performClick();
    assertTrue(act.isFinishing());
    // The interrupt wakes the server thread from its sleep, and its catch block discards the
    // resulting exception.
    desk.interrupt();
    server.close();
  }
}
