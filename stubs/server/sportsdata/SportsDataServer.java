// Stand-in for the app's data server (api/BaseApi), which can't be had: it serves the season of
// stubs/server/season.txt, with race days counted from the day it starts, and placeholder images.
// Start: java stubs/server/sportsdata/SportsDataServer.java PORT [season file]
package sportsdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import javax.imageio.ImageIO;

/**
 * Parses the season file once in start, keeping each line's fields by kind, then answers every
 * request through handle. Paths under /img/ ending in .png get a generated image, the five API
 * paths get JSON built from those fields, and anything else gets a 404. Race days, which results
 * count as past and news times are all measured from mStartedAt, so one file gives a season that
 * moves with the day the server starts.
 */
public class SportsDataServer {
    /**
     * Points by finishing place, index 0 for the winner; places past the tenth score 0 in results.
     */
    static final int[] POINTS = {25, 18, 15, 12, 10, 8, 6, 4, 2, 1};

    private final List<String[]> mRaces = new ArrayList<>();
    private final List<String[]> mTeams = new ArrayList<>();
    /**
     * Keyed by the driver id in field 1, so a later line with the same id replaces the earlier
     * one; teams and results refer to drivers by this id.
     */
    private final Map<String, String[]> mDrivers = new HashMap<>();
    private final List<String[]> mResults = new ArrayList<>();
    private final List<String[]> mNews = new ArrayList<>();
    /**
     * Truncated to whole seconds: 1700000000123 ms becomes 1700000000000.
     */
    private final Date mStartedAt = new Date(System.currentTimeMillis() / 1000 * 1000);
    /**
     * Set in start only after binding, because port 0 is resolved then; every image URL is built
     * from it.
     */
    private String mBaseUrl;

    public static void main(String[] args) throws IOException {
        Path season = Paths.get(args.length > 1 ? args[1] : "stubs/server/season.txt");
        HttpServer server = start(Integer.parseInt(args[0]), season);
        System.out.println("Serving the season on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, Path season) throws IOException {
        SportsDataServer data = new SportsDataServer();
        for (String line : Files.readAllLines(season, StandardCharsets.UTF_8)) {
            // The bar is escaped because split takes a regex; String.split drops trailing empty
            // fields, and blank lines or unknown kinds fall to the default and are skipped.
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "race": data.mRaces.add(f); break;
                case "team": data.mTeams.add(f); break;
                case "driver": data.mDrivers.put(f[1], f); break;
                case "result": data.mResults.add(f); break;
                case "news": data.mNews.add(f); break;
                default: break;
            }
        }
        // A backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        data.mBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", data::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        String json = json(path, exchange.getRequestURI().getQuery());
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            // Strips "/img/" and ".png", so "/img/held_1_2.png" becomes "held_1_2"; any such name
            // gets an image.
            body = image(path.substring(5, path.length() - 4));
            type = "image/png";
        } else if (json != null) {
            body = json.getBytes(StandardCharsets.UTF_8);
        } else {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer of an API endpoint, or null for a path that is none. */
    private String json(String path, String query) {
        switch (path) {
            case "/api/init/init.php": return ok("\"updated\":" + quote(initDate(mStartedAt)));
            case "/api/calendar/calendar.php": return items(calendar());
            // The commands endpoint serves the teams.
            case "/api/commands/commands.php": return items(teams());
            case "/api/results/results.php": return items(results());
            case "/api/news/news.php": return items(news(param(query, "language"), Integer.parseInt(param(query, "limit"))));
            default: return null;
        }
    }

    private List<String> calendar() {
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
        List<String> items = new ArrayList<>();
        for (String[] r : mRaces) {
            int raceDay = Integer.parseInt(r[2]);
            // Race line fields: id, day offset, name, city, time, gmt, flag, track name, length,
            // laps, image; id, length and laps go in unquoted, so they must be JSON numbers. The
            // date spans two days before the race day up to it, so day 5 gives days 3 to 5 after
            // the start day.
            items.add("{\"id\":" + r[1] + ",\"name\":" + quote(r[3]) + ",\"city\":" + quote(r[4])
                    + ",\"date\":" + quote(day.format(daysFromStart(raceDay - 2)) + " - " + day.format(daysFromStart(raceDay)))
                    + ",\"time\":" + quote(r[5]) + ",\"gmt\":" + quote(r[6]) + ",\"flag\":" + quote(img(r[7]))
                    + ",\"trackname\":" + quote(r[8]) + ",\"tracklength\":" + r[9] + ",\"laps\":" + r[10]
                    + ",\"img\":" + quote(img(r[11])) + "}");
        }
        return items;
    }

    private List<String> teams() {
        List<String> items = new ArrayList<>();
        for (String[] t : mTeams) {
            // id_d1 and id_d2 embed the whole driver objects named by fields 10 and 11, not just
            // their ids.
            items.add("{\"id\":" + t[1] + ",\"name\":" + quote(t[2]) + ",\"country\":" + quote(t[3])
                    + ",\"flag\":" + quote(img(t[4])) + ",\"headquarters\":" + quote(t[5])
                    + ",\"bolid_name\":" + quote(t[6]) + ",\"engine\":" + quote(t[7]) + ",\"motor\":" + quote(t[8])
                    + ",\"logo\":" + quote(img(t[9])) + ",\"id_d1\":" + driver(t[10], "\"id\":")
                    + ",\"id_d2\":" + driver(t[11], "\"id\":") + "}");
        }
        return items;
    }

    /** Results of the races whose day has passed, each row carrying its driver. */
    private List<String> results() {
        List<String> items = new ArrayList<>();
        for (String[] res : mResults) {
            // The last race line with a matching id wins.
            String[] race = null;
            for (String[] r : mRaces) {
                if (r[1].equals(res[1])) {
                    race = r;
                }
            }
            // Day 0 counts as passed, since its midnight precedes the start time; day 1 or later
            // is withheld.
            if (!daysFromStart(Integer.parseInt(race[2])).before(mStartedAt)) {
                continue;
            }
            // Result line fields: race id, then qualifying and finishing orders as comma-separated
            // driver ids.
            List<String> qualifying = List.of(res[2].split(","));
            List<String> finish = List.of(res[3].split(","));
            List<String> rows = new ArrayList<>();
            for (String id : finish) {
                // For a finish of "3,1,7", driver 1 is second and scores 18. A driver missing from
                // the qualifying list gets qualification 0, since indexOf gives -1.
                int position = finish.indexOf(id) + 1;
                rows.add("{\"idT\":" + teamOf(id) + ",\"qualification\":" + (qualifying.indexOf(id) + 1)
                        + ",\"race\":" + position + ",\"pointsrace\":" + (position <= POINTS.length ? POINTS[position - 1] : 0)
                        + "," + driver(id, "\"idD\":").substring(1));
            }
            items.add("{\"race_id\":" + res[1] + ",\"results\":[" + String.join(",", rows) + "]}");
        }
        return items;
    }

    /** The news of one language, newest first, at most limit of them. */
    private List<String> news(String language, int limit) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<String[]> chosen = new ArrayList<>();
        for (String[] n : mNews) {
            if (n[2].equals(language)) {
                chosen.add(n);
            }
        }
        // Field 3 is minutes before the start, so ascending order puts the newest first; 90 gives
        // a date 1.5 hours before the start.
        chosen.sort((a, b) -> Integer.parseInt(a[3]) - Integer.parseInt(b[3]));
        List<String> items = new ArrayList<>();
        // A limit above the count returns every item of that language.
        for (String[] n : chosen.subList(0, Math.min(limit, chosen.size()))) {
            String at = quote(iso.format(new Date(mStartedAt.getTime() - Long.parseLong(n[3]) * 60000L)));
            items.add("{\"id\":" + n[1] + ",\"title\":" + quote(n[4]) + ",\"description\":" + quote(n[5])
                    + ",\"link\":" + quote(n[6]) + ",\"pub_date\":" + at + ",\"sync_date\":" + at + "}");
        }
        return items;
    }

