package norneria.appmobiles.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Ecran des réglages : départements suivis et langue, enregistrés dans les préférences par défaut
 * que lisent ConfigureActivity, le widget et le service.
 */
public class WidgetPreferenceActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
