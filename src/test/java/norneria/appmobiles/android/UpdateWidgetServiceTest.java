/*
 * Integration tests for UpdateWidgetService against a map server run as a separate Java process on
 * a free local port. The JVM's http.proxyHost and http.proxyPort send every HTTP request there.
 * Each test places widgets, takes the service intent from the refresh button, starts the service,
 * runs the queued AsyncTask downloads and then the main looper. It then checks the drawn images,
 * the stored level codes and the notifications. Before each test the service's static last-update
 * time is reset to zero by reflection; tests that need a recent update set it themselves.
 */
package norneria.appmobiles.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UpdateWidgetServiceTest {

	/**
	 * Static because the server process serves the whole class and is destroyed once, after the
	 * last test.
	 */
	private static Process cartes;

	private final Application application = RuntimeEnvironment.getApplication();
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(application);
	private final NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
	private final PausedExecutorService telechargements = new PausedExecutorService();

	// Le bouchon des serveurs de cartes, dans sa propre JVM, joint par le proxy standard
	@BeforeClass
	public static void demarrerLesCartes() throws Exception {
		int port;
		// Binding port 0 picks a free port, which is released at once so the child process can
		// bind it.
		try (ServerSocket libre = new ServerSocket(0)) {
			port = libre.getLocalPort();
		}
		// The server file is launched in the JDK's single-file source mode, with a path relative
		// to the working directory. Its arguments are the port, then department=level pairs that
		// decide what each map shows.
		cartes = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CartesVigilance.java", "" + port,
				"971=j", "972=g", "973=v", "97133=r", "97150=p", "974=o").inheritIO().start();
		// Polls the port every 100 ms and rethrows the last IOException after 302 failed tries,
		// about 30 seconds.
		for (int essai = 0; ; essai++) {
			try (Socket essaiConnexion = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException pasEncore) {
				if (essai > 300) throw pasEncore;
				Thread.sleep(100);
			}
		}
		// Set only once the server answers, so that later HTTP connections in this JVM go through
		// it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	@AfterClass
	public static void arreterLesCartes() {
		cartes.destroy();
	}

	/**
	 * Writes the private static long heureMajPrecedente of UpdateWidgetService. The null target
	 * works because the field is static, and renaming the field makes every test fail with
	 * NoSuchFieldException.
	 */
	private static void derniereMiseAJour(long heure) throws Exception {
		Field champ = UpdateWidgetService.class.getDeclaredField("heureMajPrecedente");
		champ.setAccessible(true);
		champ.setLong(null, heure);
	}

	@Before
	public void nouveauProcessus() throws Exception {
		// Zero puts the last update far in the past, so the next start downloads.
		derniereMiseAJour(0);
		ShadowPausedAsyncTask.overrideExecutor(telechargements);
	}

	// Place deux widgets et rend l'intent que porte le bouton de mise à jour du dernier
	private Intent boutonMiseAJour() {
		// Two widgets exist, but only the second one's refresh button is pressed. The ids in its
		// intent decide which widgets verifierImages checks.
		shadowOf(widgets).createWidget(NorneriaVigilanceCycloniqueWidget.class, R.layout.widget_6_dep);
		int id = shadowOf(widgets).createWidget(NorneriaVigilanceCycloniqueWidget.class, R.layout.widget_6_dep);
		shadowOf(widgets).getViewFor(id).findViewById(R.id.buttonMajauto).performClick();
		return shadowOf(application).getNextStartedService();
	}

	// Démarre le service ; rend le nombre de téléchargements lancés
	private int demarrer(Intent intent) {
		Robolectric.buildService(UpdateWidgetService.class, intent).create().startCommand(0, 1);
		// runAll returns the number of queued tasks it ran, here the number of downloads the
		// service started.
		int lances = telechargements.runAll();
		// Idling delivers the results that the downloads posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		return lances;
	}

	/**
	 * For each widget in the intent, the first images.length maps must show the given drawables in
	 * order, and the rest must be absent. With five images, carte6 must be null.
	 */
	private void verifierImages(Intent intent, int... images) {
		for (int id : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
			View widget = shadowOf(widgets).getViewFor(id);
			int[] cartesVues = {R.id.carte1, R.id.carte2, R.id.carte3, R.id.carte4, R.id.carte5, R.id.carte6};
			for (int i = 0; i < cartesVues.length; i++) {
				ImageView carte = widget.findViewById(cartesVues[i]);
				if (i < images.length) {
					assertEquals(images[i], shadowOf(carte.getDrawable()).getCreatedFromResId());
				} else {
					assertNull(carte);
				}
			}
		}
	}

	private String texte(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void telechargeLesCartesEtMontreChaqueNiveau() {
		Intent intent = boutonMiseAJour();
		// One download task covers all the maps.
		assertEquals(1, demarrer(intent));

		verifierImages(intent, R.drawable.madag, R.drawable.sbartr, R.drawable.gwadaj, R.drawable.smartp, R.drawable.guyv, R.drawable.reuo);
		SharedPreferences reglages = PreferenceManager.getDefaultSharedPreferences(application);
		// Guyane keeps two codes (top and down) and Réunion two (no and se). Each must equal the
		// level given to the server for that department.
		String[][] couleurs = {{"Color971", "j"}, {"Color972", "g"}, {"Color97133", "r"}, {"Color97150", "p"},
				{"Color973_top", "v"}, {"Color973_down", "v"}, {"Color974_no", "o"}, {"Color974_se", "o"}};
		for (String[] couleur : couleurs) {
			assertEquals(couleur[1], reglages.getString(couleur[0], null));
		}
		List<Notification> postees = shadowOf(notifications).getAllNotifications();
		assertEquals(1, postees.size());
		assertEquals("Vigilance cyclonique", postees.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void entreUneEtDeuxHeuresReprendLesCartesGardees() throws Exception {
		Intent intent = boutonMiseAJour();
		demarrer(intent);
		notifications.cancelAll();
		// Ninety minutes after the last update, the service starts no download and redraws from
		// the stored codes.
		derniereMiseAJour(new Date().getTime() - 90 * 60 * 1000);
		PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("enable97133", false).commit();

		assertEquals(0, demarrer(intent));
		// With 97133 off its map disappears and the others move up one place, leaving five images.
		verifierImages(intent, R.drawable.madag, R.drawable.gwadaj, R.drawable.smartp, R.drawable.guyv, R.drawable.reuo);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void sansReseauPrevientEtLaisseLeWidget() {
		Intent intent = boutonMiseAJour();
		// A null active network makes the service post a notice and start no download.
		shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		assertEquals(0, demarrer(intent));
		List<Notification> postees = shadowOf(notifications).getAllNotifications();
		assertEquals(1, postees.size());
		assertEquals("Vigilance cyclonique / Pas de connexion internet", texte(postees.get(0)));
		ImageView carte = shadowOf(widgets).getViewFor(intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]).findViewById(R.id.carte1);
		// carte1 still has no image, so the service did not redraw the widget.
		assertNull(carte.getDrawable());
	}

	// Une carte manquée n'est ni lue ni remplacée par l'ancienne : le widget reste tel quel, sans notification
	@Test
	public void cartesInjoignablesLaissentLeWidgetSansNotification() throws Exception {
		Intent intent = boutonMiseAJour();
		demarrer(intent);
		notifications.cancelAll();
		String port = System.getProperty("http.proxyPort");
		// A port bound then closed refuses connections, so the download runs but fails.
		try (ServerSocket ferme = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + ferme.getLocalPort());
		}
		try {
			assertEquals(1, demarrer(intent));
		} finally {
			// Restored in finally so that later tests reach the map server again.
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		// The maps from the first run are still shown.
		verifierImages(intent, R.drawable.madag, R.drawable.sbartr, R.drawable.gwadaj, R.drawable.smartp, R.drawable.guyv, R.drawable.reuo);
	}

	// Redémarré par le système sans intent : tous les widgets du fournisseur sont redessinés
	@Test
	public void redemarreSansIntentRedessineTousLesWidgets() {
		Intent intent = boutonMiseAJour();
		// buildService always supplies an intent, so onStartCommand is called directly with null,
		// as after a restart by the system.
		Robolectric.buildService(UpdateWidgetService.class).create().get().onStartCommand(null, 0, 1);
		telechargements.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		verifierImages(intent, R.drawable.madag, R.drawable.sbartr, R.drawable.gwadaj, R.drawable.smartp, R.drawable.guyv, R.drawable.reuo);
	}
}
