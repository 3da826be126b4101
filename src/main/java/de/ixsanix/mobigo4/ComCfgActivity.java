/*
 * Shows the connection and export settings stored through CfgSave in an edit form, and writes them
 * back when the user saves. onCreate reads each "global.*" key into its view. btnSaveCfg writes
 * the same keys back from the views and closes the screen. btnGoBack closes the screen without
 * writing anything. The key strings in both methods have to match, or a saved value will not show
 * up the next time the screen opens.
 */
package de.ixsanix.mobigo4;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import de.ixsanix.classes.CfgSave;
import de.ixsanix.classes.mdfuncs;

public class ComCfgActivity extends Activity
{
  protected EditText edHostAdr;
  protected EditText edHostPort;
  protected CheckBox cbDirectFile;
  protected CheckBox cbHideQtBT;
  protected EditText edPrioCtrl;

  // on activity creation
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.com_config_view);
    edHostAdr = findViewById(R.id.edHostAdr);
    edHostPort = findViewById(R.id.edHostPort);
    cbDirectFile = findViewById(R.id.cbDirectFile);
    cbHideQtBT = findViewById(R.id.cbHideQtBt);
    edPrioCtrl = findViewById(R.id.edPrioCtrl);

    edHostPort.setText("");
    cbDirectFile.setChecked(false);
    cbHideQtBT.setChecked(false);
    // The port is stored as an int and shown as its decimal text, so the field and the stored
    // value convert back and forth through Integer.
    edHostAdr.setText(CfgSave.getCfgString(this, "global.HostURL"));
    String tmpS = Integer.toString(CfgSave.getCfgInt(this, "global.ComPort"));
    edHostPort.setText(tmpS);
    cbDirectFile.setChecked(CfgSave.getCfgBool(this, "global.syncToFile"));
    cbHideQtBT.setChecked(CfgSave.getCfgBool(this, "global.hideQtBt"));
    tmpS = mdfuncs.normC0to9orX(CfgSave.getCfgString(this, "global.ArtPrioCtrl"));
    edPrioCtrl.setText(tmpS);
  }
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
// when buttons are pressed
  public void btnGoBack(@SuppressWarnings("unused") View aButton)
  {
    finish();
  }
  public void btnSaveCfg(@SuppressWarnings("unused") View aButton)
  {
    CfgSave.putCfgString(this, "global.HostURL", edHostAdr.getText().toString());
    // The port field must hold a decimal int. Otherwise the saved port is kept and the other keys
    // are still written.
    try
    {
      CfgSave.putCfgInt(this, "global.ComPort",
          Integer.parseInt(edHostPort.getText().toString()));
    }
    catch (NumberFormatException e)
    {
      Toast.makeText(this, "Port ungültig!", Toast.LENGTH_LONG).show();
    }
    CfgSave.putCfgBool(this, "global.syncToFile", cbDirectFile.isChecked());
    CfgSave.putCfgBool(this, "global.hideQtBt", cbHideQtBT.isChecked());
    // The priority text is saved exactly as typed. mdfuncs.normC0to9orX runs only when the value
    // is loaded for display.
    CfgSave.putCfgString(this, "global.ArtPrioCtrl", edPrioCtrl.getText().toString());
    // The screen closes even when the port was rejected, so the toast appears while the activity
    // is finishing.
    finish();
  }
}
