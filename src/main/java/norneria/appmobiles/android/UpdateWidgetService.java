/*
 * Refreshes a home-screen widget that shows cyclone vigilance colours for up to six territories,
 * by sampling pixels of downloaded vigilance map images. Each start runs onStart and then
 * DownloadFromUrl. DownloadFromUrl either reuses the bitmaps held in static fields when the last
 * download is recent enough, or fetches both maps on an AsyncTask whose onPostExecute calls
 * MiseAJour. MiseAJour reads the enabled territories through initCarteId, picks a layout sized to
 * their count, wires click targets through setLayoutsAndLinks and maps each sampled colour code to
 * a drawable. It then pushes the views, stores the codes in default SharedPreferences and may post
 * a notification. The static bitmaps and the download time are shared by every instance of the
 * service in the process.
 */
package norneria.appmobiles.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;

/**
 * Started-only service: each start triggers one refresh, and MiseAJour asks the service to stop
 * once the widgets have been pushed.
 */
public class UpdateWidgetService extends Service {
	/**
	 * Static so that a later start in the same process can reuse the maps without downloading.
	 * DownloadCarte sets each one to null when its fetch fails. getColorPixelFor and
	 * getColorPixelForReu read these fields without a null check, so they must only run once the
	 * matching map is present.
	 */
	private static Bitmap imageAntilles = null;
	private static Bitmap imageReunion = null;
	private static final String LOG ="norneria.appmobiles.android.vigilance";
	
	/**
	 * Latest single-letter colour codes sampled for each territory point; MiseAJour writes them to
	 * preferences at its end, except the Réunion coast code, which is not saved.
	 */
	private String guadeloupeColor;
	private String saintBarthelemyColor;
	private String saintMartinColor;
	private String martiniqueColor;
	private String guyaneTopColor;
	private String guyaneMidColor;
	private String guyaneDownColor;
	private String reunionNoColor;
	private String reunionNmColor;
	private String reunionNeColor;
	private String reunionSoColor;
	private String reunionSeColor;
	private String reunionCotesColor;
	
	/**
	 * Codes read back from preferences at each start, defaulting to "b" for a key that was never
	 * written.
	 */
	private String savedColorGuadeloupe;
	private String savedColorSaintBarthelemy;
	private String savedColorSaintMartin;
	private String savedColorMartinique;	
	private String savedColorGuyaneTop;
	private String savedColorGuyaneMid;
	private String savedColorGuyaneDown;
	private String savedColorReunionNo;
	private String savedColorReunionNm;
	private String savedColorReunionNe;
	private String savedColorReunionSo;
	private String savedColorReunionSe;
	
