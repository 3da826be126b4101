/*
 * Runs one sync pass on a worker thread and reports progress through the given text view, progress
 * bar and button. Unless the config says to sync to a file, it opens a socket to the configured
 * host and port and sends every row of the local bestand table, ending with "++EOT". It then
 * writes the server's reply lines to GOM-GOFILE.TXT in the common folder until it reads "++EOT".
 * The local bestand rows are cleared only when the reply holds no '!' lines. Then the file is
 * imported into SQLite in one transaction: '!' lines run as SQL, '#' lines start a table, and
 * other lines are records. The int result codes decide which step runs next, and interrupting the
 * thread aborts the loops.
 */
package de.ixsanix.mobigo4;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ixsanix.classes.CfgSave;
import de.ixsanix.classes.mdbg;
import de.ixsanix.classes.mdfuncs;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Locale;

public class SyncVorgang extends Thread 
{
	private TextView		tvInfo;
	private ProgressBar		pbProgress;
	private Button			btnStop;
	private SyncActivity	myParent;

	/**
	 * Each UI helper stores its text here before posting a Runnable, and the Runnable reads the
	 * field when it runs, so a late Runnable shows the newest value rather than the one passed
	 * with its own call.
	 */
	private String			cStatusText   = "";
	private String			cButtonText	  = "";
	private String			cUpdSQL       = "";
	private String			cToastText	  = "";
	private int 			iToastHow     = Toast.LENGTH_SHORT;
	
	/**
	 * Only recvDeskData returns sync_sql_ok, and run maps it back to sync_ok before it checks the
	 * result again.
	 */
	private final int sync_ok      =  0;
	private final int sync_abort   =  1;
	private final int sync_error   = -1;
	private final int sync_sql_ok  =  2;	// Empfangsdaten enthalten SQL-Befehle
	
	SyncVorgang(SyncActivity parentActivity, TextView tvSetInfo, ProgressBar pbSetProgress, Button btnSetStop)
	{
		myParent   = parentActivity;
		tvInfo     = tvSetInfo;
		pbProgress = pbSetProgress;
		btnStop    = btnSetStop;
	}
	
