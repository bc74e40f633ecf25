package se.sr.melodikrysset;

import android.view.MenuItem;

public class ZapCompatHC extends ZapCompat {
	@Override
	public void prepActionMenu(MenuItem mi, Boolean isActionButton) {
		// isActionButton is ignored; every item always shows in the action bar.
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
}
