/*
 * Static helpers: digit extraction from size texts, a sortable timestamp, flattening ContentValues
 * into key/value pairs, and the version header line that starts each export file.
 */
package de.ixsanix.mobigo4;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.ixsanix.classes.mdbg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

class Funcs
{
// extract size value from string
  static int cGroe2iGroe(String cS)
  {
    int iTmp = 0;
    String cDigs = "0123456789";
    String cChr;
    String cNumS = "";
    for ( int i=0; i<cS.length(); i++ )
    {
      cChr = cS.substring(i,i+1);
      if (cDigs.contains(cChr))
      {
        cNumS += cS.substring(i,i+1);
      }
    }
    if (cNumS.length() > 0 )
    {
      iTmp = Integer.parseInt(cNumS);
    }
    return iTmp;
  }
// current timestamp as string
  static String curTimeStamp()
  {
    // Eight date digits, a dash, then six time digits. Texts in this format sort the same way as
    // the times they hold, which keeps export file names in order.
    String cSDFormat = "yyyyMMdd-HHmmss";
    SimpleDateFormat sdf = new SimpleDateFormat(cSDFormat, Locale.GERMANY);
    Date now = new Date();
    return sdf.format(now);
  }
  // create ArrayList<String[]> from ContentValues
  static ArrayList<String[]> arrayFromStringContValues(ContentValues aContValues )
  {
    // The pairs come out in the order in which valueSet iterates. Each value is turned into text
    // with toString.
    ArrayList<String[]> res = new ArrayList<String[]>(); // array of string-pairs (key, value)

    for ( Map.Entry<String, Object> entry : aContValues.valueSet() )
    {
      res.add( new String[]{entry.getKey(), entry.getValue().toString()} );
    }
    return res;
  }
 // output infos about Application Version
  static String mdFileVersionLine(Activity anAct)
  {
    // "?" stays when the package lookup fails, so a header line is still returned.
    String curVersion = "?";
    try
    {
      PackageInfo pInfo = anAct.getPackageManager().getPackageInfo(anAct.getPackageName(), 0);
      curVersion = pInfo.versionName;
    }
    catch ( PackageManager.NameNotFoundException NE)
    {
      mdbg.logException(NE);
    }
    // The version is wrapped in the same {fs}…{fe} field markers that the export uses for its data
    // fields.
    return "{fs}**mobigo** <" + curVersion + "> [$EA31$FFFE$D004]{fe}";
  }
}
