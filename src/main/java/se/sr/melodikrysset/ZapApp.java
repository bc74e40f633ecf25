/*
 * Application that, at process start, publishes itself as App.context and creates the shared
 * ZapCompat instance.
 */
package se.sr.melodikrysset;

import android.app.Application;

import se.sr.melodikrysset.app.App;

public class ZapApp extends Application {
    public static ZapCompat compat;

	@Override
	public void onCreate() {
		super.onCreate();

		App.context = this;
		compat = ZapCompat.getInstance();		
	}

}
