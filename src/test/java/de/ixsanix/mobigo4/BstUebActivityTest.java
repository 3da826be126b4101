/*
 * Tests the stock overview list with the StockData rows: the quartier and beet filters, the plant
 * text search, the sort toggle, picking a row, and restoring the filters when the screen opens
 * again. Every list check goes through shown, which clicks btnReshow so the typed filters are
 * applied before the rows are read.
 */
package de.ixsanix.mobigo4;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;

import de.ixsanix.classes.CfgSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BstUebActivityTest
{
  @Before
  public void setUp()
  {
    StockData.load(RuntimeEnvironment.getApplication());
  }

  // botbez of the listed rows, after btnReshow
  private String shown(BstUebActivity act)
  {
    act.findViewById(R.id.btnReshow).performClick();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < act.lvBestand.getCount(); i++)
    {
      // Each list item is a Cursor positioned on its row.
      sb.append(((Cursor) act.lvBestand.getItemAtPosition(i)).getString(2)).append(";");
    }
    return sb.toString();
  }

  @Test
  public void overviewListsFiltersSortsAndPicksRows()
  {
    BstUebActivity act = Robolectric.setupActivity(BstUebActivity.class);
    // The quartier suggestions are the two quart rows, C and D.
    assertEquals(2, act.acedQuartier.getAdapter().getCount());
    assertEquals("A", act.btnChgSort.getText().toString());
    // Sort A lists by plant name; after the toggle, sort Q lists the C row before the D row.
    assertEquals("Acer campestre;Rosa canina;", shown(act));
    act.btnChgSort.performClick();
    assertEquals("Q", act.btnChgSort.getText().toString());
    assertEquals("Rosa canina;Acer campestre;", shown(act));

    act.acedQuartier.setText("c");
    assertEquals("Rosa canina;", shown(act));
    // C has only beet 3, so beet 1 leaves no rows.
    act.acedBeete.setText("1");
    assertEquals("", shown(act));
    act.acedBeete.setText("3");
    assertEquals("Rosa canina;", shown(act));

    act.lvBestand.performItemClick(null, 0, 0);
    // The info line of the picked row shows plant, quality text, size and the amount 40.
    assertEquals("Rosa canina Topf 2 l   40-60    40", act.tvArtInfo.getText().toString());
    assertEquals(View.VISIBLE, act.btnOK.getVisibility());

    CfgSave.putCfgBool(act, "global.hideQtBt", true);
    BstUebActivity again = Robolectric.setupActivity(BstUebActivity.class);
    assertEquals("Q", again.btnChgSort.getText().toString());
    // With global.hideQtBt set, the reopened screen offers no quartier suggestions.
    assertEquals(0, again.acedQuartier.getAdapter().getCount());
  }

  @Test
  public void plantTextMatchesShortNamesOnlyForOneWord()
  {
    BstUebActivity act = Robolectric.setupActivity(BstUebActivity.class);
    act.edSuchPfl.setText("feld");
    // 'feld' is found in mymc "FELD AHORN" of Acer campestre.
    assertEquals("Acer campestre;", shown(act));
    act.edSuchPfl.setText("feld ahorn");
    // Two words are not matched against the short names, and "feld ahorn" is not in any botbez.
    assertEquals("", shown(act));
    act.edSuchPfl.setText("acer camp");
    // Both words are found in the botbez "Acer campestre".
    assertEquals("Acer campestre;", shown(act));
  }

  @Test
  public void allThreeFiltersAreRestored()
  {
    BstUebActivity act = Robolectric.setupActivity(BstUebActivity.class);
    act.acedQuartier.setText("c");
    act.acedBeete.setText("3");
    act.edSuchPfl.setText("Rosa");
    act.finish();

    BstUebActivity again = Robolectric.setupActivity(BstUebActivity.class);
    // The reopened screen shows the quartier in upper case and the plant text in lower case.
    assertEquals("C", again.acedQuartier.getText().toString());
    assertEquals("3", again.acedBeete.getText().toString());
    assertEquals("rosa", again.edSuchPfl.getText().toString());
    assertEquals("Rosa canina;", shown(again));
  }

  @Test
  public void apostropheInFilterSurvivesRestore()
  {
    android.database.sqlite.SQLiteDatabase db = new GomDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    // O''K is SQL escaping for O'K; this bestand row is article 1002, a Rosa canina.
    db.execSQL("insert into bestand (intname,intext,artnr,verfmg) values ('O''K','       5','1002','3')");
    db.execSQL("insert into quart (intname,intext) values ('O''K','       5')");
    db.close();
    BstUebActivity act = Robolectric.setupActivity(BstUebActivity.class);
    act.acedQuartier.setText("o'k");
    // o'k finds its one beet, 5, so the apostrophe reaches the beet lookup intact.
    assertEquals(1, act.acedBeete.getAdapter().getCount());
    assertEquals("Rosa canina;", shown(act));
    act.finish();

    BstUebActivity again = Robolectric.setupActivity(BstUebActivity.class);
    assertEquals("O'K", again.acedQuartier.getText().toString());
    assertEquals("Rosa canina;", shown(again));
  }
}
