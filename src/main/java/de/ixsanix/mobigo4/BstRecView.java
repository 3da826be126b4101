/*
 * Edits one existing stock row in table bestand, or creates a new one for an article at a location
 * given by a name and an extension, and can also move or delete the row. onCreate reads the intent
 * extras: a non-negative bstId loads that row and sets up the form for changing it, while a
 * negative id prepares an empty form for creating one. The text watcher keeps newIntName and
 * newIntExt in step with the two target fields. btnOk either updates the row through doUmbuchenBst
 * and then the other fields, or inserts a new row; each successful path writes a WorkLog entry and
 * calls finish. readWasValid gates both saving and deleting.
 */
package de.ixsanix.mobigo4;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.ixsanix.classes.CfgSave;
import de.ixsanix.classes.YesNoDialog;
import de.ixsanix.classes.mdfuncs;

import java.util.Locale;

// ----------------------------------------------------------------
public class BstRecView extends ActivityWithQtBt implements TextWatcher {
  // ----------------------------------------------------------------
  protected long curBstIdNo = 0;
  /**
   * Location as it was read (cur*) and the move target (new*). The target starts as the row's
   * newiname/newiext for an existing row and as the current location for a new one.
   */
  protected String curIntName = "";
  protected String newIntName = "";
  protected String curIntExt = "";
  protected String newIntExt = "";
  protected String curArtNr = "";
  protected String curNotiz = "";
  protected String curArtBez = "";
  protected String curLagerort = "";
  protected String curArtPrio = "";
  protected int curBstMenge;
  /**
   * Stays false when the activity gets no extras or when the requested row is not found; btnOk and
   * doDelBstRec then refuse to write.
   */
  protected boolean readWasValid;
  protected TextView tvQuartier;
  protected TextView tvBeet;
  protected AutoCompleteTextView acedToQuartier;
  protected AutoCompleteTextView acedToBeet;
  protected EditText edBestand;
  protected EditText edLagerort;
  protected EditText edArtPrio;
  protected TextView tvArtPrio;
  protected EditText edNotiz;
  protected TextView tvArtText;
  protected EditText edZahl1;
  protected EditText edZahl2;
  /**
   * Configured priority control after mdfuncs.normC0to9orX. The value "X" hides both priority
   * views and keeps artprio out of the update and the insert in btnOk.
   */
  protected String cfgStdArtPrio = "";

  @Override
  protected void onSaveInstanceState(Bundle icicle) {
    // Stores the loaded record fields and readWasValid before the superclass saves the view state.
    icicle.putLong("curBstIdNo", curBstIdNo );
    icicle.putString("curIntName", curIntName );
    icicle.putString("newIntName", newIntName );
    icicle.putString("curIntExt", curIntExt );
    icicle.putString("newIntExt", newIntExt );
    icicle.putString("curArtNr", curArtNr );
    icicle.putString("curNotiz", curNotiz );
    icicle.putString("curArtBez", curArtBez );
    icicle.putString("curLagerort", curLagerort );
    icicle.putString("curArtPrio", curArtPrio );
    icicle.putInt("curBstMenge", curBstMenge );
    icicle.putBoolean("readWasValid", readWasValid );
    super.onSaveInstanceState(icicle);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bst_rec_view);
    tvQuartier = findViewById(R.id.tvBstRecQt);
    tvBeet = findViewById(R.id.tvBstRecBt);
    acedToQuartier = findViewById(R.id.acedBstRecToQt);
    acedToBeet = findViewById(R.id.acedBstRecToBt);
    edLagerort = findViewById(R.id.edBstRecLagerort);
    edArtPrio = findViewById(R.id.edArtPrio);
    tvArtPrio = findViewById(R.id.tvArtPrio);
    edNotiz = findViewById(R.id.edBstRecNotiz);
    tvArtText = findViewById(R.id.tvBstRecArtText);
    edZahl1 = findViewById(R.id.edBstRecZahl1);
    edZahl2 = findViewById(R.id.edBstRecZahl2);
    edBestand = findViewById(R.id.edBstRecBestand);
    // Keys that are missing from the extras give null from Bundle.getString; onCreate overwrites
    // those fields from the database or from the current location before they are used.
    Bundle icicle = getIntent().getExtras();
    
