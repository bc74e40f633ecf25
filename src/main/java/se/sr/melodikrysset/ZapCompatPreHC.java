/*
 * Leaves every menu item unchanged, whatever flag is passed.
 */
package se.sr.melodikrysset;

import android.view.MenuItem;

public class ZapCompatPreHC extends ZapCompat {
	@Override
	public void prepActionMenu(MenuItem mi, Boolean isActionButton) {
	}
}
