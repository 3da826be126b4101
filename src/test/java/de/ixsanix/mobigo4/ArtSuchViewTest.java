/*
 * Drives the article search screen with the rows StockData loads. The tests type into the plant,
 * size and text search fields, pick list rows by position and read the result the screen hands
 * back. The first test starts from the stock overview, so the picked article comes back to it as a
 * new-record intent. A second search screen built from the same intent then shows the saved search
 * state. The lists fill on background threads, so every list read goes through rows, which waits
 * for them first.
 */
package de.ixsanix.mobigo4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ArtSuchViewTest
{
  @Before
  public void setUp()
  {
    // Both lists show a placeholder row at position 0 ([Neue Sorte] for plants, [Bestandsnote] for
    // articles), so the real rows start at position 1.
    StockData.load(RuntimeEnvironment.getApplication());
  }

  // waits for the list fillers, then gives the rows of the list
  private String rows(ArtSuchView act, ListView lv) throws Exception
  {
    // Both joins come before the looper is idled, so anything the fillers queued for the main
    // thread has run before the rows are read.
    if (act.oLvGatFiller != null) act.oLvGatFiller.join();
    if (act.oLvArtFiller != null) act.oLvArtFiller.join();
    shadowOf(Looper.getMainLooper()).idle();
    StringBuilder sb = new StringBuilder();
    // Each row is its item's string, trimmed at the ends only, so padded text such as "Topf 2 l
    // 40-60" keeps its inner spaces.
    for (int i = 0; i < lv.getCount(); i++) sb.append(String.valueOf(lv.getItemAtPosition(i)).trim()).append(";");
    return sb.toString();
  }

  @Test
  public void pickedArticleOpensNewRecordAndSearchIsRestored() throws Exception
  {
    BstUebActivity bst = Robolectric.setupActivity(BstUebActivity.class);
    bst.acedQuartier.setText("c");
    bst.acedBeete.setText("3");
    bst.findViewById(R.id.btnNewBstRec).performClick();
    ShadowActivity.IntentForResult search = shadowOf(bst).getNextStartedActivityForResult();
    // The search screen is started with the intent the overview used when it asked for a result.
    ArtSuchView art = Robolectric.buildActivity(ArtSuchView.class, search.intent).setup().get();

    art.edSuchGat.setText("xyz");
    assertEquals("[Neue Sorte];Nichts gefunden!;", rows(art, art.lvGattungen));
    // A number typed into the plant search is moved to the size field, and the remaining word
    // 'rosa' matches both roses.
    art.edSuchGat.setText("rosa 60");
    assertEquals("60", art.edSuchGroe.getText().toString());
    assertEquals("[Neue Sorte];Rosa canina;Rosa rugosa;", rows(art, art.lvGattungen));
    // Position 1 is Rosa canina, the first row under [Neue Sorte].
    art.lvGattungen.performItemClick(null, 1, 0);
    assertEquals("Rosa canina", art.tvCurBotBez.getText().toString());
    // With size 60 only 1001 (40-60) is listed: 1002 has size 50, outside the filter, and 1003 has
    // no size.
    assertEquals("[Bestandsnote];Topf 2 l       40-60;", rows(art, art.lvArtikel));
    art.edSuchGroe.setText("");
    art.edSuchQtx.setText("topf");
    // With the size cleared and 'topf' as the text filter, 1003 and 1001 (both Topf 2 l) are
    // listed and 1002 (Solitär) is dropped.
    assertEquals("[Bestandsnote];Topf 2 l;Topf 2 l       40-60;", rows(art, art.lvArtikel));
    // Position 2 is article 1001.
    art.lvArtikel.performItemClick(null, 2, 0);
    assertEquals(View.VISIBLE, art.btnOK.getVisibility());
    art.btnOK.performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(art).getResultCode());

    // Given the search result, the overview starts the record screen for a new record (bstId -1),
    // with the article and with the quartier and beet as they were typed.
    shadowOf(bst).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(art).getResultIntent());
    Intent rec = shadowOf(bst).getNextStartedActivity();
    assertEquals(BstRecView.class.getName(), rec.getComponent().getClassName());
    assertEquals(-1, rec.getLongExtra("bstId", 0));
    assertEquals("1001", rec.getStringExtra("artNr"));
    assertEquals("Rosa canina Topf 2 l       40-60", rec.getStringExtra("arText").replaceAll(" +$", ""));
    assertEquals("c", rec.getStringExtra("intName"));
    assertEquals("3", rec.getStringExtra("intExt"));

    // Built from the same intent, the screen restores the plant word without the size, the text
    // word, the chosen plant and its article list.
    ArtSuchView again = Robolectric.buildActivity(ArtSuchView.class, search.intent).setup().get();
    assertEquals("rosa", again.edSuchGat.getText().toString());
    assertEquals("topf", again.edSuchQtx.getText().toString());
    assertEquals("Rosa canina", again.tvCurBotBez.getText().toString());
    assertEquals("[Bestandsnote];Topf 2 l;Topf 2 l       40-60;", rows(again, again.lvArtikel));
    again.findViewById(R.id.btnBack).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
  }

  @Test
  public void sizeFilterTakesSingleSizesAndRanges() throws Exception
  {
    ArtSuchView art = Robolectric.setupActivity(ArtSuchView.class);
    art.edSuchGat.setText("canina");
    rows(art, art.lvGattungen);
    art.lvGattungen.performItemClick(null, 1, 0);
    rows(art, art.lvArtikel);
    art.edSuchGroe.setText("50");
    rows(art, art.lvArtikel);
    // aAKeyList holds the article numbers of the listed rows; size 50 keeps the single size 50
    // (1002) and the range 40-60 (1001).
    assertEquals(Arrays.asList("*n-a*", "1002", "1001"), Arrays.asList(art.aAKeyList));
    art.edSuchGroe.setText("45");
    rows(art, art.lvArtikel);
    // 45 lies only inside the range 40-60, so 1002 drops out.
    assertEquals(Arrays.asList("*n-a*", "1001"), Arrays.asList(art.aAKeyList));
    art.edSuchGroe.setText("");
    rows(art, art.lvArtikel);
    // With no size filter, 1003, which has no size, is listed again.
    assertEquals(Arrays.asList("*n-a*", "1002", "1003", "1001"), Arrays.asList(art.aAKeyList));
  }

  @Test
  public void apostropheInSearchSurvivesRestoreAndEdit() throws Exception
  {
    // The doubled quotes are SQL escaping; the stored name is Hamamelis 'Orange Beauty'.
    android.database.sqlite.SQLiteDatabase db = new GomDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    db.execSQL("insert into argat (gatnr,botbez) values ('G5','Hamamelis ''Orange Beauty''')");
    db.close();
    ArtSuchView art = Robolectric.setupActivity(ArtSuchView.class);
    art.edSuchGat.setText("'orange");
    assertEquals("[Neue Sorte];Hamamelis 'Orange Beauty';", rows(art, art.lvGattungen));
    art.edSuchQtx.setText("topf 'a'");

    // A new screen started without an intent still restores both search texts, quotes included.
    ArtSuchView again = Robolectric.setupActivity(ArtSuchView.class);
    assertEquals("'orange", again.edSuchGat.getText().toString());
    assertEquals("topf 'a'", again.edSuchQtx.getText().toString());
    // Appending a word runs the restored quoted text as a search again, and the same row is still
    // found.
    again.edSuchGat.append(" b");
    assertEquals("[Neue Sorte];Hamamelis 'Orange Beauty';", rows(again, again.lvGattungen));
  }
}
