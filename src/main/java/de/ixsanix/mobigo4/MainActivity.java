package de.ixsanix.mobigo4;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import de.ixsanix.classes.mdbg;

import java.util.ArrayList;

/**
 * Start screen: asks for runtime permissions, makes sure the database exists at the current
 * version, and shows the app version.
 */
public class MainActivity extends Activity
{
  protected boolean updRuns = false;
  protected int syncStartCount = 0;
  // on activity creation
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    TextView tv = findViewById(R.id.tvInfo);
    // The layout text is kept so the version can be appended; the cast needs it to be a plain
    // String.
    String tvTxt = (String) tv.getText();
    tv.setText("Bitte warten...");
    // Set before the steps below, which may log exceptions through mdbg.
    mdbg.setLogFile(this);
 // missing permissions are asked for in one request: a second request while one is open is dropped
    ArrayList<String> missingPerms = new ArrayList<>();
 // check that we are allowed to write to external storage
    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      missingPerms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
// check that we are allowed to use PowerManager.WakeLock
    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WAKE_LOCK)
        != PackageManager.PERMISSION_GRANTED)
    {
      missingPerms.add(Manifest.permission.WAKE_LOCK);
    }
// check that we are allowed to establish internet connections
    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.INTERNET)
        != PackageManager.PERMISSION_GRANTED)
    {
      missingPerms.add(Manifest.permission.INTERNET);
    }
// check that we are allowed to check network state
    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_NETWORK_STATE)
        != PackageManager.PERMISSION_GRANTED)
    {
      missingPerms.add(Manifest.permission.ACCESS_NETWORK_STATE);
    }
 // check that we are allowed to read phone state
    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE)
        != PackageManager.PERMISSION_GRANTED)
    {
      missingPerms.add(Manifest.permission.READ_PHONE_STATE);
    }
    if (!missingPerms.isEmpty())
    {
      ActivityCompat.requestPermissions(MainActivity.this, missingPerms.toArray(new String[0]),1);
    }
// check db availability, creation, update
    if (!updRuns)
    {
      updRuns = true;
      DbUpdate ddbu = new DbUpdate(this);
      ddbu.start();
      try
      {
        ddbu.join();
      }
      catch (InterruptedException IE)
      {
        mdbg.logException(IE);
      }
      // Reset even when the join was interrupted.
      updRuns = false;
    }
    String curVersion = "?";
    try
    {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      curVersion = pInfo.versionName;
    }
    catch (PackageManager.NameNotFoundException NE)
    {
      mdbg.logException(NE);
    }
    tvTxt += " (V" + curVersion + ")" ;
    tv.setText(tvTxt);
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }
// when buttons are pressed
  public void btnBstVerw(@SuppressWarnings("unused") View aButton)
  {
    Intent inBV = new Intent(this, BstUebActivity.class);
    startActivity(inBV);
  }
  public void btnSync(@SuppressWarnings("unused") View aButton)
  {
    syncStartCount++;
    // After the increment the count is at least 1, so every press opens SyncActivity and resets
    // the counter.
    if ( syncStartCount > 0 )
    {
      Intent inSV = new Intent(this, SyncActivity.class);
      startActivity(inSV);
      syncStartCount = 0;
    }
  }
  public void btnSaveLocal(@SuppressWarnings("unused") View aButton)
  {
      Intent inSLV = new Intent(this, SaveLocalActivity.class);
      startActivity(inSLV);
  }
  public void btnComCfg(@SuppressWarnings("unused") View aButton)
  {
    Intent inCC = new Intent(this, ComCfgActivity.class);
    startActivity(inCC);
  }
  // auxiliary threads
  // check databases at startup
  static class DbUpdate extends Thread
  {
    Activity ActObj;

    DbUpdate(Activity AnAct)
    {
      ActObj = AnAct;
    }
    @Override public void run()
    {
      SQLiteDatabase db;
      Log.d("mdbg", "Db check for creation/updating...");
      GomDbHelper gdb = new GomDbHelper(ActObj);
      db= gdb.getWritableDatabase();
      Log.d("mdbg", "Db version is " + db.getVersion());
      db.close();
      gdb.close();
      Log.d("mdbg", "Db check finished!");
    }
  }
}
