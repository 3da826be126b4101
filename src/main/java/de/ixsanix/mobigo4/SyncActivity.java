/*
 * Asks the user whether to start synchronisation, then runs it on a background SyncVorgang thread
 * while holding a partial wake lock. Confirming calls runSyncNow, declining closes the screen. The
 * syncRuns flag makes sure start and stop each happen once. Stopping, from the stop button or from
 * onDestroy, releases the lock, interrupts the thread and waits for it to end.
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

public class SyncActivity extends Activity
{
  protected SyncVorgang syncThread;
  /**
   * True from a start in runSyncNow until stopSyncThread, so the thread is never started twice and
   * the wake lock is released only while it is held.
   */
  protected boolean syncRuns = false;
  protected PowerManager.WakeLock pmWl;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A fixed orientation keeps rotation from recreating the activity, which would run onDestroy
    // and stop a running sync.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    setContentView(R.layout.sync_view);

    if (!syncRuns) new StartSyncDlg(this, "Synchornisation starten?");
  }


  protected void runSyncNow()
  {
    if (syncRuns) return;
    mdbg.dbugTxSync("runSyncNow");
    TextView tvInfo = findViewById(R.id.tvInfo);
    ProgressBar pbProgress = findViewById(R.id.pbProgress);
    Button btnStop = findViewById(R.id.btnStopSync);
    PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);

    pmWl = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mobigo:SyncWakeLock");
    syncThread = new SyncVorgang(this, tvInfo, pbProgress, btnStop);
    // The lock lapses by itself after 600,000 ms (10 minutes) if the sync is never stopped; it
    // keeps the CPU running while the screen is off.
    pmWl.acquire(10 * 60 * 1000L /*10 minutes*/);
    syncThread.start();
    syncRuns = true;
  }


  @Override
  public void onDestroy()
  {
    stopSyncThread();
    super.onDestroy();
  }


  /**
   * Stop-button handler: it waits for the sync thread to end, then closes the screen.
   */
  public void btnStopSync(View v)
  {
    stopSyncThread();
    finish();
  }


  private void stopSyncThread()
  {
    if (!syncRuns) return;
    pmWl.release();
    syncRuns = false;
    syncThread.interrupt();
    // join blocks the calling thread until SyncVorgang has finished after the interrupt.
    try { syncThread.join(); }
    catch (InterruptedException e) { mdbg.logException(e); }
  }


  /**
   * Yes starts the sync and no closes the activity; any other button leaves the dialog open.
   */
  static class StartSyncDlg extends YesNoDialog
  {
    private SyncActivity syncAct;

    StartSyncDlg(SyncActivity callerAct, String msg)
    {
      syncAct = callerAct;

      bldDialog(callerAct, msg,
        (DialogInterface dlg, int btnType) -> {
          switch(btnType)
          {
          case DialogInterface.BUTTON_POSITIVE:
            syncAct.runSyncNow();
            dlg.dismiss();
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            syncAct.finish();
            dlg.dismiss();
            break;
          }
        });
    }
  }
}
