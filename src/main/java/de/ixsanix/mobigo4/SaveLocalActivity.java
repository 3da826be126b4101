/*
 * Screen that exports the stock data to a local file. On creation it asks for confirmation in a
 * yes/no dialog. A yes starts a SaveLocalVorgang thread that updates this screen's views and holds
 * a partial wake lock while it runs. The stop button and onDestroy both go through stopSaveThread,
 * which releases the lock, interrupts the thread and waits for it to end. saveRuns keeps the work
 * from being started twice.
 */
package de.ixsanix.mobigo4;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.ixsanix.classes.YesNoDialog;
import de.ixsanix.classes.mdbg;

public class SaveLocalActivity extends Activity
{
  protected SaveLocalVorgang saveThread;
  protected PowerManager.WakeLock pmWl;
  protected boolean saveRuns = false;
  // saving activity
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // do not change orientation while saving!
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    setContentView(R.layout.save_local_view);
    // saveRuns is false on every new instance, so the confirmation dialog appears each time the
    // screen is created.
    if ( !saveRuns )
    {
      new StartSaveDlg(this, "Eingabedaten lokal speichern?");
    }
  }
  protected void runSaveNow()
  {
    if ( !saveRuns )
    {
      TextView tv_Info = findViewById(R.id.tv_svloc_Info);
      ProgressBar pb_Progress = findViewById(R.id.pb_svloc_Progress);
      Button btn_StopSave = findViewById(R.id.btn_svloc_StopSave);
      PowerManager pM = (PowerManager) getSystemService(Context.POWER_SERVICE);
      pmWl = pM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"mobigo:SyncWakeLock");
      saveThread = new SaveLocalVorgang(this, tv_Info, pb_Progress, btn_StopSave);
      // The timeout lets the lock expire on its own after ten minutes if it is never released.
      pmWl.acquire(10*60*1000L); // wake lock is released after 10 minutes at the latest
      saveThread.start();
      // saveRuns is not reset when the thread finishes by itself, so leaving the screen still goes
      // through the release and join in stopSaveThread.
      saveRuns = true;
    }
  }
  private void stopSaveThread()
  {
    // The join blocks the calling UI thread until the export thread has checked the interrupt flag
    // before its next row, or has ended.
    if ( saveRuns )
    {
      pmWl.release();
      saveRuns = false;
      saveThread.interrupt();
      try
      {
        saveThread.join();
      }
      catch (InterruptedException e)
      {
        mdbg.logException(e);
      }
    }
  }
  @Override
  public void onDestroy()
  {
    stopSaveThread();
    super.onDestroy();
  }
  // when buttons are pressed
  public void btnStopSave(@SuppressWarnings("unused") View aButton)
  {
    stopSaveThread();
    // and go back to main window
    finish();
  }
  // auxiliary dialogs
  static class StartSaveDlg extends YesNoDialog
  {
    private SaveLocalActivity saveAct;

    /**
     * The listener passed to bldDialog starts the export on yes. On no it closes the whole screen,
     * so nothing is written.
     */
    StartSaveDlg(SaveLocalActivity anAct, String aTxt)
    {
      saveAct = anAct;
      bldDialog(anAct, aTxt, (thisDlg, i) -> {
        switch (i)
        {
        case DialogInterface.BUTTON_POSITIVE:
          saveAct.runSaveNow();
          thisDlg.dismiss();
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          saveAct.finish();
          thisDlg.dismiss();
          break;
        }
      });
    }
  }
}
