/*
 * Robolectric tests of the widget provider. Placing a widget through the shadow AppWidgetManager
 * draws it, wires its settings and refresh buttons, and schedules a single repeating alarm aimed
 * at UpdateWidgetService. Disabling the provider cancels that alarm. The checks read Robolectric's
 * records of started activities, started services and scheduled alarms.
 */
package norneria.appmobiles.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NorneriaVigilanceCycloniqueWidgetTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(application);
	private final AlarmManager alarmes = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);

	@Test
	public void miseAJourSansDepartementActif() {
		// All six departments are switched off in one commit before the widget exists.
		SharedPreferences.Editor reglages = PreferenceManager.getDefaultSharedPreferences(application).edit();
		for (String departement : new String[] {"971", "97133", "97150", "972", "973", "974"}) {
			reglages.putBoolean("enable" + departement, false);
		}
		reglages.commit();
		int id = shadowOf(widgets).createWidget(NorneriaVigilanceCycloniqueWidget.class, R.layout.widget_1_dep);

		View widget = shadowOf(widgets).getViewFor(id);
		// Even with every department off, the drawn view still holds carte6.
		assertNotNull(widget.findViewById(R.id.carte6));
		widget.findViewById(R.id.buttonParams).performClick();
		assertEquals(ConfigureActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
		// The refresh button must start the service for this widget id only.
		widget.findViewById(R.id.buttonMajauto).performClick();
		Intent service = shadowOf(application).getNextStartedService();
		assertEquals(UpdateWidgetService.class.getName(), service.getComponent().getClassName());
		assertArrayEquals(new int[] {id}, service.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

		List<ScheduledAlarm> alarme = shadowOf(alarmes).getScheduledAlarms();
		// Exactly one alarm, repeating every Constants.SERVICE_REPEAT_TIME ms and pointing at the
		// service.
		assertEquals(1, alarme.size());
		assertEquals(Constants.SERVICE_REPEAT_TIME, alarme.get(0).getIntervalMs());
		assertEquals(UpdateWidgetService.class.getName(), shadowOf(alarme.get(0).operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void dernierWidgetRetireAnnuleLAlarme() {
		shadowOf(widgets).createWidget(NorneriaVigilanceCycloniqueWidget.class, R.layout.widget_6_dep);
		assertEquals(1, shadowOf(alarmes).getScheduledAlarms().size());

		// ACTION_APPWIDGET_DISABLED is delivered straight to onReceive, as the system does when
		// the last widget is removed.
		new NorneriaVigilanceCycloniqueWidget().onReceive(application, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertTrue(shadowOf(alarmes).getScheduledAlarms().isEmpty());
	}
}
