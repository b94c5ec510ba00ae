/*
 * Plays the launcher and the system end to end. It places a widget, opens its configuration screen
 * and prints the legend, then presses back. It then fires the scheduled alarm and starts
 * UpdateWidgetService from the intent that alarm sent. After running the queued downloads and the
 * main-looper work, it prints each drawn map with its drawable name and link, and each posted
 * notification. Nothing is asserted; the output is meant for reading. The map downloads need
 * servers that answer at run time.
 */
package norneria.appmobiles.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Joue le rôle du lanceur et d'Android pour démarrer le widget tel que l'utilisateur le rencontre.
 * N'est pas un test : mvn -B test -Dtest=Lanceur -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 */
@RunWith(RobolectricTestRunner.class)
public class Lanceur {

	@Test
	public void lancer() {
		Application application = RuntimeEnvironment.getApplication();
		AppWidgetManager widgets = AppWidgetManager.getInstance(application);
		// AsyncTask work is queued on this paused executor and runs only at runAll, so the
		// downloads happen after the service has started.
		PausedExecutorService telechargements = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(telechargements);

		// Le lanceur pose le widget et ouvre son écran de configuration
		int id = shadowOf(widgets).createWidget(NorneriaVigilanceCycloniqueWidget.class, R.layout.widget_6_dep);
		ConfigureActivity configuration = Robolectric.buildActivity(ConfigureActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		System.out.println("Légende :");
		int[] legende = {R.id.signification_bleu, R.id.signification_vert, R.id.signification_jaune, R.id.signification_orange,
				R.id.signification_rouge, R.id.signification_violet, R.id.signification_gris};
		for (int texte : legende) {
			System.out.println("  " + ((TextView) configuration.findViewById(texte)).getText());
		}
		// Back ends the configuration, which sets the result and draws the widget.
		configuration.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// Android : l'alarme échue démarre le service, qui télécharge les cartes
		ShadowAlarmManager alarmes = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
		// Firing the alarm sends its PendingIntent, which Robolectric records as a started service
		// instead of running it.
		alarmes.fireAlarm(alarmes.peekNextScheduledAlarm());
		// The recorded intent is handed to a built service. startCommand(0, 1) passes flags 0 and
		// start id 1.
		Robolectric.buildService(UpdateWidgetService.class, shadowOf(application).getNextStartedService()).create().startCommand(0, 1);
		telechargements.runAll();
		// Idling the main looper delivers the results posted back by the downloads, which redraw
		// the widget.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Widget " + id + " :");
		View widget = shadowOf(widgets).getViewFor(id);
		int[] cartes = {R.id.carte1, R.id.carte2, R.id.carte3, R.id.carte4, R.id.carte5, R.id.carte6};
		for (int carte : cartes) {
			ImageView vue = widget.findViewById(carte);
			// Views missing from the chosen layout, or left without an image, are skipped.
			if (vue != null && vue.getDrawable() != null) {
				// The click fires the map's link, read back as the next activity started on the
				// application.
				vue.performClick();
				System.out.println("  " + application.getResources().getResourceEntryName(carte) + " : "
						+ application.getResources().getResourceEntryName(shadowOf(vue.getDrawable()).getCreatedFromResId())
						+ " -> " + shadowOf(application).getNextStartedActivity().getDataString());
			}
		}
		System.out.println("Notifications :");
		// Prints the title and text of every notification posted so far.
		for (Notification notification : shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("  " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " : "
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
}
