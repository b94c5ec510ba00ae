/*
 * Shared static values for the app: timing intervals in milliseconds, a fixed index for each of
 * the six regions, the page each region's widget slot opens, integer coordinate pairs grouped by
 * region, legend colour indices, notification ids and an icon colour letter. ConfigureActivity
 * uses the region indices to address its wichEnable and idCarte arrays and the page strings to
 * build each slot's click. Every field is static but not final, so any code in the package can
 * reassign it at run time.
 */
package norneria.appmobiles.android;

public class Constants {

	/**
	 * Kept as int: 7,200,000 is far below the int limit of 2,147,483,647, so no long is needed
	 * here.
	 */
	protected static int ECART_MISE_A_JOUR = 7200000; // 2 heures en millisecondes
	protected static int SERVICE_REPEAT_TIME = 3600000; // 1 heure
	
	/**
	 * The six indices 0 to 5 are distinct and fill arrays of length six. They also set the order
	 * in which ConfigureActivity.initCarteId hands out map slots, so Martinique, at index 0, takes
	 * the first slot whenever it is enabled.
	 */
	protected static int martinique_ind  = 0;
	protected static int saintbart_ind   = 1;
	protected static int guadeloupe_ind  = 2;
	protected static int saintmart_ind   = 3;
	protected static int guyane_ind      = 4;
	protected static int reunion_ind     = 5;
	
	/**
	 * Each string is parsed into an ACTION_VIEW intent that opens when the matching region's map
	 * slot is clicked.
	 */
	protected static String guadeloupe_url = "http://www.meteofrance.gp/previsions-meteo-antilles-guyane/temps-pour-les-prochains-jours/guadeloupe/971";
	protected static String saintbart_url = "http://www.meteofrance.gp/previsions-meteo-antilles-guyane/temps-pour-les-prochains-jours/saint-barthelemy/97133";
	protected static String saintmart_url = "http://www.meteofrance.gp/previsions-meteo-antilles-guyane/temps-pour-les-prochains-jours/saint-martin/97150";
	protected static String martinique_url = "http://www.meteofrance.gp/previsions-meteo-antilles-guyane/temps-pour-les-prochains-jours/martinique/972";
	protected static String guyane_url     = "http://www.meteofrance.gp/previsions-meteo-antilles-guyane/temps-pour-les-prochains-jours/guyane/973";
	protected static String reunion_url     = "http://www.meteofrance.re/observations-meteo-reunion";
	
	//Martinique
	
	protected static int martinique_x   = 340;
	protected static int martinique_y   = 357;
	protected static int martinique_width  = 10;
	protected static int martinique_height   = 10;
	
	// Guadeloupe
	protected static int guadeloupe_x = 294;
	protected static int guadeloupe_y = 242;
	
	// Guyane
	// point le plus haut
	protected static int guyane_top_x = 533;
	protected static int guyane_top_y = 475;
	
	protected static int guyane_mid_x = 552;
	protected static int guyane_mid_y = 509;
	
	protected static int guyane_down_x = 545;
	protected static int guyane_down_y = 555;
	
	// Saint Bart
	protected static int saintbart_x = 127;
	protected static int saintbart_y = 94;
	
	// Saint Martin
	protected static int saintmartin_x = 72;
	protected static int saintmartin_y = 48;
	
	// Reunion
	
	protected static int reunion_no_x = 140;
	protected static int reunion_no_y = 192;
	
	protected static int reunion_nm_x = 130;
	protected static int reunion_nm_y = 72;
	
	protected static int reunion_ne_x = 245;
	protected static int reunion_ne_y = 88;
	
	protected static int reunion_so_x = 388;
	protected static int reunion_so_y = 195;
	
	protected static int reunion_se_x = 428;
	protected static int reunion_se_y = 377;
	
	// Tableau des points
	/* Sert dans le cas où il y a plusieurs cotes */
	protected static int[][] reunion_cotes = {{324,48},{210,33},{422,99},{525,247},{516,376}};
	// tableau des référence
	protected static int vbleu =0;
	protected static int vvert =1;
	protected static int vjaune =2;
	protected static int vorange =3;
	protected static int vrouge =4;
	protected static int vviolet =5;
	protected static int vgris =6;
	
	// Id des notifications
	
	protected static int idNotification972 = 7777972;
	protected static int idNotification971 = 7777971;
	protected static int idNotification973 = 7777073;
	
	protected static int idNotification97150 = 777797150;
	protected static int idNotification97133= 777797133;
	protected static int idNotificationDefault= 7777;
	
	// Couleur donnée à l'ensemble des icones gérées par l'application
	protected static String mainColor = "b"; 
	
}
