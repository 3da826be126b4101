/*
 * Builds and shows an alert dialog with a message and Ja/Nein buttons that share one click
 * listener, which tells the buttons apart by the which argument it receives.
 */
package de.ixsanix.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

abstract public class YesNoDialog {
	
	protected void bldDialog(Activity ctx, String cMsg, DialogInterface.OnClickListener handler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.create();
		builder.setMessage(cMsg);
		builder.setPositiveButton("Ja", handler);
		builder.setNegativeButton("Nein", handler);
		builder.show();
	}

}
