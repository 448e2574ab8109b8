/*
 * EucLogStub — небольшая рабочая замена своего сервера EucLog райдера, чтобы запускать и
 * проверять приложение (сам сервер взять негде). Это НЕ настоящий сервер: только то, что
 * вызывает клиент приложения (EucLogApi и его колбэки), в тех формах, что он разбирает.
 * Состояние — в памяти; входные данные (места, запас хода, сборка, офлайн-карта) лежат
 * в папке данных, присланные файлы складываются туда же, в uploads/.
 *
 * Только JDK (com.sun.net.httpserver), слушает 127.0.0.1.
 *   javac -d target/stub stubs/src/euclogstub/*.java
 *   java -cp target/stub euclogstub.EucLogStub --port 8080 --data stubs/data --user rider:secret
 */
package euclogstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EucLogStub {
    /** Версия геофильтра, которую /healthz отдаёт в filter_version. */
    static final int FILTER_VERSION = 1;
    /** Поездок на странице /api/v1/tracks/. */
    static final int PAGE_SIZE = 50;
    /** Живая сессия без новых точек дольше этого считается оборванной. */
    static final long LIVE_STALE_S = 15 * 60;
    static final List<String> CHANNELS = List.of("app", "max", "both");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    /** Колесо аккаунта, собранное из полей присланных треков. */
    static final class Device {
        int id;
        String mac, name = "", brand = "", model = "", serial = "", firmware = "";
        boolean renamed;
    }

    /** Присланный трек и посчитанная по нему поездка. */
    static final class Track {
        int id;
        String fileName, mac;
        ZoneOffset zone;
        Instant uploadedAt;
        RideLog ride;
        Map<String, String> fields;
    }

    /** Живая трансляция одной записи. */
    static final class Live {
        int id;
        String user, session, key;
        Instant startedAt, lastAt;
        boolean ended;
        final List<Object> points = new ArrayList<>();
    }

    /** Всё, что сервер знает об аккаунте. */
    static final class Account {
        final List<Track> tracks = new ArrayList<>();
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Map<String, String> following = new LinkedHashMap<>();
        final Map<String, Object> settings = new LinkedHashMap<>();
        final Map<String, String> settingsAt = new LinkedHashMap<>();
        /** Служебная часть последнего письма настроек по device_id. */
        final Map<String, Map<String, Object>> letters = new LinkedHashMap<>();
        final List<Map<String, Object>> logs = new ArrayList<>();
        final Map<String, Live> live = new LinkedHashMap<>();
        boolean announce = true;
        boolean maxLinked;
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final Path dataDir;
    private final Map<String, String> passwords;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextTrackId = 1, nextDeviceId = 1, nextLogId = 1, nextLiveId = 1;

    private EucLogStub(HttpServer server, Path dataDir, Map<String, String> passwords) {
        this.server = server;
        this.dataDir = dataDir;
        this.passwords = new LinkedHashMap<>(passwords);
        for (String user : passwords.keySet()) accounts.put(user, new Account());
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "euclog-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Запускает заглушку на 127.0.0.1:[port] (0 — любой свободный); [accounts] — логин → пароль. */
    public static EucLogStub start(int port, Path dataDir, Map<String, String> accounts) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        EucLogStub stub = new EucLogStub(http, dataDir, accounts);
        http.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Для тестов: подключён ли у аккаунта MAX-бот (без него каналы max и both не ставятся). */
    public synchronized void setMaxLinked(String user, boolean linked) {
        account(user).maxLinked = linked;
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        Path data = Path.of("stubs/data");
        Map<String, String> users = new LinkedHashMap<>();
        for (int k = 0; k + 1 < args.length; k += 2) {
            switch (args[k]) {
                case "--port": port = Integer.parseInt(args[k + 1]); break;
                case "--data": data = Path.of(args[k + 1]); break;
                case "--user": {
                    String[] up = args[k + 1].split(":", 2);
                    users.put(up[0], up.length > 1 ? up[1] : "");
                    break;
                }
                default: throw new IllegalArgumentException("неизвестный ключ " + args[k]);
            }
        }
        if (users.isEmpty()) users.put("rider", "secret");
        EucLogStub stub = start(port, data, users);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("EucLog stub: " + stub.baseUrl() + " data=" + data.toAbsolutePath() + " users=" + users.keySet());
        Thread.currentThread().join();
    }

    // --- разбор запроса ---

    private void handle(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getRawPath();
            String path = raw.length() > 1 && raw.endsWith("/") ? raw.substring(0, raw.length() - 1) : raw;
            String method = ex.getRequestMethod();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/healthz")) {
                send(ex, 200, Json.obj("status", "ok", "filter_version", FILTER_VERSION));
            } else if (path.startsWith("/static/")) {
                serveFile(ex, decode(raw.substring("/static/".length())));
            } else if (path.equals("/api/v1/app/latest")) {
                latest(ex, query.getOrDefault("package", ""));
            } else if (path.startsWith("/live/k/")) {
                synchronized (this) {
                    livePage(ex, decode(path.substring("/live/k/".length())));
                }
            } else if (path.equals("/api/v1/auth/token")) {
                if (!method.equals("POST")) { send(ex, 405, error("нужен POST")); return; }
                synchronized (this) {
                    login(ex);
                }
            } else if (path.startsWith("/api/v1/")) {
                synchronized (this) {
                    String user = tokens.get(tokenOf(ex));
                    if (user == null) { send(ex, 401, error("нужен токен")); return; }
                    api(ex, method, path.substring("/api/v1".length()), query, user);
                }
            } else if (path.equals("/")) {
                page(ex, "EucLog", "<p>Сервер EucLog (заглушка).</p><p><a href=\"/places/\">Места</a></p>");
            } else if (path.equals("/places")) {
                placesPage(ex);
            } else {
                send(ex, 404, error("нет такого пути"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method, String p, Map<String, String> q, String user) throws IOException {
        Account acc = account(user);
        String[] s = p.substring(1).split("/");
        switch (s[0] + (s.length > 1 ? "/" + s[1] : "")) {
            case "devices":
                if (method.equals("GET")) { devices(ex, acc); return; }
                break;
            case "places":
                if (method.equals("GET")) { send(ex, 200, places(user)); return; }
                break;
            case "range":
                if (method.equals("GET")) { range(ex, q.getOrDefault("mac", "")); return; }
                break;
            case "tracks":
                if (method.equals("GET")) { tracks(ex, acc, q); return; }
                break;
            case "tracks/upload":
                if (method.equals("POST")) { upload(ex, user, acc); return; }
                break;
            case "logs":
                if (method.equals("POST")) { appLog(ex, user, acc); return; }
                break;
            case "prefs/app":
                if (method.equals("GET")) { send(ex, 200, Json.obj("settings", acc.settings, "at", acc.settingsAt)); return; }
                if (method.equals("PUT")) { putSettings(ex, acc); return; }
                break;
            case "prefs/announce":
                if (method.equals("PATCH")) { announce(ex, acc); return; }
                break;
            case "friends":
                if (method.equals("GET")) { friends(ex, user, acc); return; }
                if (method.equals("POST")) { addFriend(ex, user, acc); return; }
                break;
            case "friends/rides":
                if (method.equals("GET")) { friendRides(ex, acc, q); return; }
                break;
            case "live/points":
                if (method.equals("POST")) { livePoints(ex, user, acc); return; }
                break;
            default:
                if (s.length == 2 && s[0].equals("devices") && method.equals("PATCH")) { rename(ex, acc, s[1]); return; }
                if (s.length == 2 && s[0].equals("friends") && method.equals("PATCH")) { setChannel(ex, acc, decode(s[1])); return; }
                if (s.length == 2 && s[0].equals("friends") && method.equals("DELETE")) { removeFriend(ex, acc, decode(s[1])); return; }
                send(ex, 404, error("нет такого пути"));
                return;
        }
        send(ex, 405, error("метод не поддержан"));
    }

    // --- вход ---

    private void login(HttpExchange ex) throws IOException {
        Form form = Form.parse(ex.getRequestHeaders().getFirst("Content-Type"), body(ex));
        String user = form.field("username").trim();
        String password = passwords.get(user);
        if (user.isEmpty() || password == null || !password.equals(form.field("password"))) {
            send(ex, 400, error("Неверный логин или пароль"));
            return;
        }
        byte[] b = new byte[20];
        random.nextBytes(b);
        String token = hex(b);
        tokens.put(token, user);
        send(ex, 200, Json.obj("token", token));
    }

    private static String tokenOf(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return "";
        h = h.trim();
        return h.regionMatches(true, 0, "Token ", 0, 6) ? h.substring(6).trim() : "";
    }

    // --- колёса, места, запас ---

    private void devices(HttpExchange ex, Account acc) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Device d : acc.devices.values()) out.add(deviceJson(d));
        send(ex, 200, out);
    }

    private static Map<String, Object> deviceJson(Device d) {
        return Json.obj("id", d.id, "mac", d.mac, "name", d.name, "brand", d.brand, "model", d.model,
            "serial", d.serial, "firmware", d.firmware);
    }

    private void rename(HttpExchange ex, Account acc, String id) throws IOException {
        Device device = null;
        for (Device d : acc.devices.values()) if (String.valueOf(d.id).equals(id)) device = d;
        if (device == null) { send(ex, 404, error("нет такого колеса")); return; }
        Map<String, Object> b = jsonBody(ex);
        Object name = b == null ? null : b.get("name");
        if (!(name instanceof String) || ((String) name).isBlank()) { send(ex, 400, error("нужно имя")); return; }
        device.name = ((String) name).trim();
        device.renamed = true;
        send(ex, 200, deviceJson(device));
    }

    /** places.json: {"логин": [места], "*": [места для прочих]} или один общий массив. */
    private Object places(String user) throws IOException {
        Object all = readJson("places.json");
        if (all instanceof List) return all;
        if (all instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) all;
            Object mine = m.containsKey(user) ? m.get(user) : m.get("*");
            if (mine instanceof List) return mine;
        }
        return new ArrayList<>();
    }

    /** Страница мест для браузера: имя и координаты каждого места из places.json. */
    private void placesPage(HttpExchange ex) throws IOException {
        StringBuilder list = new StringBuilder("<ul>");
        for (Object o : (List<?>) places("*")) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> p = (Map<?, ?>) o;
            list.append("<li>").append(html(String.valueOf(p.get("name")))).append(" — ")
                .append(p.get("lat")).append(", ").append(p.get("lon")).append("</li>");
        }
        page(ex, "Места", list.append("</ul>").toString());
    }

    /** range.json: {"MAC": {"basis": {...}, "winding": [...]}}. */
    private void range(HttpExchange ex, String mac) throws IOException {
        if (mac.isBlank()) { send(ex, 400, error("нужен mac")); return; }
        Object all = readJson("range.json");
        if (all instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) all).entrySet()) {
                if (String.valueOf(e.getKey()).equalsIgnoreCase(mac.trim()) && e.getValue() instanceof Map) {
                    Map<String, Object> out = Json.obj("mac", e.getKey());
                    for (Map.Entry<?, ?> f : ((Map<?, ?>) e.getValue()).entrySet()) out.put(String.valueOf(f.getKey()), f.getValue());
                    send(ex, 200, out);
                    return;
                }
            }
        }
        send(ex, 404, error("для этого колеса запаса нет"));
    }

    // --- треки и журналы ---

    private void upload(HttpExchange ex, String user, Account acc) throws IOException {
        Form form = Form.parse(ex.getRequestHeaders().getFirst("Content-Type"), body(ex));
        Form.Part file = form.files.get("file");
        if (file == null || file.fileName.isBlank()) { send(ex, 400, error("нет файла")); return; }
        for (Track t : acc.tracks) {
            if (t.fileName.equals(file.fileName)) {
                send(ex, 409, Json.obj("error", "трек уже загружен", "id", t.id));
                return;
            }
        }
        RideLog ride = RideLog.read(file.data);
        if (ride == null) { send(ex, 400, error("Это не журнал поездки: нет заголовка CSV")); return; }
        Track t = new Track();
        t.id = nextTrackId++;
        t.fileName = file.fileName;
        t.mac = form.field("mac").trim().toUpperCase(Locale.US);
        t.zone = zone(form.field("time_zone"));
        t.uploadedAt = Instant.now();
        t.ride = ride;
        t.fields = form.fields;
        store(user, "tracks", t.id + "-" + file.fileName, file.data);
        acc.tracks.add(t);
        if (!t.mac.isEmpty()) wheel(acc, t.mac, form);
        Form.Part applog = form.files.get("applog");
        if (applog != null) {
            String kind = form.field("kind").isEmpty() ? "crash" : form.field("kind");
            keepLog(user, acc, applog, kind, form).put("track", t.id);
        }
        send(ex, 201, Json.obj("id", t.id));
    }

    /** Колесо из полей трека: имя не трогается, если его переименовали. */
    private void wheel(Account acc, String mac, Form form) {
        Device d = acc.devices.get(mac);
        if (d == null) {
            d = new Device();
            d.id = nextDeviceId++;
            d.mac = mac;
            acc.devices.put(mac, d);
        }
        if (!d.renamed && !form.field("wheel_name").isEmpty()) d.name = form.field("wheel_name");
        if (!form.field("wheel_brand").isEmpty()) d.brand = form.field("wheel_brand");
        if (!form.field("wheel_model").isEmpty()) d.model = form.field("wheel_model");
        if (!form.field("wheel_serial").isEmpty()) d.serial = form.field("wheel_serial");
        if (!form.field("wheel_firmware").isEmpty()) d.firmware = form.field("wheel_firmware");
    }

    private void appLog(HttpExchange ex, String user, Account acc) throws IOException {
        Form form = Form.parse(ex.getRequestHeaders().getFirst("Content-Type"), body(ex));
        Form.Part file = form.files.get("file");
        if (file == null || file.fileName.isBlank()) { send(ex, 400, error("нет файла")); return; }
        String kind = form.field("kind").isEmpty() ? "log" : form.field("kind");
        Map<String, Object> log = keepLog(user, acc, file, kind, form);
        send(ex, 201, Json.obj("id", log.get("id")));
    }

    private Map<String, Object> keepLog(String user, Account acc, Form.Part file, String kind, Form form) throws IOException {
        int id = nextLogId++;
        store(user, "logs", id + "-" + file.fileName, file.data);
        Map<String, Object> log = Json.obj("id", id, "name", file.fileName, "size", file.data.length, "kind", kind,
            "note", form.field("note"), "build", form.field("build"), "device", form.field("device"));
        acc.logs.add(log);
        return log;
    }

    /** Поездки аккаунта с началом не раньше since, новые первыми, по PAGE_SIZE на странице. */
    private void tracks(HttpExchange ex, Account acc, Map<String, String> q) throws IOException {
        String sinceText = q.getOrDefault("since", "");
        Instant since = instant(sinceText);
        if (!sinceText.isEmpty() && since == null) { send(ex, 400, error("since не разобран")); return; }
        int page;
        try {
            page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            send(ex, 400, error("page не разобран"));
            return;
        }
        List<Track> list = new ArrayList<>();
        for (Track t : acc.tracks) if (since == null || !startOf(t).isBefore(since)) list.add(t);
        list.sort(Comparator.comparing(EucLogStub::startOf).thenComparing(t -> t.id).reversed());
        List<Object> results = new ArrayList<>();
        int from = (page - 1) * PAGE_SIZE;
        for (int k = from; k < Math.min(list.size(), from + PAGE_SIZE); k++) results.add(rideJson(acc, list.get(k)));
        String next = null;
        if (from + PAGE_SIZE < list.size()) {
            String host = ex.getRequestHeaders().getFirst("Host");
            next = (host == null ? baseUrl() : "http://" + host) + "/api/v1/tracks/?page=" + (page + 1)
                + (sinceText.isEmpty() ? "" : "&since=" + URLEncoder.encode(sinceText, StandardCharsets.UTF_8));
        }
        send(ex, 200, Json.obj("count", list.size(), "next", next, "results", results));
    }

    private static Instant startOf(Track t) {
        return t.ride.start == null ? t.uploadedAt : t.ride.start.toInstant(t.ride.offset != null ? t.ride.offset : t.zone);
    }

    /** Поездка для истории (RideHistory.parsePage): ride_start — начало по часам телефона, distance — км, duration — с. */
    private static Map<String, Object> rideJson(Account acc, Track t) {
        RideLog r = t.ride;
        double km = Math.round(r.distanceM / 10.0) / 100.0;
        double avg = r.durationS > 0 ? Math.round(km / (r.durationS / 3600.0) * 10.0) / 10.0 : 0.0;
        Device d = acc.devices.get(t.mac);
        return Json.obj(
            "id", t.id,
            "file_name", t.fileName,
            "ride_start", ISO.format(startOf(t).atOffset(t.zone)),
            "duration", r.durationS,
            "distance", km,
            "max_speed", Math.round(r.maxSpeed * 10.0) / 10.0,
            "avg_speed", avg,
            "mac", t.mac,
            "wheel", d == null ? "" : d.name,
            "uploaded_at", ISO.format(t.uploadedAt.atOffset(ZoneOffset.UTC)));
    }

    // --- настройки приложения ---

    /** Письмо AppSettingsReport.collect: каждое значение берётся, если его метка новее известной. */
    private void putSettings(HttpExchange ex, Account acc) throws IOException {
        Map<String, Object> letter = jsonBody(ex);
        if (letter == null || !(letter.get("settings") instanceof Map)) { send(ex, 400, error("нет settings")); return; }
        Map<?, ?> settings = (Map<?, ?>) letter.get("settings");
        Map<?, ?> at = letter.get("at") instanceof Map ? (Map<?, ?>) letter.get("at") : Map.of();
        String now = letter.get("now") instanceof String ? (String) letter.get("now") : ISO.format(OffsetDateTime.now(ZoneOffset.UTC));
        for (Map.Entry<?, ?> e : settings.entrySet()) {
            String name = String.valueOf(e.getKey());
            String stamp = at.get(name) instanceof String ? (String) at.get(name) : now;
            String known = acc.settingsAt.get(name);
            if (known == null || newer(stamp, known)) {
                acc.settings.put(name, e.getValue());
                acc.settingsAt.put(name, stamp);
            }
        }
        Map<String, Object> meta = new LinkedHashMap<>(letter);
        meta.remove("settings");
        meta.remove("at");
        meta.put("received", ISO.format(OffsetDateTime.now(ZoneOffset.UTC)));
        acc.letters.put(String.valueOf(letter.getOrDefault("device_id", "")), meta);
        send(ex, 200, Json.obj("settings", acc.settings, "at", acc.settingsAt));
    }

    /** Метки сравниваются как моменты времени, а если не разбираются — как текст. */
    private static boolean newer(String stamp, String known) {
        Instant a = instant(stamp), b = instant(known);
        if (a != null && b != null) return a.isAfter(b);
        return stamp.compareTo(known) > 0;
    }

    private void announce(HttpExchange ex, Account acc) throws IOException {
        Map<String, Object> b = jsonBody(ex);
        if (b == null || !(b.get("on") instanceof Boolean)) { send(ex, 400, error("нужно on")); return; }
        acc.announce = (Boolean) b.get("on");
        send(ex, 200, Json.obj("on", acc.announce));
    }

    // --- друзья ---

    private void friends(HttpExchange ex, String user, Account acc) throws IOException {
        List<Object> following = new ArrayList<>();
        for (Map.Entry<String, String> f : acc.following.entrySet()) following.add(Json.obj("rider", f.getKey(), "channel", f.getValue()));
        TreeSet<String> followers = new TreeSet<>();
        for (Map.Entry<String, Account> a : accounts.entrySet()) if (a.getValue().following.containsKey(user)) followers.add(a.getKey());
        send(ex, 200, Json.obj("following", following, "followers", new ArrayList<>(followers)));
    }

    private void addFriend(HttpExchange ex, String user, Account acc) throws IOException {
        Map<String, Object> b = jsonBody(ex);
        String rider = b != null && b.get("rider") instanceof String ? ((String) b.get("rider")).trim() : "";
        if (rider.isEmpty() || !accounts.containsKey(rider)) { send(ex, 400, error("Нет такого райдера")); return; }
        if (rider.equals(user)) { send(ex, 400, error("Себя добавить нельзя")); return; }
        String channel = b.get("channel") instanceof String ? (String) b.get("channel") : "app";
        if (badChannel(ex, acc, channel)) return;
        boolean fresh = !acc.following.containsKey(rider);
        acc.following.put(rider, channel);
        send(ex, fresh ? 201 : 200, Json.obj("rider", rider, "channel", channel));
    }

    private void setChannel(HttpExchange ex, Account acc, String rider) throws IOException {
        if (!acc.following.containsKey(rider)) { send(ex, 400, error("Такого друга нет")); return; }
        Map<String, Object> b = jsonBody(ex);
        String channel = b != null && b.get("channel") instanceof String ? (String) b.get("channel") : "";
        if (badChannel(ex, acc, channel)) return;
        acc.following.put(rider, channel);
        send(ex, 200, Json.obj("rider", rider, "channel", channel));
    }

    /** Отвечает 400 и возвращает true, если канал неизвестен или без MAX-бота. */
    private boolean badChannel(HttpExchange ex, Account acc, String channel) throws IOException {
        if (!CHANNELS.contains(channel)) {
            send(ex, 400, error("Неизвестный канал"));
            return true;
        }
        if (!channel.equals("app") && !acc.maxLinked) {
            send(ex, 400, Json.obj("code", "max_not_linked", "error", "MAX-бот не подключён"));
            return true;
        }
        return false;
    }

    private void removeFriend(HttpExchange ex, Account acc, String rider) throws IOException {
        if (acc.following.remove(rider) == null) { send(ex, 400, error("Такого друга нет")); return; }
        send(ex, 204, null);
    }

    /** Идущие сейчас трансляции друзей (с включённым «я еду»), обновлённые не раньше since. */
    private void friendRides(HttpExchange ex, Account acc, Map<String, String> q) throws IOException {
        String sinceText = q.getOrDefault("since", "");
        Instant since = instant(sinceText);
        if (!sinceText.isEmpty() && since == null) { send(ex, 400, error("since не разобран")); return; }
        Instant stale = Instant.now().minusSeconds(LIVE_STALE_S);
        List<Object> results = new ArrayList<>();
        for (String rider : acc.following.keySet()) {
            Account friend = accounts.get(rider);
            if (friend == null || !friend.announce) continue;
            for (Live l : friend.live.values()) {
                if (l.ended || l.lastAt.isBefore(stale) || (since != null && l.lastAt.isBefore(since))) continue;
                results.add(Json.obj("id", l.id, "rider", rider, "ride_start", ISO.format(l.startedAt.atOffset(ZoneOffset.UTC)),
                    "live_key", l.key, "title", ""));
            }
        }
        send(ex, 200, Json.obj("results", results, "groups", new ArrayList<>()));
    }

    // --- трансляция ---

    /** Тело LiveBroadcast.body: {"session", "final", "points": [{"lat", "lon", "speed", "accuracy", "time"}]}. */
    private void livePoints(HttpExchange ex, String user, Account acc) throws IOException {
        Map<String, Object> b = jsonBody(ex);
        String session = b != null && b.get("session") instanceof String ? (String) b.get("session") : "";
        if (session.isEmpty()) { send(ex, 400, error("нет session")); return; }
        Live l = acc.live.get(session);
        if (l == null) {
            l = new Live();
            l.id = nextLiveId++;
            l.user = user;
            l.session = session;
            byte[] k = new byte[8];
            random.nextBytes(k);
            l.key = hex(k);
            l.startedAt = Instant.now();
            acc.live.put(session, l);
        }
        if (b.get("points") instanceof List) {
            List<?> points = (List<?>) b.get("points");
            // начало — время первой точки (time, epoch ms), если оно есть
            if (l.points.isEmpty() && !points.isEmpty() && points.get(0) instanceof Map
                && ((Map<?, ?>) points.get(0)).get("time") instanceof Long) {
                l.startedAt = Instant.ofEpochMilli((Long) ((Map<?, ?>) points.get(0)).get("time"));
            }
            l.points.addAll(points);
        }
        l.lastAt = Instant.now();
        l.ended = Boolean.TRUE.equals(b.get("final"));
        send(ex, 200, Json.obj("url", "/live/k/" + l.key + "/", "points", l.points.size()));
    }

    /** Страница по ссылке трансляции: точки сессии в JSON. */
    private void livePage(HttpExchange ex, String key) throws IOException {
        for (Account a : accounts.values()) {
            for (Live l : a.live.values()) {
                if (!l.key.equals(key)) continue;
                send(ex, 200, Json.obj("rider", l.user, "session", l.session,
                    "ride_start", ISO.format(l.startedAt.atOffset(ZoneOffset.UTC)), "ended", l.ended, "points", l.points));
                return;
            }
        }
        send(ex, 404, error("нет такой трансляции"));
    }

    // --- обновление и файлы ---

    /** Самая свежая сборка из static/app/*.apk; рядом <apk>.json: package, version_code, version_name. */
    private void latest(HttpExchange ex, String pkg) throws IOException {
        Path dir = dataDir.resolve("static/app");
        Path best = null;
        Map<?, ?> bestInfo = null;
        if (Files.isDirectory(dir)) {
            try (var files = Files.list(dir)) {
                for (Path apk : (Iterable<Path>) files.sorted()::iterator) {
                    Path side = apk.resolveSibling(apk.getFileName() + ".json");
                    if (!apk.toString().endsWith(".apk") || !Files.isRegularFile(apk) || !Files.isRegularFile(side)) continue;
                    Object info = Json.parse(Files.readString(side));
                    if (!(info instanceof Map) || !(((Map<?, ?>) info).get("version_code") instanceof Long)) continue;
                    Map<?, ?> m = (Map<?, ?>) info;
                    if (!pkg.isEmpty() && !pkg.equals(m.get("package"))) continue;
                    if (bestInfo == null || (Long) m.get("version_code") > (Long) bestInfo.get("version_code")) {
                        best = apk;
                        bestInfo = m;
                    }
                }
            }
        }
        if (best == null) { send(ex, 404, error("Сборки нет")); return; }
        byte[] bytes = Files.readAllBytes(best);
        String sha;
        try {
            sha = hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        send(ex, 200, Json.obj("package", bestInfo.get("package"), "version_code", bestInfo.get("version_code"),
            "version_name", bestInfo.get("version_name"), "path", "/static/app/" + best.getFileName(),
            "size", (long) bytes.length, "sha256", sha));
    }

    /** Файл из static/ целиком или куском по Range (206 с Content-Range). */
    private void serveFile(HttpExchange ex, String rel) throws IOException {
        Path root = dataDir.resolve("static").toAbsolutePath().normalize();
        Path file = root.resolve(rel).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) { send(ex, 404, error("нет файла")); return; }
        long size = Files.size(file);
        long from = 0, to = size - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    from = Math.max(0, size - Long.parseLong(spec.substring(1)));
                } else {
                    from = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) to = Math.min(to, Long.parseLong(spec.substring(dash + 1)));
                }
            } catch (RuntimeException e) {
                from = size;
            }
            if (from >= size || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(ex, 416, error("диапазон вне файла"));
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long length = to - from + 1;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type",
            file.toString().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length > 0 ? length : -1);
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    // --- мелочи ---

    private Account account(String user) {
        Account a = accounts.get(user);
        if (a == null) throw new IllegalArgumentException("нет аккаунта " + user);
        return a;
    }

    private Object readJson(String name) throws IOException {
        Path f = dataDir.resolve(name);
        return Files.isRegularFile(f) ? Json.parse(Files.readString(f)) : null;
    }

    /** Кладёт присланный файл в uploads/<логин>/<вид>/. */
    private void store(String user, String kind, String name, byte[] data) throws IOException {
        Path dir = dataDir.resolve("uploads").resolve(safe(user)).resolve(kind);
        Files.createDirectories(dir);
        Files.write(dir.resolve(safe(name)), data);
    }

    private static String safe(String name) {
        String s = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return s.startsWith(".") ? "_" + s : s;
    }

    private static ZoneOffset zone(String text) {
        try {
            return text.isBlank() ? ZoneOffset.UTC : ZoneOffset.of(text.trim());
        } catch (RuntimeException e) {
            return ZoneOffset.UTC;
        }
    }

    /** Момент из ISO-текста (со смещением, с Z, без смещения — как UTC, одна дата) или миллисекунд. */
    static Instant instant(String text) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return null;
        if (t.matches("\\d{9,}")) return Instant.ofEpochMilli(Long.parseLong(t));
        try { return OffsetDateTime.parse(t).toInstant(); } catch (RuntimeException ignored) { }
        try { return Instant.parse(t); } catch (RuntimeException ignored) { }
        try { return LocalDateTime.parse(t).toInstant(ZoneOffset.UTC); } catch (RuntimeException ignored) { }
        try { return LocalDate.parse(t).atStartOfDay().toInstant(ZoneOffset.UTC); } catch (RuntimeException ignored) { }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    private static Map<String, Object> jsonBody(HttpExchange ex) throws IOException {
        return Json.object(new String(body(ex), StandardCharsets.UTF_8));
    }

    private static Map<String, Object> error(String text) {
        return Json.obj("error", text);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Простая HTML-страница. */
    private static void page(HttpExchange ex, String title, String body) throws IOException {
        reply(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title)
            + "</title></head><body><h1>" + html(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Ответ JSON; body == null — без тела. */
    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        reply(ex, code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