	@Override
	public void run() 
	{
		int iSyncResult = sync_ok;

		// In file mode the host and port are read but unused; the import then reads whatever
		// GOM-GOFILE.TXT already holds.
		String  cHostURL = CfgSave.getCfgString(myParent, "global.HostURL");
		int		iComPort = CfgSave.getCfgInt   (myParent, "global.ComPort");
		boolean	bSyncToFile = CfgSave.getCfgBool  (myParent, "global.syncToFile");
		
		Socket			mySocket  = null;
		PrintWriter		mySckPrn  = null;
		BufferedReader  mySckRead = null;
		
		boolean bGoOn = true;

		// The button reads "Abbruch" while work runs and is set to "Zurück" once everything has
		// finished.
		setButtonText("Abbruch");

		pbProgress.setMax(100);
		
		if (!bSyncToFile)
		{
			try 
			{
				mySocket = new Socket(cHostURL, iComPort);
				// Autoflush is on, so each println in sendBstData goes straight onto the socket;
				// replies are decoded as ISO-8859-1 to match the file written from them.
				mySckPrn = new PrintWriter(mySocket.getOutputStream(), true);
				mySckRead = new BufferedReader(
				   new InputStreamReader(mySocket.getInputStream(), "ISO-8859-1")
				);
			} 
			catch (IOException e) 
			{
				mdbg.logException(e);
				// A failed connect skips the exchange, and because the result is sync_error the
				// import is skipped too.
				bGoOn       = false;
				iSyncResult = sync_error;
			}
		}
		
		if ((!bSyncToFile) && (bGoOn))
		{
		    // Bestandsdaten senden
			mdbg.dbugTxSync("SendBstData()");
			// Sending comes first because the server reads the whole stock block up to "++EOT"
			// before it answers.
			iSyncResult = sendBstData(mySckRead, mySckPrn);
			mdbg.dbugTxSync("SendBstData()->Ende");
			
		    // Deskdaten empfangen
			if (iSyncResult == sync_ok)
			{
				mdbg.dbugTxSync("SendBstData()->OK");
				iSyncResult = recvDeskData(myParent, mySckRead, mySckPrn);
			}

			// Local stock is deleted only after a full reply with no SQL lines. If the reply
			// carried '!' lines, the stock is kept and the result becomes sync_ok so the import
			// still runs.
			if (iSyncResult == sync_ok)
			{
				// Lokale Bestandsdaten loeschen
				GomDbHelper gomdbhelper = new GomDbHelper(myParent);
				SQLiteDatabase db = gomdbhelper.getWritableDatabase();
				db.delete ("bestand", "_id>=0", null);
				gomdbhelper.close();
			}
			else if (iSyncResult == sync_sql_ok)
			{
				 iSyncResult = sync_ok;
			}
			
			try 
			{
				// The socket and its streams are closed whatever the exchange returned.
				mySocket.close();
			} 
			catch (IOException e) 
			{
				mdbg.logException(e);
			}

			mySckPrn.close();
			
			try 
			{
				mySckRead.close();
			} 
			catch (IOException e) 
			{
				mdbg.logException(e);
			}
			
		}
		
		// The import runs only on success, or always in file mode, where the result is still
		// sync_ok from its start value.
		if (iSyncResult == sync_ok)
		{
			// Anschliessend Go-Daten importieren
			iSyncResult = importGoData(myParent, bSyncToFile);
		}
		
		setButtonText("Zurück");
		
		if (iSyncResult == sync_ok)
		{
			showTextStatus("Sync - ENDE!");
		}
		else if (iSyncResult == sync_abort)
		{
			showTextStatus("Sync - abgebrochen!");
		}
		else if (iSyncResult == sync_error)
		{
			showTextStatus("Sync - Fehler!");
		}
		
	    // Dialog
	    pbProgress.setProgress(100);
	}	// Ende RUN()

	/**
	 * Copies server lines into GOM-GOFILE.TXT until "++EOT", which is not written. Progress lines
	 * set the bar and are not written; all other lines, '!' lines included, are stored with CRLF
	 * endings. It returns sync_error if the file cannot be opened or written, or if the stream
	 * ends early, sync_abort if interrupted before "++EOT", and otherwise sync_sql_ok or sync_ok.
	 */
	private int recvDeskData(final Context context, BufferedReader reader, PrintWriter writer) 
	{
		boolean bOK = true;
		
		
		File sdCard = mdfuncs.getCommonGomFolder(context);

		final File PathToFile = new File(sdCard, "GOM-GOFILE.TXT");

		// Dann Daten persistenz in Datei schreiben (ähnlich Bestand)
		if (PathToFile.exists()) PathToFile.delete();

		boolean bOpenOk = true;
		
		OutputStreamWriter outWriter = null;
		
		try 
		{
			outWriter = new OutputStreamWriter(new BufferedOutputStream(
			    new FileOutputStream(PathToFile)), "ISO-8859-1");
			
		} catch (IOException e) 
		{
			mdbg.logException(e);
			bOpenOk = false;
			bOK     = false;
		}

		boolean bEofOk  = false;
		boolean bHasSQL = false;
		
		// The loop ends on "++EOT", on a read or write error, or on an interrupt.
		while ((bOpenOk) && (!bEofOk))
		{
			String line;
			try 
			{
				// ready() is polled every 20 ms so an interrupt is noticed while waiting, since a
				// blocking readLine would not return. Catching InterruptedException clears the
				// flag, so interrupt() sets it again for the checks below.
				while  (!reader.ready() && !isInterrupted())
				{
					try { sleep(20); } catch (InterruptedException e) { interrupt(); }
				}
				if (isInterrupted()) break;
				line = reader.readLine();
				
				// A null line means the server closed the stream before "++EOT", which counts as
				// an error, not an abort.
				if (line == null) 
				{
					bOK     = false;
					break;
				}
				
				// The '!' check runs before the "++EOT" check, so any SQL line seen earlier marks
				// the reply as carrying SQL.
				if ((line.length() > 0) && (line.charAt(0)=='!')) bHasSQL = true;
				
				if (line.equals("++EOT"))
				{
					bEofOk = true;
					break;
				}
				
				// A line "%#%>42" shows "Datenempfang bei 42 %" and sets the bar to 42; values
				// above 100 update only the text.
				if ((line.length() > 3) && (line.substring(0, 4).equals("%#%>")))
				{
					String cStatus = line.substring(4);
					showTextStatus("Datenempfang bei " + cStatus + " %");
					int iStatus = Integer.valueOf(cStatus);
					
					if (iStatus<=100) 
						pbProgress.setProgress(iStatus);
				}
				else
				{
					try 
					{
						outWriter.write(line + "\r\n");
					} 
					catch (IOException e) 
					{
						mdbg.logException(e);
						bOK = false;
						break;
					}	
				}
			} 
			catch (IOException e) 
			{
				mdbg.logException(e);
				bOK = false;
				break;
			}

			if (isInterrupted()) 
			{	
				break;
			}
			
		}

		// Closing flushes the buffered writer, so a failure here also means the file may be
		// incomplete and counts as an error.
		if (bOpenOk) try { outWriter.close(); } catch (IOException e) {mdbg.logException(e); bOK = false;}
		
		// An error outranks an abort, and an abort outranks the SQL flag.
		if (!bOK) return sync_error;
		if (!bEofOk) return sync_abort;
		return bHasSQL ? sync_sql_ok : sync_ok;
	}

