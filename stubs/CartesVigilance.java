// Stand-in (bouchon) des deux serveurs des cartes de vigilance cyclonique, Antilles (fr_99.gif) et
// Réunion (fr_97.gif), que ces machines ne peuvent pas joindre. JDK seul.
// Lancement : java stubs/CartesVigilance.java PORT 971=j 972=o 973=v 97133=r 97150=p 974=o
// (niveaux b v j o r p g ; pour 974 v o r). L'application le joint par le proxy standard de la JVM
// (http.proxyHost=127.0.0.1, http.proxyPort=PORT) : pour tout hôte, il sert les deux cartes,
// dessinées en blanc avec, aux points de chaque département donné (ceux de Constants), un carré
// de 2 × 2 pixels dans la couleur de son niveau. Tout autre chemin : 404.

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class CartesVigilance {

	static final String CHEMIN = "/integration/sim-portail/generated/integration/img/vigilance/";

	// Couleurs au milieu des plages que lisent getColorPixelFor (Antilles) et getColorPixelForReu (Réunion)
	static final Map<String, Color> COULEURS_ANTILLES = Map.of(
			"b", new Color(5, 147, 244), "v", new Color(40, 215, 97), "j", new Color(250, 250, 5),
			"o", new Color(250, 159, 15), "r", new Color(226, 15, 15), "p", new Color(151, 60, 128),
			"g", new Color(153, 153, 153));
	static final Map<String, Color> COULEURS_REUNION = Map.of(
			"v", new Color(179, 250, 97), "o", new Color(245, 168, 98), "r", new Color(226, 15, 15));

	// Points de Constants, par département
	static final Map<String, int[][]> POINTS = Map.of(
			"971", new int[][] {{294, 242}},
			"972", new int[][] {{340, 357}},
			"97133", new int[][] {{127, 94}},
			"97150", new int[][] {{72, 48}},
			"973", new int[][] {{533, 475}, {552, 509}, {545, 555}},
			"974", new int[][] {{140, 192}, {130, 72}, {245, 88}, {388, 195}, {428, 377},
					{324, 48}, {210, 33}, {422, 99}, {525, 247}, {516, 376}});

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		BufferedImage antilles = carteBlanche();
		BufferedImage reunion = carteBlanche();
		for (int i = 1; i < args.length; i++) {
			String[] niveau = args[i].split("=");
			boolean estReunion = niveau[0].equals("974");
			Color couleur = (estReunion ? COULEURS_REUNION : COULEURS_ANTILLES).get(niveau[1]);
			if (couleur != null) {
				for (int[] point : POINTS.get(niveau[0])) {
					for (int x = 0; x < 2; x++) {
						for (int y = 0; y < 2; y++) {
							(estReunion ? reunion : antilles).setRGB(point[0] + x, point[1] + y, couleur.getRGB());
						}
					}
				}
			}
		}
		Map<String, byte[]> cartes = new HashMap<>();
		cartes.put(CHEMIN + "fr_99.gif", gif(antilles));
		cartes.put(CHEMIN + "fr_97.gif", gif(reunion));

		HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		serveur.createContext("/", echange -> {
			byte[] corps = cartes.get(echange.getRequestURI().getPath());
			if (corps == null) {
				echange.sendResponseHeaders(404, -1);
			} else {
				echange.getResponseHeaders().set("Content-Type", "image/gif");
				echange.sendResponseHeaders(200, corps.length);
				try (OutputStream sortie = echange.getResponseBody()) {
					sortie.write(corps);
				}
			}
			echange.close();
		});
		serveur.start();
		System.out.println("Cartes de vigilance servies sur le port " + port);
	}

	static BufferedImage carteBlanche() {
		BufferedImage image = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 600; x++) {
			for (int y = 0; y < 600; y++) {
				image.setRGB(x, y, Color.WHITE.getRGB());
			}
		}
		return image;
	}

	static byte[] gif(BufferedImage image) throws IOException {
		ByteArrayOutputStream sortie = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", sortie);
		return sortie.toByteArray();
	}
}
