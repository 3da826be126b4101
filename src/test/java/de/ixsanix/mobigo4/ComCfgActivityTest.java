/*
 * Tests that the connection settings screen stores the host, the port, both check boxes and the
 * priority value on save, and shows them on reopen. It also checks that the saved values stay
 * unchanged when the screen is left with back, and that the saved port stays when an empty one is
 * entered.
 */
package de.ixsanix.mobigo4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComCfgActivityTest
{
  @Test
  public void settingsAreSavedAndShownOnReopen()
  {
    ComCfgActivity cfg = Robolectric.setupActivity(ComCfgActivity.class);
    cfg.edHostAdr.setText("localhost");
    cfg.edHostPort.setText("4711");
    cfg.cbDirectFile.setChecked(true);
    cfg.cbHideQtBT.setChecked(true);
    // '7b' is saved as 7, as the reopened screen shows.
    cfg.edPrioCtrl.setText("7b");
    cfg.findViewById(R.id.btnSaveCfg).performClick();
    assertTrue(cfg.isFinishing());

    ComCfgActivity again = Robolectric.setupActivity(ComCfgActivity.class);
    assertEquals("localhost", again.edHostAdr.getText().toString());
    assertEquals("4711", again.edHostPort.getText().toString());
    assertTrue(again.cbDirectFile.isChecked());
    assertTrue(again.cbHideQtBT.isChecked());
    // Only the digits survive the save.
    assertEquals("7", again.edPrioCtrl.getText().toString());

    // btnGoBack closes without saving
    again.edHostAdr.setText("anderer");
    again.findViewById(R.id.btnGoBack).performClick();
    assertTrue(again.isFinishing());
    assertEquals("localhost", Robolectric.setupActivity(ComCfgActivity.class).edHostAdr.getText().toString());
  }

  @Test
  public void emptyPortKeepsSavedPortAndSavesTheRest()
  {
    ComCfgActivity cfg = Robolectric.setupActivity(ComCfgActivity.class);
    cfg.edHostPort.setText("4711");
    cfg.findViewById(R.id.btnSaveCfg).performClick();

    cfg = Robolectric.setupActivity(ComCfgActivity.class);
    // An empty port is refused with a toast, yet the screen still closes and the direct-file box
    // is saved, while the port stays 4711.
    cfg.edHostPort.setText("");
    cfg.cbDirectFile.setChecked(true);
    cfg.findViewById(R.id.btnSaveCfg).performClick();
    assertTrue(cfg.isFinishing());
    assertEquals("Port ungültig!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

    ComCfgActivity again = Robolectric.setupActivity(ComCfgActivity.class);
    assertEquals("4711", again.edHostPort.getText().toString());
    assertTrue(again.cbDirectFile.isChecked());
  }
}
