/*
 * Configuration screen for a home-screen app widget. It shows a seven-colour legend in French or
 * English, opens the preferences screen from a click or the options menu, and rebuilds the widget
 * when it closes. The enabled regions come from preferences: initCarteId reloads the six flags,
 * counts them, and gives each enabled region the next map slot in index order. The count picks one
 * of six widget layouts, and each enabled slot gets a click that opens that region's page. The
 * views are pushed through AppWidgetManager, the widget id is returned as the result, and the
 * provider's onUpdate is called directly; the quit menu item and the back key both run this
 * rebuild before finish().
 */
package norneria.appmobiles.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

public class ConfigureActivity extends Activity implements View.OnClickListener {
	
	    public static final String PREFS = "Preferences";
	    
	    /**
	     * Default shared preferences, assigned first in onCreate; holds the language flag
	     * "ChoixLangue" and one "enable" + region code flag per region, and every reader in this
	     * class depends on it being set.
	     */
	    protected SharedPreferences settings;
	    /**
	     * Widget id read from the launching intent; the widget update, the result intent and the
	     * provider refresh all target this id.
	     */
	    int awID;
	    AppWidgetManager awm;
	    Context c;
	    private TextView tvbleu,tvvert,tvjaune,tvorange,tvrouge,tvviolet,tvgris;
	    /**
	     * Number of regions enabled in preferences, between 0 and 6; onCreate and initCarteId
	     * recompute it, and it selects which widget_N_dep layout is inflated.
	     */
	    private int nombreDeDepartements = 0; // initialisation départements
	    /**
	     * Request code used whenever the preferences screen is started; the answer arrives in
	     * onActivityResult.
	     */
	    private static final int RESULT_SETTINGS = 1;
	    /**
	     * Indexed by region index (Constants.*_ind), each entry holds the view id of the map slot
	     * given to that region. initCarteId only writes entries for enabled regions, so disabled
	     * entries keep whatever they held before.
	     */
	    private int[] idCarte = new int[6];
	    private final int nombreDeDepartementsMax = 6;
	    /**
	     * Enabled flag per region index; each flag defaults to true when its preference is
	     * missing, so a fresh install counts all six regions.
	     */
	    private boolean[] wichEnable = new boolean[nombreDeDepartementsMax]; 
	    
	    
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // The layout must be inflated before the findViewById calls below, or they would
	        // return no views.
	        setContentView(R.layout.configuremain);
	        settings = PreferenceManager.getDefaultSharedPreferences(this);
	        tvbleu = (TextView) findViewById(R.id.signification_bleu);
	        tvvert = (TextView) findViewById(R.id.signification_vert);
	        tvjaune = (TextView) findViewById(R.id.signification_jaune);
	        tvorange = (TextView) findViewById(R.id.signification_orange);
	        tvviolet = (TextView) findViewById(R.id.signification_violet);
	        tvgris = (TextView) findViewById(R.id.signification_gris);
	        tvrouge = (TextView) findViewById(R.id.signification_rouge);
	       
	        
	        // Needs both settings and the seven legend views to be assigned first, which is why it
	        // runs here.
	        switchLanguage();
	        
	        // Reset before counting so the count reflects only this read of the preferences.
	        nombreDeDepartements = 0;
	        wichEnable[Constants.guadeloupe_ind] 	= settings.getBoolean("enable971", true);
	        wichEnable[Constants.saintbart_ind]  	= settings.getBoolean("enable97133", true);
	        wichEnable[Constants.saintmart_ind]  	= settings.getBoolean("enable97150", true);
	        wichEnable[Constants.martinique_ind] 	= settings.getBoolean("enable972", true);
	        wichEnable[Constants.guyane_ind]     	= settings.getBoolean("enable973", true);	
	        wichEnable[Constants.reunion_ind]     = settings.getBoolean("enable974", true);	
	        
	        // On compte le nombre de dep activés
	        
			for (int i=0; i<nombreDeDepartementsMax; i++) {
				if(wichEnable[i]){
					nombreDeDepartements++;
				}
			}
	        