	/**
	 * Sends a version line, a line of column names, then one line per row, and always "++EOT". An
	 * empty table sends a blank line instead of the header and rows.
	 */
	private int sendBstData(BufferedReader reader, PrintWriter writer)
	{
		int iSyncResult = sync_ok;

		long iRecNo   = 0;	// Satzzaehler gesamt
		long iRecAnz  = 0;	// Anzahl Saetze

		
		GomDbHelper  gomdbhelper = new GomDbHelper(myParent);
		SQLiteDatabase db = gomdbhelper.getReadableDatabase();

		Cursor c = db.rawQuery("select * from bestand order by _id",null);
		
		iRecAnz = c.getCount();
		
		if (c.moveToFirst())
		{
			writer.println(Funcs.mdFileVersionLine(myParent));

			long iPro100 = 0;
			
			final int iAnzCol = c.getColumnCount();
			
    		String cLine = "";
		    
			// Spaltennamen
		    for (int iz = 0; iz < iAnzCol; iz++)
		    {
		    	// Fields are wrapped in {fs}…{fe} and separated by tabs; for columns _id and name
		    	// the line is "{fs}_id{fe}\t{fs}name{fe}".
		    	String cVal = "{fs}" + c.getColumnName(iz) + "{fe}";
		    	if (iz < (iAnzCol - 1)) 
		    		cLine = cLine + cVal + "\t";
		    	else
		    		cLine = cLine + cVal;
		    }

			writer.println(cLine);

			while (true)
			{
				iRecNo++;
				
				iPro100++; 

				// This runs every 100 rows. With 400 rows, row 100 gives 100*100/400 = 25 %.
				// iRecAnz is at least 1 here because moveToFirst succeeded.
				if (iPro100 > 99) 
				{
					// Fortschritt anzeigen
					int sbStatus = (int)(100 * iRecNo / iRecAnz);
					if (sbStatus <= 100)
						pbProgress.setProgress(sbStatus);

					iPro100 = 0;
					showTextStatus("Exportiere Bestand / Satz " + String.valueOf(iRecNo));
				}
				
				if (isInterrupted()) 
				{
					iSyncResult = sync_abort;
					break;
				}
			    
	    		cLine = "";
			    for (int iz = 0; iz < iAnzCol; iz++)
			    {
			    	// A NULL column becomes the text "null" between the markers through string
			    	// concatenation.
			    	String cVal = "{fs}" + c.getString(iz) + "{fe}";
			    	
			    	if (iz < (iAnzCol - 1)) cLine = cLine + cVal + "\t";
			    		else                cLine = cLine + cVal;
			    }
			    
				writer.println(cLine);
			    
				if (!c.moveToNext() || isInterrupted()) break;

			} 
		}
		else
		{
			writer.println("");
		}

		// The end marker is sent even after an interrupt, so the server's read loop can finish.
		writer.println("++EOT");
		
		c.close();
		gomdbhelper.close();
		
		return iSyncResult;
	}
	
