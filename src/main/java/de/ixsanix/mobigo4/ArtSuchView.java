/*
 * Search screen for choosing an article. Typing in the genus field starts a background thread that
 * lists matching argat rows, and picking one starts a second thread that lists that genus's artik
 * rows, filtered by quality text and size. Picking an article shows OK, which returns its number
 * and label to the caller. Filters and selections are saved through CfgSave as they change and
 * restored in onCreate. Each new search interrupts and joins the running filler first, and fillers
 * post their results back to the UI thread, which clears the running flag.
 */
package de.ixsanix.mobigo4;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.ixsanix.classes.CfgSave;
import de.ixsanix.classes.mdbg;

import java.util.ArrayList;
import java.util.Locale;

public class ArtSuchView extends Activity implements TextWatcher, AdapterView.OnItemClickListener {
	protected LvGatFiller oLvGatFiller;
	protected LvArtFiller oLvArtFiller;
	/**
	 * Filter strings are held with quotes doubled, ready for SQL literals.
	 */
	protected String cGatFilter = "";
	protected String cQtxFilter = "";
	/**
	 * -1 means no size filter.
	 */
	protected int iGroeFilter = -1;
	protected boolean isRunGatFiller = false;
	protected boolean isRunArtFiller = false;
	protected String actArtNr = "";
	protected String actGatNr = "";
	/**
	 * Parallel to the rows shown, including the fixed first row: aGKeyList[i] is the key of row i.
	 */
	protected String[] aGKeyList;
	protected String[] aAKeyList;
	protected EditText edSuchGat;
	protected EditText edSuchQtx;
	protected EditText edSuchGroe;
	protected ListView lvGattungen;
	protected ListView lvArtikel;
	protected Button btnOK;
	protected TextView tvCurBotBez;
	protected TextView tvCurArtBez;
	/**
	 * Keeps afterTextChanged idle while onCreate fills the fields, so restoring text neither saves
	 * back nor splits off sizes.
	 */
	protected boolean canAfterTxChg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
		canAfterTxChg = false;
		setContentView(R.layout.artsuch_view);
		edSuchGat = findViewById(R.id.edArtSuchGat);
		lvGattungen = findViewById(R.id.lvArtSuchGat);
		lvGattungen.setOnItemClickListener(this);
		lvArtikel = findViewById(R.id.lvArtSuchQual);
		lvArtikel.setOnItemClickListener(this);
		edSuchGat.addTextChangedListener(this);
		edSuchGat.requestFocus();

		edSuchQtx = findViewById(R.id.edArtSuchQual);
		edSuchQtx.addTextChangedListener(this);
		
		edSuchGroe = findViewById(R.id.edArtSuchGroe);
		edSuchGroe.addTextChangedListener(this);
		
		tvCurBotBez = findViewById(R.id.tvArtSuchCurBotbez);
		tvCurBotBez.setText("");
		
		tvCurArtBez = findViewById(R.id.tvUseArt);
		tvCurArtBez.setText("");
		
		btnOK = findViewById(R.id.btnArtSuchOK);
		btnOK.setVisibility(View.INVISIBLE);

		String cTmp;
		// The saved filters hold doubled quotes; the fields show them single.
		cTmp = CfgSave.getCfgString(this, "artsu.cgatfilter").replace("''", "'");
		cGatFilter = cTmp.replace("'", "''");
		edSuchGat.setText(cTmp);
		int iLen0 = cTmp.length();
		if (iLen0 > 0) {
			edSuchGat.setSelection(iLen0);
			// startReadGTexte empties actGatNr, so the saved genus is read only after this call.
			startReadGTexte();
		}
		
		actGatNr = CfgSave.getCfgString(this,"artsu.actgatnr");
		
		cTmp = CfgSave.getCfgString(this,"artsu.csuchgroe");
		edSuchGroe.setText(cTmp);
		if (cTmp.length() == 0) {
			iGroeFilter = -1;
		} else {
			iGroeFilter = Funcs.cGroe2iGroe(cTmp);
		}

