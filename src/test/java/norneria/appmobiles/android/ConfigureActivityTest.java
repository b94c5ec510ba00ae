package norneria.appmobiles.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {

	private final Application application = RuntimeEnvironment.getApplication();

	private ConfigureActivity ouvrir(Intent intent) {
		return Robolectric.buildActivity(ConfigureActivity.class, intent).setup().get();
	}

	private Intent configurer(int id) {
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	}

	private void verifierLegende(ConfigureActivity activite, int... textes) {
		int[] vues = {R.id.signification_bleu, R.id.signification_vert, R.id.signification_jaune, R.id.signification_orange,
				R.id.signification_rouge, R.id.signification_violet, R.id.signification_gris};
		for (int i = 0; i < vues.length; i++) {
			assertEquals(application.getString(textes[i]), ((TextView) activite.findViewById(vues[i])).getText().toString());
		}
	}

	// J1
	@Test
	public void legendeEnFrancaisPuisEnAnglais() {
		verifierLegende(ouvrir(configurer(1)), R.string.vigilancebleu, R.string.vigilancevert, R.string.vigilancejaune,
				R.string.vigilanceorange, R.string.vigilancerouge, R.string.vigilanceviolet, R.string.vigilancegris);

		PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("ChoixLangue", true).commit();
		verifierLegende(ouvrir(configurer(1)), R.string.vigilancebleu_en, R.string.vigilancevert_en, R.string.vigilancejaune_en,
				R.string.vigilanceorange_en, R.string.vigilancerouge_en, R.string.vigilanceviolet_en, R.string.vigilancegris_en);
	}

	// J2
	@Test
	public void menuEtBoutonOptionsOuvrentLesReglages() {
		ConfigureActivity activite = ouvrir(configurer(1));
		ShadowActivity ombre = shadowOf(activite);

		ombre.clickMenuItem(R.id.menuoptions);
		ShadowActivity.IntentForResult demande = ombre.getNextStartedActivityForResult();
		assertEquals(WidgetPreferenceActivity.class.getName(), demande.intent.getComponent().getClassName());
		assertEquals(1, demande.requestCode);

		ViewGroup ecran = (ViewGroup) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
		ecran.getChildAt(ecran.getChildCount() - 1).performClick();
		demande = ombre.getNextStartedActivityForResult();
		assertEquals(WidgetPreferenceActivity.class.getName(), demande.intent.getComponent().getClassName());

		WidgetPreferenceActivity reglages = Robolectric.buildActivity(WidgetPreferenceActivity.class, demande.intent).setup().get();
		assertEquals(7, reglages.getPreferenceScreen().getPreferenceCount());
		for (String cle : new String[] {"enable971", "enable97133", "enable97150", "enable972", "enable973", "enable974"}) {
			assertTrue(((CheckBoxPreference) reglages.findPreference(cle)).isChecked());
		}
		CheckBoxPreference langue = (CheckBoxPreference) reglages.findPreference("ChoixLangue");
		assertFalse(langue.isChecked());
		langue.setChecked(true);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(application).getBoolean("ChoixLangue", false));
	}
}
