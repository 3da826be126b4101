/*
 * Tests the stock record screen for new records and for picked records, reaching it the way the
 * app does: through the stock overview. The article comes either from an intent with the extras
 * the article search returns or from a row picked in the overview. After each save or delete the
 * tests read the bestand, quart and worklog tables with StockData.rows. They check that quartiers
 * are stored upper case, that beets are right-aligned to eight characters, and what each worklog
 * entry says. StockData loads two bestand rows, so a new record gets _id 3 and the picked C / 3
 * row is _id 1.
 */
package de.ixsanix.mobigo4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import de.ixsanix.classes.CfgSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BstRecViewTest
{
  private final Context ctx = RuntimeEnvironment.getApplication();

  @Before
  public void setUp()
  {
    StockData.load(ctx);
  }

  private BstUebActivity overview(String quart, String beet)
  {
    BstUebActivity bst = Robolectric.setupActivity(BstUebActivity.class);
    bst.acedQuartier.setText(quart);
    bst.acedBeete.setText(beet);
    // btnReshow applies the typed quartier and beet to the list; pickedRecord relies on this to
    // find the C / 3 row at position 0.
    bst.findViewById(R.id.btnReshow).performClick();
    return bst;
  }

  // a new record for article 1002, as the article search hands it back to the overview
  private BstRecView newRecord(String quart, String beet)
  {
    BstUebActivity bst = overview(quart, beet);
    bst.findViewById(R.id.btnNewBstRec).performClick();
    ShadowActivity.IntentForResult search = shadowOf(bst).getNextStartedActivityForResult();
    // Carries the two extras ArtSuchView returns on OK, artNr and arText.
    Intent art = new Intent().putExtra("artNr", "1002").putExtra("arText", "Rosa canina Solitär 50");
    // On receiving the result the overview starts the record screen, which is then built from that
    // started intent.
    shadowOf(bst).receiveResult(search.intent, Activity.RESULT_OK, art);
    return Robolectric.buildActivity(BstRecView.class, shadowOf(bst).getNextStartedActivity()).setup().get();
  }

  // the record of bestand row 1 (C / 3), picked in the overview
  private BstRecView pickedRecord()
  {
    BstUebActivity bst = overview("c", "3");
    bst.lvBestand.performItemClick(null, 0, 0);
    bst.btnOK.performClick();
    return Robolectric.buildActivity(BstRecView.class, shadowOf(bst).getNextStartedActivity()).setup().get();
  }

  private String worklog()
  {
    // Each log row comes out as "anweisung|notiz;", in insert order.
    return StockData.rows(ctx, "select anweisung,notiz from worklog order by _id");
  }

  @Test
  public void newRecordIsInsertedWithQuartAndWorklog()
  {
    BstRecView rec = newRecord("e", "5");
    assertEquals(ctx.getString(R.string.bstrec_new_title), rec.<android.widget.TextView>findViewById(R.id.bstRecTitle).getText());
    rec.edBestand.setText("40");
    rec.findViewById(R.id.btnBstRecOK).performClick();
    assertTrue(rec.isFinishing());

    // Quartier 'e' is stored as E, and beet '5' is right-aligned to eight characters.
    assertEquals("E|       5|1002|40;", StockData.rows(ctx, "select intname,intext,artnr,verfmg from bestand where _id=3"));
    // Saving also adds the new quartier and beet pair to quart.
    assertEquals("E|       5;", StockData.rows(ctx, "select intname,intext from quart where intname='E'"));
    String log = worklog();
    assertTrue(log, log.startsWith("addBst "));
    assertTrue(log, log.contains("{intname}={E}") && log.contains("{artnr}={1002}") && log.contains("{verfmg}={40}"));
    assertTrue(log, log.contains("|Neuer Bestand für Rosa canina Solitär 50"));
  }

  @Test
  public void changeSavesFieldsAndMoveRecordsTarget()
  {
    // This is set before the record screen opens; the test later expects artprio 3 to be saved.
    CfgSave.putCfgString(ctx, "global.ArtPrioCtrl", "5");
    BstRecView rec = pickedRecord();
    assertEquals(ctx.getString(R.string.bstrec_chg_title), rec.<android.widget.TextView>findViewById(R.id.bstRecTitle).getText());
    assertEquals("40", rec.edBestand.getText().toString());
    rec.edZahl1.setText("4");
    rec.edZahl2.setText("5");
    // The calc button turns the two numbers 4 and 5 into the amount 20.
    rec.findViewById(R.id.btnBstRecCalcBst).performClick();
    assertEquals("20", rec.edBestand.getText().toString());
    rec.edNotiz.setText("gegossen");
    rec.edLagerort.setText("Halle");
    rec.edArtPrio.setText("3");
    // A target quartier and beet make this a move: the row keeps intname C and intext 3, and the
    // target goes into newiname and newiext.
    rec.acedToQuartier.setText("q2");
    rec.acedToBeet.setText("b3");
    rec.findViewById(R.id.btnBstRecOK).performClick();
    assertTrue(rec.isFinishing());

    assertEquals("C|       3|20|gegossen|Halle|3|Q2|      B3;", StockData.rows(ctx,
        "select intname,intext,verfmg,bstnotiz,lagerort,artprio,newiname,newiext from bestand where _id=1"));
    assertEquals("Q2|      B3;", StockData.rows(ctx, "select intname,intext from quart where intname='Q2'"));
    // The move is logged before the update, each as its own worklog row, and the row's key columns
    // appear as {!name}={value} pairs.
    String[] log = worklog().split(";");
    assertEquals(2, log.length);
    assertTrue(log[0], log[0].startsWith("umbuchQuart {!intname}={C}{!intext}={       3}{!artnr}={1001}"));
    assertTrue(log[0], log[0].contains(" von C / 3,  auf ") && log[0].contains(" Quart.=Q2") && log[0].contains(" Beet=      B3"));
    assertTrue(log[1], log[1].startsWith("updBst {!intname}={C}{!intext}={       3}{!artnr}={1001}"));
    // The update text shows the old quartier and beet unpadded, followed by the new amount.
    assertTrue(log[1], log[1].contains("Quartier=C Beet=3,") && log[1].contains(" Menge=20"));
  }

  @Test
  public void deleteAsksAndRemovesOnlyOnYes()
  {
    BstRecView rec = pickedRecord();
    rec.findViewById(R.id.btnBstRecDel).performClick();
    // Dialog button clicks are handled through the main looper, so it is idled before the table is
    // checked.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("1;", StockData.rows(ctx, "select count(*) from bestand where _id=1"));

    rec.findViewById(R.id.btnBstRecDel).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(rec.isFinishing());
    assertEquals("0;", StockData.rows(ctx, "select count(*) from bestand where _id=1"));
    // The delete is logged as delBst with the row's key pairs.
    assertTrue(worklog().startsWith("delBst {!intname}={C}{!intext}={       3}{!artnr}={1001}|Bestand löschen für "));
  }

  @Test
  public void emptyQuartierIsRefused()
  {
    BstUebActivity bst = overview("", "");
    // With no quartier typed, the overview refuses a new record with a toast and starts nothing.
    bst.findViewById(R.id.btnNewBstRec).performClick();
    assertEquals("Quartier ist leer!", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(bst).getNextStartedActivity());

    BstRecView rec = newRecord("e", "5");
    rec.acedToQuartier.setText("");
    // A beet of only a space counts as empty, so nothing is saved and bestand keeps its two loaded
    // rows.
    rec.acedToBeet.setText(" ");
    rec.findViewById(R.id.btnBstRecOK).performClick();
    assertEquals("Quartier und Beet ist leer!", ShadowToast.getTextOfLatestToast());
    assertEquals("2;", StockData.rows(ctx, "select count(*) from bestand"));
  }

  @Test
  public void apostrophesAreStoredAsTyped()
  {
    // The quartier with an apostrophe is stored upper case as O'K, and the notiz keeps its
    // apostrophe.
    BstRecView rec = newRecord("o'k", "5");
    rec.edNotiz.setText("Kunde's Wahl");
    rec.findViewById(R.id.btnBstRecOK).performClick();
    assertEquals("O'K|       5|Kunde's Wahl;", StockData.rows(ctx, "select intname,intext,bstnotiz from bestand where _id=3"));

    rec = pickedRecord();
    rec.acedToQuartier.setText("o'k");
    // The beet list for o'k offers the one beet saved just before, 5.
    assertEquals(1, rec.acedToBeet.getAdapter().getCount());
    rec.acedToBeet.setText("5");
    rec.edLagerort.setText("Halle 'A'");
    rec.findViewById(R.id.btnBstRecOK).performClick();
    assertEquals("O'K|       5|Halle 'A';", StockData.rows(ctx, "select newiname,newiext,lagerort from bestand where _id=1"));
    // quart still holds one O'K row, so moving to a quartier that is already in quart adds no
    // second row.
    assertEquals("O'K|       5;", StockData.rows(ctx, "select intname,intext from quart where intname like 'O%'"));
  }
}