		cTmp = CfgSave.getCfgString(this, "artsu.cqtxfilter").replace("''", "'");
		cQtxFilter = cTmp.replace("'", "''");
		edSuchQtx.setText(cTmp);
		
		// startReadArtikel only clears the list unless a genus was restored.
		if (cQtxFilter.length() > 0 || iGroeFilter > -1 || actGatNr.length() > 0) {
			startReadArtikel();
		}
		tvCurBotBez.setText(CfgSave.getCfgString(this,"artsu.curgatname"));
		CfgSave.getCfgInt(this,"ArtSu.ArtItemPos");
		tvCurArtBez.setText(CfgSave.getCfgString(this,"ArtSu.CurArtBez"));
		
		canAfterTxChg = true;
		} catch (Exception e) {
			mdbg.logException(e);
		}
	}

	public void putArrayToGTexte(String[] aGList, String[] aGKeys) {
		ArrayAdapter < String > adapArt = new ArrayAdapter(this, R.layout.lv_oneline, R.id.ol_item_1,
				aGList);
		lvGattungen.setAdapter(adapArt);
		// Runs on the UI thread when LvGatFiller posts its result; the cleared flag stops a later
		// search from interrupting and joining a finished thread.
		isRunGatFiller = false;
		aGKeyList = aGKeys;
	}

	public void putArrayToArtikel(String[] aList, String[] aAKeys) {
		ArrayAdapter < String > adapArtikel = new ArrayAdapter(this, R.layout.lv_oneline, R.id.ol_item_1, aList);
		lvArtikel.setAdapter(adapArtikel);
		isRunArtFiller = false;
		aAKeyList = aAKeys;
	}

	private void startReadGTexte() {
		
		tvCurBotBez.setText("");
		actGatNr = "";
		clearArtList();
		// Interrupting and joining the old filler keeps at most one genus search running.
		if (isRunGatFiller) {
			oLvGatFiller.interrupt();
			isRunGatFiller = false;
			try {
				oLvGatFiller.join();
			} catch (InterruptedException e) {
				mdbg.logException(e);
			}
		}
		// The list empties at once; an empty filter starts no search and leaves it empty.
		ArrayAdapter < String > adap0 = new ArrayAdapter(this, R.layout.lv_oneline, new String[0]);
		lvGattungen.setAdapter(adap0);
		if (cGatFilter.length() > 0) {
			oLvGatFiller = new LvGatFiller(this, cGatFilter);
			oLvGatFiller.start();
			isRunGatFiller = true;
		}
	}

	/**
	 * Also drops the chosen article and hides OK, so a stale article can't be returned after the
	 * genus or filters change.
	 */
	private void clearArtList() {
		if (isRunArtFiller) {
			isRunArtFiller = false;
			oLvArtFiller.interrupt();
			try {
				oLvArtFiller.join();
			} catch (InterruptedException e) {
				mdbg.logException(e);
			}
		}
		ArrayAdapter < String > adap = new ArrayAdapter(this, R.layout.lv_oneline, new String[0]);
		lvArtikel.setAdapter(adap);
		tvCurArtBez.setText("");
		actArtNr = "";
		btnOK.setVisibility(View.INVISIBLE);
	}

	private void startReadArtikel() {
		
		clearArtList();
		// With no genus chosen, the article list is only cleared.
		if (actGatNr.length() > 0) {
			oLvArtFiller = new LvArtFiller(this, actGatNr, cQtxFilter, iGroeFilter);
			oLvArtFiller.start();
			isRunArtFiller = true;
		}
	}

	@Override
	public void afterTextChanged(Editable e) {
		if (canAfterTxChg) {
			// All three fields share this listener; the hash of the changed Editable is compared
			// with each field's current text to find the source.
			int iEdId = e.hashCode();
			if (edSuchGat.getText().hashCode() == iEdId) {
				int iLen;
				String s1;
				String cGatFiltTmp;
				String cSuchGroe = "";
				// Trailing digits are moved one at a time to the front of cSuchGroe; e.g. "Rosa
				// 40" gives "40" and "rosa " and then stops at the space, and the trim below
				// leaves "rosa".
				cGatFilter = e.toString().toLowerCase(Locale.GERMANY).trim().replace("'", "''");
				// check if starting from right there are any numbers (i.e. the size)
				boolean finished = false;
				while (!finished) {
					finished = true;
					iLen = cGatFilter.length();
					if (iLen > 0) {
						s1 = cGatFilter.substring(iLen - 1);
						// Lexical comparison with "0" and "9" tests whether the last character is
						// a single digit.
						if ("0".compareTo(s1) > 0 || "9".compareTo(s1) < 0) {
							// last character is not a number
							finished = true;
						} else {
							finished = false;
							cSuchGroe = s1 + cSuchGroe;
							cGatFilter = cGatFilter.substring(0, iLen - 1);
						}
					}

				}
				cGatFilter = cGatFilter.trim();
				// Setting the size field fires this listener again for edSuchGroe, which parses
				// and saves the size and reruns the article search before the genus search below
				// clears it.
				edSuchGroe.setText(cSuchGroe);
				CfgSave.putCfgString(this,"artsu.cgatfilter", cGatFilter);
				CfgSave.putCfgString(this,"artsu.csuchgroe", cSuchGroe);
				startReadGTexte();
			} else if (edSuchQtx.getText().hashCode() == iEdId) {
				cQtxFilter = e.toString().toLowerCase(Locale.GERMANY).trim().replace("'", "''");
				CfgSave.putCfgString(this,"artsu.cqtxfilter", cQtxFilter);
				startReadArtikel();
			} else if (edSuchGroe.getText().hashCode() == iEdId) {
				// The size text is not quote-escaped, since it is only parsed and never put into
				// SQL.
				String cNewGroe = e.toString().toLowerCase(Locale.GERMANY).trim();
				if (cNewGroe.length() > 0) {
					iGroeFilter = Funcs.cGroe2iGroe(cNewGroe);					
				} else iGroeFilter = -1;
				CfgSave.putCfgString(this,"artsu.csuchgroe", cNewGroe);
				startReadArtikel();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
        finish();
	}

	@Override
	public void onPause() {
		// Fillers are interrupted without joining; an interrupted filler skips posting its result.
		if (isRunGatFiller) {
			isRunGatFiller = false;
			oLvGatFiller.interrupt();
		}
		if (isRunArtFiller) {
			oLvArtFiller.interrupt();
			isRunArtFiller = false;
		}
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == lvGattungen) {
			// Gattungs-List clicked
			if (cQtxFilter.length() > 0) {
				// Clearing the quality text lets the new genus list all of its articles.
				edSuchQtx.setText("");
			}
			// Row 0 is [Neue Sorte] with key *n-a*, and a Nichts gefunden! row has an empty key,
			// which saves an empty genus name.
			actGatNr = aGKeyList[position];
			CfgSave.putCfgString(this,"artsu.actgatnr",actGatNr);
			if (actGatNr.length() > 0) {
				String cCurGatName = parent.getItemAtPosition(position).toString();
				CfgSave.putCfgString(this,"artsu.curgatname", cCurGatName);
				tvCurBotBez.setText(cCurGatName);
			} else {
				CfgSave.putCfgString(this,"artsu.curgatname", "");
			}
			startReadArtikel();
		} else if (parent == lvArtikel) {
			// Artikel-List clicked
			actArtNr = aAKeyList[position];
			// The empty key of a Nichts gefunden! row leaves OK hidden.
			if (actArtNr.length() > 0) {
				// The label joins the shown genus name and the article line, and is also returned
				// as arText.
				String cCurArtBez = tvCurBotBez.getText().toString() + " " + parent.getItemAtPosition(position).toString();
				CfgSave.putCfgString(this,"ArtSu.CurArtBez",cCurArtBez);
				tvCurArtBez.setText(cCurArtBez);
				btnOK.setVisibility(View.VISIBLE);
			}
		}
	}

	public void btnBack(View v) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void btnOK(View v) {
		// Without a chosen article the tap does nothing; otherwise artNr and arText go back in the
		// result Intent.
		if (actArtNr.length() > 0) {
			Bundle resBund = new Bundle();
			resBund.putString("artNr", actArtNr);
			resBund.putString("arText", tvCurArtBez.getText().toString());
			Intent resIntent = new Intent();
			resIntent.putExtras(resBund);
			setResult(Activity.RESULT_OK, resIntent);
			finish();        
		}
	}

	/**
	 * Background query for one genus's articles, posting the rows and keys to putArrayToArtikel on
	 * the UI thread.
	 */
	static class LvArtFiller extends Thread {
		ArtSuchView parent;
		String[] aArtKeys;
		String cGatNrFilter;
		String cQtxFilter;
		int iGroeFilter;
		String[] aArtList;

		LvArtFiller(ArtSuchView parent,String cGatNr, String cQtxFltr, int iGroe) {
			this.parent = parent;
			cGatNrFilter = cGatNr;
			cQtxFilter = cQtxFltr;
			iGroeFilter = iGroe;
		}
		@Override
		public void run() {
			try {
				// The half-second wait lets quick typing interrupt the thread before it touches
				// the database; catching InterruptedException clears the flag, so interrupt() sets
				// it again for the checks below.
				sleep(500);
			} catch (InterruptedException e) {
				interrupt();
			}

			ArrayList<String> al = new ArrayList<String>();
			ArrayList<String> a2 = new ArrayList<String>();
			// Row 0 is always [Bestandsnote] with key *n-a*, and every later add goes to both
			// lists, keeping them index-aligned.
			al.add("[Bestandsnote]");
			a2.add("*n-a*");
			if (!this.isInterrupted()) {
				// The *n-a* genus from the [Neue Sorte] row skips the query, leaving only the
				// fixed row.
				if (!cGatNrFilter.equals("*n-a*")) {
					GomDbHelper oDbHelper = new GomDbHelper(parent);
					SQLiteDatabase oSlite = oDbHelper.getReadableDatabase();
					// Left-padding the size to 10 characters makes text sort like numbers; e.g.
					// "40" gets eight spaces and sorts before "100", which gets seven.
					String cSql = "select a.artnr,q.qtext||'  '||substr('          '||a.groesse,-10,10)||' '||a.marked," +
							"a.groesse,a.preis1,a.preis2,a.preis3,a.preis4" + 
							" from artik a, argat g,arqtx q where a.gatnr='" + cGatNrFilter + "'";
					if (cQtxFilter.length() > 0) {
						cSql += " and q.qtext like '%" + cQtxFilter + "%'";
					}
					cSql += " and g.gatnr=a.gatnr and q.qtxnr=a.qtxnr";
					cSql += " order by q.qtext,substr('          '||a.groesse,-10,10)";
					Cursor oCursor = oSlite.rawQuery(cSql,null);
					if (oCursor.moveToFirst()) {
						int iGroeMin;
						int iGroeMax;
						int iGroe;
						boolean isOK;
						String cGroeTmp;
						do {
							isOK = true;
							// The size is split at its first hyphen into a min and a max, a single
							// value gives min equal to max, and an empty size gives 0 to 0; the
							// row is kept only if the filter lies within that range.
							if (iGroeFilter > -1) {
								String cGroeA = oCursor.getString(2).trim();
								int iLen = cGroeA.length();
								if (iLen > 0) {
									int iS = cGroeA.indexOf("-");
									// A leading hyphen (index 0) is not a range, so the whole text
									// goes through the single-value branch.
									if (iS > 0) {
										// cGroeA enthaelt mehrere Groessen
										cGroeTmp = cGroeA.substring(0,iS);
										if (cGroeTmp.length() > 0) {
											iGroeMin = Funcs.cGroe2iGroe(cGroeTmp);
										} else {
											iGroeMin = 0;
										}
										cGroeTmp = cGroeA.substring(iS+1);
										if (cGroeTmp.length() > 0) {
											iGroeMax = Funcs.cGroe2iGroe(cGroeTmp);
										} else {
											iGroeMax = 0;
										}
									} else {
										// nur ein GroesseWert
										iGroeMin = Funcs.cGroe2iGroe(cGroeA);
										iGroeMax = iGroeMin;
									}
								} else {
									// cGroeA leer
									iGroeMin = 0;
									iGroeMax = 0;
								}
								if (iGroeFilter < iGroeMin || iGroeFilter > iGroeMax) {
									isOK = false;
								}
							}
							if (isOK) {
								String cArtnr = oCursor.getString(0);
								String cCurName = oCursor.getString(1);
								a2.add(cArtnr);
								// Article numbers not starting with 10 get an [eig] suffix in the
								// list.
								if (!cArtnr.startsWith("10")) {
									cCurName += " [eig]";
								}
								al.add(cCurName);
							}
						} while (oCursor.moveToNext() && !this.isInterrupted());
					}
					oCursor.close();
					oDbHelper.close();
				}
			}
			if (!this.isInterrupted()) {
				// Only the fixed row present means no match, so a Nichts gefunden! row with an
				// empty key is added.
				if (al.size() < 2) {
					al.add("Nichts gefunden!");
					a2.add("");
				}
				aArtList = al.toArray(new String[0]);
				aArtKeys = a2.toArray(new String[0]);
				// The adapter must be set on the UI thread, so the result is posted there.
				parent.runOnUiThread(new Runnable() {
					public void run() {
						parent.putArrayToArtikel(aArtList,aArtKeys);
					}
				});
			}
		}
	}

	/**
	 * The query uses the filter handed in as suchBegr, not the activity's field, which the UI thread
	 * may change meanwhile.
	 */
	class LvGatFiller extends Thread {
		ArtSuchView parent;
		String suchBegr;
		String[] aGatList;
		String[] aGatKeys;

		LvGatFiller(ArtSuchView parent, String newFilter) {
			this.parent = parent;
			suchBegr = newFilter;
		}
		
		@Override
		public void run() {
			try {
				sleep(500);
			} catch (InterruptedException e) {
				interrupt();
			}

			ArrayList<String> al = new ArrayList<String>();
			ArrayList<String> a2 = new ArrayList<String>();
			// [Neue Sorte] with key *n-a* is always row 0; the query excludes gatnr *n-a*, so it
			// isn't listed twice.
			al.add("[Neue Sorte]");
			a2.add("*n-a*");
			if (!this.isInterrupted()) {
				GomDbHelper oDbHelper = new GomDbHelper(parent);
				SQLiteDatabase oSlite = oDbHelper.getReadableDatabase();
				String cSql = "select gatnr,botbez from argat" +
						" where (botbez like '%" + suchBegr + "%'";
				// The gatmc and mymc columns are matched as prefixes only for single-word terms;
				// botbez is matched anywhere.
				if (suchBegr.indexOf(" ") < 0) {
					// no separated words in search term
					cSql += " or gatmc like '" + suchBegr + "%'";
					cSql += " or mymc like '" + suchBegr + "%'";
				}
				cSql += ") and gatnr<>'*n-a*'";
				cSql += " order by botbez";
				// short search terms are limited to 100 records
				if (suchBegr.length() < 4) cSql += " limit 100";
				Cursor oCursor = oSlite.rawQuery(cSql, null);
				if (oCursor.moveToFirst()) {
					do {
						a2.add(oCursor.getString(0));
						al.add(oCursor.getString(1));
					} while (oCursor.moveToNext() && !this.isInterrupted());
				}
				if (oCursor != null) {
					oCursor.close();
				}
				oDbHelper.close();
			}
			if (!this.isInterrupted()) {
				if (al.size() < 2) {
					al.add("Nichts gefunden!");
					a2.add("");
				}
				aGatList = al.toArray(new String[0]);
				aGatKeys = a2.toArray(new String[0]);
				parent.runOnUiThread(new Runnable() {
					public void run() {
						parent.putArrayToGTexte(aGatList, aGatKeys);
					}
				});
			}
		}
	}
}