    private String driver(String id, String idKey) {
        String[] d = mDrivers.get(id);
        return "{" + idKey + d[1] + ",\"name\":" + quote(d[2]) + ",\"country\":" + quote(d[3])
                + ",\"birthday\":" + quote(d[4]) + ",\"debut\":" + quote(d[5]) + ",\"photo\":" + quote(img(d[6])) + "}";
    }

    /**
     * The first team listing the driver wins; "0" when none does.
     */
    private String teamOf(String driverId) {
        for (String[] t : mTeams) {
            if (t[10].equals(driverId) || t[11].equals(driverId)) {
                return t[1];
            }
        }
        return "0";
    }

    /**
     * Midnight of the start day in the default time zone, moved by days; negative values go back.
     */
    private Date daysFromStart(int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(mStartedAt);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The form the app's Date.fromInitApi reads: "Wednesday 16th of December 2026 10:00:00 AM", at GMT+2. */
    static String initDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEEE d", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
        String dayPart = format.format(date);
        int day = Integer.parseInt(dayPart.substring(dayPart.lastIndexOf(' ') + 1));
        // Days 10 to 19 always take "th" through the first test, so 12 gives "th" while 21 gives
        // "st" and 22 "nd".
        String suffix = day / 10 == 1 ? "th" : day % 10 == 1 ? "st" : day % 10 == 2 ? "nd" : day % 10 == 3 ? "rd" : "th";
        // The pattern starts with a space so it joins the day part; hh and a give a 12-hour clock
        // with AM or PM in US English.
        format.applyPattern(" 'of' MMMM yyyy hh:mm:ss a");
        return dayPart + suffix + format.format(date);
    }

    /** A solid square whose colour follows the name, so each image is told apart. */
    static byte[] image(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // The hue comes from the low 8 bits of the name's hash, so there are 256 colours and two
        // names can share one.
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String img(String name) {
        return mBaseUrl + "/img/" + name + ".png";
    }

    private static String ok(String fields) {
        return "{\"result\":\"OK\"," + fields + "}";
    }

    private static String items(List<String> items) {
        return ok("\"Data\":{\"items\":[" + String.join(",", items) + "]}");
    }

    /**
     * Values are returned undecoded; a missing name or a null query gives an empty string.
     */
    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static String quote(String s) {
        // Backslashes are escaped before quotes, or the backslashes added for quotes would be
        // doubled; other control characters pass through.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
