/*
 * Chooses once per process, by platform level, the helper that prepares menu items: below
 * Honeycomb a no-op, otherwise one that sets action-bar visibility.
 */
package se.sr.melodikrysset;

import android.os.Build;
import android.view.MenuItem;

public abstract class ZapCompat {
    public abstract void prepActionMenu(MenuItem mi, Boolean isActionButton);
    /**
     * The one-argument form shows the item as an action.
     */
    public void prepActionMenu(MenuItem mi) {prepActionMenu(mi, true); }

    private static ZapCompat sInstance;
    public static ZapCompat getInstance()  {
		if (sInstance == null) {
			String className = (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) 
							 ? "se.sr.melodikrysset.ZapCompatPreHC" 
							 : "se.sr.melodikrysset.ZapCompatHC";
			try {
				sInstance = Class.forName(className)
								 .asSubclass(ZapCompat.class)
								 .newInstance();
			}
			catch (Exception e) {
				// Any load or instantiation failure becomes an unchecked IllegalStateException.
				throw new IllegalStateException(e);
			}
        }
		return sInstance;
    }
}
