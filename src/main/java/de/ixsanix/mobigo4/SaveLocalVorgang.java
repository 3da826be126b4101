/*
 * Background thread that exports the whole bestand table to a CSV file in the common GOM folder.
 * run calls exportBstDb and maps its result code to a final status text. The file holds a version
 * line, then a header line with the column names, then one line per row in _id order. Each field
 * is wrapped in {fs}…{fe}, fields are separated by tabs and lines end in CRLF. The views belong to
 * the UI thread, so text changes are posted through runOnUiThread on the parent activity. An
 * interrupt from the activity ends the export early with save_abort.
 */
package de.ixsanix.mobigo4;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ixsanix.classes.mdbg;
import de.ixsanix.classes.mdfuncs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class SaveLocalVorgang extends Thread
{
  private SaveLocalActivity myParent; // parent activity
  private TextView tvInfo;
  private ProgressBar pbProgress;
  private Button btnStop;
  private String cStatusText = "";
  private String cButtonText = "";
  private String cToastText = "";
  private int iToastHow = Toast.LENGTH_SHORT;
  /**
   * Result codes of exportBstDb. run turns each into its own status text.
   */
  private final int save_ok = 0;
  private final int save_abort = 1;
  private final int save_error = -1;
 // initialization
  SaveLocalVorgang(SaveLocalActivity anAct, TextView aTV, ProgressBar aPBar, Button aBut)
  {
    myParent = anAct;
    tvInfo = aTV;
    pbProgress = aPBar;
    btnStop = aBut;
  }

  @Override
  public void run()
  {
    int saveres;

    // While the export runs, the button reads "Abbruch". Afterwards it reads "Zurück", because the
    // same button only leaves the screen at that point.
    setButtonText("Abbruch");
    pbProgress.setMax(100);
    saveres = exportBstDb(myParent);
    setButtonText("Zurück");
    if (saveres == save_ok)
    {
      showTextStatus("Sichern - ENDE!");
    }
    else
    {
      if (saveres == save_abort)
      {
        showTextStatus("Sichern - abgebrochen!");
      }
      else if (saveres == save_error)
      {
        showTextStatus("Sichern - Fehler!");
      }
    }
    // The bar is set to full at the end whatever the outcome, because exportBstDb updates it only
    // once every 100 rows.
    pbProgress.setProgress(100);
  }
  private void showTextStatus(String aStatus)
  {
    cStatusText = aStatus;
    myParent.runOnUiThread(() -> tvInfo.setText(cStatusText));
  }
  private void toastMeBabe(String aToastText)
  {
    cToastText = aToastText;
    // iToastHow is set just before the post, so these toasts are always shown with LENGTH_LONG.
    iToastHow = Toast.LENGTH_LONG; // long for error-messages...
    myParent.runOnUiThread(() -> {
        if ( iToastHow < Toast.LENGTH_LONG ) {
            Toast.makeText(myParent, cToastText, Toast.LENGTH_SHORT).show();
        } else
        {
            Toast.makeText(myParent, cToastText, Toast.LENGTH_LONG).show();
        } } );
  }
  private void setButtonText(String aStatus)
  {
    cButtonText = aStatus;
    myParent.runOnUiThread(() -> btnStop.setText(cButtonText));
  }
  private int exportBstDb(Context aCont)
  {
    Cursor cBstList;
    int curlen;
    int retval = save_ok;
    FileOutputStream expTofile;
    FileNotFoundException fnfe = null;
    GomDbHelper gomHlpr = new GomDbHelper(myParent);
    SQLiteDatabase moDB = gomHlpr.getReadableDatabase();
    File gomExportFile;
    StringBuilder ftline;
    String tmpString;

    gomExportFile = mdfuncs.getCommonGomFolder(aCont);
    // Example name: GOM-BST-EXPORT_ followed by the timestamp and .CSV. createNewFile returns
    // false if that name already exists, for example after a second export in the same second.
    // That case ends with "Dateifehler" and save_error.
    gomExportFile = new File(gomExportFile, "GOM-BST-EXPORT_" + Funcs.curTimeStamp() + ".CSV");
    boolean createSuccess = false;
    try
    {
      createSuccess = gomExportFile.createNewFile();
    }
    catch (IOException IOE1)
    {
      mdbg.logException(IOE1);
    }
    if (createSuccess)
    {
      try
      {
        expTofile = new FileOutputStream(gomExportFile);
        OutputStreamWriter ofileWriter = new OutputStreamWriter(expTofile);
        cBstList = moDB.rawQuery("select * from bestand order by _id", null);
        // numRows is the total used for the percentage. If the table is empty, moveToFirst fails
        // and the file holds only the version line, without a header, and the result is still
        // save_ok.
        int numRows = cBstList.getCount();
        try
        {
          ofileWriter.write(Funcs.mdFileVersionLine(myParent) + "\r\n");
        } catch (IOException IOE4)
        {
          mdbg.logException(IOE4);
          toastMeBabe("Schreibfehler: " + gomExportFile.toString());
          retval = save_error;
        }
        if (cBstList.moveToFirst())
        {
        // write cursor names
          curlen = cBstList.getColumnCount();
          ftline = new StringBuilder();
          for ( int i=0; i<curlen; i++ )
          {
            tmpString = "{fs}" + cBstList.getColumnName(i) + "{fe}";
            if ( i < curlen-1 )
            {
              ftline.append(tmpString).append("\t");
            } else
            {
              ftline.append(tmpString).append("\r\n");
            }
          }
          tmpString = ftline.toString();
          try
          {
            ofileWriter.write(tmpString);
          } catch (IOException IOE4)
          {
            mdbg.logException(IOE4);
            toastMeBabe("Schreibfehler: " + gomExportFile.toString());
            retval = save_error;
          }
        // write data
          if ( retval == save_ok )
          {
            long rowsDone = 0;
            // progress is updated every 100 rows
            int percentProg = 0;
            do
            {
              rowsDone++;
              percentProg++;
              if (percentProg > 99)
              {
                // rowsDone is a long, so 100 * rowsDone cannot overflow. With 250 rows, the bar
                // shows 40 after row 100 and 80 after row 200. The last 50 rows bring no update
                // until run sets the bar to 100.
                int progValue = (int) (100 * rowsDone / numRows);
                if (progValue <= 100) {
                  pbProgress.setProgress(progValue);
                }
                showTextStatus("Exportiere Bestand / Satz " + rowsDone);
                percentProg = 0;
              }
              // Checked before each row. An abort leaves the rows written so far in the file.
              if (isInterrupted())
              {
                retval = save_abort;
                break;
              }
              ftline = new StringBuilder();
              for (int i = 0; i < curlen; i++)
              {
                // A NULL column makes getString return null, and string concatenation turns that
                // into "{fs}null{fe}".
                tmpString = "{fs}" + cBstList.getString(i) + "{fe}";
                if (i < curlen - 1)
                {
                  ftline.append(tmpString).append("\t");
                } else
                {
                  ftline.append(tmpString).append("\r\n");
                }
              }
              tmpString = ftline.toString();
              try
              {
                ofileWriter.write(tmpString);
              } catch (IOException IOE5)
              {
                mdbg.logException(IOE5);
                // stop further exporting
                toastMeBabe("Schreibfehler: " + gomExportFile.toString());
                retval = save_error;
                break;
              }
            } while (cBstList.moveToNext());
          }
        }
        // The writer and the stream are closed after an abort or an error as well. A failed close
        // turns the result into save_error, even if it was save_abort before.
        try
        {
          ofileWriter.close();
        } catch (IOException IOE3)
        {
          mdbg.logException(IOE3);
          retval = save_error;
        }
        try
        {
          expTofile.close();
        } catch (IOException IOE2)
        {
          mdbg.logException(IOE2);
          retval = save_error;
        }
        cBstList.close();
      }
      catch (FileNotFoundException FE)
      {
        fnfe = FE;
      }
    }
    else
    {
      toastMeBabe("Dateifehler: " + gomExportFile.toString());
      retval = save_error;
    }


    // The FileNotFoundException is reported here, after the try block, with the same "Dateifehler"
    // toast that is used when the file could not be created.
    if ( fnfe != null )
    {
      toastMeBabe("Dateifehler: " + gomExportFile.toString());
      retval = save_error;
      mdbg.logException(fnfe);
    }

    // Closing the helper also closes the database it opened with getReadableDatabase.
    gomHlpr.close();
    return retval;
  }
}
