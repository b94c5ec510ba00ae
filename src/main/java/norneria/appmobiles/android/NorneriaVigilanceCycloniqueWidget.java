/*
 * Home-screen widget provider that shows one map per enabled department, up to six, and keeps an
 * update service scheduled. On each update it reads the enable flags from the default preferences.
 * It numbers the enabled departments in index order, which picks both the layout and each
 * department's map view. It then binds clicks: the settings button opens ConfigureActivity, the
 * auto-update button starts UpdateWidgetService, and each enabled map opens its URL. One service
 * PendingIntent serves the button and both alarms, and onDisabled cancels it when the last widget
 * is removed.
 */
package norneria.appmobiles.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.Calendar;

public class NorneriaVigilanceCycloniqueWidget extends AppWidgetProvider { 
	
	/**
	 * Default shared preferences, assigned in onUpdate before initCarteId reads the enable flags
	 * from it.
	 */
	protected SharedPreferences settings; 
	protected SharedPreferences.Editor prefEditor;
	public static final String PREFS = "Preferences";
	/**
	 * Service PendingIntent shared by the auto-update button and both alarms; only built when this
	 * provider instance has none yet.
	 */
	private PendingIntent service = null;
	/**
	 * Count of enabled departments, recomputed by initCarteId, from 0 to 6.
	 */
	private int nombreDeDepartements;
	private final int nombreDeDepartementsMax = 6;
	/**
	 * Map view id per department index; only entries whose wichEnable flag is true are refreshed,
	 * so the others keep older values.
	 */
	private int[] idCarte = new int[nombreDeDepartementsMax];
	private int[] idCarteCP = new int[nombreDeDepartementsMax];
	/**
	 * Enable flag per department index, loaded from preferences.
	 */
	private boolean[] wichEnable = new boolean[nombreDeDepartementsMax];
	protected SharedPreferences gameSettings;
	
	
	
	@Override
	  public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	    ComponentName thisWidget = new ComponentName(context, NorneriaVigilanceCycloniqueWidget.class);

	    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

	 
	       AlarmManager m=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	 
	       // Truncated to the start of the current hour, so it is at or before now. The repeating
	       // alarm's first run is therefore due at once, and later runs follow every
	       // SERVICE_REPEAT_TIME ms from that hour boundary.
	       Calendar TIME = Calendar.getInstance();
	       TIME.set(Calendar.MINUTE, 0);
	       TIME.set(Calendar.SECOND, 0);
	       TIME.set(Calendar.MILLISECOND, 0);
	 
	       Intent i = new Intent(context, UpdateWidgetService.class);
	       // All instances of this provider go to the service, not just appWidgetIds. Extras are
	       // ignored when PendingIntents are matched, so onDisabled finds this one with a bare
	       // intent.
	       i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
	       if (service == null) {
	    	    // FLAG_CANCEL_CURRENT cancels any existing PendingIntent matching request code 0
	    	    // and this intent before making a new one.
	    	    service = PendingIntent.getService(context, 0, i,PendingIntent.FLAG_CANCEL_CURRENT);
	    	}

	       Intent classConfigIntent = new Intent(context, ConfigureActivity.class);
	       settings = PreferenceManager.getDefaultSharedPreferences(context);
	    	   