	/**
	 * True when this run fetched fresh maps; only then does MiseAJour post the synchronisation
	 * notification.
	 */
	private boolean HAS_DOWLOADED;
	private boolean HAS_CHANGES = false;
	public static final String PREFS = "Preferences";
	public static final String UPDATE = "update";
	protected SharedPreferences settings;
	/**
	 * Number of enabled territories, recomputed by initCarteId; it selects which widget layout is
	 * inflated.
	 */
	private  int nombreDeDepartements = 0;
	private final int nombreDeDepartementsMax = 6;
	/**
	 * Indexed by the Constants *_ind values, which must lie in 0..5, since initCarteId loops over
	 * exactly nombreDeDepartementsMax entries.
	 */
	private  int idCarte[] = new int[nombreDeDepartementsMax];
	private boolean wichEnable[] = new boolean[nombreDeDepartementsMax];
	private Intent intentLocal;
	/**
	 * Time of the last download task in which both maps decoded, otherwise 0; static so it carries
	 * across starts of the service.
	 */
	private static long heureMajPrecedente;
	/**
	 * Milliseconds since heureMajPrecedente, computed in DownloadFromUrl and shown in the
	 * notification text.
	 */
	private static long difference;
	private long heureMajCourante;
	/**
	 * Runs on the main thread for every start, including the starts sent by the widget's refresh
	 * button.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		
		Log.e("Service de mise à jour.", "Démarrage de la maj vigilance....");
		intentLocal = intent;
		// Must be assigned before DownloadFromUrl, because its reuse branch calls MiseAJour
		// synchronously, and both initCarteId and the final save read settings.
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		savedColorGuadeloupe = settings.getString("Color971", "b");
		savedColorMartinique = settings.getString("Color972", "b");
		savedColorGuyaneTop = settings.getString("Color973_top", "b");
		savedColorGuyaneMid = settings.getString("Color973_mid", "b");
		savedColorGuyaneDown = settings.getString("Color973_down", "b");
		savedColorSaintBarthelemy = settings.getString("Color97133", "b");
		savedColorSaintMartin = settings.getString("Color97150", "b");
		savedColorReunionNo = settings.getString("Color974_no", "b");
		savedColorReunionNm = settings.getString("Color974_nm", "b");
		savedColorReunionNe = settings.getString("Color974_ne", "b");
		savedColorReunionSo = settings.getString("Color974_so", "b");
		savedColorReunionSe = settings.getString("Color974_se", "b");
		
		
		DownloadFromUrl();
		
		
		super.onStart(intent, startId);
	}

/**
 * Must run on the main thread once the needed bitmaps exist. The colour fields it fills outlive
 * the widget loop and are the values saved afterwards, so with several widgets the last widget's
 * samples are stored; every widget reads the same bitmaps.
 */
protected void MiseAJour() {
	  // Get the widget manager and ids for this widget provider, including
      // any instances that have been configured.
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
      // Only the widgets listed in EXTRA_APPWIDGET_IDS of the starting intent are redrawn. A start
      // without them (the system restarts the service with a null intent) redraws every widget of
      // this provider.
      int[] allWidgetIds = intentLocal == null ? null : intentLocal.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
      // allWidgetIds2 always holds every widget of the provider. It is also the list carried by
      // the refresh button, so a tap on any widget refreshes all of them.
      ComponentName thisWidget = new ComponentName(getApplicationContext(),NorneriaVigilanceCycloniqueWidget.class);
      int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
      if (allWidgetIds == null) allWidgetIds = allWidgetIds2;
      
      
      // Perform this loop procedure for each App Widget that belongs to this provider
      for (int appWidgetId:allWidgetIds) {
    	
        // Get the layout for the App Widget and attach an on-click listener
        // to the button
	  	    	
    	  initCarteId();
    	  RemoteViews views;
    	  
    	  // initCarteId has just recomputed the count. Layouts exist for 1 to 6 territories, and 0
    	  // or any other value falls back to the six-slot layout.
    	  switch(nombreDeDepartements)
    	  {
    	  case 1:
    		  views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_1_dep);
    	  	  break;
    	  case 2:
    		  views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_2_dep);
    	  	  break;
    	  case 3:
    		  views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_3_dep);
    	  	  break;
    	  case 4:
    		  views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_4_dep);
    	  	  break;
    	  case 5:
    		  views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_5_dep);
    	  	  break;
    	  case 6:
    		  views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_6_dep);
    	  	  break;
    	  default:
    		  views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_6_dep);
    	  	  break;
    	  }
    	  // Click targets are attached before the images, using the idCarte slots that initCarteId
    	  // has just assigned.
    	  setLayoutsAndLinks(getApplicationContext(),allWidgetIds2,views);
    	   
    	   
    	  // With no territory enabled, the updateAppWidget call inside this block is skipped as
    	  // well, so the widget keeps its previous content.
    	  if(nombreDeDepartements != 0)
    	  {
	    	   // One sampling point. The else-if chain covers all seven codes getColorPixelFor can
	    	   // return, so exactly one drawable is always set.
	    	   if(wichEnable[Constants.guadeloupe_ind]){
	    		   Log.e("Service de mise a jour.", "guadeloupe....");
	    		   guadeloupeColor = getColorPixelFor(Constants.guadeloupe_x, Constants.guadeloupe_y);
	
			    			if(guadeloupeColor.compareTo("b") == 0){
			    				views.setImageViewResource(idCarte[Constants.guadeloupe_ind], R.drawable.gwadab);
			    			}else
			    				if(guadeloupeColor.compareTo("v") == 0){
			    					views.setImageViewResource(idCarte[Constants.guadeloupe_ind], R.drawable.gwadav);
			    				}else
			    					if(guadeloupeColor.compareTo("j") == 0){
			    				       views.setImageViewResource(idCarte[Constants.guadeloupe_ind], R.drawable.gwadaj);
			    					 }else
			    						 if(guadeloupeColor.compareTo("p") == 0){
			    								views.setImageViewResource(idCarte[Constants.guadeloupe_ind], R.drawable.gwadap);
			    						 }else
			    							 if(guadeloupeColor.compareTo("r") == 0){
			    								views.setImageViewResource(idCarte[Constants.guadeloupe_ind], R.drawable.gwadar);
			    							 }else
			    								 if(guadeloupeColor.compareTo("o") == 0){
			    								    views.setImageViewResource(idCarte[Constants.guadeloupe_ind], R.drawable.gwadao);
			    								 }else
			    									 if(guadeloupeColor.compareTo("g") == 0){
			    									    views.setImageViewResource(idCarte[Constants.guadeloupe_ind], R.drawable.gwadag);
			    									 }
	    	   
			    	   }
	    	   //< Martinique	    	   
			     if(wichEnable[Constants.martinique_ind]){
			    	 Log.e("Service de mise a jour.", "martinique....");
			 
			    					if(wichEnable[Constants.martinique_ind]){
			    							// Same seven-way mapping as Guadeloupe, here onto the
			    							// mada* drawables.
			    							martiniqueColor = getColorPixelFor(Constants.martinique_x, Constants.martinique_y);
			
																    			if(martiniqueColor.compareTo("b") == 0){
																    			
																    				views.setImageViewResource(idCarte[Constants.martinique_ind], R.drawable.madab);
																    			}else
																    				if(martiniqueColor.compareTo("v") == 0){
																    					views.setImageViewResource(idCarte[Constants.martinique_ind], R.drawable.madav);
																    				}else
																    					if(martiniqueColor.compareTo("j") == 0){
																    									views.setImageViewResource(idCarte[Constants.martinique_ind], R.drawable.madaj);
																    					}else
																    						 if(martiniqueColor.compareTo("p") == 0){
									    								views.setImageViewResource(idCarte[Constants.martinique_ind], R.drawable.madap);
									    						 }else
									    							 if(martiniqueColor.compareTo("r") == 0){
									    								views.setImageViewResource(idCarte[Constants.martinique_ind], R.drawable.madar);
									    							 }else
									    								 if(martiniqueColor.compareTo("o") == 0){
									    								    views.setImageViewResource(idCarte[Constants.martinique_ind], R.drawable.madao);
									    								 }else
									    									 if(martiniqueColor.compareTo("g") == 0){
									    									    views.setImageViewResource(idCarte[Constants.martinique_ind], R.drawable.madag);
									    									 }
			    			 }
	    	   
	    	   
			     }
	    	   //<  SAINT BARTH <-----------------------------------------------------------------------------------------------------------------------------
			     if(wichEnable[Constants.saintbart_ind]){
			    Log.e("Service de mise a jour.", "saintbart....");
			    // Saint-Barthélemy and, below, Saint-Martin use the same single-point mapping,
			    // each onto its own drawables.
			    saintBarthelemyColor = getColorPixelFor(Constants.saintbart_x, Constants.saintbart_y);
			    
	    		if(saintBarthelemyColor.compareTo("b") == 0){
	    			views.setImageViewResource(idCarte[Constants.saintbart_ind], R.drawable.sbartb);
	    		}else
	    			if(saintBarthelemyColor.compareTo("v") == 0){
	    				views.setImageViewResource(idCarte[Constants.saintbart_ind], R.drawable.sbartv);
	    			}else
	    				if(saintBarthelemyColor.compareTo("j") == 0){
		    				views.setImageViewResource(idCarte[Constants.saintbart_ind], R.drawable.sbartj);
		    			}else
		    				 if(saintBarthelemyColor.compareTo("p") == 0){
									views.setImageViewResource(idCarte[Constants.saintbart_ind], R.drawable.sbartp);
							 }else
								 if(saintBarthelemyColor.compareTo("r") == 0){
									views.setImageViewResource(idCarte[Constants.saintbart_ind], R.drawable.sbartr);
								 }else
									 if(saintBarthelemyColor.compareTo("o") == 0){
									    views.setImageViewResource(idCarte[Constants.saintbart_ind], R.drawable.sbarto);
									 }else
										 if(saintBarthelemyColor.compareTo("g") == 0){
											   views.setImageViewResource(idCarte[Constants.saintbart_ind], R.drawable.sbartg);
										  }
			     }
	    			
	    			
	    			
	    	   //SAINT MARTIN
			     if(wichEnable[Constants.saintmart_ind]){	   
	    	   Log.e("Service de mise a jour.", "saint martin....");
	    	   saintMartinColor = getColorPixelFor(Constants.saintmartin_x, Constants.saintmartin_y);
	    	   if(saintMartinColor.compareTo("b") == 0){
					views.setImageViewResource(idCarte[Constants.saintmart_ind], R.drawable.smartb);
				}else
					if(saintMartinColor.compareTo("v") == 0){
						views.setImageViewResource(idCarte[Constants.saintmart_ind], R.drawable.smartv);
					}else
						if(saintMartinColor.compareTo("j") == 0){
		    				views.setImageViewResource(idCarte[Constants.saintmart_ind], R.drawable.smartj);
		    			}else
		    				 if(saintMartinColor.compareTo("p") == 0){
									views.setImageViewResource(idCarte[Constants.saintmart_ind], R.drawable.smartp);
							 }else
								 if(saintMartinColor.compareTo("r") == 0){
									views.setImageViewResource(idCarte[Constants.saintmart_ind], R.drawable.smartr);
								 }else
									 if(saintMartinColor.compareTo("o") == 0){
									    views.setImageViewResource(idCarte[Constants.saintmart_ind], R.drawable.smarto);
									 }else
										 if(saintMartinColor.compareTo("g") == 0){
											   views.setImageViewResource(idCarte[Constants.saintmart_ind], R.drawable.smartg);
										  }	 
			 
	    			}     
	    	   
	    	 //GUYANE < -----------------------------------------------------------------------------------------------------------------------------------------------------------------
			     if(wichEnable[Constants.guyane_ind]){
			    	 Log.e("Service de mise a jour.", "guyane....");
		    	   // Three points cover this territory. By the order of the checks the priority is
		    	   // b < v < g < j < o < p < r. For example, top v, mid o and down b set guyb,
		    	   // then guyv, then guyo, which stays because no point is p or r.
		    	   guyaneTopColor = getColorPixelFor(Constants.guyane_top_x, Constants.guyane_top_y);
		    	   guyaneMidColor = getColorPixelFor(Constants.guyane_mid_x, Constants.guyane_mid_y);
		    	   guyaneDownColor = getColorPixelFor(Constants.guyane_down_x, Constants.guyane_down_y);
					// each later matching colour overrides the image set before
					if (guyaneTopColor.compareTo("b") == 0
		    				   || guyaneMidColor.compareTo("b") == 0
		    				   || guyaneDownColor.compareTo("b") == 0) 
					{		    				   
		    					views.setImageViewResource(idCarte[Constants.guyane_ind], R.drawable.guyb);
		    				
		    			}
					if(guyaneTopColor.compareTo("v") == 0 
		    				|| guyaneMidColor.compareTo("v") == 0
		    				|| guyaneDownColor.compareTo("v") == 0){
		    					views.setImageViewResource(idCarte[Constants.guyane_ind], R.drawable.guyv);
		    				
		    			}
					if(guyaneTopColor.compareTo("g") == 0
		    				|| guyaneMidColor.compareTo("g") == 0
		    				|| guyaneDownColor.compareTo("g") == 0){
		    					views.setImageViewResource(idCarte[Constants.guyane_ind], R.drawable.guyg);
		    				}
					if(guyaneTopColor.compareTo("j") == 0
		    				|| guyaneMidColor.compareTo("j") == 0
		    				|| guyaneDownColor.compareTo("j") == 0){
		    					views.setImageViewResource(idCarte[Constants.guyane_ind], R.drawable.guyj);
		    				}
					if(guyaneTopColor.compareTo("o") == 0
		    				|| guyaneMidColor.compareTo("o") == 0
		    				|| guyaneDownColor.compareTo("o") == 0){
		    					views.setImageViewResource(idCarte[Constants.guyane_ind], R.drawable.guyo);
		    				}
					if(guyaneTopColor.compareTo("p") == 0
		    				|| guyaneMidColor.compareTo("p") == 0
		    				|| guyaneDownColor.compareTo("p") == 0){
		    					views.setImageViewResource(idCarte[Constants.guyane_ind], R.drawable.guyp);
		    				}
					if(guyaneTopColor.compareTo("r") == 0
		    				|| guyaneMidColor.compareTo("r") == 0
		    				|| guyaneDownColor.compareTo("r") == 0){
		    					views.setImageViewResource(idCarte[Constants.guyane_ind], R.drawable.guyr);
		    				}
			     }
	    	   
	    	   
	    	  //REUNION  < --------------------------------------------------------------------------------------------------------------------------------------------------------------------
			     if(wichEnable[Constants.reunion_ind]){
			    	 Log.e("Service de mise a jour.", "reunion....");
		    	   // Réunion is sampled on its own map with its own classifier, which only yields
		    	   // b, v, o or r.
		    	   reunionNoColor = getColorPixelForReu(Constants.reunion_no_x, Constants.reunion_no_y);
		    	   reunionNmColor = getColorPixelForReu(Constants.reunion_nm_x, Constants.reunion_nm_y);
		    	   reunionNeColor = getColorPixelForReu(Constants.reunion_ne_x, Constants.reunion_ne_y);
		    	   reunionSoColor = getColorPixelForReu(Constants.reunion_so_x, Constants.reunion_so_y);
		    	   reunionSeColor = getColorPixelForReu(Constants.reunion_se_x, Constants.reunion_se_y);
		    	   	  String  current_color_cotes;
		    	   	  reunionCotesColor = "b";
		    	   	   
		    	   	   // The coast result only escalates. A "b" takes any sample, a "v" is raised
		    	   	   // to o or r, and an "o" is raised to r. For example, coast samples b, v, o,
		    	   	   // v, r give b, v, o, o, r, so the result is r.
		    	   	   for (int i = 0; i < Constants.reunion_cotes.length; i++) {
		    	   		     current_color_cotes = getColorPixelForReu(Constants.reunion_cotes[i][0], Constants.reunion_cotes[i][1]);  // le point ou on fait le test de la couleur
		    	   		
		    	   		      if(reunionCotesColor.compareTo("b") == 0) reunionCotesColor = current_color_cotes;
		    	   		      if(reunionCotesColor.compareTo("v") == 0 && (current_color_cotes.compareTo("r") == 0 || current_color_cotes.compareTo("o") == 0  )) reunionCotesColor = current_color_cotes;
		    	   		      if(reunionCotesColor.compareTo("o") == 0 && current_color_cotes.compareTo("r") == 0 ) reunionCotesColor = current_color_cotes;
		    	   	   }
		    	   			// Same override pattern as Guyane, with b < v < o < r over the five
		    	   			// zones and the coast result. Each of these values is one of the four
		    	   			// codes, so some drawable is always set.
		    	   			if(reunionNoColor.compareTo("b") == 0
		    	   					|| reunionNmColor.compareTo("b") == 0
		    	   					|| reunionNeColor.compareTo("b") == 0
		    	   					|| reunionSoColor.compareTo("b") == 0
		    	   					|| reunionSeColor.compareTo("b") == 0
		    	   					|| reunionCotesColor.compareTo("b") == 0){
		    	   				views.setImageViewResource(idCarte[Constants.reunion_ind], R.drawable.reub);
		    	   					
									    			}
		    	   			if(reunionNoColor.compareTo("v") == 0
		    	   					|| reunionNmColor.compareTo("v") == 0
		    	   					|| reunionNeColor.compareTo("v") == 0
		    	   					|| reunionSoColor.compareTo("v") == 0
		    	   					|| reunionSeColor.compareTo("v") == 0
		    	   					|| reunionCotesColor.compareTo("v") == 0	){
		    	   				views.setImageViewResource(idCarte[Constants.reunion_ind], R.drawable.reuv);
		    	   					
									    			}
		    	   			if(reunionNoColor.compareTo("o") == 0
		    	   					|| reunionNmColor.compareTo("o") == 0
		    	   					|| reunionNeColor.compareTo("o") == 0
		    	   					|| reunionSoColor.compareTo("o") == 0
		    	   					|| reunionSeColor.compareTo("o") == 0
		    	   					|| reunionCotesColor.compareTo("o") == 0
		    	   					){
		    	   				views.setImageViewResource(idCarte[Constants.reunion_ind], R.drawable.reuo);
		    	   					
									    			}
		    			 
		    				if(reunionNoColor.compareTo("r") == 0
		    						|| reunionNmColor.compareTo("r") == 0
		    						|| reunionNeColor.compareTo("r") == 0
		    						|| reunionSoColor.compareTo("r") == 0
		    						|| reunionSeColor.compareTo("r") == 0
		    						|| reunionCotesColor.compareTo("r") == 0
		    						){
		    					views.setImageViewResource(idCarte[Constants.reunion_ind], R.drawable.reur);
		    				}
			     }
	    			
				
				   

			     // Tell the AppWidgetManager to perform an update on the current app widget
			     appWidgetManager.updateAppWidget(appWidgetId, views);
	    	   }
    		  
      	  
      }

      // stopSelf only asks the system to stop the service; the rest of this method still runs to
      // save and notify.
      this.stopSelf();
      //Sauvegarde de la mise a jour dans les preferences  
 	  HAS_CHANGES = true;
 	  
 	  // Keys match those read in onStart. A territory not sampled in this run contributes whatever
 	  // its field still holds from earlier in this instance, or null in a new instance.
 	  SharedPreferences.Editor p = settings.edit();
 	  p.putString("Color971", guadeloupeColor);
 	  p.putString("Color972",martiniqueColor);
 	  p.putString("Color973_top", guyaneTopColor);
 	  p.putString("Color973_mid",guyaneMidColor);
 	  p.putString("Color973_down",guyaneDownColor);
	  p.putString("Color97133", saintBarthelemyColor);
	  p.putString("Color97150",saintMartinColor);
	  p.putString("Color974_no",reunionNoColor);
	  p.putString("Color974_nm",reunionNmColor);
 	  p.putString("Color974_ne",reunionNeColor);
 	  p.putString("Color974_so",reunionSoColor);
 	  p.putString("Color974_se",reunionSeColor);
 	  p.commit();

 	  NotificationManager mNotifyMgr = 
 		        (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
 		

 		 Calendar tCal = Calendar.getInstance();
 	     int d = tCal.get(Calendar.DAY_OF_MONTH);
 	     // Calendar.MONTH counts from 0, hence the +1.
 	     int month = tCal.get(Calendar.MONTH) + 1;
 	     int y = tCal.get(Calendar.YEAR);
 	     int h = tCal.get(Calendar.HOUR_OF_DAY);
 	     int min = tCal.get(Calendar.MINUTE);
 	     String date_maj;
 	     // Only the minutes are zero-padded: minute 7 gives "h07", while day, month and hour keep
 	     // their natural width.
 	     if(min < 10) date_maj = d+"/"+month+ "/" +y+":"+h+"h"+0+min; 
 	     else date_maj = d+"/"+month+ "/" +y+":"+h+"h"+min; 
 	     	// Runs that reuse cached maps update silently. The text appends difference, the
 	     	// milliseconds since the previous successful download, which is the whole epoch time
 	     	// when no such download has happened yet.
 	     	if(HAS_DOWLOADED){
 		 	     NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
 		 		    .setSmallIcon(R.drawable.icon3)
 		 		    .setContentTitle("Vigilance cyclonique")
 		 		    .setContentText(""+date_maj+"("+difference+")")
 		 		    .setAutoCancel(true)
 		 		    .setTicker("Vigilance cyclonique : synchronisation "+date_maj);
 		 	     // Id 0 is also used by the no-connection notification, so each one replaces the
 		 	     // other.
 		 	     mNotifyMgr.notify(0, mBuilder.getNotification());
 	     	}
 	     
 	     
}

