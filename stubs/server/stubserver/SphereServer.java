// Stand-in for the app's REST server and image host: api-v2 calls, multipart upload and sphere images, in memory on 127.0.0.1:80.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SphereServer implements HttpHandler {

    public static class User {
        public String name, image = "", id;
    }

    public static class DateTime {
        public String date, timezone = "UTC";
    }

    /** Fields as the app's SphereData reads them; tests may read and change them directly. */
    public static class Sphere {
        public String id, lat, lon, title, subtitle, location, camera, rating;
        public User user;
        public int votes, isPublic, views;
        public DateTime datetime;
        public double bayes;
        transient long seq, added;
        transient byte[] jpeg;
        transient Map<String, Double> ratings = new HashMap<String, Double>();
    }

    static class Err extends RuntimeException {
        Err(String message) {
            super(message);
        }
    }

    private static final String ROOT = "/SphereShareServer/www/";
    private static final Pattern IMAGE = Pattern.compile("spheres/(?:(thumbs|thumbs-large)/)?([^/]+)\\.jpg");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static SphereServer instance;

    private final Map<String, Sphere> spheres = new LinkedHashMap<String, Sphere>();
    private final Map<String, User> users = new HashMap<String, User>();
    // user ids stay the same for an account across reset()
    private final Map<String, String> userIds = new HashMap<String, String>();
    private long lastId;
    private boolean failing;

    /**
     * Starts the server once per JVM and returns it. Each Robolectric sandbox loads its own copy of
     * this class, so the bound HttpServer is kept JVM-wide and answers through the caller's copy.
     */
    public static synchronized SphereServer start() throws IOException {
        HttpServer http = (HttpServer) System.getProperties().get(HttpServer.class.getName());
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            System.getProperties().put(HttpServer.class.getName(), http);
        } else
            http.removeContext("/");
        if (instance == null)
            instance = new SphereServer();
        http.createContext("/", instance);
        return instance;
    }

    public synchronized void reset() {
        spheres.clear();
        users.clear();
        failing = false;
    }

    /** Answers HTTP 500 to every request while true. */
    public synchronized void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** Creates the user of a Google account (as the login call does) or returns the existing one. */
    public synchronized User login(String account) {
        User u = users.get(account);
        if (u == null) {
            u = new User();
            u.name = account.split("@")[0];
            u.id = userIds.computeIfAbsent(account, a -> "u" + (userIds.size() + 1));
            users.put(account, u);
        }
        return u;
    }

    /** Stores a generated photo sphere (lat, lon written to its EXIF; null for none) and returns its id. */
    public synchronized String addSphere(String title, String subtitle, String ownerAccount, boolean isPublic, String lat, String lon) {
        return store(title, subtitle, ownerAccount == null ? null : login(ownerAccount), isPublic, jpeg(lat, lon, null, null)).id;
    }

    /** The account's vote (0-100) on a sphere; voting again replaces it. */
    public synchronized void addVote(String sid, String account, double rating) {
        vote(find(sid), login(account), rating);
    }

    /** The stored sphere, or null. */
    public synchronized Sphere sphere(String id) {
        return spheres.get(id);
    }

    /**
     * A 512x256 equirectangular JPEG with photo-sphere XMP and, for the non-null arguments, EXIF GPS
     * (decimal degrees), Make (camera) and DateTimeOriginal (date as "yyyy-MM-dd HH:mm:ss").
     */
    public static byte[] jpeg(String lat, String lon, String camera, String date) {
        BufferedImage img = new BufferedImage(512, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        float hue = (lat + lon + camera + date).hashCode() / (float) Integer.MAX_VALUE;
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.6f, 0.5f), 0, 128, Color.getHSBColor(hue, 0.2f, 1f)));
        g.fillRect(0, 0, 512, 128);
        g.setPaint(new GradientPaint(0, 128, Color.getHSBColor(0.3f, 0.5f, 0.6f), 0, 256, Color.getHSBColor(0.1f, 0.6f, 0.3f)));
        g.fillRect(0, 128, 512, 128);
        g.dispose();
        String xmp = "http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" GPano:ProjectionType=\"equirectangular\""
                + " GPano:UsePanoramaViewer=\"True\" GPano:FullPanoWidthPixels=\"512\" GPano:FullPanoHeightPixels=\"256\"/></rdf:RDF></x:xmpmeta>";
        ByteBuffer tiff = ByteBuffer.allocate(512);
        tiff.putShort((short) 0x4D4D).putShort((short) 42).putInt(0);
        int exifIfd = tiff.position();
        ifd(tiff, 0x9003, 2, date == null ? null : ascii(date.replace('-', ':')));
        int gpsIfd = tiff.position();
        ifd(tiff, 1, 2, lat == null ? null : ascii(lat.startsWith("-") ? "S" : "N"), 2, 5, lat == null ? null : degrees(lat),
                3, 2, lon == null ? null : ascii(lon.startsWith("-") ? "W" : "E"), 4, 5, lon == null ? null : degrees(lon));
        tiff.putInt(4, tiff.position());
        ifd(tiff, 0x010F, 2, camera == null ? null : ascii(camera), 0x8769, 4, ByteBuffer.allocate(4).putInt(exifIfd).array(),
                0x8825, 4, ByteBuffer.allocate(4).putInt(gpsIfd).array());
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            byte[] jfif = out.toByteArray();
            out.reset();
            out.write(jfif, 0, 2);
            segment(out, ByteBuffer.allocate(6 + tiff.position()).put("Exif\0\0".getBytes(StandardCharsets.ISO_8859_1))
                    .put(tiff.array(), 0, tiff.position()).array());
            segment(out, xmp.getBytes(StandardCharsets.UTF_8));
            out.write(jfif, 2, jfif.length - 2);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void segment(ByteArrayOutputStream out, byte[] app1) {
        out.write(0xFF);
        out.write(0xE1);
        out.write((app1.length + 2) >> 8);
        out.write(app1.length + 2);
        out.write(app1, 0, app1.length);
    }

    private static byte[] ascii(String s) {
        return (s + "\0").getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] degrees(String decimal) {
        long v = Math.round(Math.abs(Double.parseDouble(decimal)) * 1e7);
        return ByteBuffer.allocate(24).putInt((int) v).putInt(10000000).putInt(0).putInt(1).putInt(0).putInt(1).array();
    }

    /** Writes an IFD of (tag, type, value) triples, skipping null values; long values follow it. */
    private static void ifd(ByteBuffer b, Object... e) {
        List<Object> l = new ArrayList<Object>();
        for (int i = 0; i < e.length; i += 3) {
            if (e[i + 2] != null) {
                l.addAll(Arrays.asList(e[i], e[i + 1], e[i + 2]));
            }
        }
        ByteBuffer data = b.duplicate();
        data.position(b.position() + 2 + l.size() / 3 * 12 + 4);
        b.putShort((short) (l.size() / 3));
        for (int i = 0; i < l.size(); i += 3) {
            int type = (Integer) l.get(i + 1);
            byte[] v = (byte[]) l.get(i + 2);
            b.putShort(((Integer) l.get(i)).shortValue()).putShort((short) type).putInt(type == 2 ? v.length : v.length / (type == 5 ? 8 : 4));
            if (v.length <= 4) {
                b.put(Arrays.copyOf(v, 4));
            } else {
                b.putInt(data.position());
                data.put(v);
            }
        }
        b.putInt(0);
        b.position(data.position());
    }

    /** Reads EXIF GPS, Make/Model and DateTimeOriginal of a JPEG into the sphere; no EXIF leaves them. */
    private static void readExif(byte[] j, Sphere s) {
        try {
            for (int p = 2; (j[p] & 0xFF) == 0xFF && j[p + 1] != (byte) 0xDA; p += 2 + ((j[p + 2] & 0xFF) << 8 | j[p + 3] & 0xFF)) {
                if (j[p + 1] == (byte) 0xE1 && new String(j, p + 4, 6, StandardCharsets.ISO_8859_1).equals("Exif\0\0")) {
                    ByteBuffer t = ByteBuffer.wrap(j, p + 10, ((j[p + 2] & 0xFF) << 8 | j[p + 3] & 0xFF) - 8).slice();
                    t.order(t.get(0) == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                    Map<Integer, Object> m = new HashMap<Integer, Object>();
                    readIfd(t, t.getInt(4), m);
                    for (int sub : new int[] { 0x8769, 0x8825 }) {
                        if (m.get(sub) instanceof Integer) {
                            readIfd(t, (Integer) m.get(sub), m);
                        }
                    }
                    s.lat = coordinate(m.get(2), "S".equals(m.get(1)));
                    s.lon = coordinate(m.get(4), "W".equals(m.get(3)));
                    String camera = ((m.containsKey(0x010F) ? m.get(0x010F) : "") + " " + (m.containsKey(0x0110) ? m.get(0x0110) : "")).trim();
                    s.camera = camera.isEmpty() ? null : camera;
                    if (m.get(0x9003) instanceof String) {
                        String d = (String) m.get(0x9003);
                        s.datetime = new DateTime();
                        s.datetime.date = d.substring(0, 10).replace(':', '-') + d.substring(10);
                    }
                    return;
                }
            }
        } catch (RuntimeException e) {
            // unreadable EXIF: the sphere keeps what was read so far
        }
    }

    private static void readIfd(ByteBuffer t, int off, Map<Integer, Object> m) {
        for (int i = 0, n = t.getShort(off) & 0xFFFF; i < n; i++) {
            int e = off + 2 + i * 12, tag = t.getShort(e) & 0xFFFF, type = t.getShort(e + 2), count = t.getInt(e + 4);
            int v = count * (type == 5 ? 8 : type == 4 ? 4 : type == 3 ? 2 : 1) > 4 ? t.getInt(e + 8) : e + 8;
            if (type == 2) {
                byte[] s = new byte[count];
                for (int k = 0; k < count; k++) {
                    s[k] = t.get(v + k);
                }
                m.put(tag, new String(s, StandardCharsets.ISO_8859_1).replace("\0", "").trim());
            } else if (type == 5) {
                double d = 0;
                for (int k = 0; k < count; k++) {
                    d += (t.getInt(v + 8 * k) & 0xFFFFFFFFL) / (double) (t.getInt(v + 8 * k + 4) & 0xFFFFFFFFL) / Math.pow(60, k);
                }
                m.put(tag, d);
            } else if (type == 4) {
                m.put(tag, t.getInt(v));
            } else if (type == 3) {
                m.put(tag, t.getShort(v) & 0xFFFF);
            }
        }
    }

    private static String coordinate(Object degrees, boolean negative) {
        return degrees instanceof Double ? BigDecimal.valueOf(negative ? -(Double) degrees : (Double) degrees).stripTrailingZeros().toPlainString() : null;
    }

    private Sphere store(String title, String subtitle, User user, boolean isPublic, byte[] jpeg) {
        Sphere s = new Sphere();
        s.seq = ++lastId;
        s.id = String.valueOf(s.seq);
        s.title = title;
        s.subtitle = subtitle;
        s.user = user;
        s.isPublic = isPublic ? 1 : 0;
        s.jpeg = jpeg;
        s.added = System.currentTimeMillis();
        readExif(jpeg, s);
        if (s.datetime == null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            s.datetime = new DateTime();
            s.datetime.date = df.format(new Date(s.added));
        }
        spheres.put(s.id, s);
        return s;
    }

    private void vote(Sphere s, User u, double rating) {
        if (rating < 0 || rating > 100) {
            throw new Err("Rating must be 0-100");
        }
        s.ratings.put(u.id, rating);
        double sum = 0;
        for (double r : s.ratings.values()) {
            sum += r;
        }
        s.votes = s.ratings.size();
        s.bayes = sum / s.votes;
        s.rating = String.valueOf(s.bayes);
    }

    private Sphere find(String id) {
        Sphere s = id == null ? null : spheres.get(id);
        if (s == null) {
            throw new Err("No such photo sphere");
        }
        return s;
    }

    /** Account name in a sign-in token ("stub." + hex of its UTF-8 bytes), or null. */
    private static String account(String token) {
        if (token == null || !token.matches("stub\\.([0-9a-f]{2})+")) {
            return null;
        }
        byte[] b = new byte[(token.length() - 5) / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(token.substring(5 + 2 * i, 7 + 2 * i), 16);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    private User user(String token) {
        String account = account(token);
        return account == null ? null : users.get(account);
    }

    private User me(String token) {
        User u = user(token);
        if (u == null) {
            throw new Err("Invalid access token");
        }
        return u;
    }

    private static boolean owns(User u, Sphere s) {
        return u != null && s.user != null && s.user.id.equals(u.id);
    }

    private Sphere own(Map<String, String> q) {
        Sphere s = find(q.get("sid"));
        if (!owns(me(q.get("access_token")), s)) {
            throw new Err("Not your photo sphere");
        }
        return s;
    }

    private Object api(String call, Map<String, String> q, HttpExchange ex) throws IOException {
        switch (call) {
        case "getspheres":
            return list(q);
        case "getsphere":
            return find(q.get("sid"));
        case "getprofile":
            for (User u : users.values()) {
                if (u.id.equals(q.get("pid"))) {
                    return u;
                }
            }
            throw new Err("No such user");
        case "getmyprofile":
            return me(q.get("access_token"));
        case "login":
            String account = account(q.get("access_token"));
            if (account == null) {
                throw new Err("Invalid access token");
            }
            return login(account);
        case "touchsphere":
            find(q.get("sid")).views++;
            return null;
        case "rate": {
            Sphere s = find(q.get("sid"));
            vote(s, me(q.get("access_token")), Double.parseDouble(q.get("rating")));
            return one("rating", s.rating);
        }
        case "getmyrating": {
            Double r = find(q.get("sid")).ratings.get(me(q.get("access_token")).id);
            if (r == null) {
                throw new Err("Not rated yet");
            }
            return one("rating", String.valueOf(r));
        }
        case "deletesphere":
            spheres.remove(own(q).id);
            return null;
        case "editsphere": {
            Sphere s = own(q);
            s.title = q.containsKey("title") ? q.get("title") : "";
            s.subtitle = q.containsKey("subtitle") ? q.get("subtitle") : "";
            s.isPublic = "1".equals(q.get("public")) ? 1 : 0;
            return s;
        }
        case "addSphere": {
            Map<String, String> text = new HashMap<String, String>();
            byte[] file = multipart(ex, text);
            User u = text.containsKey("access_token") ? me(text.get("access_token")) : null;
            if (file == null) {
                throw new Err("No file");
            }
            return one("id", store(text.get("title"), text.get("subtitle"), u, "true".equals(text.get("public")), file).id);
        }
        default:
            throw new Err("Unknown call " + call);
        }
    }

    private Map<String, Object> list(Map<String, String> q) {
        User me = user(q.get("access_token"));
        String uid = q.get("uid"), order = q.get("order");
        long start = q.containsKey("starttime") ? Long.parseLong(q.get("starttime")) : System.currentTimeMillis();
        List<Sphere> l = new ArrayList<Sphere>();
        for (Sphere s : spheres.values()) {
            if (s.added <= start && (s.isPublic == 1 || owns(me, s)) && (uid == null || s.user != null && uid.equals(s.user.id))
                    && (!"1".equals(q.get("map")) || s.lat != null && s.lon != null)) {
                l.add(s);
            }
        }
        Comparator<Sphere> newest = Comparator.comparingLong(s -> -s.seq);
        if ("rating".equals(order)) {
            l.sort(Comparator.comparingDouble((Sphere s) -> s.votes == 0 ? 1 : -s.bayes).thenComparing(newest));
        } else if ("mostviewed".equals(order)) {
            l.sort(Comparator.comparingInt((Sphere s) -> -s.views).thenComparing(newest));
        } else {
            l.sort(newest);
        }
        int from = Math.min(l.size(), q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0);
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 0;
        Map<String, Object> data = one("size", l.size());
        data.put("startTime", String.valueOf(start));
        data.put("spheres", new ArrayList<Sphere>(l.subList(from, limit > 0 ? Math.min(l.size(), from + limit) : l.size())));
        return data;
    }

    private static Map<String, Object> one(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(key, value);
        return m;
    }

    /** Query parameters; "" and "null" count as absent. */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
            if (!v.isEmpty() && !v.equals("null")) {
                q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), v);
            }
        }
        return q;
    }

    /** Puts the text parts of a multipart/form-data body into text and returns the "file" part. */
    private static byte[] multipart(HttpExchange ex, Map<String, String> text) throws IOException {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
        bm.find();
        String boundary = "--" + bm.group(1);
        byte[] body = read(ex.getRequestBody()), file = null;
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (int i = s.indexOf(boundary); i >= 0 && !s.startsWith("--", i + boundary.length()); ) {
            int start = s.indexOf("\r\n\r\n", i) + 4, end = s.indexOf("\r\n" + boundary, start);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(s.substring(i, start));
            if (end < 0 || !nm.find()) {
                break;
            }
            byte[] part = Arrays.copyOfRange(body, start, end);
            if (nm.group(1).equals("file")) {
                file = part;
            } else if (part.length > 0) {
                text.put(nm.group(1), new String(part, StandardCharsets.UTF_8));
            }
            i = end + 2;
        }
        return file;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] scaled(byte[] jpeg, int width) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(jpeg));
        BufferedImage img = new BufferedImage(width, width * src.getHeight() / src.getWidth(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(src, 0, 0, img.getWidth(), img.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher image = IMAGE.matcher(path.startsWith(ROOT) ? path.substring(ROOT.length()) : "");
        if (failing) {
            send(ex, 500, "text/plain", new byte[0]);
        } else if (path.startsWith(ROOT + "api-v2/")) {
            Map<String, Object> response = new LinkedHashMap<String, Object>();
            try {
                Object data = api(path.substring(ROOT.length() + 7), query(ex.getRequestURI().getRawQuery()), ex);
                response.put("result", one("status", "success"));
                response.put("data", data);
            } catch (RuntimeException e) {
                Map<String, Object> result = one("status", "error");
                result.put("message", e instanceof Err ? e.getMessage() : e.toString());
                response.put("result", result);
                response.put("data", null);
            }
            send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(response).getBytes(StandardCharsets.UTF_8));
        } else if (image.matches() && spheres.containsKey(image.group(2))) {
            byte[] jpeg = spheres.get(image.group(2)).jpeg;
            send(ex, 200, "image/jpeg", image.group(1) == null ? jpeg : scaled(jpeg, image.group(1).equals("thumbs") ? 200 : 800));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** Starts the server and seeds a few spheres. */
    public static void main(String[] args) throws IOException {
        SphereServer s = start();
        String prague = s.addSphere("Old Town Square", "Prague at noon", "alice@example.com", true, "50.0875", "14.4214");
        String brno = s.addSphere("Freedom Square", "Brno", "bob@example.com", true, "49.1951", "16.6083");
        s.addSphere("Living room", "", null, true, null, null);
        s.addSphere("Garden", "Private one", "alice@example.com", false, "50.1", "14.5");
        s.addVote(prague, "bob@example.com", 90);
        s.addVote(brno, "alice@example.com", 70);
        s.sphere(prague).views = 12;
        s.sphere(brno).views = 3;
        System.out.println("Sphere server on http://127.0.0.1:80" + ROOT);
    }
}
