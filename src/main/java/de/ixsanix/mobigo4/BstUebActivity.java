/*
 * Lists stock rows joined with their article, genus and quality text, filtered by Quartier, Beet
 * and a plant search, and sorted either by location or by plant. Each filter field's text watcher
 * stores a lowercase filter with its quotes doubled, saves it to the config and closes the current
 * cursor; the list is queried again in doReshow and in the sort button. A list click selects a row
 * for btnChgBst, while btnNewBstRec first picks an article in ArtSuchView; both paths open
 * BstRecView, with bstId -1 for a new row. isCursorOpen tracks the open helper and cursor between
 * startLvActions and stopLvActions.
 */
package de.ixsanix.mobigo4;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.ixsanix.classes.CfgSave;

import java.util.Locale;

// ----------------------------------------------------------------
public class BstUebActivity extends ActivityWithQtBt implements AdapterView.OnItemClickListener, TextWatcher {
  // ----------------------------------------------------------------
  protected AutoCompleteTextView acedQuartier;
  protected AutoCompleteTextView acedBeete;
  protected EditText edSuchPfl;
  protected SimpleCursorAdapter cursAdapter;
  protected Cursor cursor;
  protected ListView lvBestand;
  protected GomDbHelper oDbHelper;
  protected SQLiteDatabase gomDb;
  protected Button btnChgSort;
  protected Button btnOK;
  protected TextView tvArtInfo;
  /**
   * Filters are lowercase and trimmed, with single quotes doubled so they can sit inside quoted
   * SQL literals; an empty filter adds no condition.
   */
  protected String cQuartFilter = "";
  protected String cBeetFilter = "";
  protected String cPflSuchFilter = "";
  protected boolean isSortByQuart = true;
  /**
   * While this is true, startLvActions does nothing, so stopLvActions has to run first to query
   * again.
   */
  protected boolean isCursorOpen = false;
  /**
   * Starts at -1 and is reset to -1 when a new article is picked, which makes BstRecView create a
   * row.
   */
  protected long curBstId = -1;
  /**
   * Empty until a row is clicked or an article is picked; btnChgBst does nothing while it is
   * empty.
   */
  protected String curArtNr = "";
  protected String curArtBez = "";
  protected String curQualBez = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bstueb_view);
    lvBestand = findViewById(R.id.lvBestand);
    acedQuartier = findViewById(R.id.actvQuartier);
    edSuchPfl = findViewById(R.id.edBstSuchPfl);
    // The watchers are attached before the saved filters are restored, so each setText below
    // already sets the filter fields and the Beet suggestions.
    acedQuartier.addTextChangedListener(this);
    acedBeete = findViewById(R.id.actvBeet);
    acedBeete.addTextChangedListener(this);
    edSuchPfl.addTextChangedListener(this);
    lvBestand.setOnItemClickListener(this);
    btnChgSort = findViewById(R.id.btnChgBSort);
    btnOK = findViewById(R.id.btnBstUebChg);
    // The change button shows only after a row is clicked.
    btnOK.setVisibility(Button.INVISIBLE);
    tvArtInfo = findViewById(R.id.tvBstUebArtInfo);
    tvArtInfo.setText("");

    readQuartiere(acedQuartier);
    // "Q" labels location order and "A" labels plant order.
    isSortByQuart = CfgSave.getCfgBool(this,"bstueb.issortbyquart");
    btnChgSort.setText((isSortByQuart)? "Q":"A");
    // read before the Quartier is set: readBeete clears the Beet field, which saves "" under this key.
    // The saved filters hold doubled quotes, and afterTextChanged doubles them again.
    String cSavedBeet = CfgSave.getCfgString(this,"bstueb.beetfilter").replace("''", "'");
    acedQuartier.setText(CfgSave.getCfgString(this,"bstueb.quartfilter").replace("''", "'"));
    acedBeete.setText(cSavedBeet);
    edSuchPfl.setText(CfgSave.getCfgString(this,"bstueb.pflfilter").replace("''", "'"));
    // Builds the list once with the restored filters, since the watchers only closed the cursor.
    doReshow();
  }

  // --------------------------------------------------------------------------------
  public void btnNewBstRec(View view) {
    // --------------------------------------------------------------------------------
    if ( acedQuartier.getText().toString().trim().length() < 1 ) {
      // A new record needs a Quartier; the picked article comes back in onActivityResult under
      // request code Consts.INTENT_REQ_ARTSUCH.
      Toast.makeText(this, "Quartier ist leer!", Toast.LENGTH_LONG).show();
    } else {
      // onActivityResult reads artNr and arText from the returned intent.
      Intent intent = new Intent(this, ArtSuchView.class);
      startActivityForResult(intent, Consts.INTENT_REQ_ARTSUCH);
    }
  }

  // --------------------------------------------------------------------------------
  public void btnChgBst(View view) {
    // --------------------------------------------------------------------------------
    if ( curArtNr.length() > 0 ) {
      // Opens BstRecView for the clicked row's _id.
      openBstRecView();
    }
  }

  // --------------------------------------------------------------------------------
  public void btnChgBSort(View view) {
    // --------------------------------------------------------------------------------
    if ( isSortByQuart ) {
      isSortByQuart = false;
      btnChgSort.setText("A");
    } else {
      isSortByQuart = true;
      btnChgSort.setText("Q");
    }
    // The choice is saved and the list is queried again right away.
    CfgSave.putCfgBool(this,"bstueb.issortbyquart",isSortByQuart);
    stopLvActions();
    startLvActions();
  }

  // --------------------------------------------------------------------------------
  public void btnReshow(View view) {
    // --------------------------------------------------------------------------------
    doReshow();
  }

  // --------------------------------------------------------------------------------
  public void btnGoBack(View view) {
    // --------------------------------------------------------------------------------
    finish();
  }

  // --------------------------------------------------------------------------------
  private void doReshow() {
    // --------------------------------------------------------------------------------
    stopLvActions();
    // Stop comes first because startLvActions skips while a cursor is open.
    startLvActions();
  }

  // --------------------------------------------------------------------------------
  private void startLvActions() {
    // --------------------------------------------------------------------------------
    if ( !isCursorOpen ) {
      // The helper and the database stay open as long as the adapter uses the cursor;
      // stopLvActions closes them.
      oDbHelper = new GomDbHelper(this);
      gomDb = oDbHelper.getWritableDatabase();
      String[] columns = new String[] { "standort", "botbez", "qtxgroe", "menge" };
      int[] to = new int[] { R.id.lvb_item_1, R.id.lvb_item_2, R.id.lvb_item_3, R.id.lvb_item_4 };
      // The adapter needs the _id column. standort joins the current location, the pending target,
      // the storage place and the note into one display column, and ifnull keeps a NULL target,
      // place or note from blanking the whole string, since in SQLite NULL joined with || gives
      // NULL.
      String selso = "select b._id,b.intname||' '||ltrim(b.intext)||'   '||ifnull(b.newiname,'')||' '||ltrim(ifnull(b.newiext,''))"
          + "||ifnull(b.lagerort,'')||' '||'   '||ifnull(b.bstnotiz,'') as standort,g.botbez as botbez";
      selso = selso + ",q.qtext||'   '||a.groesse as qtxgroe";
      selso = selso + ",b.verfmg as menge";
      selso = selso + " from bestand b,artik a,argat g,arqtx q";
      selso = selso + " where a.artnr=b.artnr and g.gatnr=a.gatnr and q.qtxnr=a.qtxnr";
      if ( cQuartFilter.length() > 0 ) {
        // The filters go inside quoted literals; their single quotes were doubled in
        // afterTextChanged.
        selso = selso + " and lower(trim(b.intname))='" + cQuartFilter + "'";
      }
      if ( cBeetFilter.length() > 0 ) {
        selso = selso + " and lower(trim(b.intext))='" + cBeetFilter + "'";
      }
      if ( cPflSuchFilter.length() > 0 ) {
        // The search text matches anywhere in botbez; a text without spaces also matches the start
        // of gatmc or mymc.
        selso = selso + " and ( g.botbez like '%" + cPflSuchFilter + "%'";
        if ( !cPflSuchFilter.contains(" ") ) {
          selso = selso + " or g.gatmc like '" + cPflSuchFilter + "%'";
          selso = selso + " or g.mymc like '" + cPflSuchFilter + "%'";
        }
        selso = selso + " )";
      }
      if ( isSortByQuart ) {
        // Extensions and sizes are left-padded to 8 and 10 characters so they sort right-aligned:
        // "       2" comes before "      10".
        selso = selso + " order by b.intname,substr('        '||b.intext,-8,8),g.botbez,q.qtext,substr('          '||a.groesse,-10,10)";
      } else {
        // Plant order ignores case in the names and quality texts.
        selso = selso + " order by lower(g.botbez),lower(q.qtext),substr('          '||a.groesse,-10,10),b.intname,substr('        '||b.intext,-8,8)";
      }
      cursor = gomDb.rawQuery(selso, null);
      cursAdapter = new SimpleCursorAdapter(this, R.layout.lvbestand_layout, cursor, columns, to, CursorAdapter.FLAG_AUTO_REQUERY);
      lvBestand.setAdapter(cursAdapter);
      isCursorOpen = true;
    }
  }

  // --------------------------------------------------------------------------------
  private void stopLvActions() {
    // --------------------------------------------------------------------------------
    btnOK.setVisibility(Button.INVISIBLE);
    tvArtInfo.setText("");
    if ( isCursorOpen ) {
      cursor.close();
      oDbHelper.close();
      isCursorOpen = false;
    }
  }

  // --------------------------------------------------------------------------------
  private void openBstRecView() {
    // --------------------------------------------------------------------------------
    Intent intent = new Intent(this, BstRecView.class);
    Bundle b = new Bundle();
    // A bstId of -1 makes BstRecView create a row; a clicked row passes its _id.
    b.putLong("bstId", curBstId);
    b.putString("artNr", curArtNr);
    // Trimmed so that an empty quality text leaves no trailing space.
    b.putString("arText", (curArtBez + " " + curQualBez).trim());
    // The location comes from the filter fields, not from the clicked row; for an existing row
    // BstRecView reloads it from the database.
    b.putString("intName", acedQuartier.getText().toString().trim());
    b.putString("intExt", acedBeete.getText().toString().trim());
    intent.putExtras(b);
    // onActivityResult handles only the article search result, so coming back from BstRecView runs
    // no branch there.
    startActivityForResult(intent, Consts.INTENT_REQ_BSTRECVERW);
  }

  // --------------------------------------------------------------------------------
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // --------------------------------------------------------------------------------
    if ( requestCode == Consts.INTENT_REQ_ARTSUCH && resultCode == RESULT_OK ) {
      // A picked article opens the create form at once; curQualBez is cleared so that only arText
      // is passed on.
      curBstId = -1;
      curArtNr = intent.getStringExtra("artNr");
      curArtBez = intent.getStringExtra("arText");
      curQualBez = "";
      tvArtInfo.setText(curArtBez);
      btnOK.setVisibility(Button.INVISIBLE);
      openBstRecView();
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  // --------------------------------------------------------------------------------
  @Override
  protected void onDestroy() {
    // --------------------------------------------------------------------------------
    stopLvActions();
    super.onDestroy();
  }

  // --------------------------------------------------------------------------------
  @Override
  protected void onResume() {
    // --------------------------------------------------------------------------------
    readQuartiere(acedQuartier);
    super.onResume();
  }

  // --------------------------------------------------------------------------------
  @Override
  protected void onPause() {
    // --------------------------------------------------------------------------------
    super.onPause();
  }

  // --------------------------------------------------------------------------------
  public void afterTextChanged(Editable looktxt) {
    // --------------------------------------------------------------------------------
    if ( acedQuartier.getText().hashCode() == looktxt.hashCode() ) {
      // The filter keeps the doubled quotes for SQL, while readBeete gets the lowercase text with
      // single quotes.
      cQuartFilter = looktxt.toString().toLowerCase(Locale.GERMANY).trim().replace("'", "''");
      readBeete(acedBeete, looktxt.toString().toLowerCase(Locale.GERMANY).trim());
      stopLvActions();
      // Saved in upper case with the quotes doubled; onCreate turns the doubled quotes back into
      // single ones.
      CfgSave.putCfgString(this,"bstueb.quartfilter",cQuartFilter.toUpperCase());
    } else if ( acedBeete.getText().hashCode() == looktxt.hashCode() ) {
      cBeetFilter = looktxt.toString().toLowerCase(Locale.GERMANY).trim().replace("'", "''");
      stopLvActions();
      CfgSave.putCfgString(this,"bstueb.beetfilter",cBeetFilter.toUpperCase());
    } else if ( edSuchPfl.getText().hashCode() == looktxt.hashCode() ) {
      cPflSuchFilter = looktxt.toString().toLowerCase(Locale.GERMANY).trim().replace("'", "''");
      stopLvActions();
      // Unlike the Quartier and Beet filters, the plant filter is saved in lower case.
      CfgSave.putCfgString(this,"bstueb.pflfilter",cPflSuchFilter);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}

  // --------------------------------------------------------------------------------
  @Override
  public void onItemClick(AdapterView<?> lva, View v, int position, long id) {
    // --------------------------------------------------------------------------------
    if ( lva == lvBestand ) {
      // Columns are read by their index in the query from startLvActions: 0 _id, 2 botbez, 3
      // qtxgroe, 4 menge.
      final SQLiteCursor cursor = (SQLiteCursor)lva.getItemAtPosition(position);
      // The marker only makes curArtNr non-empty for btnChgBst; BstRecView reads the row's actual
      // artnr from the database.
      curArtNr = "*new*";
      curBstId = cursor.getLong(0);
      curArtBez = cursor.getString(2);
      curQualBez = cursor.getString(3);
      String curSonst = cursor.getString(4);
      String curAusgabeText = curArtBez + " " + curQualBez;
      tvArtInfo.setText(curAusgabeText.trim() + "    " + curSonst);
      btnOK.setVisibility(Button.VISIBLE);
    }
  }
}