	private void showTextStatus(String cPassText) 
	{
		cStatusText = cPassText;
		myParent.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
					tvInfo.setText(cStatusText);
			}
		});	
	}

	private void toastMeBabe(String cPass, int iHow) 
	{
		cToastText = cPass;
		iToastHow = iHow;
		myParent.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Toast.makeText(myParent, cToastText, iToastHow).show();
			}
		});	
	}

	
	private void setButtonText(String cPassText) 
	{
		cButtonText = cPassText;
		myParent.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				btnStop.setText(cButtonText);
			}
		});
	}

// ============================================================================
//	IMPORT :
// ============================================================================
	private int importGoData(final Context context, boolean bSyncToFile) 
	{
		// Reads GOM-GOFILE.TXT line by line inside one database transaction. A header
		// "#[+]table;col;*key;…" sets the target table and compiles an insert with one placeholder
		// per column. Columns starting with '*' are keys, and the rest are update columns. Each
		// later record fills these arrays; in '+' (append) mode an existing key row is updated,
		// and otherwise the record is inserted.
		int		 iSyncResult    = sync_ok;
		long     iActZeichen    = 0;        		// Scannng der Datei in 100er step
		String   cActTabName    = "";       		// Scann.  Name der tabelle
		boolean  bLineOK        = true;
		String   cImportFileLine = "";
		
		String   cValues [] = new String [0];
		String   cColName[] = new String [0];
		
		String   cValueKey  [] = new String [0];
		String   cColNameKey[] = new String [0];

		String   cValueUpd  [] = new String [0];
		String   cColNameUpd[] = new String [0];

		// 1:1 - Zuordnung
		Integer iKeyRef[] = new Integer [0];
		Integer iUpdRef[] = new Integer [0];
		// ---

		SQLiteDatabase      db           = null;
		SQLiteStatement 	insStatement = null;
		boolean				bStatementOpen=false;

		boolean bAppend = false; 
		
		// In den vorhandenen Datenbestand einfügen
		// und nicht vorher löschen
		
		BufferedReader  datain = null;

		GomDbHelper gomdbhelper = null;
		
		try 
		{
			gomdbhelper = new GomDbHelper(myParent);
			db = gomdbhelper.getWritableDatabase();
		} catch (Exception e2) {mdbg.logException(e2);}

		File sdCard = mdfuncs.getCommonGomFolder(context);
		final File PathToFile = new File(sdCard, "GOM-GOFILE.TXT");

		mdbg.dbugTx(PathToFile.getPath());
	
		try
		{
			// Progress is measured in characters, counting each line's length plus 2 for CRLF
			// against the file length.
			long lFilelen = PathToFile.length();

			// **** FILE OEFFNEN ****
    		datain = new BufferedReader(new InputStreamReader(new FileInputStream(PathToFile), "ISO-8859-1"));

    		cActTabName = "";

			cColNameKey= new String [0];
			cValueKey  = new String [0];
			    			
			cColNameUpd= new String [0];
			cValueUpd  = new String [0];

			iKeyRef= new Integer [0];
			iUpdRef= new Integer [0];
    		
    		bAppend = false;
			bLineOK = true;
		
    		// All table changes share this transaction. It is marked successful whenever the loop
    		// ends without an exception, so an interrupt still commits the lines imported so far.
    		db.beginTransaction();
    		
    		// ***********************************
    		// LESESCHLEIFE :
    		// ***********************************
			iActZeichen = 0;

    		long iZeilenZaehler = 0;
    		long iPro100 = 0;
    		
    		while (bLineOK)
    		{
    			String corgLine;
    			try
    			{
    				corgLine = datain.readLine();
    			}
    			catch (IOException e)
    			{
    				mdbg.logException(e);
    				break;
    			}
				if (corgLine == null)
				{
					bLineOK = false;
					break;
				}
    			cImportFileLine = corgLine;

        		iZeilenZaehler++;
        		
    			iActZeichen = iActZeichen + cImportFileLine.length() +2;

    			if (isInterrupted()) 
    			{
    				iSyncResult = sync_abort;
    				break;
    			}

    			iPro100++; 

    			if (iPro100 > 99) 
    			{
    				// Fortschritt anzeigen
    				int sbStatus = (int)(100 * iActZeichen / lFilelen);
    				if (sbStatus <= 100)
    					pbProgress.setProgress(sbStatus);

    				iPro100 = 0;


    				showTextStatus("Import " + cActTabName.toUpperCase(Locale.GERMANY) + " / Satz " + String.valueOf(iZeilenZaehler));
    			}

        		if (cImportFileLine.length() < 1) continue;	// Leerzeile

        		// "!delete from x" runs "delete from x" directly, in file order with the table
        		// data.
        		if (cImportFileLine.charAt(0)=='!')
        		{
        			db.execSQL(cImportFileLine.substring(1));
        			continue;
        		}

        		
        		if (cImportFileLine.charAt(0)=='#') 
        		{
        			
        			cActTabName = cImportFileLine.substring(1);
        			
        			if (bStatementOpen) {insStatement.close();bStatementOpen=false;}
        			
            		// A leading '+' selects append mode, which keeps existing rows and updates
            		// rows by key.
            		bAppend = cActTabName.charAt(0)=='+';
            		if (bAppend) cActTabName = cActTabName.substring(1);

            		// Tabellenname bis zum ersten Semikolon, danach die Spaltennamen
            		cImportFileLine = cActTabName + ";";
            		int iNamePos = cImportFileLine.indexOf(";");
            		cActTabName = cImportFileLine.substring(0, iNamePos);
            		
            		// Nur beim Bestand die Daten immer ANFÜGEN (also nicht löschen)
            		boolean beAppTab = bSyncToFile && cActTabName.equalsIgnoreCase("bestand");
            		
            		showTextStatus("Import " + cActTabName + "...");

            		cImportFileLine = cImportFileLine.substring(iNamePos + 1);

            		cActTabName = cActTabName.toLowerCase(Locale.GERMANY);
         		
            		// Outside append mode the table is emptied first. For argat, arqtx and artik a
            		// '*n-a*' placeholder row is then inserted.
            		if (!bAppend && !beAppTab)
            		{
            			db.execSQL(String.format("delete from %s", cActTabName));

            			switch (cActTabName)
            			{
            				case "argat":
            					db.execSQL(
	            					"insert into argat (gatnr,botbez) values (" +
	            					" '*n-a*',"         +
	            					"'[Neue Sorte]'"   +  ")"
	            					);

            					break;

            				case "arqtx":
            					db.execSQL(
	            					"insert into arqtx (qtxnr,qtext) values (" +
	            					" '*n-a*',"         +
	            					"'[Bestandsnote]'" +  ")"
	            					);
            					break;
            				case "artik":
            					db.execSQL(
            						"insert into artik (artnr,gatnr,qtxnr,groesse) values (" + 
	            					" '*n-a*',"        +
	            					" '*n-a*',"        +
	            					" '*n-a*',"        +
	            					"'')");    		
            					break;
            			}
            		}
            			
            		
            		ArrayList<String>  alColName    = new ArrayList<>(64);
            		ArrayList<String>  alColNameKey = new ArrayList<>(64);
            		ArrayList<String>  alColNameUpd = new ArrayList<>(64);
            		ArrayList<Integer> alKeyRef     = new ArrayList<>(64);
            		ArrayList<Integer> alUpdRef     = new ArrayList<>(64);

    				int iu=0;
    				int ik=0;

            		while (true)
            		{
            			int iSemiPos = cImportFileLine.indexOf(";");
            			if (iSemiPos<0) break;
            			
       	    			String cThisCol = cImportFileLine.substring(0, iSemiPos);
		    			cImportFileLine = cImportFileLine.substring(iSemiPos + 1);
            			
		    			// For "*artnr;gatnr;" this builds key [artnr], update [gatnr], iKeyRef
		    			// [0,-1] and iUpdRef [-1,0].
		    			if (cThisCol.charAt(0)=='*')
            			{
            				cThisCol = cThisCol.substring(1);
            				
    	               		alColNameKey.add(cThisCol);
    	            		alKeyRef.add(ik);
    	            		alUpdRef.add(-1);
    	            		ik++;
            			}
            			else
            			{
    	               		alColNameUpd.add(cThisCol);
    	            		alUpdRef.add(iu);
    	            		alKeyRef.add(-1);
    	            		iu++;
            			}
            			
        	    		alColName.add(cThisCol);
            		}

	    			cColName    = alColName.toArray(new String[0]);
	    			cColNameKey = alColNameKey.toArray(new String[0]);
	    			cColNameUpd = alColNameUpd.toArray(new String[0]);
	    			iKeyRef     = alKeyRef.toArray(new Integer[0]);
	    			iUpdRef     = alUpdRef.toArray(new Integer[0]);
		    			
	    			cValues = new String [cColName.length];
	    			cValueKey = new String [cColNameKey.length];
	    			cValueUpd = new String [cColNameUpd.length];
            		
	    			// Statement vorbereiten/compilieren
            		
            		StringBuilder insertstring = new StringBuilder("insert into " + cActTabName + " (");
            		for (String aCColName : cColName) 
            		{
            			insertstring.append(aCColName);
                       	insertstring.append(",");
                    }
            			
                    insertstring = new StringBuilder((insertstring.substring(0, insertstring.length()-1)));
                    insertstring.append(") values (");

                    for (int i = 0; i < cColName.length; i++) 
                    {
                       	insertstring.append("?,");
                    }
                    
                    insertstring = new StringBuilder((insertstring.substring(0, insertstring.length()-1) + ")"));
                    
            		insStatement = db.compileStatement(insertstring.toString());
            		bStatementOpen = true;
            			
            		// This gives "update artik set gatnr=? where ", and the key clause is appended
            		// per record in append mode.
            		cUpdSQL = "update " + cActTabName + " set ";
            		
    				for (int i = 0; i < cColNameUpd.length; i++) 
    				{
    					if (i>0) cUpdSQL = cUpdSQL + ",";   						
    					cUpdSQL = cUpdSQL + cColNameUpd[i] + "=?";
    				}

    				cUpdSQL = cUpdSQL + " where ";

        		}
        		else
        		{
        			
        			// **** DATENSATZ ****
        			if (bStatementOpen)
        			{
        				// The first character of a record is skipped, and ';' is appended so the
        				// last field is also split off; " A1;G2" gives A1 and G2.
        				cImportFileLine = cImportFileLine.substring(1) + ";";
        				int iz=0;

        				while (true)
        				{
        					int iSemiPos = cImportFileLine.indexOf(";");
        					if (iSemiPos<0) break;
            			
        					String cThisVal = cImportFileLine.substring(0, iSemiPos);
        					cImportFileLine = cImportFileLine.substring(iSemiPos +1);

        					cValues[iz] = cThisVal;
        					
        					if (iKeyRef[iz] >= 0)
        						cValueKey[iKeyRef[iz]] = cThisVal;
        					else if (iUpdRef[iz] >= 0)
        						cValueUpd[iUpdRef[iz]] = cThisVal;
        					
        					iz++;
        				}

        				boolean bdoInsert = true;
        				
	        			// **** UEBERSCHREIBEN CHECK ****
        				if (bAppend)
        				{
	        				// The lookup filters on every key column; only the first is selected
	        				// because just the row count matters.
	        				String cSql = "select " + cColNameKey[0] + " from " + cActTabName + "";
	        				
	        				String cWhereClss = "";
	        				String cWhereArgs[] = new String [cColNameKey.length];
	        				
		    	    		for (int iz2 = 0; iz2 < cColNameKey.length; iz2++)
		        			{
		        				if (iz2 > 0) 
		        				{
		        					cSql = cSql + " and ";
		        					cWhereClss = cWhereClss + " and ";
		        				}
	        				    else 
	        				    	cSql = cSql + " where ";

	    	    				cSql = cSql + cColNameKey[iz2] + "=?";
	        					cWhereClss = cWhereClss + cColNameKey[iz2] + "=?";
	        					cWhereArgs[iz2] = String.valueOf(cValueKey[iz2]);
		        			}
		    	    		
	        				// *** Key gefunden ? 
	        				Cursor c = db.rawQuery(cSql, cWhereArgs);
	        				if (c.getCount()>0) 
	        				{
	        					bdoInsert = false;
	        		        	SQLiteStatement updStatement;

	        		        	// The update values are bound first and the key values after them,
	        		        	// matching the "set … where …" placeholder order.
	        		        	updStatement = db.compileStatement(cUpdSQL + cWhereClss);
	        					for (int i = 0; i < cValueUpd.length; i++) 
	        					{
	        						updStatement.bindString(i + 1, cValueUpd[i]);
	        					}
	        					// Schluesselwerte folgen auf die Update-Werte
	        					for (int iz2 = 0; iz2 < cWhereArgs.length; iz2++) 
	        					{
	        						updStatement.bindString(cValueUpd.length + iz2 + 1, cWhereArgs[iz2]);
	        					}

	        					updStatement.execute();
	        					updStatement.close();
	        				}
	        				c.close();
	        			}
	        		        	
	        			// A constraint violation is logged and that record is skipped, so
	        			// duplicate keys do not stop the import.
	        			if (bdoInsert)
	        			{
	        				try
	        		        {
	        		        	for (int i = 0; i < cValues.length; i++) 
		        				{
		        					insStatement.bindString(i + 1, cValues[i]);
		        				}

		        				insStatement.executeInsert();
	        		        }
	                        catch(SQLiteConstraintException e) 
	                        {     
	                        	mdbg.logException(e);
	                        	mdbg.dbugTx("DupKey in " + cActTabName + " / Inp.Rec=" + iZeilenZaehler);
	                        }
	        			}

	        	    	// Bindings are cleared so values from this record are not reused for the
	        	    	// next one.
	        	    	insStatement.clearBindings();
	        		}
        		}
    		}
    		
    		if (bStatementOpen)
    		{
    			insStatement.close();
    		}
    		
			try {datain.close(); // Datei schliessen
			} catch (IOException e) {mdbg.logException(e);}
    		
			mdbg.dbugTx("Import/Einarbeitung beendet.");
    		
    		// *** FERTIG ***
   			
			showTextStatus("Einen Moment noch...");
   			
    		db.setTransactionSuccessful();
			mdbg.dbugTx("Db-Transaktions-Status: >> erfolgreich.");

    		db.endTransaction();
    		mdbg.dbugTx("Db-Transaktion beendet.");

		}	// ** TRY **
		catch (FileNotFoundException fnfe) 
		{
			mdbg.logException(fnfe);
			toastMeBabe("Datei nicht gefunden:" + PathToFile.toString(), Toast.LENGTH_LONG);
			iSyncResult = sync_error;
		} 
		catch (UnsupportedEncodingException e2) {mdbg.logException(e2);}
		catch (Exception e2) {mdbg.logException(e2); iSyncResult = sync_error;}
		
		// Bei Fehler: Transaktion zuruecknehmen, Datei schliessen
		if (db != null && db.inTransaction()) db.endTransaction();
		if (datain != null) try {datain.close();} catch (IOException e) {mdbg.logException(e);}
    	gomdbhelper.close();
    	
		return iSyncResult;
		
	}	// Ende Import
	// =========================================================================================================

}