/**
 * Returning null means no client can bind; the service is only ever started.
 */
@Override
public IBinder onBind(Intent intent) {
			// Not using this
			return null;
		}

		


	/**
	 * Averages a delta×delta block (2×2) of imageAntilles starting at (x, y) and classifies it
	 * against the labelled RGB bands, where the first match wins. Requires imageAntilles to be
	 * non-null and x+1 and y+1 to lie inside the bitmap, since Bitmap.getPixel throws otherwise.
	 */
	private String getColorPixelFor(int x, int y) {
		
		String res="b"; 
		int delta = 2; // largeur de la zone a tester
		int moyenneR = 0;
      	// moyenneB accumulates blue and moyenneV accumulates green, so the band checks pass (red,
      	// blue, green) in that order.
      	int moyenneB = 0;
      	int moyenneV = 0;
      	
		int bi = x+delta;
		int bj = y+delta;
		for(int i=x;i<bi;i++)
		{
			for(int j=y;j<bj;j++)
			{
      		 
      		  int pixel;

				pixel = imageAntilles.getPixel( i, j);
			 								
				int redValue = Color.red( pixel );
				int blueValue = Color.blue( pixel );
				int greenValue = Color.green( pixel );
      		
					
					moyenneR += redValue;
					moyenneB += blueValue;
					moyenneV += greenValue;
		
			}
		}
				
      	
      	// The divisor 4 equals delta×delta; changing delta alone would skew every average. For
      	// example, reds of 40, 42, 38 and 40 sum to 160 and average 40.
      	moyenneR = moyenneR /4;
      	moyenneB = moyenneB /4;
      	moyenneV = moyenneV /4;
      
      	
      	
	
      	Log.e("VIGILANCE getColor",moyenneR+" "+moyenneB+" "+moyenneV);	
      	
      	//bleu
      	if (beetwen(moyenneR,0,10) == 1 && beetwen(moyenneB,234,254)== 1 && beetwen(moyenneV,137,157) == 1)
      	{	
      		res = "b";
      		
      	//vert 1
		}else if (beetwen(moyenneR,30,50) == 1 && beetwen(moyenneB,87,107)== 1 && beetwen(moyenneV,205,225) == 1)
		{
			res = "v";
			//vert 2
		}else if (beetwen(moyenneR,43,63) == 1 && beetwen(moyenneB,96,116)== 1 && beetwen(moyenneV,207,227) == 1)
		{
			res = "v";
			
			//jaune 
		}else if (beetwen(moyenneR,245,255) == 1 && beetwen(moyenneB,0,10)== 1 && beetwen(moyenneV,245,255) == 1)
		{
			res = "j";
			//orange
		}else if ((beetwen(moyenneR,245,255) == 1 && beetwen(moyenneB,5,25)== 1 && beetwen(moyenneV,149,169) == 1)
				|| (beetwen(moyenneR,245,255) == 1 && beetwen(moyenneB,0,10)== 1 && beetwen(moyenneV,143,163) == 1))
		{
			res = "o";
			//rouge
		}else if ((beetwen(moyenneR,216,236) == 1 && beetwen(moyenneB,5,25)== 1 && beetwen(moyenneV,5,25) == 1))
		{
			res = "r";
			
			
			//Mauve
		}else if ((beetwen(moyenneR,141,161) == 1 && beetwen(moyenneB,118,138)== 1 && beetwen(moyenneV,50,70) == 1))
		{
			res = "p";
			//gris
		}else if ((beetwen(moyenneR,143,163) == 1 && beetwen(moyenneB,143,163)== 1 && beetwen(moyenneV,143,163) == 1))
		{
			res = "g";
			
			
		}else
		{
			// Any average that falls outside every band is reported as "b", the same code as the
			// blue band.
			res="b";
		}
		return res;
	}
	
	/**
	 * Same 2×2 averaging, over imageReunion, but with this map's bands: one green band, three
	 * orange bands and one red band, with anything else reported as "b". Requires imageReunion to
	 * be non-null and the point to lie inside it.
	 */
	private String getColorPixelForReu(int x, int y) {
		
		String res="b"; 

		
		int delta = 2; // largeur de la zone a tester
		int moyenneR = 0;
      	int moyenneB = 0;
      	int moyenneV = 0;
      	
		int bi = x+delta;
		int bj = y+delta;
		for(int i=x;i<bi;i++)
		{
			for(int j=y;j<bj;j++)
			{
      		 
      		  int pixel;

				pixel = imageReunion.getPixel( i, j);
			 								
				int redValue = Color.red( pixel );
				int blueValue = Color.blue( pixel );
				int greenValue = Color.green( pixel );
      		
					
					moyenneR += redValue;
					moyenneB += blueValue;
					moyenneV += greenValue;
		
			}
		}
				
      	
      	moyenneR = moyenneR /4;
      	moyenneB = moyenneB /4;
      	moyenneV = moyenneV /4;
      
      	
      	
	
      	Log.e("VIGILANCE getColor",moyenneR+" "+moyenneB+" "+moyenneV);	
      	
		
      	if (beetwen(moyenneR,169,189) == 1 && beetwen(moyenneB,87,107)== 1 && beetwen(moyenneV,245,255) == 1)
      	{
		res = "v";
		}else
			if((beetwen(moyenneR,235,255) == 1 && beetwen(moyenneB,88,108)== 1 && beetwen(moyenneV,158,178) == 1)// orange
			||(beetwen(moyenneR,245,255) == 1 && beetwen(moyenneB,5,25)== 1 && beetwen(moyenneV,149,169) == 1) // orange 2
			||(beetwen(moyenneR,245,255) == 1 && beetwen(moyenneB,0,10)== 1 && beetwen(moyenneV,143,163) == 1)) // orange 3
			{
				res = "o";
		}else
			if ((beetwen(moyenneR,216,236) == 1 && beetwen(moyenneB,5,25)== 1 && beetwen(moyenneV,5,25) == 1
			))
			{
				res = "r";
			}else 
			{
				res = "b";
			}
		return res;
	}
	
			/**
			 * Inclusive range test returning 1 or 0 rather than a boolean; every caller compares
			 * the result with 1.
			 */
			int beetwen(int nb, int a, int b){
				
				if(nb >= a && nb <= b) return 1; else return 0;
				
			}
			/**
			 * Decides between reusing the static maps and downloading them again. Reuse requires
			 * SERVICE_REPEAT_TIME <= difference < ECART_MISE_A_JOUR; a shorter or longer gap since
			 * the last successful download triggers a new download. Without a network nothing is
			 * redrawn and only a notification is posted.
			 */
			public void DownloadFromUrl() {
				
				 heureMajCourante = new Date().getTime(); 
				 // heureMajPrecedente stays 0 until a download task ends with both maps decoded,
				 // so difference is then the full current epoch time in milliseconds.
				 difference = heureMajCourante - heureMajPrecedente;
				 Log.e("Vigilance time elapsed "," precedent download= "+heureMajPrecedente + " heure actuelle = "+heureMajCourante+" elapsed time = "+difference);
				 
				 if(isNetworkAvailable())
				 {
					  
					 if(difference <(Constants.ECART_MISE_A_JOUR) && difference >= (Constants.SERVICE_REPEAT_TIME) )
				 		{
				 		  HAS_DOWLOADED = false;
						  // Runs synchronously on the main thread, using the bitmaps kept from the
						  // earlier download.
						  MiseAJour();
	
					       
				 		}else
					 
				 		 {
				
				 	  HAS_DOWLOADED = true;
				       // The fetch runs on AsyncTask's background thread, and MiseAJour follows
				       // from onPostExecute.
				       new DownloadCarte().execute(new String[]{"http://images.example/travau10.png",
				    		   "http://www.meteo.fr/temps/domtom/La_Reunion/meteoreunion2/carte_emd/images/Carte_EMD.gif"});
					 
				 		 }
				 }else
				 {
					 // Posted under id 0, replacing any earlier synchronisation notice; the widget
					 // itself is left unchanged.
					 NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
				     mBuilder.setSmallIcon(R.drawable.icon3);
				     mBuilder.setContentTitle("Vigilance cyclonique");
				     mBuilder.setContentText("Pas de connexion internet");
				     mBuilder.setAutoCancel(true);
				     mBuilder.setTicker("Vigilance cyclonique : synchronisation impossible");
					 NotificationManager mNotifyMgr = 
				 		        (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
				 	    mNotifyMgr.notify(0, mBuilder.getNotification());
				 }
		    }
				  
				
			private boolean isNetworkAvailable() {
			    ConnectivityManager connectivityManager 
			          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			    // getActiveNetworkInfo returns null when no network is active, hence the null test
			    // before isConnected.
			    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
			}
			/**
			 * Maps a 1-based slot position to its ImageView id in the layouts; any value outside
			 * 1..6 falls back to carte1.
			 */
			private int getIdCarteEnCours(int departement) {
				int id;
				switch(departement) {
				case 1:
					id =R.id.carte1;
					break;
				case 2:
					id =R.id.carte2;
					break;
				case 3:
					id =R.id.carte3;
					break;
				case 4:
					id =R.id.carte4;
					break;
				case 5:
					id =R.id.carte5;
					break;
				case 6:
					id =R.id.carte6;
					break;
				default:
					id =R.id.carte1;
					break;
				}
				
			return id;
			}
			/**
			 * Re-reads the six enable flags, defaulting to true so that all territories show until
			 * configured. The enabled ones get consecutive slots in index order. For example, with
			 * only indices 1 and 4 enabled, index 1 gets carte1, index 4 gets carte2 and the count
			 * is 2, which selects widget_2_dep.
			 */
			private void initCarteId() {
				
				
				
			wichEnable[Constants.guadeloupe_ind] = settings.getBoolean("enable971", true);
		    wichEnable[Constants.saintbart_ind] = settings.getBoolean("enable97133", true);
		    wichEnable[Constants.saintmart_ind]  = settings.getBoolean("enable97150", true);
			wichEnable[Constants.martinique_ind] = settings.getBoolean("enable972", true);
			wichEnable[Constants.guyane_ind] = settings.getBoolean("enable973", true);
			wichEnable[Constants.reunion_ind] = settings.getBoolean("enable974", true);
			// Reset before counting, because this runs once per widget and again in onPostExecute.
			// Entries for disabled indices keep stale ids, so idCarte is only read behind a
			// wichEnable check.
			nombreDeDepartements = 0;
			int courant = 1;
				for(int i=0;i< nombreDeDepartementsMax;i++)
				{

					if (wichEnable[i] == true) 
						{
						nombreDeDepartements++;
						idCarte[i] = getIdCarteEnCours(courant);
						courant++;
						}
				}

			}
			
			
			
			
    /**
     * Attaches click targets to views. The refresh button restarts this service with the given
     * widget ids, the settings button opens ConfigureActivity, and each enabled territory's slot
     * opens its web page. Must run after initCarteId so that idCarte matches the inflated layout.
     */
    @SuppressWarnings("deprecation")
	private void setLayoutsAndLinks(Context context,int[] allWidgetIds, RemoteViews views)
    {
        // Register an onClickListener
    	Intent i = new Intent(context, UpdateWidgetService.class);
				    	   i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
				           // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same
				           // request, so the latest widget id list is the one delivered.
				           PendingIntent bouton =PendingIntent.getService(context, 0, i,
					      	           PendingIntent.FLAG_CANCEL_CURRENT);
				           
				           
					   		Intent intentParams = new Intent(context, ConfigureActivity.class);

					   		PendingIntent liaison = PendingIntent.getActivity(context, 2, intentParams, PendingIntent.FLAG_CANCEL_CURRENT);
					        views.setOnClickPendingIntent(R.id.buttonParams, liaison);
					        views.setOnClickPendingIntent(R.id.buttonMajauto,bouton);
					          
					               
			        if(wichEnable[Constants.martinique_ind])
			        {
			        	Uri uriUrl972 = Uri.parse(Constants.martinique_url);
			        	Intent l972 = new Intent(Intent.ACTION_VIEW, uriUrl972);
			        	// The territory links share request code 0 and flags 0. PendingIntents are
			        	// distinguished by the intent's action and data rather than its extras, so
			        	// distinct URLs yield distinct links. The service and settings intents
			        	// name their own components.
			        	PendingIntent pi972 = PendingIntent.getActivity(context, 0, l972, 0);
			        	views.setOnClickPendingIntent(idCarte[Constants.martinique_ind],pi972);
			        }
			              
			        if(wichEnable[Constants.guadeloupe_ind]){
			        	Uri uriUrl971 = Uri.parse(Constants.guadeloupe_url);
			    		Intent l971 = new Intent(Intent.ACTION_VIEW, uriUrl971);
			    		PendingIntent pi971 = PendingIntent.getActivity(context, 0, l971, 0);
		            	views.setOnClickPendingIntent(idCarte[Constants.guadeloupe_ind],pi971);	        
		            }
			        
			        if(wichEnable[Constants.saintbart_ind]){
			        	Uri uriUrl97133 = Uri.parse(Constants.saintbart_url);
			    		Intent l97133 = new Intent(Intent.ACTION_VIEW, uriUrl97133);
			    		PendingIntent pi97133 = PendingIntent.getActivity(context, 0, l97133, 0);
			            views.setOnClickPendingIntent(idCarte[Constants.saintbart_ind],pi97133);
			        }
			        
			        if(wichEnable[Constants.saintmart_ind])
			        {
			        	Uri uriUrl97150 = Uri.parse(Constants.saintmart_url);
					    Intent l97150 = new Intent(Intent.ACTION_VIEW, uriUrl97150);
					    PendingIntent pi97150 = PendingIntent.getActivity(context, 0, l97150, 0);
					    views.setOnClickPendingIntent(idCarte[Constants.saintmart_ind],pi97150);
			        }
		       
		        if(wichEnable[Constants.guyane_ind])
		        {
		        	Uri uriUrl973 = Uri.parse(Constants.guyane_url);
				    Intent l973 = new Intent(Intent.ACTION_VIEW, uriUrl973);
		        	PendingIntent pi973 = PendingIntent.getActivity(context, 0, l973, 0);
					views.setOnClickPendingIntent(idCarte[Constants.guyane_ind],pi973); 
		        }
		        
		        
		        
		        if(wichEnable[Constants.reunion_ind])
		        {
		        	Uri uriUrl974 = Uri.parse(Constants.reunion_url);
				    Intent l974 = new Intent(Intent.ACTION_VIEW, uriUrl974);
		        	PendingIntent pi974 = PendingIntent.getActivity(context, 0, l974, 0);
		        	views.setOnClickPendingIntent(idCarte[Constants.reunion_ind],pi974);
		        }
		        
				
		      
			        
    }
			
			// Private class to download the vigilance map images.
			private class DownloadCarte extends AsyncTask<String,Void,Void>
			{

				/**
				 * Runs off the main thread and fetches the two maps one after the other. Each
				 * fetch has its own try block, so a failure of the first still lets the second
				 * run. BitmapFactory.decodeStream returns null for data it cannot decode, which
				 * has the same effect as a failed fetch.
				 */
				@Override
				protected Void doInBackground(String... params) {
				        
					     try {

				                URL url = new URL("http://www.meteofrance.gp/integration/sim-portail/generated/integration/img/vigilance/fr_99.gif");

				 

				                URLConnection ucon = url.openConnection();

				                InputStream is = ucon.getInputStream();

				                BufferedInputStream bufferedInputStream = new BufferedInputStream(is);

				                 

				                /* Pass it to Bitmap to convert it to an image*/
				                imageAntilles = BitmapFactory.decodeStream(bufferedInputStream); 
				                bufferedInputStream.close();
				                Log.e("ImageManager", "download ready in");

				            } catch (IOException e) {

				                Log.e("ImageManager", "Error: " + e);
				                // null marks the map as missing for onPostExecute and keeps a map
				                // from an earlier run from being reused.
				                imageAntilles = null;

				            }
					     
					     try {

					                URL url = new URL("http://www.meteofrance.re/integration/sim-portail/generated/integration/img/vigilance/fr_97.gif");

					 

					                URLConnection ucon = url.openConnection();

					                InputStream is = ucon.getInputStream();

					                BufferedInputStream bis = new BufferedInputStream(is);

					                 

					                /* Pass it to Bitmap to convert it to an image*/
					                imageReunion = BitmapFactory.decodeStream(bis); 
					                bis.close();
					                Log.e("ImageManager", "download ready in");

					            } catch (IOException e) {

					                Log.e("ImageManager", "Error: " + e);
					                imageReunion = null;

					            }
				// No result is returned; the outcome reaches onPostExecute through the static
				// bitmap fields.
				return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					
					
					// This is the only place the time is set, after both download attempts, so the
					// reuse window counts from the end of the last download task. A map that failed
					// (null) sets it back to 0, so the next run downloads again instead of reusing.
					// onPostExecute runs on the main thread, which is where MiseAJour builds the
					// RemoteViews.
					heureMajPrecedente = imageAntilles != null && imageReunion != null ? new Date().getTime() : 0;
					Log.e("Vigilance time elapsed "," sauve dowload time= "+heureMajPrecedente );
					// Sans la carte d'un département suivi, le widget reste tel quel et aucune
					// synchronisation n'est annoncée ; les Antilles servent à tous sauf la Réunion.
					initCarteId();
					// For example, with Réunion as the only enabled territory the count is 1 and
					// the target is 1, so a missing Antilles map is tolerated; with no territory
					// enabled both sides are 0. When the test fails, MiseAJour is not called, and
					// with it neither stopSelf nor the notification is reached.
					if ((imageAntilles != null || nombreDeDepartements == (wichEnable[Constants.reunion_ind] ? 1 : 0))
							&& (imageReunion != null || !wichEnable[Constants.reunion_ind])) {
						MiseAJour();
					}
				}

			}


			
			
 }
