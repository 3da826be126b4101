/*
 * Starts the app through its launcher intent and checks what the first start leaves behind. That
 * is the gom.db database at version 10 with its seven tables, the version in the info text, a
 * debug log file in the common folder and a single permission request. The test then clicks each
 * of the four menu buttons, checks which screen is started and builds that screen from the started
 * intent.
 */
package de.ixsanix.mobigo4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import de.ixsanix.classes.mdfuncs;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  @Test
  public void startCreatesDbLogAndOpensEachScreen()
  {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("de.ixsanix.mobigo4");
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    MainActivity act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    File dbFile = act.getDatabasePath("gom.db");
    assertTrue(dbFile.exists());
    SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    assertEquals(10, db.getVersion());
    // All seven named tables must exist, since a missing one lowers the count below 7.
    Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name in "
        + "('argat','arqtx','artik','quart','bestand','worklog','config')", null);
    assertEquals(7, c.getCount());
    c.close();
    db.close();

    assertTrue(((TextView) act.findViewById(R.id.tvInfo)).getText().toString().endsWith("(V4.0.1)"));
    assertTrue(new File(mdfuncs.getCommonGomFolder(act), "mobigo_rt-debug.TXT").exists());
    // one request for all missing permissions: a second one while the first is open gets dropped
    List<String> asked = Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions);
    assertTrue(asked.toString(), asked.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) && asked.contains(Manifest.permission.READ_PHONE_STATE));

    // buttons[i] must start screens[i], so the two arrays are kept in the same order.
    int[] buttons = { R.id.btnBstVerw, R.id.btnSync, R.id.btnSaveLocal, R.id.btnComCfg };
    @SuppressWarnings("unchecked")
    Class<? extends Activity>[] screens = new Class[] { BstUebActivity.class, SyncActivity.class, SaveLocalActivity.class, ComCfgActivity.class };
    for (int i = 0; i < buttons.length; i++)
    {
      act.findViewById(buttons[i]).performClick();
      Intent next = shadowOf(act).getNextStartedActivity();
      assertEquals(screens[i].getName(), next.getComponent().getClassName());
      // setup runs the screen through create, start and resume, so a failure in any of these fails
      // the test.
      Robolectric.buildActivity(screens[i], next).setup();
    }
  }
}
