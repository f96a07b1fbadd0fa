package uk.ac.obdarix.core.mobile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the server settings (address, port and path) that Utils and the list fragment read from
 * the default SharedPreferences.
 */
public class MainPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_preferences);
	}
}