	        c  = this;
	        
	        // Find the widget id from the intent. 
	        Intent i = getIntent();
	        Bundle extras = i.getExtras();
	        if (extras != null) {
	                awID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
	                                AppWidgetManager.INVALID_APPWIDGET_ID);
	        }
	        awm = AppWidgetManager.getInstance(c);
	        
	    }
	    
	    @Override
	    public void onClick(View v) {
	        	// Every view wired to this listener opens the preferences screen; the result comes
	        	// back through onActivityResult.
	        	Intent i = new Intent(this, WidgetPreferenceActivity.class);
	            startActivityForResult(i, RESULT_SETTINGS);
	    }

	    /**
	     * Relabels the seven legend entries: "ChoixLangue" false or missing selects the French
	     * strings, true selects the _en variants.
	     */
	    private void switchLanguage(){
	    	if(!settings.getBoolean("ChoixLangue", false)){	        	
	        	tvbleu.setText(R.string.vigilancebleu);
	        	tvvert.setText(R.string.vigilancevert);
	        	tvjaune.setText(R.string.vigilancejaune);
	        	tvorange.setText(R.string.vigilanceorange);
	        	tvrouge.setText(R.string.vigilancerouge);
	        	tvviolet.setText(R.string.vigilanceviolet);
	        	tvgris.setText(R.string.vigilancegris);	    			    		
	        
	        }else{
	        	tvbleu.setText(R.string.vigilancebleu_en);
	        	tvvert.setText(R.string.vigilancevert_en);
	        	tvjaune.setText(R.string.vigilancejaune_en);
	        	tvorange.setText(R.string.vigilanceorange_en);
	        	tvrouge.setText(R.string.vigilancerouge_en);
	        	tvviolet.setText(R.string.vigilanceviolet_en);
	        	tvgris.setText(R.string.vigilancegris_en);
	        }
	    }
	    
	    
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			Intent i;
			
			// menuoptions opens preferences, menuquitter rebuilds the widget and closes, and any
			// other id falls through doing nothing; true is returned in every case.
			switch (item.getItemId()) {
			case R.id.menuoptions:
				i = new Intent(this, WidgetPreferenceActivity.class);
	            startActivityForResult(i, RESULT_SETTINGS);
			break;
			case R.id.menuquitter:
		        	
	        	// Traitement du fermetur de la fenêtre
				Uri uriUrl972;
	  			Intent l972;
	  			PendingIntent pi972;
	  			Uri uriUrl971;
	  			Intent l971;
	  			PendingIntent pi971;
	  			Uri uriUrl97133;
	  			Intent l97133;
	  			PendingIntent pi97133;
	  			// 97150
	  			Uri uriUrl97150;
	  			Intent l97150;
	  			PendingIntent pi97150;
	  			Uri uriUrl973;
  				Intent l973;
  				PendingIntent pi973;
  				Uri uriUrl974;
  				Intent l974;
  				PendingIntent pi974;

	          // The rebuild is skipped when no valid widget id is known, but finish() still runs.
	          if (awID != AppWidgetManager.INVALID_APPWIDGET_ID) { 
	                  AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	                  RemoteViews views;
	                  // Init  des id de carte    
	        		  initCarteId(); 	  
	                  // Nombre de départements surveillés
	                  switch(nombreDeDepartements) {
	                  case 1 : views = new RemoteViews(getPackageName(),
	  		                  R.layout.widget_1_dep);
	                             break;  
	                  case 2 : views = new RemoteViews(getPackageName(),
	  		                  R.layout.widget_2_dep);
		                  	     break;
	                  case 3 : views = new RemoteViews(getPackageName(),
	  		                  R.layout.widget_3_dep);		                  	     
		                  	     break;
	                  case 4 : views = new RemoteViews(getPackageName(),
	  		                  R.layout.widget_4_dep);
		                  	     break;	                 
	                  case 5 : views = new RemoteViews(getPackageName(),
	  		                  R.layout.widget_5_dep);
		                  	     break;  
	                  case 6 : views = new RemoteViews(getPackageName(),
	  		                  R.layout.widget_6_dep);
		                  	     break;                   
		                  	     
		                  default :views = new RemoteViews(getPackageName(),
	  		                  R.layout.widget_6_dep);
	                  }

	                  // Each enabled region attaches its own click to the slot initCarteId gave
	                  // it, so the order of these six blocks does not affect the result.
	                  if (wichEnable[Constants.martinique_ind]) {
	              		// Martinique si activée
		    			  // Affectation du lien cliquable
						  uriUrl972 = Uri.parse(Constants.martinique_url);
						  l972 = new Intent(Intent.ACTION_VIEW, uriUrl972);
						  // All six pending intents share request code 0 and no flags; they still
						  // stay distinct because intents with different data URIs are not equal
						  // for PendingIntent matching.
						  pi972 = PendingIntent.getActivity(this, 0, l972, 0);
						  views.setOnClickPendingIntent(idCarte[Constants.martinique_ind], pi972); 	  
						  
	                  }
		    		  // 971
	                  if (wichEnable[Constants.guadeloupe_ind]) {
	                	// Guadeloupe si activée
		    			  // Affectation du lien cliquable
		    			  uriUrl971 = Uri.parse(Constants.guadeloupe_url);
						  l971 = new Intent(Intent.ACTION_VIEW, uriUrl971);
						  pi971 = PendingIntent.getActivity(this, 0, l971, 0);
						  views.setOnClickPendingIntent(idCarte[Constants.guadeloupe_ind], pi971); 
	                  }
		    		  
		    		  // 97133
	                  if (wichEnable[Constants.saintbart_ind]) {
	                	// Saint-Barthélemy si activé
		    			  // Affectation du lien cliquable
		    			  uriUrl97133 = Uri.parse(Constants.saintbart_url);
						  l97133 = new Intent(Intent.ACTION_VIEW, uriUrl97133);
						  pi97133 = PendingIntent.getActivity(this, 0, l97133, 0);
						  views.setOnClickPendingIntent(idCarte[Constants.saintbart_ind], pi97133); 
	                  }
	                  // 97150
	                  if (wichEnable[Constants.saintmart_ind]) {
	    		    			
		          			  // Affectation du lien cliquable
		          			  uriUrl97150 = Uri.parse(Constants.saintmart_url);
		          			  l97150 = new Intent(Intent.ACTION_VIEW, uriUrl97150);
		          			  pi97150 = PendingIntent.getActivity(this, 0, l97150, 0);
		          			  views.setOnClickPendingIntent(idCarte[Constants.saintmart_ind], pi97150); 	  
	                   }
		                  	             
		                  	     
	                  if (wichEnable[Constants.guyane_ind]) {
		    			  // 973
		          			  // Affectation du lien cliquable
		          			  uriUrl973 = Uri.parse(Constants.guyane_url);
		          			  l973 = new Intent(Intent.ACTION_VIEW, uriUrl973);
		          			  pi973 = PendingIntent.getActivity(this, 0, l973, 0);
		          			  views.setOnClickPendingIntent(idCarte[Constants.guyane_ind], pi973); 
	                  }
	                  
	                  if (wichEnable[Constants.reunion_ind]) {
		    			  // 974
		          			  // Affectation du lien cliquable
		          			  uriUrl974 = Uri.parse(Constants.reunion_url);
		          			  l974 = new Intent(Intent.ACTION_VIEW, uriUrl974);
		          			  pi974 = PendingIntent.getActivity(this, 0, l974, 0);
		          			  views.setOnClickPendingIntent(idCarte[Constants.reunion_ind], pi974); 
	                  }
	                  // Nothing appears on the widget until this call; the click intents above
	                  // only take effect once pushed here.
	                  appWidgetManager.updateAppWidget(awID, views);

	                  // Make sure we pass back the original appWidgetId
	                  Intent resultValue = new Intent();
	                  resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, awID);
	                  // Returning RESULT_OK with the widget id tells the widget host that
	                  // configuration finished and the widget should be kept.
	                  setResult(RESULT_OK, resultValue);
	          	
	                //	Lancement de la mise à jour
	                      NorneriaVigilanceCycloniqueWidget provider = new NorneriaVigilanceCycloniqueWidget();
	                      provider.onUpdate(this,
	                      AppWidgetManager.getInstance(this),
	                      new int[] { awID  });
	          	
	          }	 
            finish();
            break;
					
        }
			// Returning true marks every item as handled here.
			return true;	
        }
	    
	    
		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			// The menu is cleared and rebuilt each time it is shown; order values 1 and 4 place
			// the options item before the close item.
			menu.clear();
			menu.add(0, R.id.menuquitter, 4,R.string.boutonfermer);
			menu.add(0, R.id.menuoptions, 1,R.string.menuoptions);
			return super.onPrepareOptionsMenu(menu);
			
		}
	    
	    // Touche menu : ouverture du menu ; touche retour : mise à jour du widget et fermeture
	    
	    @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The menu key opens the options menu; the back key runs the same widget rebuild as
			// the quit menu item and then finishes; every other key goes to the superclass.
			boolean result;
			Uri uriUrl972;
  			Intent l972;
  			PendingIntent pi972;
  			Uri uriUrl971;
  			Intent l971;
  			PendingIntent pi971;
  			Uri uriUrl97133;
  			Intent l97133;
  			PendingIntent pi97133;
  			Uri uriUrl97150;
  			Intent l97150;
  			PendingIntent pi97150;
  			Uri uriUrl973;
			Intent l973;
			PendingIntent pi973;
			Uri uriUrl974;
			Intent l974;
			PendingIntent pi974;

			switch (keyCode) {
		   case	(KeyEvent.KEYCODE_MENU):
		   result = true;
		   openOptionsMenu();
		 		 break;
		   
		   case	(KeyEvent.KEYCODE_BACK):
		          // Identical to the menuquitter path: recount, choose layout, attach clicks,
		          // push, set the result, then refresh through the provider.
		          if (awID != AppWidgetManager.INVALID_APPWIDGET_ID) { 
		                  AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		                  RemoteViews views;
		                  // Init  des id de carte    
		        		  initCarteId(); 	  
		                  // Nombre de départements surveillés
		                  switch(nombreDeDepartements) {
		                  case 1 : views = new RemoteViews(getPackageName(),
		  		                  R.layout.widget_1_dep);
		                             break;  
		                  case 2 : views = new RemoteViews(getPackageName(),
		  		                  R.layout.widget_2_dep);
			                  	     break;
		                  case 3 : views = new RemoteViews(getPackageName(),
		  		                  R.layout.widget_3_dep);		                  	     
			                  	     break;
		                  case 4 : views = new RemoteViews(getPackageName(),
		  		                  R.layout.widget_4_dep);
			                  	     break;	                 
		                  case 5 : views = new RemoteViews(getPackageName(),
		  		                  R.layout.widget_5_dep);
			                  	     break;  
		                  case 6 : views = new RemoteViews(getPackageName(),
		  		                  R.layout.widget_6_dep);
			                  	     break;                   
			                  	     
			                  default :views = new RemoteViews(getPackageName(),
		  		                  R.layout.widget_6_dep);
		                  }

		                  if (wichEnable[Constants.martinique_ind]) {
		              		// Martinique si activée
			    			  // Affectation du lien cliquable
							  uriUrl972 = Uri.parse(Constants.martinique_url);
							  l972 = new Intent(Intent.ACTION_VIEW, uriUrl972);
							  pi972 = PendingIntent.getActivity(this, 0, l972, 0);
							  views.setOnClickPendingIntent(idCarte[Constants.martinique_ind], pi972); 	  
							  
		                  }
			    		  // 971
		                  if (wichEnable[Constants.guadeloupe_ind]) {
		                	// Guadeloupe si activée
			    			  // Affectation du lien cliquable
			    			  uriUrl971 = Uri.parse(Constants.guadeloupe_url);
							  l971 = new Intent(Intent.ACTION_VIEW, uriUrl971);
							  pi971 = PendingIntent.getActivity(this, 0, l971, 0);
							  views.setOnClickPendingIntent(idCarte[Constants.guadeloupe_ind], pi971); 
		                  }
			    		  
			    		  // 97133
		                  if (wichEnable[Constants.saintbart_ind]) {
		                	// Saint-Barthélemy si activé
			    			  // Affectation du lien cliquable
			    			  uriUrl97133 = Uri.parse(Constants.saintbart_url);
							  l97133 = new Intent(Intent.ACTION_VIEW, uriUrl97133);
							  pi97133 = PendingIntent.getActivity(this, 0, l97133, 0);
							  views.setOnClickPendingIntent(idCarte[Constants.saintbart_ind], pi97133); 
		                  }
		                  
		                  if (wichEnable[Constants.saintmart_ind]) {			                
			          			  // Affectation du lien cliquable
			          			  uriUrl97150 = Uri.parse(Constants.saintmart_url);
			          			  l97150 = new Intent(Intent.ACTION_VIEW, uriUrl97150);
			          			  pi97150 = PendingIntent.getActivity(this, 0, l97150, 0);
			          			  views.setOnClickPendingIntent(idCarte[Constants.saintmart_ind], pi97150); 	  
		                  }
			                  	             
			                  	     
		                  if (wichEnable[Constants.guyane_ind]) {
			    			  // 973
			          			  // Affectation du lien cliquable
			          			  uriUrl973 = Uri.parse(Constants.guyane_url);
			          			  l973 = new Intent(Intent.ACTION_VIEW, uriUrl973);
			          			  pi973 = PendingIntent.getActivity(this, 0, l973, 0);
			          			  views.setOnClickPendingIntent(idCarte[Constants.guyane_ind], pi973); 
		                  }
		                  
		                  if (wichEnable[Constants.reunion_ind]) {			                  	  
			    			  // 974
			          			  // Affectation du lien cliquable
			          			  uriUrl974 = Uri.parse(Constants.reunion_url);
			          			  l974 = new Intent(Intent.ACTION_VIEW, uriUrl974);
			          			  pi974 = PendingIntent.getActivity(this, 0, l974, 0);
			          			  views.setOnClickPendingIntent(idCarte[Constants.reunion_ind], pi974); 
		                  }
		                  
		                  // Pushes the finished views for this widget id only.
		                  appWidgetManager.updateAppWidget(awID, views);

		                  // Make sure we pass back the original appWidgetId
		                  Intent resultValue = new Intent();
		                  resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, awID);
		                  setResult(RESULT_OK, resultValue);
		          	
		                //	Lancement de la mise à jour
		                      NorneriaVigilanceCycloniqueWidget provider = new NorneriaVigilanceCycloniqueWidget();
		                      provider.onUpdate(this,
		                      AppWidgetManager.getInstance(this),
		                      new int[] { awID  });
		          	
		          }	            	                     
	            // finish() runs whether or not a widget was rebuilt, so back always closes this
	            // screen.
	            finish();
	            result = super.onKeyUp(keyCode, event);
	    		 break;
		 // Keys other than menu and back keep their default handling.
		 default: result = super.onKeyDown(keyCode, event);
		 
		 }
			return result;
	     }
		
		/**
		 * Runs after any return from the preferences screen, without checking the request or
		 * result code. It recounts the enabled regions and swaps in the matching layout; this path
		 * sets no click intents on the new views.
		 */
		@Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			// Mise à jour du layout afin d'avoir le bon nombre de départements
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	        RemoteViews views;
	        // Les réglages viennent peut-être de changer : recompte des départements activés
	        initCarteId();
	        // Nombre de départements surveillés
	        switch(nombreDeDepartements) {
	        case 1 : views = new RemoteViews(getPackageName(),
		                  R.layout.widget_1_dep);
	                   break;  
	        case 2 : views = new RemoteViews(getPackageName(),
		                  R.layout.widget_2_dep);
	           	     break;
	        case 3 : views = new RemoteViews(getPackageName(),
		                  R.layout.widget_3_dep);		                  	     
	           	     break;
	        case 4 : views = new RemoteViews(getPackageName(),
		                  R.layout.widget_4_dep);
	           	     break;	                 
	        case 5 : views = new RemoteViews(getPackageName(),
		                  R.layout.widget_5_dep);
	           	     break;  
	        case 6 : views = new RemoteViews(getPackageName(),
		                  R.layout.widget_6_dep);
	           	     break;   
	           	     
	        default :views = new RemoteViews(getPackageName(),
		                  R.layout.widget_6_dep);
	        }
	          
			 // Uses awID as read in onCreate; the layout is replaced immediately, before the
			 // provider refresh below.
			 appWidgetManager.updateAppWidget(awID, views);
				
	          Intent resultValue = new Intent();
	          resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, awID);
	          // The OK result is set again here so that a later close still reports success for
	          // this widget id.
	          setResult(RESULT_OK, resultValue);
			
				//	Lancement de la mise à jour
	                 NorneriaVigilanceCycloniqueWidget provider = new NorneriaVigilanceCycloniqueWidget();
	                 provider.onUpdate(this,
	                 AppWidgetManager.getInstance(this),
	                 new int[] { awID  });
	              
					// Runs last so that a language change just saved in preferences shows up at
					// once in the legend.
					switchLanguage();
			}
			
		
		/**
		 * Maps a 1-based slot number to its map view id: 1 gives carte1 and 6 gives carte6; any
		 * value outside 1 to 6 keeps the carte1 fallback.
		 */
		private int getIdCarteEnCours(int nombreDeDepartementsEnCours) {
			int idCarte = R.id.carte1;
			// init aux id bidon
			switch(nombreDeDepartementsEnCours){
			
			case 1 : idCarte = R.id.carte1;
				break;
			case 2 : idCarte = R.id.carte2;
				break;
			case 3 : idCarte = R.id.carte3;
				break;
			case 4 : idCarte = R.id.carte4;
				break;
			case 5 : idCarte = R.id.carte5;
				break;		
			case 6 : idCarte = R.id.carte6;
				break;	
			}
			return idCarte;
		}
		

	// Initialisation de l'id des cartes des départements activés
	private void initCarteId() {	     
		// Counts slots from 1 and only advances for enabled regions, so the enabled regions fill
		// slots 1..n with no gaps.
		int iterationCarte;
		// Re-read on every call, so changes saved in the preferences screen are seen without
		// restarting the activity.
		wichEnable[Constants.guadeloupe_ind] 	= settings.getBoolean("enable971", true);
        wichEnable[Constants.saintbart_ind]  	= settings.getBoolean("enable97133", true);
        wichEnable[Constants.saintmart_ind]  	= settings.getBoolean("enable97150", true);
        wichEnable[Constants.martinique_ind] 	= settings.getBoolean("enable972", true);
        wichEnable[Constants.guyane_ind]     	= settings.getBoolean("enable973", true);	
        wichEnable[Constants.reunion_ind]     = settings.getBoolean("enable974", true);	
        // Reset together with the slot counter so that repeated calls never add onto a previous
        // count.
        nombreDeDepartements = 0;
        iterationCarte = 1;
        // Slots follow ascending region index. Example: with Martinique (index 0) disabled and the
        // rest enabled, Saint-Barthélemy (1) gets carte1, Guadeloupe (2) carte2 and so on up to
        // Réunion (5) with carte5, and the count ends at 5.
        for (int i=0; i<nombreDeDepartementsMax; i++) {
			if(wichEnable[i]){
				idCarte[i] = getIdCarteEnCours(iterationCarte);
				iterationCarte++;
				nombreDeDepartements++;
				
			}
		}
	}
}