    Button btnBstRecDel = findViewById(R.id.btnBstRecDel);
    edBestand.requestFocus();
    // Without extras no field is filled and readWasValid stays false, so saving only shows a
    // toast.
    if ( icicle != null ) { 
      curBstIdNo = icicle.getLong("bstId");
      curIntName = icicle.getString("intName");
      curIntExt = icicle.getString("intExt");
      newIntName = icicle.getString("newiName");
      newIntExt = icicle.getString("newiExt");
      curArtNr = icicle.getString("artNr");
      curLagerort = icicle.getString("Lagerort");
      curArtPrio = icicle.getString("ArtPrio");
      curArtBez = icicle.getString("arText");

      TextView tvTitle = findViewById(R.id.bstRecTitle);
      Button btnBstRecOk = findViewById(R.id.btnBstRecOK);
      // The configured value is normalised the same way as the edited priority, so the two can be
      // compared with "X".
      cfgStdArtPrio = mdfuncs.normC0to9orX(CfgSave.getCfgString(this,"global.ArtPrioCtrl"));
      if ( cfgStdArtPrio.equals("X") ){
        tvArtPrio.setVisibility(TextView.INVISIBLE);
        edArtPrio.setVisibility(EditText.INVISIBLE);
      } else {
        tvArtPrio.setVisibility(TextView.VISIBLE);
        edArtPrio.setVisibility(EditText.VISIBLE);
      }
      tvArtText.setText(curArtBez);
      
      readWasValid = true;
      // A bstId of 0 or more changes that _id; a negative id (the list passes -1) means create,
      // and the delete button is hidden.
      if ( curBstIdNo >= 0 ) {
        tvTitle.setText(getString(R.string.bstrec_chg_title));
        btnBstRecOk.setText(getString(R.string.btn_chg_text));
        GomDbHelper oDbHelper = new GomDbHelper(this);
        SQLiteDatabase gomDb = oDbHelper.getReadableDatabase();
        // Columns are read by position: 0 intname, 1 intext, 2 verfmg, 3 bstnotiz, 4 artnr, 5
        // newiname, 6 newiext, 7 lagerort, 8 artprio.
        String selso = "select intname,intext,verfmg,bstnotiz,artnr,newiname,newiext,lagerort,artprio from bestand " +
            "where _id=" + curBstIdNo;
        Cursor cursor = gomDb.rawQuery(selso, null);
        if ( cursor.moveToFirst() ) {
          curIntName = cursor.getString(0);
          curIntExt = cursor.getString(1);
          newIntName = cursor.getString(5);
          newIntExt = cursor.getString(6);
          curLagerort = cursor.getString(7);
          // With priority control "X", the stored priority is ignored and the field shows "X".
          if ( cfgStdArtPrio.equals("X") ){
            curArtPrio = cfgStdArtPrio;
          } else {
            curArtPrio = cursor.getString(8);
          }
          // verfmg is read as text, and an empty value counts as 0: "" gives 0 and "25" gives 25.
          String bstStr = cursor.getString(2);
          if ( bstStr.length() > 0 ) {
            curBstMenge = Integer.parseInt(bstStr);
          } else {
            curBstMenge = 0;
          }
          curNotiz = cursor.getString(3);
          curArtNr = cursor.getString(4);
        } else {
          // The form still opens, but with readWasValid false nothing can be saved or deleted.
          readWasValid = false;
        }
        cursor.close();
        oDbHelper.close();
        // Only an existing row prefills the amount; a new record starts with an empty field, which
        // btnOk saves as 0.
        edBestand.setText(String.valueOf(curBstMenge));
      } else {
        tvTitle.setText(getString(R.string.bstrec_new_title));
        btnBstRecOk.setText(getString(R.string.btn_create_text));
        btnBstRecDel.setVisibility(Button.INVISIBLE);
        curBstMenge = 0;
        curLagerort = "";
        curArtPrio = cfgStdArtPrio;
        
        // For the article marker "*n-a*", the note is prefilled from the article text, cut at the
        // first '[' found from index 1 on and ended with CRLF. For example, "Rose [x]" has '[' at
        // 5 and becomes "Rose " plus CRLF.
        if ( curArtNr.equals("*n-a*") ) {
          curNotiz = curArtBez;
          int idx = curNotiz.indexOf('[', 1);
          if ( idx > -1 ) curNotiz = curNotiz.substring(0, idx);
          curNotiz = curNotiz + "\r\n";
        }
        edBestand.setText("");
        // A new record starts with its target equal to the current location, so doUmbuchenBst
        // would see no move.
        newIntName = curIntName;
        newIntExt = curIntExt;
      }
      edNotiz.setText(curNotiz);
      tvQuartier.setText(curIntName);
      tvBeet.setText(curIntExt);
      acedToQuartier.setText(newIntName);
      // Listeners are attached after the setText calls, so the prefilled values are not lowercased;
      // only later edits are.
      acedToQuartier.addTextChangedListener(this);
      acedToBeet.setText(newIntExt);
      acedToBeet.addTextChangedListener(this);
      edLagerort.setText(curLagerort);
      edArtPrio.setText(curArtPrio);
    }
    // Runs even without extras and gives the inherited readQuartiere the target Quartier field.
    readQuartiere(acedToQuartier);
  }

  // --------------------------------------------------------------------------------
  public void afterTextChanged(Editable looktxt) {
    // --------------------------------------------------------------------------------
    if ( acedToQuartier.getText().hashCode() == looktxt.hashCode() ) {
      // Which field changed is told apart by comparing hash codes, and the first matching branch
      // wins. Input is lowercased and trimmed.
      newIntName = looktxt.toString().toLowerCase(Locale.GERMANY).trim();
      // Each change to the target Quartier reloads the Beet suggestions for that name through the
      // inherited readBeete.
      readBeete(acedToBeet, newIntName);
    } else if ( acedToBeet.getText().hashCode() == looktxt.hashCode() ) {
      // A Beet change only updates the target extension; no lookup follows.
      newIntExt = looktxt.toString().toLowerCase(Locale.GERMANY).trim();
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}

  // --------------------------------------------------------------------------------
  public void btnGoBack(View view) {
    // --------------------------------------------------------------------------------
    finish();
  }

  /**
   * Adds a quart row only when no row matches both name and ext, ignoring case and surrounding
   * spaces. A failed insert only shows a toast; the caller goes on.
   */
  private void updateQuartiere(SQLiteDatabase db, String newiname, String newiext){
    // The lookup compares lowercased, trimmed values on both sides, but the insert stores the
    // values as passed. Both callers pass an uppercase name and an extension padded to 8, so "
    // B1" matches a stored " b1".
    String selQuart = "select _id from quart where lower(trim(intname))=?";
    Cursor cursor = db.rawQuery(selQuart + " and lower(trim(intext))=?", new String[] {
        newiname.toLowerCase(Locale.GERMANY).trim(), newiext.toLowerCase(Locale.GERMANY).trim() });
    if ( cursor.getCount() < 1 ) {
      ContentValues args = new ContentValues();
      args.put("intname", newiname);
      args.put("intext", newiext);
      if ( db.insert("quart", null, args) < 0 ) {
        Toast.makeText(this, "Fehler bei Quartiersanlege!", Toast.LENGTH_LONG).show();
      }
    }
    cursor.close();
  }

  // --------------------------------------------------------------------------------
  public void btnDelBstRec(View view) {
    // --------------------------------------------------------------------------------
    if ( readWasValid && curBstIdNo > -1 ) {
      // The dialog shows itself when it is created.
      new AskDelBstRec(this,"Aktuellen Bestandssatz löschen?");
    }
  }

  // mögliche Antworten auf die Rückfrage zum Löschen
  // --------------------------------------------------------------------
  static class AskDelBstRec extends YesNoDialog {
    // --------------------------------------------------------------------
    private BstRecView bstRecAct;
    /**
     * Keeps the activity so the positive button can call doDelBstRec on it; the negative button
     * only closes the dialog.
     */
    AskDelBstRec(BstRecView aBstRecAct, String txt) {
      this.bstRecAct = aBstRecAct;
      bldDialog(aBstRecAct, txt, (dialog, which) -> {
        switch (which){
          case DialogInterface.BUTTON_POSITIVE:
            bstRecAct.doDelBstRec();
            dialog.dismiss();
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            dialog.dismiss();
            break;
        }
      });
    }
  }

  // --------------------------------------------------------------------------------
  public void doDelBstRec() {
    // --------------------------------------------------------------------------------
    if ( readWasValid && curBstIdNo > -1 ) {
      // Deletes by _id. The WorkLog entry with the article text and the old location is written,
      // and the screen closed, only when at least one row was removed.
      GomDbHelper oDbHelper = new GomDbHelper(this);
      SQLiteDatabase gomDb = oDbHelper.getWritableDatabase();
      String whcl = "_id=" + curBstIdNo;
      int delCount = gomDb.delete("bestand", whcl, null);
      oDbHelper.close();
      if ( delCount > 0 ) {
        WorkLog.addLoeschBestand(this, tvArtText.getText().toString(), curArtNr, curIntName, curIntExt);
        finish();
      } else {
        Toast.makeText(this, "Fehler beim Löschen!", Toast.LENGTH_LONG).show();
      }
    }
  }

  // --------------------------------------------------------------------------------
  private boolean doUmbuchenBst(SQLiteDatabase db, String artNr, String CurInt, String CurExt, String NewInt, String NewExt) {
    // --------------------------------------------------------------------------------
    String curStr = CurInt.trim() + "." + CurExt.trim();
    // Locations are compared as "name.ext" after trimming and ignoring case: "A" with " 1" and "a"
    // with "1" give "A.1" and "a.1", which count as equal, so nothing moves.
    String newStr = NewInt.trim() + "." + NewExt.trim();
    if ( !curStr.equalsIgnoreCase(newStr) ) {
      // newStr always holds the dot, so a length above 1 means the name or the extension is
      // non-empty; "." alone skips the move.
      if ( newStr.length() > 1 ) {
        String newiname = NewInt.toUpperCase(Locale.GERMANY);
        // The extension is right-aligned to 8 characters: "B1" becomes six spaces plus "B1", and a
        // longer "ABCDEFGHIJ" keeps only its last 8, "CDEFGHIJ".
        String newiext = ("        " + NewExt.toUpperCase(Locale.GERMANY)); // choose Length !
        newiext = newiext.substring(newiext.length() - 8); // append / cut Length !
        // Makes sure the target exists in quart before the stock row points at it.
        updateQuartiere(db, newiname, newiext);
        ContentValues args = new ContentValues();
        args.put("newiext", newiext);
        args.put("newiname", newiname);
        args.put("chgtime", Funcs.curTimeStamp());
        // Only newiname, newiext and chgtime change; intname and intext keep the original
        // location.
        db.update("bestand", args, "_id=" + curBstIdNo, null);
        WorkLog.addUmbuchenBst(this, args, tvArtText.getText().toString(), artNr, CurInt, CurExt);
      }
    }
    // The result is true on every path, so btnOk always goes on to write the amount and the other
    // fields.
    return true;
  }

  // --------------------------------------------------------------------------------
  public void btnOk(View view) {
    // --------------------------------------------------------------------------------
    if ( readWasValid ) {
      String bstnotiz = edNotiz.getText().toString().trim();
      String bestand = edBestand.getText().toString().trim();
      String lagerort = edLagerort.getText().toString().trim();
      // Normalised the same way as the configured value, so the stored priority has the same form.
      String artprio = mdfuncs.normC0to9orX(edArtPrio.getText().toString());
      int bestInt;
      // An empty amount is saved as 0. Non-numeric or overflowing input is refused.
      if ( bestand.length() > 0 )
        try { bestInt = Integer.parseInt(bestand); }
        catch (NumberFormatException e) { Toast.makeText(this, "Bestand ungültig!", Toast.LENGTH_LONG).show(); return; }
      else
        bestInt = 0;

      // A non-negative id updates that row; otherwise a new row is created.
      if ( curBstIdNo > -1 ) {
        // Umbuchen und Aendern
        GomDbHelper oDbHelper = new GomDbHelper(this);
        SQLiteDatabase gomDb = oDbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        // A NULL newiname or newiext from the database arrives here as null; an empty string lets
        // doUmbuchenBst trim it and skip a move when both are empty.
        if ( newIntName == null ) newIntName = "";
        if ( newIntExt == null ) newIntExt = "";
        if ( doUmbuchenBst(gomDb, curArtNr, curIntName, curIntExt, newIntName, newIntExt) ) {
          // verfmg is stored as text, for example 60 as "60".
          args.put("verfmg", "" + bestInt);
          args.put("bstnotiz", bstnotiz);
          args.put("lagerort", lagerort);
          if ( !cfgStdArtPrio.equals("X") ) {
            args.put("artprio", artprio);
          }
          args.put("chgtime", Funcs.curTimeStamp());
          gomDb.update("bestand", args, "_id=" + curBstIdNo, null);
        }
        oDbHelper.close();
        // The log gets the same args as the update, together with the old location and the article
        // text.
        WorkLog.addAendrgBestand(this, args, tvArtText.getText().toString(), curArtNr, curIntName, curIntExt);
        finish();
      } else {
        // neu anlegen
        String newiname = acedToQuartier.getText().toString().trim().toUpperCase(Locale.GERMANY);
        // The create path reads the target fields directly instead of newIntName/newIntExt, so "
        // q3 " becomes "Q3", with the extension right-aligned to 8 as in doUmbuchenBst.
        String newiext = ("        " + acedToBeet.getText().toString().trim().toUpperCase(Locale.GERMANY));
        newiext = newiext.substring(newiext.length() - 8); // min. Laenge einhalten (Berechnungsbasis)
        // A name or an extension is required; the padded extension counts only after trimming, so
        // eight spaces count as empty.
        if ( newiname.length() > 0 || newiext.trim().length() > 0 ) {
          GomDbHelper oDbHelper = new GomDbHelper(this);
          SQLiteDatabase gomDb = oDbHelper.getWritableDatabase();
          ContentValues newCvs = new ContentValues();
          newCvs.put("artnr", curArtNr);
          newCvs.put("intname", newiname);
          newCvs.put("intext", newiext);
          // A new row has no pending move, so its target columns are empty.
          newCvs.put("newiname", "");
          newCvs.put("newiext", "");
          newCvs.put("verfmg", "" + bestInt);
          newCvs.put("bstnotiz", bstnotiz);
          newCvs.put("lagerort", lagerort);
          if ( !cfgStdArtPrio.equals("X") ) {
            newCvs.put("artprio", artprio);
          }
          newCvs.put("addtime", Funcs.curTimeStamp());
          newCvs.put("chgtime", Funcs.curTimeStamp());
          // SQLiteDatabase.insert returns -1 on failure; the quart row is added only after the
          // stock row exists, and the helper is closed on both paths.
          if ( gomDb.insert("bestand", null, newCvs) > -1 ) {
            updateQuartiere(gomDb, newiname, newiext);
            oDbHelper.close();
            WorkLog.addNeuerBestand(this, newCvs, tvArtText.getText().toString());
            finish();
          } else {
            oDbHelper.close();
            Toast.makeText(this, "Fehler beim Anlegen!", Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, "Quartier und Beet ist leer!", Toast.LENGTH_LONG).show();
        }
      }
    } else { Toast.makeText(this, "Speichern nicht möglich!", Toast.LENGTH_LONG).show(); }
  }

  // --------------------------------------------------------------------------------
  public void btnBstRecCalcBst(View view) {
    // --------------------------------------------------------------------------------
    String tz = edZahl1.getText().toString().trim();
    // Both factors must be filled in; if either is empty the button does nothing.
    String qm = edZahl2.getText().toString().trim();
    if ( tz.length() > 0 && qm.length() > 0 ) {
      // Amount = Zahl1 × Zahl2, for example 12 × 5 = 60. Non-numeric or overflowing input is
      // refused, and an int product beyond range wraps without notice.
      try {
        int tzInt = Integer.parseInt(tz);
        int qmInt = Integer.parseInt(qm);
        tzInt = tzInt * qmInt;
        // Only the amount field changes; nothing is stored until btnOk.
        edBestand.setText(String.valueOf(tzInt));
      } catch (NumberFormatException e) { Toast.makeText(this, "Zahl ungültig!", Toast.LENGTH_LONG).show(); }
    }
  }

}
