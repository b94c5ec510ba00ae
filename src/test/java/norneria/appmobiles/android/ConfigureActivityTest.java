/*
 * Robolectric tests for ConfigureActivity, each opening it with an ACTION_APPWIDGET_CONFIGURE
 * intent that carries a widget id. They check the language of the colour legend, that both the
 * menu and the on-screen button open WidgetPreferenceActivity, and what result and widget drawing
 * follow a back press, the quit item or a return from the settings. Widgets are created through
 * the shadow AppWidgetManager so that getViewFor exposes the RemoteViews actually applied.
 * Preferences are written with commit before the step that reads them.
 */
package norneria.appmobiles.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {

	/**
	 * The Robolectric application, whose default shared preferences are the ones the activity, the
	 * widget and the settings screen read.
	 */
	private final Application application = RuntimeEnvironment.getApplication();

	/**
	 * Its shadow creates widgets and returns the view last applied to each id.
	 */
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(application);

	/**
	 * Switches each named department off under the key "enable" + code, the scheme the settings
	 * screen uses (for example enable97133). Departments not named keep their default, which the
	 * settings test shows is checked.
	 */
	private void desactiver(String... departements) {
		for (String departement : departements) {
			PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("enable" + departement, false).commit();
		}
	}

	/**
	 * setup() runs create, start, resume and visible, so the layout and the options menu exist
	 * before any assertion.
	 */
	private ConfigureActivity ouvrir(Intent intent) {
		return Robolectric.buildActivity(ConfigureActivity.class, intent).setup().get();
	}

	/**
	 * Builds the intent the launcher sends to configure widget id.
	 */
	private Intent configurer(int id) {
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	}

	/**
	 * Compares the seven legend TextViews, in a fixed order, with the given string resources.
	 * textes needs at least seven ids, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private void verifierLegende(ConfigureActivity activite, int... textes) {
		int[] vues = {R.id.signification_bleu, R.id.signification_vert, R.id.signification_jaune, R.id.signification_orange,
				R.id.signification_rouge, R.id.signification_violet, R.id.signification_gris};
		for (int i = 0; i < vues.length; i++) {
			assertEquals(application.getString(textes[i]), ((TextView) activite.findViewById(vues[i])).getText().toString());
		}
	}

	@Test
	public void legendeEnFrancaisPuisEnAnglais() {
		// No ChoixLangue value has been stored yet, so the activity shows the plain strings.
		verifierLegende(ouvrir(configurer(1)), R.string.vigilancebleu, R.string.vigilancevert, R.string.vigilancejaune,
				R.string.vigilanceorange, R.string.vigilancerouge, R.string.vigilanceviolet, R.string.vigilancegris);

		// ChoixLangue=true selects the _en strings. A new activity is built so that the value is
		// read at creation.
		PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("ChoixLangue", true).commit();
		verifierLegende(ouvrir(configurer(1)), R.string.vigilancebleu_en, R.string.vigilancevert_en, R.string.vigilancejaune_en,
				R.string.vigilanceorange_en, R.string.vigilancerouge_en, R.string.vigilanceviolet_en, R.string.vigilancegris_en);
	}

	@Test
	public void menuEtBoutonOptionsOuvrentLesReglages() {
		ConfigureActivity activite = ouvrir(configurer(1));
		ShadowActivity ombre = shadowOf(activite);

		// The menu item must start the settings for a result with request code 1.
		ombre.clickMenuItem(R.id.menuoptions);
		ShadowActivity.IntentForResult demande = ombre.getNextStartedActivityForResult();
		assertEquals(WidgetPreferenceActivity.class.getName(), demande.intent.getComponent().getClassName());
		assertEquals(1, demande.requestCode);

		// The options button is taken as the last child of the root layout under
		// android.R.id.content, so moving it in the layout breaks this lookup.
		ViewGroup ecran = (ViewGroup) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
		ecran.getChildAt(ecran.getChildCount() - 1).performClick();
		demande = ombre.getNextStartedActivityForResult();
		assertEquals(WidgetPreferenceActivity.class.getName(), demande.intent.getComponent().getClassName());

		WidgetPreferenceActivity reglages = Robolectric.buildActivity(WidgetPreferenceActivity.class, demande.intent).setup().get();
		// Seven preferences: the six department checkboxes plus the language box.
		assertEquals(7, reglages.getPreferenceScreen().getPreferenceCount());
		for (String cle : new String[] {"enable971", "enable97133", "enable97150", "enable972", "enable973", "enable974"}) {
			assertTrue(((CheckBoxPreference) reglages.findPreference(cle)).isChecked());
		}
		CheckBoxPreference langue = (CheckBoxPreference) reglages.findPreference("ChoixLangue");
		assertFalse(langue.isChecked());
		// setChecked writes straight to the default preferences, with no save step, as the next
		// assertion shows.
		langue.setChecked(true);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(application).getBoolean("ChoixLangue", false));
	}

	// Note le gabarit de chaque mise à jour envoyée au widget
	@Implements(AppWidgetManager.class)
	public static class GabaritsEnvoyes extends ShadowAppWidgetManager {
		/**
		 * Static so the shadow and the test share it. It is cleared just before the measured step,
		 * since creating the widget and opening the activity also send updates.
		 */
		static final List<Integer> gabarits = new ArrayList<>();

		@Implementation
		@Override
		protected void updateAppWidget(int id, RemoteViews vues) {
			// Records the layout, then delegates, so getViewFor still sees the applied view.
			gabarits.add(vues.getLayoutId());
			super.updateAppWidget(id, vues);
		}
	}

	@Test
	@Config(shadows = GabaritsEnvoyes.class)
	public void retourDesReglagesRedessineLeWidget() {
		// Placed with the six-department layout, so any change of layout comes from the redraw.
		int id = shadowOf(widgets).createWidget(NorneriaVigilanceCycloniqueWidget.class, R.layout.widget_6_dep);
		ConfigureActivity activite = ouvrir(configurer(id));
		shadowOf(activite).clickMenuItem(R.id.menuoptions);
		// The settings intent is kept so that receiveResult can match it to the pending request.
		Intent demande = shadowOf(activite).getNextStartedActivity();

		// With three of six departments off, only 972, 973 and 974 stay on, so the redraw must use
		// widget_3_dep.
		desactiver("971", "97133", "97150");
		PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("ChoixLangue", true).commit();
		GabaritsEnvoyes.gabarits.clear();
		shadowOf(activite).receiveResult(demande, Activity.RESULT_OK, null);
		// The quit item must redraw the widget and set the configuration result before closing.
		shadowOf(activite).clickMenuItem(R.id.menuquitter);
		for (int gabarit : GabaritsEnvoyes.gabarits) {
			assertEquals(R.layout.widget_3_dep, gabarit);
		}

		View widget = shadowOf(widgets).getViewFor(id);
		// carte3 present and carte4 absent confirm that the three-map layout was applied.
		assertNotNull(widget.findViewById(R.id.carte3));
		assertNull(widget.findViewById(R.id.carte4));
		assertEquals(Activity.RESULT_OK, shadowOf(activite).getResultCode());
		assertEquals(id, shadowOf(activite).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// The legend switches to English on return from the settings without rebuilding the
		// activity.
		verifierLegende(activite, R.string.vigilancebleu_en, R.string.vigilancevert_en, R.string.vigilancejaune_en,
				R.string.vigilanceorange_en, R.string.vigilancerouge_en, R.string.vigilanceviolet_en, R.string.vigilancegris_en);
	}

	/**
	 * Clicking a map fires its pending intent. The next activity started on the application must
	 * be an ACTION_VIEW on url.
	 */
	private void verifierLien(View widget, int carte, String url) {
		widget.findViewById(carte).performClick();
		Intent lien = shadowOf(application).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, lien.getAction());
		assertEquals(url, lien.getDataString());
	}

	@Test
	public void retourFermeEtDessineLeWidgetAvecSesLiens() {
		// Only 972 and 974 stay on, so two maps are drawn, carte1 linking to Martinique and carte2
		// to Réunion.
		desactiver("971", "97133", "97150", "973");
		int id = shadowOf(widgets).createWidget(NorneriaVigilanceCycloniqueWidget.class, R.layout.widget_6_dep);
		ConfigureActivity activite = ouvrir(configurer(id));
		activite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(activite.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activite).getResultCode());
		assertEquals(id, shadowOf(activite).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		View widget = shadowOf(widgets).getViewFor(id);
		assertNotNull(widget.findViewById(R.id.carte2));
		assertNull(widget.findViewById(R.id.carte3));
		verifierLien(widget, R.id.carte1, Constants.martinique_url);
		verifierLien(widget, R.id.carte2, Constants.reunion_url);
	}

	@Test
	public void retourSansWidgetFermeSeulement() {
		// Without the widget id extra, the back press closes with RESULT_CANCELED and sets no
		// result intent.
		ConfigureActivity activite = ouvrir(new Intent());
		activite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activite.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activite).getResultCode());
		assertNull(shadowOf(activite).getResultIntent());
	}
}
