/*
 * Shows the item always in the action bar when the flag is true, otherwise never.
 */
package se.sr.melodikrysset;

import android.view.MenuItem;

public class ZapCompatHC extends ZapCompat {
	@Override
	public void prepActionMenu(MenuItem mi, Boolean isActionButton) {
		mi.setShowAsAction(isActionButton ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
	}
}
