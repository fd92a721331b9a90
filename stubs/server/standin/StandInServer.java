/*
 * StandInServer: one small stand-in for every server the passenger taxi app talks to, so the app can be run and
 * tested without the real ones. It stands for:
 *   - the dispatch server   https://IP:PORT/mc/cu/NAME.php  form-encoded POSTs, each carrying uu=MOBILE&pp=PASSWORD
 *                           (TLS on the same port, with the certificate below; plain http gets 403)
 *                           (reg, verify, sendverify, login, forgot, near, svr2, svrchoose, cancel, pos, mudebt,
 *                           setpay, payreport, report, star, support)
 *   - driver photos         http://IP:PORT/mc/pi/CODE.png   (404 for an unknown code, profile.png is the default)
 *   - the pay gateway       http://IP:PORT/mc/pay/start.php?p=RIAL&id=ACCOUNT&t=2   (t=3&did=..&svr=.. pays a ride)
 *   - Google's directions and geocode web services, reached with this server as the JVM's HTTP proxy
 *     (http.proxyHost/http.proxyPort): /maps/api/directions/json and /maps/api/geocode/json; over https too, with it
 *     as the https proxy (https.proxyHost/https.proxyPort): it answers "CONNECT maps.googleapis.com:443" and serves
 *     TLS with a certificate that the JDK's keytool makes once per JVM into a temp file (keystore(), password
 *     STORE_PASSWORD), which the client trusts through javax.net.ssl.trustStore/trustStorePassword.
 * It is not a rebuild of the dispatch server: drivers are simulated (a ride moves one step per "pos" poll), SMS texts
 * (verification codes, new passwords) are printed on System.out, and the bank says "unpaid" unless a test called
 * approveNextPayment() first. All money is in toman except gateway amounts, which the app sends in rial.
 *
 * Seeded data (see seed()):
 *   account  mobile 9120000001, password 123456, verified, id 1001, balance 50000 toman
 *   drivers  near the city centre 35.7000,51.4000 (search radius 5 km):
 *            101 code 1201 car type 1 (economy) - declines every job
 *            102 code 1202 car type 1           - accepts
 *            103 code 1203 car type 1           - accepts
 *            104 code 1301 car type 2 (luxury)  - accepts
 *            105 code 1401 car type 3 (courier) - declines every job (so type 3 ends in "no driver")
 *            106 code 1501 car type 4 (van)     - busy on another job (so type 4 answers svr2 with -2)
 *            no driver of type 6 (so type 6, or a pickup far from the centre, answers svr2 with -1)
 *   discount codes (offcode)  1001 = 10 percent, 2002 = 3000 toman off
 * A ride: svrchoose makes it status 1; pos polls 1-3 bring the driver to the pickup, polls 4-6 (status 2) to the
 * destination, poll 7 ends it (res 1, status 5, price). With the app's 2 s poll interval that is about 15 s.
 *
 * Run alone:  java stubs/server/standin/StandInServer.java [port]      (default port 18080, loopback only; it prints
 *             the trust store properties that the app's JVM needs for the https request)
 * From tests: StandInServer s = StandInServer.start(0); s.port(); s.accounts / s.services; s.approveNextPayment(); s.stop();
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class StandInServer {

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("StandInServer listening on 127.0.0.1:" + s.port() + ", https for /mc/cu/  (account 9120000001 / 123456)");
        System.out.println("https dispatch and proxy: -Djavax.net.ssl.trustStore=" + keystore() + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
    }

    static final double CENTER_LAT = 35.7000, CENTER_LNG = 51.4000, NEAR_RADIUS_M = 5000, SPEED_MPS = 30 / 3.6;
    static final int APPROACH_STEPS = 3, RIDE_STEPS = 3;   // pos polls: 3 approaching, 3 on board, then the end
    static final int MAX_FAILED_LOGINS = 5, MAX_CODE_TRIES = 5, MAX_REGS = 4, MAX_FORGOTS = 3, MAX_SENDS = 5, MAX_CANCELS = 3;
    static final long CODE_TTL_MS = 10 * 60_000L;
    static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");

    // ------------------------------------------------------------------ state

    public static class Account {
        public final int id;
        public final String mobile;
        public String name = "", password = "", code;   // code: pending verification code, null when none
        public boolean verified;
        public long codeIssuedAt;
        public int failedLogins, codeTries, regs, forgots, sends, cancels;
        public double balance;                            // toman
        public final List<Payment> payments = new CopyOnWriteArrayList<>();
        public final List<String> support = new CopyOnWriteArrayList<>();   // requests not about a ride (svr 0)
        Account(int id, String mobile) { this.id = id; this.mobile = mobile; }
    }

    /** A gateway payment; value in rial as the app sent it; type 2 = top-up, 3 = ride payment. */
    public record Payment(int type, double value, boolean ok, String ref, int service, String date, String time) {}

    public static class Driver {
        public final int id, code, agencyId, carType;
        public final String name, car, color, plate, mobile, agency, agencyPhone;
        public final double homeLat, homeLng;
        public final boolean acceptsJobs, busyElsewhere;
        public double lat, lng;
        Driver(int id, int code, int agencyId, int carType, String name, String car, String color, String plate,
               String mobile, String agency, String agencyPhone, double lat, double lng, boolean acceptsJobs, boolean busyElsewhere) {
            this.id = id; this.code = code; this.agencyId = agencyId; this.carType = carType; this.name = name;
            this.car = car; this.color = color; this.plate = plate; this.mobile = mobile; this.agency = agency;
            this.agencyPhone = agencyPhone; this.homeLat = this.lat = lat; this.homeLng = this.lng = lng;
            this.acceptsJobs = acceptsJobs; this.busyElsewhere = busyElsewhere;
        }
    }

    /** status: 0 searching, 1 driver on the way, 2 passenger on board, 4 cancelled by passenger, 5 done, 6 cancelled by centre. */
    public static class Service {
        public final int id, type, offcode;
        public final Account account;
        public final double fromLat, fromLng, toLat, toLng, to2Lat, to2Lng, price;
        public final String fromAddress, toAddress, to2Address, stop, date, time;
        public final boolean willBack;
        public volatile int status, step;
        public volatile Driver driver;
        public double startLat, startLng, paid, km, minutes, finalPrice;
        public Double rating;
        public String comment;
        public boolean endReported;
        public final List<String> support = new CopyOnWriteArrayList<>();
        Service(int id, Account a, Map<String, String> q, double price) {
            this.id = id; account = a; type = integer(q, "t"); offcode = integer(q, "offcode");
            fromLat = dbl(q, "fromlat"); fromLng = dbl(q, "fromlng"); toLat = dbl(q, "tolat"); toLng = dbl(q, "tolng");
            to2Lat = dbl(q, "to2lat"); to2Lng = dbl(q, "to2lng");
            fromAddress = q.getOrDefault("fromAddress", ""); toAddress = q.getOrDefault("toAddress", "");
            to2Address = q.getOrDefault("to2Address", ""); stop = q.getOrDefault("min", "n");
            willBack = "1".equals(q.get("willback")); this.price = price;
            String[] dt = now(); date = dt[0]; time = dt[1];
        }
        /** The price after the discount code, rounded to 100 toman like the app does. */
        double due() {
            Off o = OFF_CODES.get(offcode);
            if (o == null) return price;
            return Math.max(0, o.isStatic ? price - o.value : Math.round(price * (1 - o.value / 100) / 100) * 100.0);
        }
    }

    record Off(double value, boolean isStatic) {}
    static final Map<Integer, Off> OFF_CODES = Map.of(1001, new Off(10, false), 2002, new Off(3000, true));

    record CarType(int id, String name, int backinc, int startPrice, int minPrice, int kmPrice, int extraKMPrice,
                   int extraKM, int minKM, int nightInc, int nightStart, int nightEnd) {
        Map<String, Object> json() {
            return obj("id", id, "name", name, "backinc", backinc, "startPrice", startPrice, "minPrice", minPrice,
                    "kmPrice", kmPrice, "extraKMPrice", extraKMPrice, "extraKM", extraKM, "minKM", minKM,
                    "nightInc", nightInc, "nightStart", nightStart, "nightEnd", nightEnd);
        }
    }
    // prices in toman: startPrice base, kmPrice per km after minKM (extraKMPrice from extraKM on), minPrice per minute,
    // backinc = round-trip percent, nightInc = night percent from nightStart to nightEnd o'clock
    static final List<CarType> CAR_TYPES = List.of(
            new CarType(1, "\u0627\u0642\u062a\u0635\u0627\u062f\u06cc", 40, 5000, 150, 1200, 1000, 20, 1, 10, 23, 6),   // economy
            new CarType(2, "\u0644\u0648\u06a9\u0633", 50, 8000, 250, 1800, 1500, 20, 1, 10, 23, 6),   // luxury
            new CarType(3, "\u067e\u06cc\u06a9 \u0645\u0648\u062a\u0648\u0631\u06cc", 30, 4000, 100, 800, 700, 15, 1, 0, 0, 0),   // motorbike courier
            new CarType(4, "\u0648\u0627\u0646\u062a \u0628\u0627\u0631", 30, 15000, 200, 2000, 1800, 30, 2, 0, 0, 0),   // pickup van
            new CarType(6, "\u062a\u0627\u06a9\u0633\u06cc \u0628\u0627\u0646\u0648\u0627\u0646", 40, 5500, 150, 1300, 1100, 20, 1, 10, 23, 6));   // women's taxi
    static final int[][] STOPS = {{10, 2000}, {20, 3500}, {40, 6000}, {60, 8000}};          // minutes, toman
    static final double[][] ZONES = {{1, 35.7000, 51.4000}, {2, 35.7800, 51.4200}, {3, 35.7100, 51.5000},
            {4, 35.7000, 51.3000}, {5, 35.6200, 51.4000}};                                   // zone, lat, lng
    // Valiasr, Enghelab, Azadi, Shariati, Motahari, Taleghani, Karegar, Jomhouri, Bahar, Fatemi, Saadi, Sattarkhan
    static final String[] STREETS = {"\u062e\u06cc\u0627\u0628\u0627\u0646 \u0648\u0644\u06cc\u0639\u0635\u0631", "\u062e\u06cc\u0627\u0628\u0627\u0646 \u0627\u0646\u0642\u0644\u0627\u0628", "\u062e\u06cc\u0627\u0628\u0627\u0646 \u0622\u0632\u0627\u062f\u06cc", "\u062e\u06cc\u0627\u0628\u0627\u0646 \u0634\u0631\u06cc\u0639\u062a\u06cc",
            "\u062e\u06cc\u0627\u0628\u0627\u0646 \u0645\u0637\u0647\u0631\u06cc", "\u062e\u06cc\u0627\u0628\u0627\u0646 \u0637\u0627\u0644\u0642\u0627\u0646\u06cc", "\u062e\u06cc\u0627\u0628\u0627\u0646 \u06a9\u0627\u0631\u06af\u0631", "\u062e\u06cc\u0627\u0628\u0627\u0646 \u062c\u0645\u0647\u0648\u0631\u06cc", "\u062e\u06cc\u0627\u0628\u0627\u0646 \u0628\u0647\u0627\u0631", "\u062e\u06cc\u0627\u0628\u0627\u0646 \u0641\u0627\u0637\u0645\u06cc",
            "\u062e\u06cc\u0627\u0628\u0627\u0646 \u0633\u0639\u062f\u06cc", "\u062e\u06cc\u0627\u0628\u0627\u0646 \u0633\u062a\u0627\u0631\u062e\u0627\u0646"};

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();   // by mobile, e.g. "9120000001"
    public final Map<Integer, Service> services = new ConcurrentHashMap<>();   // by service id
    public final Map<Integer, Driver> drivers = new ConcurrentHashMap<>();     // by driver id
    /** Flags the login reply carries; a test may change them before logging in. */
    public final Map<String, Object> flags = new ConcurrentHashMap<>(Map.of("isrial", false, "payinternal", true,
            "directcalc", false, "directpay", false, "serveronly", false, "serverclient", false, "roundto500", false));

    /** The password of keystore(). */
    public static final String STORE_PASSWORD = "standin";
    private static Path keystore;

    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket proxy;   // the port clients use: plain requests go on to http, CONNECT to https
    private final ExecutorService pool;
    private final Random random = new Random();
    private volatile boolean approveNext;
    private int nextAccountId = 1001, nextServiceId = 5001, nextRef = 700001;

    // ------------------------------------------------------------------ public API

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return proxy.getLocalPort(); }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    /** The next valid gateway payment succeeds (and credits the account or pays the ride); later ones do not. */
    public void approveNextPayment() { approveNext = true; }

    private StandInServer(int port) throws IOException {
        seed();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-http"); t.setDaemon(true); return t; });
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer s : List.of(http, https)) {
            s.setExecutor(pool);
            s.createContext("/", this::handle);   // one root handler: proxied requests carry absolute URIs
            s.start();
        }
        pool.execute(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket c = proxy.accept();
                    pool.execute(() -> relay(c));
                } catch (IOException | RuntimeException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** A server's TLS with the certificate of keystore(). */
    public static SSLContext tls() throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore())) { ks.load(in, STORE_PASSWORD.toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The PKCS12 keystore of a certificate for maps.googleapis.com and 127.0.0.1, made by the JDK's keytool once per JVM. */
    public static synchronized Path keystore() throws IOException {
        if (keystore == null) {
            Path dir = Files.createTempDirectory("standin"), f = dir.resolve("google.p12");
            dir.toFile().deleteOnExit();
            f.toFile().deleteOnExit();
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", f.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
                    "-alias", "google", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=maps.googleapis.com", "-ext", "SAN=dns:maps.googleapis.com,ip:127.0.0.1").redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            try {
                if (p.waitFor() != 0) throw new IOException("keytool: " + out);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            keystore = f;
        }
        return keystore;
    }

    private void seed() {
        Account a = new Account(nextAccountId++, "9120000001");
        // "test user"; agencies "Azadi phone taxi" and "Bahar agency"
        a.name = "\u06a9\u0627\u0631\u0628\u0631 \u0622\u0632\u0645\u0627\u06cc\u0634\u06cc"; a.password = "123456"; a.verified = true; a.balance = 50000;
        accounts.put(a.mobile, a);
        String azadi = "\u062a\u0627\u06a9\u0633\u06cc \u062a\u0644\u0641\u0646\u06cc \u0622\u0632\u0627\u062f\u06cc";
        String bahar = "\u0622\u0698\u0627\u0646\u0633 \u0628\u0647\u0627\u0631";
        // Ali Rezaei, Peugeot 405, white, agency Azadi - declines every job
        addDriver(new Driver(101, 1201, 3, 1, "\u0639\u0644\u06cc \u0631\u0636\u0627\u06cc\u06cc", "\u067e\u0698\u0648 \u06f4\u06f0\u06f5", "\u0633\u0641\u06cc\u062f", "\u06f1\u06f2 \u0628 \u06f3\u06f4\u06f5 \u0627\u06cc\u0631\u0627\u0646 \u06f1\u06f1",
                "9121110001", azadi, "02166001122", CENTER_LAT + 0.0040, CENTER_LNG + 0.0030, false, false));
        // Mohammad Hosseini, Pride, silver, Azadi
        addDriver(new Driver(102, 1202, 3, 1, "\u0645\u062d\u0645\u062f \u062d\u0633\u06cc\u0646\u06cc", "\u067e\u0631\u0627\u06cc\u062f", "\u0646\u0642\u0631\u0647 \u0627\u06cc", "\u06f2\u06f4 \u062c \u06f5\u06f6\u06f7 \u0627\u06cc\u0631\u0627\u0646 \u06f2\u06f2",
                "9121110002", azadi, "02166001122", CENTER_LAT - 0.0050, CENTER_LNG + 0.0060, true, false));
        // Reza Karimi, Samand, black, agency Bahar
        addDriver(new Driver(103, 1203, 5, 1, "\u0631\u0636\u0627 \u06a9\u0631\u06cc\u0645\u06cc", "\u0633\u0645\u0646\u062f", "\u0645\u0634\u06a9\u06cc", "\u06f3\u06f6 \u062f \u06f7\u06f8\u06f9 \u0627\u06cc\u0631\u0627\u0646 \u06f3\u06f3",
                "9121110003", bahar, "02177003344", CENTER_LAT + 0.0120, CENTER_LNG - 0.0100, true, false));
        // Hassan Ahmadi, Toyota Camry, black, Bahar
        addDriver(new Driver(104, 1301, 5, 2, "\u062d\u0633\u0646 \u0627\u062d\u0645\u062f\u06cc", "\u062a\u0648\u06cc\u0648\u062a\u0627 \u06a9\u0645\u0631\u06cc", "\u0645\u0634\u06a9\u06cc", "\u06f4\u06f8 \u0633 \u06f1\u06f2\u06f3 \u0627\u06cc\u0631\u0627\u0646 \u06f4\u06f4",
                "9121110004", bahar, "02177003344", CENTER_LAT + 0.0080, CENTER_LNG + 0.0120, true, false));
        // Mahdi Mousavi, Honda 125 motorbike, red, Azadi - declines every job
        addDriver(new Driver(105, 1401, 3, 3, "\u0645\u0647\u062f\u06cc \u0645\u0648\u0633\u0648\u06cc", "\u0645\u0648\u062a\u0648\u0631 \u0647\u0648\u0646\u062f\u0627 \u06f1\u06f2\u06f5", "\u0642\u0631\u0645\u0632", "\u06f5\u06f1\u06f2\u06f3\u06f4 \u0627\u06cc\u0631\u0627\u0646 \u06f1\u06f1",
                "9121110005", azadi, "02166001122", CENTER_LAT - 0.0070, CENTER_LNG - 0.0050, false, false));
        // Javad Sadeghi, Nissan van, blue, Bahar - busy elsewhere
        addDriver(new Driver(106, 1501, 5, 4, "\u062c\u0648\u0627\u062f \u0635\u0627\u062f\u0642\u06cc", "\u0646\u06cc\u0633\u0627\u0646", "\u0622\u0628\u06cc", "\u06f6\u06f2 \u0639 \u06f4\u06f5\u06f6 \u0627\u06cc\u0631\u0627\u0646 \u06f5\u06f5",
                "9121110006", bahar, "02177003344", CENTER_LAT + 0.0010, CENTER_LNG + 0.0100, true, true));
    }

    private void addDriver(Driver d) { drivers.put(d.id, d); }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex);
            if (path.startsWith("/mc/cu/") && path.endsWith(".php") && !(ex instanceof HttpsExchange)) {
                send(ex, 403, "text/plain", "https only");   // the account's password never travels in clear
            } else if (path.startsWith("/mc/cu/") && path.endsWith(".php")) {
                String reply;
                synchronized (this) { reply = dispatch(path.substring(7, path.length() - 4), q, host(ex)); }
                if (reply == null) send(ex, 404, "text/plain", "no such service");
                else send(ex, 200, "text/html; charset=utf-8", reply);
            } else if (path.startsWith("/mc/pi/") && path.endsWith(".png")) {
                byte[] img = picture(path.substring(7, path.length() - 4));
                if (img == null) send(ex, 404, "text/plain", "no picture");
                else send(ex, 200, "image/png", img);
            } else if (path.equals("/mc/pay/start.php")) {
                String page;
                synchronized (this) { page = payPage(q); }
                send(ex, 200, "text/html; charset=utf-8", page);
            } else if (path.equals("/maps/api/directions/json")) {
                send(ex, 200, "application/json; charset=utf-8", directions(q));
            } else if (path.equals("/maps/api/geocode/json")) {
                send(ex, 200, "application/json; charset=utf-8", geocode(q));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error");
        } finally {
            ex.close();
        }
    }

    /** One client connection: CONNECT is answered and tunnelled to the https server, any other request goes to http. */
    private void relay(Socket client) {
        try {
            InputStream in = client.getInputStream();
            int b = in.read();
            boolean tls = b == 0x16;   // a TLS handshake: the dispatch server's own https on this port
            String first = tls ? "" : (char) b + line(in), head = first;
            boolean connect = first.startsWith("CONNECT ");
            while (connect && !head.isEmpty()) head = line(in);
            Socket server = new Socket(InetAddress.getLoopbackAddress(), (connect || tls ? https : http).getAddress().getPort());
            pool.execute(() -> pipe(server, client));
            if (connect) client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            else server.getOutputStream().write(tls ? new byte[]{(byte) b} : (first + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            pipe(client, server);
        } catch (IOException | RuntimeException e) {
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) >= 0 && b != '\n'; ) if (b != '\r') sb.append((char) b);
        return sb.toString();
    }

    /** Copies until either side ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // the other side has closed
        }
    }

    private String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h == null || h.isBlank() ? "127.0.0.1:" + port() : h.trim();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** Query string and form body together; the app writes its bodies byte by byte, so read them as Latin-1. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), m);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), m);
        return m;
    }

    private static void parseForm(String s, Map<String, String> m) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!k.isEmpty()) m.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ------------------------------------------------------------------ dispatch server

    private String dispatch(String op, Map<String, String> q, String host) {
        return switch (op) {
            case "login" -> login(q, host);
            case "reg" -> register(q, host);
            case "verify" -> verify(q, host);
            case "forgot" -> forgot(q);
            case "sendverify" -> sendVerify(q);
            case "near" -> near(q);
            case "svr2" -> newService(q, host);
            case "svrchoose" -> chooseDriver(q, host);
            case "cancel" -> cancel(q);
            case "pos" -> position(q);
            case "mudebt" -> debt(q);
            case "setpay" -> payFromBalance(q);
            case "payreport" -> payReport(q);
            case "report" -> report(q);
            case "star" -> star(q);
            case "support" -> support(q);
            default -> null;
        };
    }

    /** m, p: -1 unknown mobile or wrong password, -3 after MAX_FAILED_LOGINS wrong passwords, -2 not verified. */
    private String login(Map<String, String> q, String host) {
        Account a = accounts.get(normalize(q.get("m")));
        if (a == null) return res(-1);
        if (a.failedLogins >= MAX_FAILED_LOGINS) return res(-3);
        if (!a.password.equals(q.getOrDefault("p", ""))) {
            a.failedLogins++;
            return res(-1);
        }
        if (!a.verified) return res(-2);
        a.failedLogins = 0;
        return loginReply(a, host);
    }

    /**
     * m, p, name: -1 mobile already registered (verified), -2 registered too often, else reged=false and a code by
     * SMS; with the flag "smsverify" set to false the account is in at once (the full login reply).
     */
    private String register(Map<String, String> q, String host) {
        String m = normalize(q.get("m")), p = q.getOrDefault("p", "");
        if (m.length() < 10 || m.charAt(0) != '9' || p.length() < 6) return res(0);
        Account a = accounts.get(m);
        if (a != null && a.verified) return res(-1);
        if (a == null) accounts.put(m, a = new Account(nextAccountId++, m));
        if (a.regs >= MAX_REGS) return res(-2);
        a.regs++;
        a.name = q.getOrDefault("name", "");
        a.password = p;
        a.codeTries = 0;
        if (Boolean.FALSE.equals(flags.get("smsverify"))) {
            a.verified = true;
            return loginReply(a, host);
        }
        issueCode(a);
        return json(obj("res", 1, "reged", false));
    }

    /** m, p, name=code: -1 no pending registration / expired code / wrong password, -2 too many tries, -3 wrong code. */
    private String verify(Map<String, String> q, String host) {
        Account a = accounts.get(normalize(q.get("m")));
        if (a == null || a.code == null || System.currentTimeMillis() - a.codeIssuedAt > CODE_TTL_MS
                || !a.password.equals(q.getOrDefault("p", ""))) return res(-1);
        if (a.codeTries >= MAX_CODE_TRIES) return res(-2);
        if (!a.code.equals(q.getOrDefault("name", "").trim())) {
            a.codeTries++;
            return res(-3);
        }
        a.verified = true;
        a.code = null;
        a.codeTries = 0;
        a.failedLogins = 0;
        return loginReply(a, host);
    }

    /** m: "nothing" for an unknown mobile, "more" after MAX_FORGOTS requests, else a new password by SMS. */
    private String forgot(Map<String, String> q) {
        Account a = accounts.get(normalize(q.get("m")));
        if (a == null) return json(obj("res", -1, "error", "nothing"));
        if (a.forgots >= MAX_FORGOTS) return json(obj("res", -2, "error", "more"));
        a.forgots++;
        a.password = String.valueOf(100000 + random.nextInt(900000));
        a.failedLogins = 0;
        sms(a, "new password " + a.password);
        return json(obj("res", 1, "sms", "sent"));
    }

    /** m: "nothing" for an unknown mobile, a refusal ("false") after MAX_SENDS codes, else a new code by SMS. */
    private String sendVerify(Map<String, String> q) {
        Account a = accounts.get(normalize(q.get("m")));
        if (a == null) return json(obj("res", -1, "error", "nothing"));
        if (a.sends >= MAX_SENDS) return json(obj("res", 0, "sent", false));
        a.sends++;
        a.codeTries = 0;
        issueCode(a);
        return json(obj("res", 1, "sms", "sent"));
    }

    private void issueCode(Account a) {
        a.code = String.valueOf(100000 + random.nextInt(900000));
        a.codeIssuedAt = System.currentTimeMillis();
        sms(a, "verification code " + a.code);
    }

    private static void sms(Account a, String text) {
        System.out.println("[SMS to 0" + a.mobile + "] " + text);
    }

    private String loginReply(Account a, String host) {
        Map<String, Object> r = obj("res", 1, "id", a.id, "payurl", "self", "payDef", 20000, "support", "02188776655",
                "version", 1.0, "points", points(), "pointprices", pointPrices());
        r.putAll(flags);
        List<Object> stops = new ArrayList<>();
        for (int[] s : STOPS) stops.add(obj("name", String.valueOf(s[0]), "price", s[1]));
        r.put("min", stops);
        r.put("carTyp", CAR_TYPES.stream().map(CarType::json).toList());
        r.put("zone", obj("lat1", 35.55, "lat2", 35.85, "lng1", 51.15, "lng2", 51.65));
        Service open = openService(a);
        if (open != null) {
            Driver d = open.driver;
            int stopPrice = Arrays.stream(STOPS).filter(st -> String.valueOf(st[0]).equals(open.stop)).mapToInt(st -> st[1]).sum();
            r.put("svr", obj("ID", open.id, "Fromlat", open.fromLat, "Fromlng", open.fromLng, "FromAddress", open.fromAddress,
                    "Tolat", open.toLat, "Tolng", open.toLng, "ToAddress", open.toAddress, "To2lat", open.to2Lat,
                    "To2lng", open.to2Lng, "To2Address", open.to2Address, "BPrice", open.price - stopPrice, "SPrice", stopPrice,
                    "DriverID", d.id, "Willback", open.willBack ? 1 : 0, "drivercode", d.code, "driverajancid", d.agencyId,
                    "driverajancip", host, "drivername", d.name, "AjancName", d.agency, "Phone", d.agencyPhone,
                    "drivermobile", d.mobile, "drivercar", d.car, "drivercolor", d.color, "driverpelak", d.plate));
        }
        return json(r);
    }

    /** "zone-lat-lng-..." : the app prices a trip from this table when both ends lie within 8 km of a zone point. */
    static String points() {
        StringJoiner j = new StringJoiner("-");
        for (double[] z : ZONES) j.add(String.valueOf((int) z[0])).add(String.valueOf(z[1])).add(String.valueOf(z[2]));
        return j.toString();
    }

    /** ":TYPE:[a-b]PRICE..." for car types 1 and 2, between different zones; computed from the zone distances. */
    static String pointPrices() {
        StringBuilder sb = new StringBuilder();
        for (CarType c : CAR_TYPES) {
            if (c.id() > 2) continue;
            sb.append(':').append(c.id()).append(':');
            for (double[] a : ZONES)
                for (double[] b : ZONES)
                    if (a[0] < b[0]) {
                        double km = distance(a[1], a[2], b[1], b[2]) / 1000 * 1.3;
                        sb.append('[').append((int) a[0]).append('-').append((int) b[0]).append(']')
                          .append(Math.round((c.startPrice() + km * c.kmPrice()) / 500) * 500);
                    }
        }
        return sb.toString();
    }

    /** t, x, y: free drivers of type t within NEAR_RADIUS_M of (x, y) as {"res":1,"drivers":[{lat,lng,code}]}. */
    private String near(Map<String, String> q) {
        if (auth(q) == null) return res(0);
        List<Object> list = new ArrayList<>();
        for (Driver d : inRange(integer(q, "t"), dbl(q, "x"), dbl(q, "y")))
            if (!busy(d)) list.add(obj("lat", d.lat, "lng", d.lng, "code", d.code));
        return json(obj("res", 1, "drivers", list));
    }

    /**
     * svr2 (fromlat, fromlng, fromAddress, tolat, ..., t, price, offcode, willback, min): -4 with the open ride,
     * -3 blocked after MAX_CANCELS cancels of assigned rides, -1 no driver of that type near, -2 all of them busy,
     * else 1 with the new service id and up to four free drivers, nearest first.
     */
    private String newService(Map<String, String> q, String host) {
        Account a = auth(q);
        if (a == null) return res(0);
        Service open = openService(a);
        if (open != null) return json(obj("res", -4, "id", open.id, "driver", driverJson(open.driver, host)));
        if (a.cancels >= MAX_CANCELS) return res(-3);
        for (Service s : services.values()) if (s.account == a && s.status == 0) s.status = 6;   // abandoned searches
        List<Driver> near = inRange(integer(q, "t"), dbl(q, "fromlat"), dbl(q, "fromlng"));
        if (near.isEmpty()) return res(-1);
        List<Object> free = new ArrayList<>();
        for (Driver d : near) if (!busy(d) && free.size() < 4) free.add(driverJson(d, host));
        if (free.isEmpty()) return res(-2);
        double price = dbl(q, "price");
        if (price <= 0) price = tariff(integer(q, "t"), tripKm(dbl(q, "fromlat"), dbl(q, "fromlng"), dbl(q, "tolat"), dbl(q, "tolng")));
        Service s = new Service(nextServiceId++, a, q, price);
        services.put(s.id, s);
        return json(obj("res", 1, "id", s.id, "drivers", free));
    }

    /** svrid, driver: 1 with the driver when it takes the job, 0 when it declines, is busy or the search is over. */
    private String chooseDriver(Map<String, String> q, String host) {
        Account a = auth(q);
        Service s = services.get(integer(q, "svrid"));
        Driver d = drivers.get(integer(q, "driver"));
        if (a == null || s == null || s.account != a || s.status != 0 || d == null || !d.acceptsJobs || busy(d)) return res(0);
        s.driver = d;
        s.status = 1;
        s.step = 0;
        s.startLat = d.lat;
        s.startLng = d.lng;
        return json(obj("res", 1, "id", s.id, "driver", driverJson(d, host)));
    }

    /** svr, did: "true" when cancelled, "nosvr" for an unknown or finished ride, "false" once on board or unauthorised. */
    private String cancel(Map<String, String> q) {
        Account a = auth(q);
        if (a == null) return "false";
        Service s = own(a, q);
        if (s == null || s.status >= 3) return "nosvr";
        if (s.status == 2) return "false";
        if (s.status == 1) {
            a.cancels++;
            s.driver.lat = s.driver.homeLat;   // back to its stand
            s.driver.lng = s.driver.homeLng;
        }
        s.status = 4;
        return "true";
    }

    /**
     * pos (svr, did): each poll moves the ride one step: status 1 with the driver's lat/lng approaching the pickup,
     * status 2 on board moving to the destination, then res 1, status 5 and the price (once; later polls get res 10).
     * A cancelled ride answers res 1 with its status and price 0; an unknown one res 10.
     */
    private String position(Map<String, String> q) {
        Account a = auth(q);
        if (a == null) return res(0);
        Service s = own(a, q);
        if (s == null) return res(10);
        Driver d = s.driver;
        switch (s.status) {
            case 0: return json(obj("res", 1, "status", 0));
            case 5:
                if (s.endReported) return res(10);
                s.endReported = true;
                return json(obj("res", 1, "status", 5, "price", s.finalPrice, "driverid", d.id));
            case 1: case 2: break;
            default: return json(obj("res", 1, "status", s.status, "price", 0));
        }
        s.step++;
        if (s.step <= APPROACH_STEPS) {
            moveDriver(d, s.startLat, s.startLng, s.fromLat, s.fromLng, (double) s.step / APPROACH_STEPS);
        } else if (s.step <= APPROACH_STEPS + RIDE_STEPS) {
            s.status = 2;
            moveDriver(d, s.fromLat, s.fromLng, s.toLat, s.toLng, (double) (s.step - APPROACH_STEPS) / RIDE_STEPS);
        } else {
            s.status = 5;
            s.endReported = true;
            double km = tripKm(s.fromLat, s.fromLng, s.toLat, s.toLng) + tripKm(s.toLat, s.toLng, s.to2Lat, s.to2Lng);
            s.km = Math.round(km * 10) / 10.0;
            s.minutes = Math.max(1, Math.round(s.km * 1000 / SPEED_MPS / 60));
            s.finalPrice = s.due();
            d.lat = d.homeLat;   // back to its stand
            d.lng = d.homeLng;
            return json(obj("res", 1, "status", 5, "price", s.finalPrice, "driverid", d.id));
        }
        return json(obj("res", 1, "status", s.status, "lat", d.lat, "lng", d.lng, "driverid", d.id));
    }

    private static void moveDriver(Driver d, double lat1, double lng1, double lat2, double lng2, double f) {
        d.lat = round6(lat1 + (lat2 - lat1) * f);
        d.lng = round6(lng1 + (lng2 - lng1) * f);
    }

    /** mudebt (svr): balance b, what was paid for the ride (pay, 0 when nothing was) and its discount (offvalue, offisstatic). */
    private String debt(Map<String, String> q) {
        Account a = auth(q);
        Service s = a == null ? null : own(a, q);
        if (s == null) return res(0);
        Map<String, Object> r = obj("res", 1, "b", a.balance, "pay", s.paid);
        Off o = OFF_CODES.get(s.offcode);
        if (o != null) { r.put("offvalue", o.value()); r.put("offisstatic", o.isStatic()); }
        return json(r);
    }

    /** setpay (v, svr): pays v toman from the balance; "nocreadit" when the balance is too low, "false" when refused. */
    private String payFromBalance(Map<String, String> q) {
        Account a = auth(q);
        Service s = a == null ? null : own(a, q);
        double v = dbl(q, "v");
        if (s == null || v <= 0 || s.status == 4 || s.status == 6) return "false";
        if (a.balance < v) return "nocreadit";
        a.balance -= v;
        s.paid += v;
        return json(obj("res", 1, "pay", s.paid, "b", a.balance));
    }

    /** payreport: res 1 with balance b and the gateway payments r (newest first), res -1 with b when there are none. */
    private String payReport(Map<String, String> q) {
        Account a = auth(q);
        if (a == null) return res(0);
        List<Object> r = new ArrayList<>();
        for (int i = a.payments.size() - 1; i >= 0; i--) {
            Payment p = a.payments.get(i);
            r.add(obj("Value", p.value(), "Status", p.ok() ? 1 : 0, "ref", p.ref(), "Date", p.date(), "Time", p.time()));
        }
        return json(r.isEmpty() ? obj("res", -1, "b", a.balance) : obj("res", 1, "b", a.balance, "r", r));
    }

    /** report: res 1 with the account's rides r (newest first), res -1 when there are none. */
    private String report(Map<String, String> q) {
        Account a = auth(q);
        if (a == null) return res(0);
        List<Object> r = new ArrayList<>();
        services.values().stream().filter(s -> s.account == a).sorted(Comparator.comparingInt((Service s) -> s.id).reversed())
                .forEach(s -> r.add(serviceRow(s)));
        return json(r.isEmpty() ? obj("res", -1) : obj("res", 1, "r", r));
    }

    private static Map<String, Object> serviceRow(Service s) {
        Driver d = s.driver;
        boolean done = s.status == 5;
        Map<String, Object> r = obj("ID", s.id, "Name", d == null ? null : d.name, "Code", d == null ? null : d.code,
                "FromAddress", s.fromAddress, "ToAddress", s.toAddress.isBlank() ? null : s.toAddress, "Status", s.status,
                "KM", done ? String.valueOf(s.km) : null, "MinReal", done ? String.valueOf((long) s.minutes) : null,
                "FinalPrice", done ? s.finalPrice : null, "Date", s.date, "Time", s.time, "Des", s.comment,
                "Fromlat", s.fromLat, "Fromlng", s.fromLng, "Tolat", s.toLat, "Tolng", s.toLng,
                "To2lat", s.to2Lat, "To2lng", s.to2Lng);
        if (d != null) r.put("dname", d.name);
        return r;
    }

    /** star (star, svr, des): "true" once per finished ride, "false" otherwise. */
    private String star(Map<String, String> q) {
        Account a = auth(q);
        Service s = a == null ? null : own(a, q);
        double stars = dbl(q, "star");
        if (s == null || s.status != 5 || s.rating != null || stars < 0 || stars > 5) return "false";
        s.rating = stars;
        s.comment = q.getOrDefault("des", "");
        return "true";
    }

    /** support (item, svr, des): "true" when recorded on one of the account's rides (svr 0: on the account), "false" otherwise. */
    private String support(Map<String, String> q) {
        Account a = auth(q);
        Service s = a == null ? null : own(a, q);
        if (s == null && (a == null || integer(q, "svr") != 0)) return "false";
        (s == null ? a.support : s.support).add(q.getOrDefault("item", "") + ": " + q.getOrDefault("des", ""));
        return "true";
    }

    /** The caller: by uu (mobile) or else by id; a given id must match, a given pp must be the password. */
    private Account auth(Map<String, String> q) {
        String uu = normalize(q.get("uu")), id = q.getOrDefault("id", "");
        Account a = null;
        if (!uu.isEmpty()) a = accounts.get(uu);
        else for (Account x : accounts.values()) if (String.valueOf(x.id).equals(id)) a = x;
        if (a == null || !a.verified || (!id.isEmpty() && !id.equals(String.valueOf(a.id)))) return null;
        if (q.containsKey("pp") && !a.password.equals(q.get("pp"))) return null;
        return a;
    }

    private Service own(Account a, Map<String, String> q) {
        Service s = services.get(integer(q, "svr"));
        return s != null && s.account == a ? s : null;
    }

    private Service openService(Account a) {
        for (Service s : services.values()) if (s.account == a && (s.status == 1 || s.status == 2)) return s;
        return null;
    }

    private boolean busy(Driver d) {
        if (d.busyElsewhere) return true;
        for (Service s : services.values()) if (s.driver == d && (s.status == 1 || s.status == 2)) return true;
        return false;
    }

    private List<Driver> inRange(int type, double lat, double lng) {
        return drivers.values().stream().filter(d -> d.carType == type && distance(d.lat, d.lng, lat, lng) <= NEAR_RADIUS_M)
                .sorted(Comparator.comparingDouble(d -> distance(d.lat, d.lng, lat, lng))).toList();
    }

    private static Map<String, Object> driverJson(Driver d, String host) {
        return obj("ID", d.id, "Code", d.code, "AjancID", d.agencyId, "Name", d.name, "CarTyp", d.car, "CarColor", d.color,
                "Pelak", d.plate, "AjancName", d.agency, "Phone", d.agencyPhone, "Mobile", d.mobile, "IP", host,
                "lat", d.lat, "lng", d.lng);
    }

    /** Price in toman by the car type's tariff, for a request that did not carry one. */
    static double tariff(int type, double km) {
        CarType c = CAR_TYPES.stream().filter(t -> t.id() == type).findFirst().orElse(CAR_TYPES.get(0));
        double rate = km >= c.extraKM() ? c.extraKMPrice() : c.kmPrice();
        double minutes = km * 1000 / SPEED_MPS / 60;
        return Math.round((c.startPrice() + Math.max(0, km - c.minKM()) * rate + c.minPrice() * minutes) / 100) * 100.0;
    }

    static double tripKm(double lat1, double lng1, double lat2, double lng2) {
        return lat1 == 0 || lat2 == 0 ? 0 : distance(lat1, lng1, lat2, lng2) / 1000;
    }

    static String normalize(String phone) {
        String p = phone == null ? "" : phone.trim();
        if (p.startsWith("0")) p = p.substring(1);
        if (p.startsWith("98")) p = p.substring(2);
        while (p.startsWith("0")) p = p.substring(1);
        return p;
    }

    private static String res(int code) { return json(obj("res", code)); }

    // ------------------------------------------------------------------ pictures and pay gateway

    private byte[] picture(String name) {
        if (name.equals("profile")) return png(-1);
        int code;
        try { code = Integer.parseInt(name); } catch (NumberFormatException e) { return null; }
        for (Driver d : drivers.values()) if (d.code == code || d.agencyId * 1000 + d.code == code) return png(code);
        return null;
    }

    /** A 64x64 head-and-shoulders picture, coloured by the code (grey for the default profile). */
    static byte[] png(int seed) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int bg = seed < 0 ? 0xE0E0E0 : Color.HSBtoRGB((seed * 37 % 360) / 360f, 0.35f, 0.95f) & 0xFFFFFF;
        int fg = seed < 0 ? 0x9E9E9E : 0x455A64;
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++) {
                boolean head = (x - 32) * (x - 32) + (y - 24) * (y - 24) <= 144;
                boolean body = (x - 32) * (x - 32) / 576.0 + (y - 66) * (y - 66) / 484.0 <= 1;
                img.setRGB(x, y, head || body ? fg : bg);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * start.php (p rial, id account, t 2 = top-up or 3 = ride with svr): records the payment and answers the end page,
     * which always contains "endpayment" and contains "success" only when approveNextPayment() was called before.
     */
    private String payPage(Map<String, String> q) {
        Account a = null;
        for (Account x : accounts.values()) if (String.valueOf(x.id).equals(q.getOrDefault("id", ""))) a = x;
        double p = dbl(q, "p");
        int t = integer(q, "t");
        Service s = t == 3 && a != null ? own(a, q) : null;
        // problems: "unknown account", "wrong amount", "wrong payment type", "unknown service"
        String problem = a == null ? "\u062d\u0633\u0627\u0628 \u0646\u0627\u0634\u0646\u0627\u062e\u062a\u0647" : p <= 0 ? "\u0645\u0628\u0644\u063a \u0646\u0627\u062f\u0631\u0633\u062a" : t != 2 && t != 3 ? "\u0646\u0648\u0639 \u067e\u0631\u062f\u0627\u062e\u062a \u0646\u0627\u062f\u0631\u0633\u062a"
                : t == 3 && s == null ? "\u0633\u0631\u0648\u06cc\u0633 \u0646\u0627\u0634\u0646\u0627\u062e\u062a\u0647" : null;
        boolean ok = problem == null && approveNext;
        String ref = ok ? "ST" + nextRef++ : null;
        if (ok) {
            approveNext = false;
            double amount = p / (Boolean.TRUE.equals(flags.get("isrial")) ? 1 : 10);
            if (t == 2) a.balance += amount;
            else s.paid += amount;
        }
        if (a != null && p > 0) {
            String[] dt = now();
            a.payments.add(new Payment(t, p, ok, ref, s == null ? 0 : s.id, dt[0], dt[1]));
        }
        // "payment done, tracking code", "payment not done: ...", "payment not done (unpaid)"; amount in "rial"
        String text = ok ? "\u067e\u0631\u062f\u0627\u062e\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f. \u06a9\u062f \u067e\u06cc\u06af\u06cc\u0631\u06cc: " + ref
                : problem != null ? "\u067e\u0631\u062f\u0627\u062e\u062a \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f: " + problem : "\u067e\u0631\u062f\u0627\u062e\u062a \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f (\u067e\u0631\u062f\u0627\u062e\u062a \u0646\u0634\u062f\u0647)";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>pay</title></head><body>"
                + "<div id=\"endpayment\" class=\"" + (ok ? "success" : "unpaid") + "\"><p>" + text + "</p><p>"
                + Math.round(p) + " \u0631\u06cc\u0627\u0644</p></div></body></html>";
    }

    // ------------------------------------------------------------------ Google stand-ins

    /** origin, destination: one route, one leg: great-circle distance, duration at 30 km/h, the encoded line. */
    static String directions(Map<String, String> q) {
        // Only origin and destination are read, and every other parameter is ignored, such as key,
        // mode, waypoints or language. Google's service refuses a request without a valid key and
        // routes through any waypoints.
        double[] o = latLng(q.get("origin")), d = latLng(q.get("destination"));
        // Only "lat,lng" text is understood here, so an address or place name gives
        // INVALID_REQUEST, while Google's service geocodes such text and routes to it.
        if (o == null || d == null) return json(obj("routes", List.of(), "status", "INVALID_REQUEST"));
        // Distance is the straight great-circle line and time assumes a fixed 30 km/h, so a 5000 m
        // leg always lasts 600 s. Google's service measures along roads and uses road speeds.
        long m = Math.round(distance(o[0], o[1], d[0], d[1])), sec = Math.round(m / SPEED_MPS);
        Map<String, Object> leg = obj(
                "distance", obj("text", String.format(Locale.ROOT, "%.1f km", m / 1000.0), "value", m),
                "duration", obj("text", ((sec + 59) / 60) + " mins", "value", sec),
                "start_address", street(o[0], o[1]), "end_address", street(d[0], d[1]),
                "start_location", obj("lat", o[0], "lng", o[1]), "end_location", obj("lat", d[0], "lng", d[1]));
        // The summary is the destination's made-up street, not the name of the main road taken as
        // in Google's answer.
        Map<String, Object> route = obj("summary", street(d[0], d[1]), "legs", List.of(leg),
                "overview_polyline", obj("points", polyline(o, d)));
        return json(obj("routes", List.of(route), "status", "OK"));
    }

    /** latlng: two results, [street, district, city] and [district, city], made from the coordinates. */
    static String geocode(Map<String, String> q) {
        // Only reverse geocoding by latlng is served, so a forward request by address, which
        // Google answers, gives INVALID_REQUEST here. Key and language are ignored.
        double[] p = latLng(q.get("latlng"));
        if (p == null) return json(obj("results", List.of(), "status", "INVALID_REQUEST"));
        String street = street(p[0], p[1]);
        // "district N", "Tehran"; formatted with Persian commas
        String district = "\u0645\u0646\u0637\u0642\u0647 " + (1 + Math.floorMod((int) Math.floor(p[0] * 20) * 7 + (int) Math.floor(p[1] * 20), 22));
        String city = "\u062a\u0647\u0631\u0627\u0646";
        Map<String, Object> loc = obj("location", obj("lat", p[0], "lng", p[1]));
        // The answer is always exactly two results without place_id for any parsable point, even
        // far outside any city. Google's service may return more, fewer or ZERO_RESULTS.
        return json(obj("results", List.of(
                obj("address_components", List.of(component(street, "route"), component(district, "sublocality"), component(city, "locality")),
                        "formatted_address", street + "\u060c " + district + "\u060c " + city, "geometry", loc, "types", List.of("route")),
                obj("address_components", List.of(component(district, "sublocality"), component(city, "locality")),
                        "formatted_address", district + "\u060c " + city, "geometry", loc, "types", List.of("sublocality"))),
                "status", "OK"));
    }

    private static Map<String, Object> component(String name, String type) {
        return obj("long_name", name, "short_name", name, "types", List.of(type));
    }

    /** A street name and an alley number from a ~1 km grid cell of the point. */
    static String street(double lat, double lng) {
        // Every point in one 0.01-degree cell gets the same name, picked from STREETS by
        // arithmetic on the cell rather than looked up.
        int a = (int) Math.floor(lat * 100), b = (int) Math.floor(lng * 100);
        // "<street> alley N"
        return STREETS[Math.floorMod(a * 31 + b, STREETS.length)] + " \u06a9\u0648\u0686\u0647 " + (1 + Math.floorMod(a * 7 + b * 13, 40));
    }

    private static double[] latLng(String s) {
        if (s == null) return null;
        String[] parts = s.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Google's encoded polyline of the points: deltas of value*1e5, zig-zag signed, 5-bit chunks plus 63. */
    static String polyline(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(sb, lat - lastLat);
            encode(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(StringBuilder sb, long delta) {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ------------------------------------------------------------------ small helpers

    static double dbl(Map<String, String> q, String key) {
        try {
            return Double.parseDouble(q.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int integer(Map<String, String> q, String key) { return (int) dbl(q, key); }

    static double round6(double v) { return Math.round(v * 1e6) / 1e6; }

    /** Jalali (Persian calendar) date and Tehran time of now, as "1403/05/12" and "14:05". */
    static String[] now() {
        ZonedDateTime t = ZonedDateTime.now(TEHRAN);
        int[] days = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy = t.getYear(), gy2 = t.getMonthValue() > 2 ? gy + 1 : gy;
        long n = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + t.getDayOfMonth() + days[t.getMonthValue() - 1];
        long jy = -1595 + 33 * (n / 12053);
        n %= 12053;
        jy += 4 * (n / 1461);
        n %= 1461;
        if (n > 365) {
            jy += (n - 1) / 365;
            n = (n - 1) % 365;
        }
        long jm = n < 186 ? 1 + n / 31 : 7 + (n - 186) / 30, jd = 1 + (n < 186 ? n % 31 : (n - 186) % 30);
        return new String[]{String.format("%04d/%02d/%02d", jy, jm, jd), String.format("%02d:%02d", t.getHour(), t.getMinute())};
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** JSON text, pure ASCII: every non-ASCII character is written as a JSON unicode escape. */
    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
        }
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        if (v instanceof Collection<?> c) return c.stream().map(StandInServer::json).collect(Collectors.joining(",", "[", "]"));
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray())
            sb.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 || ch > 0x7e ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
        return sb.append('"').toString();
    }
}
