// Stand-in for the app's content server (port 80) and page-search server (port 4212), both working from one folder:
// audio/N.mp3, images/thumb_N.jpg, images/N.jpg. Run as root: java stubs/test/stubs/Servers.java <folder>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class Servers {

    static final double THRESHOLD = 40;
    public static volatile BufferedImage lastUpload;

    public static HttpServer[] start(File folder) throws IOException {
        HttpServer content = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        content.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String query = String.valueOf(ex.getRequestURI().getQuery());
            if (path.equals("/fmap.php") && query.matches("id=\\d+")) {
                String mp3 = "audio/" + query.substring(3) + ".mp3";
                boolean found = new File(folder, mp3).isFile();
                reply(ex, found ? 200 : 404, ("http://" + ex.getRequestHeaders().getFirst("Host") + "/" + mp3).getBytes());
            } else if (path.matches("/(images|audio)/[\\w.]+") && new File(folder, path).isFile()) {
                reply(ex, 200, Files.readAllBytes(new File(folder, path).toPath()));
            } else {
                reply(ex, 404, new byte[0]);
            }
        });
        HttpServer search = HttpServer.create(new InetSocketAddress("127.0.0.1", 4212), 0);
        search.createContext("/index/searcher", ex -> {
            BufferedImage upload = ImageIO.read(ex.getRequestBody());
            lastUpload = upload;
            double[] mean = mean(upload);
            Map<String, Double> near = new HashMap<>();
            File[] pages = new File(folder, "images").listFiles((d, name) -> name.matches("\\d+\\.jpg"));
            for (File page : pages == null ? new File[0] : pages) {
                double[] other = mean(ImageIO.read(page));
                double distance = Math.hypot(Math.hypot(mean[0] - other[0], mean[1] - other[1]), mean[2] - other[2]);
                if (distance < THRESHOLD) {
                    near.put(page.getName().replace(".jpg", ""), distance);
                }
            }
            List<String> ids = new ArrayList<>(near.keySet());
            ids.sort(Comparator.comparing(near::get));
            reply(ex, 200, ("{\"image_ids\":[" + String.join(",", ids) + "]}\n").getBytes());
        });
        content.start();
        search.start();
        return new HttpServer[] {content, search};
    }

    static double[] mean(BufferedImage image) {
        double[] sum = new double[3];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                sum[0] += rgb >> 16 & 255;
                sum[1] += rgb >> 8 & 255;
                sum[2] += rgb & 255;
            }
        }
        int n = image.getWidth() * image.getHeight();
        return new double[] {sum[0] / n, sum[1] / n, sum[2] / n};
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]));
        System.out.println("content server on 127.0.0.1:80, page search on 127.0.0.1:4212, serving " + args[0]);
    }
}