			   // Must run after settings is set; it fills wichEnable, idCarte and
			   // nombreDeDepartements, which are used below.
			   initCarteId();
	           RemoteViews remoteViews;
	           // The layout holds as many map views as there are enabled departments; with none
	           // enabled, the default case falls back to the six-map layout.
	           switch(nombreDeDepartements){
	        	   case 1:remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_1_dep);
	        	   break;
	        	   case 2:remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_2_dep);
	        	   break;
	        	   case 3:remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_3_dep);
	        	   break;
	        	   case 4:remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4_dep);
	        	   break;
	        	   case 5:remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_5_dep);
	        	   break;
	        	   case 6:remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_6_dep);
	        	   break;
	        	   default:remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_6_dep);
	         }
	           
	           PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, classConfigIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	           remoteViews.setOnClickPendingIntent(R.id.buttonParams,pendingIntent);
	          
	           remoteViews.setOnClickPendingIntent(R.id.buttonMajauto,service);
           
	           
	        	// Only enabled maps get a click, since only their idCarte entries are current.
	        	// These PendingIntents share request code 0 and flags 0, but intent matching
	        	// compares data URIs, so each distinct URL yields its own PendingIntent.
	        	if(wichEnable[Constants.martinique_ind]){
	        		Uri uriUrl972 = Uri.parse(Constants.martinique_url);
	        		Intent l972 = new Intent(Intent.ACTION_VIEW, uriUrl972);
	        		PendingIntent pi972 = PendingIntent.getActivity(context, 0, l972, 0);
	        		remoteViews.setOnClickPendingIntent(idCarte[Constants.martinique_ind], pi972);
	        	}
	        	if(wichEnable[Constants.guadeloupe_ind]){
	        		Uri uriUrl971 = Uri.parse(Constants.guadeloupe_url);
	        		Intent l971 = new Intent(Intent.ACTION_VIEW, uriUrl971);
	        		PendingIntent pi971 = PendingIntent.getActivity(context, 0, l971, 0);
	        		remoteViews.setOnClickPendingIntent(idCarte[Constants.guadeloupe_ind], pi971);
	        	}
	        	if(wichEnable[Constants.saintbart_ind]){
	        		Uri uriUrl97133 = Uri.parse(Constants.saintbart_url);
	        		Intent l97133 = new Intent(Intent.ACTION_VIEW, uriUrl97133);
	        		PendingIntent pi97133 = PendingIntent.getActivity(context, 0, l97133, 0);
	        		remoteViews.setOnClickPendingIntent(idCarte[Constants.saintbart_ind], pi97133);
	        	}
	        	if(wichEnable[Constants.saintmart_ind]){
	        		Uri uriUrl97150 = Uri.parse(Constants.saintmart_url);
	        		Intent l97150 = new Intent(Intent.ACTION_VIEW, uriUrl97150);
	        		PendingIntent pi97150 = PendingIntent.getActivity(context, 0, l97150, 0);
	        		remoteViews.setOnClickPendingIntent(idCarte[Constants.saintmart_ind], pi97150);
	        	}
	        	if(wichEnable[Constants.guyane_ind]){
	        		Uri uriUrl973 = Uri.parse(Constants.guyane_url);
	        		Intent l973 = new Intent(Intent.ACTION_VIEW, uriUrl973);
	        		PendingIntent pi973 = PendingIntent.getActivity(context, 0, l973, 0);
	        		remoteViews.setOnClickPendingIntent(idCarte[Constants.guyane_ind], pi973);
	        	}
	        	if(wichEnable[Constants.reunion_ind]){
	        		Uri uriUrl974 = Uri.parse(Constants.reunion_url);
	        		Intent l974 = new Intent(Intent.ACTION_VIEW, uriUrl974);
	        		PendingIntent pi974 = PendingIntent.getActivity(context, 0, l974, 0);
	        		remoteViews.setOnClickPendingIntent(idCarte[Constants.reunion_ind], pi974);
	        	}
	        	
	          // Only the ids passed to this call are redrawn, and all of them get the same views.
	          appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	       
	       
	       
	       // Elapsed time 0 lies in the past, so this asks for a service run right away.
	       m.set(AlarmManager.ELAPSED_REALTIME, 0, service); 
	       // TIME is a wall-clock instant, so the repeating alarm uses the RTC clock
	       m.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(),Constants.SERVICE_REPEAT_TIME, service);
	  }

	 /**
	  * Maps a 1-based position to a map view id: 2 to 6 give carte2 to carte6, and 1 or any other
	  * value gives carte1.
	  */
	 private int getIdCarteEnCours(int i){
			int idCarteEnCours = R.id.carte1;
			switch(i){
				case 2: 
					idCarteEnCours = R.id.carte2;
					break;
				case 3: 
					idCarteEnCours = R.id.carte3;
					break;
				case 4: 
					idCarteEnCours = R.id.carte4;
					break;
				case 5: 
					idCarteEnCours = R.id.carte5;
					break;
				case 6: 
					idCarteEnCours = R.id.carte6;
					break;
			}
			return idCarteEnCours;
	 }
	 private void initCarteId(){
		 
		 
		 // Missing keys default to true, so with no saved choices every department is shown.
		 wichEnable[Constants.guadeloupe_ind] = settings.getBoolean("enable971", true);
		 wichEnable[Constants.saintbart_ind] = settings.getBoolean("enable97133", true);
		 wichEnable[Constants.saintmart_ind] = settings.getBoolean("enable97150", true);
		 wichEnable[Constants.martinique_ind] = settings.getBoolean("enable972", true);
		 wichEnable[Constants.guyane_ind] = settings.getBoolean("enable973", true);
		 wichEnable[Constants.reunion_ind] = settings.getBoolean("enable974", true);
		 
		 
			// Enabled departments get positions in index order, skipping disabled ones. For
			// example, with indices 0, 2 and 5 enabled: idCarte[0]=carte1, idCarte[2]=carte2 and
			// idCarte[5]=carte3, the count is 3, and widget_3_dep is chosen.
			nombreDeDepartements = 0;
			int x = 1;
			for(int i = 0; i < nombreDeDepartementsMax; i++){
				if(wichEnable[i]){
					idCarte[i] = getIdCarteEnCours(x);
					x++;
					nombreDeDepartements++;
				}
			}
	 }
	 
	 
	 @Override
	   public void onDisabled(Context context) {
	      AlarmManager m=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	 
	      // Runs when the last widget instance is removed, on a new provider instance: the
	      // PendingIntent that onUpdate set (request code 0, same service) is looked up again.
	      m.cancel(PendingIntent.getService(context, 0, new Intent(context, UpdateWidgetService.class), 0));
	 
	      super.onDisabled(context);
	   }
}
