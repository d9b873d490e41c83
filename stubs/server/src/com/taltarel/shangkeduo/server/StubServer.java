// Stand-in for the app's own server, which can't be had: every endpoint of ApiService, kept in memory from a seed file.
package com.taltarel.shangkeduo.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The app's server in miniature. Reached through an HTTP proxy setting, so requests arrive in proxy form
 * ({@code GET http://api.app.example:8080/mark/list}); routing uses the path only, whatever the host.
 * Every {@link #start()} loads a fresh copy of {@code /seed.json}; nothing is written to disk.
 */
public final class StubServer {

    public static final String API_BASE = "http://api.app.example:8080";
    public static final String FILES_BASE = "http://files.app.example:8080";

    private static final Pattern PHONE = Pattern.compile("[1][34578]\\d{9}");

    /** path -> HTTP method of every API endpoint */
    private static final Map<String, String> ROUTES = new HashMap<>();

    static {
        for (String p : new String[]{"/user/login", "/user/register", "/user/authCode", "/user/resetPassword",
                "/user/update", "/store/publish", "/report/submit", "/program/concern", "/program/cancelConcern",
                "/feedback/submit", "/upload/uploadFile"}) {
            ROUTES.put(p, "POST");
        }
        for (String p : new String[]{"/user/checkPhone", "/mark/list", "/ad/list", "/store/list", "/store/detail",
                "/store/has", "/store/info", "/store/auth", "/contact/service", "/contact/phone", "/program/list",
                "/program/detail", "/program/intro", "/program/concernList", "/user/modules", "/user/shortInfo",
                "/user/info", "/page"}) {
            ROUTES.put(p, "GET");
        }
    }

    // ---- the seed's shape (also the live state) ----

    static final class Seed {
        Map<String, String> contacts = new HashMap<>();
        List<Mark> marks = new ArrayList<>();
        List<Ad> ads = new ArrayList<>();
        List<Store> stores = new ArrayList<>();
        List<Program> programs = new ArrayList<>();
        List<Module> modules = new ArrayList<>();
        Map<String, Page> pages = new HashMap<>();
        List<Account> accounts = new ArrayList<>();
    }

    static final class Mark {
        int id;
        String name;
    }

    static final class Ad {
        int type;
        String image;
    }

    static final class Store {
        String id;
        int type;
        List<Integer> marks;
        String name;
        String image;
        String logo;
        String owner;
        StoreDetail detail;
    }

    static final class StoreDetail {
        List<String> store;
        List<String> storeneed;
        List<String> brandneed;
        List<String> images;
        String licenceimage;
        String callcardimage;
        boolean auth;
    }

    static final class Program {
        String id;
        String image;
        String companyname;
        String housename;
        String address;
        String name;
        List<String> images;
        List<String> detaillist;
        List<String> need;
        String endtime;
        double schedule;
        String licenceimage;
        String proxyimage;
        String detailurl;
    }

    static final class Module {
        String name;
        String image;
        String url;
    }

    static final class Page {
        String title;
        String body;
    }

    static final class Account {
        String phone;
        String password;
        String userid;
        List<String> concerns;
        Profile profile;
    }

    static final class Profile {
        String image;
        String name;
        int sex;
        String email;
        String province;
        String city;
        String company;
        String job;
        String belong;
        String autograph;
    }

    /** One parsed request. */
    private static final class Req {
        String method;
        String path;
        Map<String, String> params = new HashMap<>();
        String userid;
        String sign;
        String contentType;
        byte[] body;

        String p(String name) {
            return params.get(name);
        }

        /** The trimmed parameter, or "" when absent. */
        String s(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        int i(String name, int fallback) {
            try {
                return Integer.parseInt(s(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService pool;

    private final Seed db;
    private final Map<String, String> signs = new HashMap<>();          // userid -> current sign
    private final Map<String, String[]> codeTokens = new HashMap<>();   // token -> {phone, code}
    private final Map<String, String> smsOutbox = new HashMap<>();      // phone -> last code sent
    private final Map<String, Integer> failures = new HashMap<>();      // path -> error status
    private final Map<String, byte[]> uploads = new HashMap<>();        // "/files/up/..." -> bytes
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final List<Map<String, String>> feedbacks = new ArrayList<>();
    private int nextStoreId;
    private int nextUserId;
    private int nextUpload = 1;

    private StubServer(Seed seed) throws IOException {
        this.db = seed;
        normalize();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    // ---- public API ----

    /** Starts a new, independent server on 127.0.0.1 (ephemeral port) with state fresh from the seed. */
    public static StubServer start() throws IOException {
        return new StubServer(loadSeed());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The SMS gateway's outbox: the last code sent to the phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return smsOutbox.get(phone);
    }

    /** From now on answers this path with an HTTP error status, as a failing gateway does. */
    public synchronized void failWith(String path, int status) {
        failures.put(path, status);
    }

    /** Reports received so far (id, kind "store"/"program", remark, content, userid). */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    /** Feedback received so far (userid, content). */
    public synchronized List<Map<String, String>> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start();
        System.out.println("stub server listening on 127.0.0.1:" + server.getPort()
                + " (use it as http.proxyHost/http.proxyPort)");
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    // ---- seed ----

    private static Seed loadSeed() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/seed.json");
        if (in == null) {
            Path file = Paths.get("stubs/server/data/seed.json");
            if (!Files.exists(file)) {
                throw new IOException("seed.json is neither on the classpath nor at " + file.toAbsolutePath());
            }
            in = Files.newInputStream(file);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Seed seed = new Gson().fromJson(reader, Seed.class);
            if (seed == null) {
                throw new IOException("empty seed.json");
            }
            return seed;
        }
    }

    /** Fills in what the app must always get (lists it calls size() on) and the id counters. */
    private void normalize() {
        int maxStore = 1000;
        for (Store s : db.stores) {
            if (s.detail == null) {
                s.detail = new StoreDetail();
            }
            s.detail.store = orEmpty(s.detail.store);
            s.detail.storeneed = orEmpty(s.detail.storeneed);
            s.detail.brandneed = orEmpty(s.detail.brandneed);
            s.detail.images = orEmpty(s.detail.images);
            if (s.marks == null || s.marks.isEmpty()) {
                s.marks = new ArrayList<>(List.of(s.type));
            }
            maxStore = Math.max(maxStore, parseIntOr(s.id, 0));
        }
        for (Program p : db.programs) {
            p.images = orEmpty(p.images);
            p.detaillist = orEmpty(p.detaillist);
            p.need = orEmpty(p.need);
        }
        int maxUser = 10000;
        for (Account a : db.accounts) {
            a.concerns = orEmpty(a.concerns);
            if (a.profile == null) {
                a.profile = new Profile();
            }
            maxUser = Math.max(maxUser, parseIntOr(a.userid, 0));
        }
        nextStoreId = maxStore + 1;
        nextUserId = maxUser + 1;
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private static int parseIntOr(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Reply reply;
            try {
                Req r = parse(ex);
                synchronized (this) {
                    reply = failures.containsKey(r.path) ? text(failures.get(r.path), "Bad Gateway") : route(r);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = text(500, "Internal error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(reply.status, -1);
            } else {
                ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        URI uri = ex.getRequestURI();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        r.userid = ex.getRequestHeaders().getFirst("userid");
        r.sign = ex.getRequestHeaders().getFirst("sign");
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        try (InputStream in = ex.getRequestBody()) {
            r.body = in.readAllBytes();
        }
        decodeForm(uri.getRawQuery(), r.params);
        if (r.contentType != null
                && r.contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(r.body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void decodeForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private Reply route(Req r) {
        String path = r.path;
        if (path.startsWith("/files/")) {
            return r.method.equals("GET") || r.method.equals("HEAD") ? file(path) : text(405, "Method Not Allowed");
        }
        String routeKey = path.startsWith("/page/") ? "/page" : path;
        String method = ROUTES.get(routeKey);
        if (method == null) {
            return text(404, "Not Found: " + path);
        }
        if (!method.equals(r.method) && !(method.equals("GET") && r.method.equals("HEAD"))) {
            return text(405, "Method Not Allowed");
        }
        switch (routeKey) {
            case "/user/login": return login(r);
            case "/user/checkPhone": return ok(findByPhone(r.s("phone")) != null);
            case "/user/authCode": return authCode(r);
            case "/user/register": return register(r);
            case "/user/resetPassword": return resetPassword(r);
            case "/user/modules": return ok(db.modules);
            case "/user/shortInfo": return shortInfo(r);
            case "/user/info": return userInfo(r);
            case "/user/update": return updateUser(r);
            case "/mark/list": return ok(db.marks.stream().map(m -> obj("id", m.id, "name", m.name)).toList());
            case "/ad/list": return adList(r);
            case "/store/list": return storeList(r);
            case "/store/detail": return storeDetail(r);
            case "/store/has": return storeHas(r);
            case "/store/info": return storeInfo(r);
            case "/store/auth": return storeAuthPage(r);
            case "/store/publish": return publish(r);
            case "/report/submit": return report(r);
            case "/contact/service": return ok(db.contacts.get("service"));
            case "/contact/phone": return ok(db.contacts.get("phone"));
            case "/feedback/submit": return feedback(r);
            case "/program/list": return programList(r);
            case "/program/detail": return programDetail(r);
            case "/program/intro": return programIntro(r);
            case "/program/concern": return concern(r, true);
            case "/program/cancelConcern": return concern(r, false);
            case "/program/concernList": return concernList(r);
            case "/page": return sitePage(path.substring("/page/".length()));
            case "/upload/uploadFile": return upload(r);
            default: return text(404, "Not Found: " + path);
        }
    }

    // ---- replies ----

    private Reply ok(Object data) {
        return json(obj("success", true, "code", 200, "message", "成功", "data", data));
    }

    private Reply fail(String message) {
        return json(obj("success", false, "code", 300, "message", message));
    }

    private Reply json(Object o) {
        return new Reply(200, "application/json; charset=UTF-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String bodyHtml) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>"
                + "<body><h1>" + esc(title) + "</h1>" + bodyHtml + "</body></html>";
        return new Reply(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An ordered map from alternating keys and values; null values are left out of the JSON. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static <T> Map<String, Object> paged(List<T> all, int page, int rows, java.util.function.Function<T, Object> row) {
        int from = (int) Math.min((long) (page - 1) * rows, all.size());
        int to = (int) Math.min((long) from + rows, all.size());
        return obj("total", all.size(), "rows", all.subList(from, to).stream().map(row).toList());
    }

    // ---- identity ----

    private Account findByPhone(String phone) {
        for (Account a : db.accounts) {
            if (a.phone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    /** The account whose userid and sign headers match, or null. */
    private Account me(Req r) {
        if (r.userid == null || r.sign == null || r.sign.isEmpty() || !r.sign.equals(signs.get(r.userid))) {
            return null;
        }
        for (Account a : db.accounts) {
            if (a.userid.equals(r.userid)) {
                return a;
            }
        }
        return null;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private Map<String, Object> newSession(Account a) {
        String sign = randomHex(16);
        signs.put(a.userid, sign);
        return obj("userid", a.userid, "sign", sign);
    }

    private Reply login(Req r) {
        Account a = findByPhone(r.s("phone"));
        if (a == null || r.p("password") == null || !a.password.equals(r.p("password"))) {
            return fail("手机号或密码错误");
        }
        return ok(newSession(a));
    }

    private Reply authCode(Req r) {
        String phone = r.s("phone");
        if (!PHONE.matcher(phone).matches()) {
            return fail("手机号格式不正确");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        String token = randomHex(12);
        codeTokens.put(token, new String[]{phone, code});
        smsOutbox.put(phone, code);
        System.out.println("[sms] " + phone + " <- " + code);
        return ok(token);
    }

    /** True when the token was issued for this phone with this code. */
    private boolean codeMatches(Req r, String phone) {
        String[] entry = codeTokens.get(r.s("token"));
        return entry != null && entry[0].equals(phone) && entry[1].equals(r.s("code"));
    }

    private Reply register(Req r) {
        String phone = r.s("phone");
        if (!PHONE.matcher(phone).matches()) {
            return fail("手机号格式不正确");
        }
        if (findByPhone(phone) != null) {
            return fail("该手机号已注册");
        }
        if (!codeMatches(r, phone)) {
            return fail("验证码错误");
        }
        if (r.s("password").isEmpty()) {
            return fail("请输入密码");
        }
        codeTokens.remove(r.s("token"));
        Account a = new Account();
        a.phone = phone;
        a.password = r.s("password");
        a.userid = String.valueOf(nextUserId++);
        a.concerns = new ArrayList<>();
        a.profile = new Profile();
        db.accounts.add(a);
        return ok(newSession(a));
    }

    private Reply resetPassword(Req r) {
        String phone = r.s("phone");
        if (findByPhone(phone) == null) {
            return fail("该手机号未注册");
        }
        if (!codeMatches(r, phone)) {
            return fail("验证码错误");
        }
        if (r.s("password").isEmpty()) {
            return fail("请输入密码");
        }
        codeTokens.remove(r.s("token"));
        findByPhone(phone).password = r.s("password");
        return ok(true);
    }

    // ---- me ----

    private Reply shortInfo(Req r) {
        Account a = me(r);
        return a == null ? fail("请先登录") : ok(obj("image", a.profile.image, "name", a.profile.name));
    }

    private Reply userInfo(Req r) {
        Account a = me(r);
        if (a == null) {
            return fail("请先登录");
        }
        Profile p = a.profile;
        return ok(obj("id", a.userid, "image", p.image, "name", p.name, "sex", p.sex, "mobile", a.phone,
                "email", p.email, "province", p.province, "city", p.city, "company", p.company, "job", p.job,
                "belong", p.belong, "autograph", p.autograph));
    }

    private Reply updateUser(Req r) {
        Account a = me(r);
        if (a == null) {
            return fail("请先登录");
        }
        if (r.s("name").isEmpty()) {
            return fail("请填写姓名");
        }
        int sex = r.i("sex", a.profile.sex);
        if (r.p("sex") != null && sex != 1 && sex != 2) {
            return fail("性别不正确");
        }
        int belong = r.i("belong", -1);
        if (r.p("belong") != null && (belong < 0 || belong > 3)) {
            return fail("所属方不正确");
        }
        Profile p = a.profile;
        p.name = r.p("name");
        if (!r.s("image").isEmpty()) {
            p.image = r.s("image");
        }
        p.sex = sex;
        if (r.p("belong") != null) {
            p.belong = String.valueOf(belong);
        }
        // absent fields keep their value; a field sent empty is cleared
        if (r.p("email") != null) p.email = r.p("email");
        if (r.p("province") != null) p.province = r.p("province");
        if (r.p("city") != null) p.city = r.p("city");
        if (r.p("company") != null) p.company = r.p("company");
        if (r.p("job") != null) p.job = r.p("job");
        if (r.p("autograph") != null) p.autograph = r.p("autograph");
        return ok(true);
    }

    private Reply feedback(Req r) {
        if (r.s("content").isEmpty()) {
            return fail("请填写意见反馈");
        }
        Account a = me(r);
        feedbacks.add(Map.of("userid", a != null ? a.userid : r.s("userid"), "content", r.p("content")));
        return ok(true);
    }

    // ---- stores ----

    private Reply adList(Req r) {
        int type = r.i("type", 0);
        return ok(db.ads.stream().filter(ad -> ad.type == type).map(ad -> obj("image", ad.image)).toList());
    }

    private static boolean contains(String haystack, String needle) {
        return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    private Reply storeList(Req r) {
        int type = r.i("type", 0);
        String keyword = r.s("keyword");
        List<Store> matches = db.stores.stream()
                .filter(s -> type == 0 || s.type == type)
                .filter(s -> keyword.isEmpty() || contains(s.name, keyword))
                .toList();
        return ok(paged(matches, Math.max(1, r.i("page", 1)), Math.max(1, r.i("rows", 10)),
                s -> obj("id", s.id, "name", s.name, "image", s.image)));
    }

    private Store store(String id) {
        for (Store s : db.stores) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    private Store storeOf(Account a) {
        for (Store s : db.stores) {
            if (a.userid.equals(s.owner)) {
                return s;
            }
        }
        return null;
    }

    private Reply storeDetail(Req r) {
        Store s = store(r.s("id"));
        if (s == null) {
            return fail("店铺不存在");
        }
        StoreDetail d = s.detail;
        return ok(obj("id", s.id, "name", s.name, "store", d.store, "storeneed", d.storeneed,
                "brandneed", d.brandneed, "images", d.images, "licenceimage", d.licenceimage,
                "callcardimage", d.callcardimage, "auth", d.auth));
    }

    private Reply storeHas(Req r) {
        Account a = me(r);
        return a == null ? fail("请先登录") : ok(storeOf(a) != null);
    }

    private Reply storeInfo(Req r) {
        Account a = me(r);
        if (a == null) {
            return fail("请先登录");
        }
        Store s = storeOf(a);
        if (s == null) {
            return fail("您还没有店铺");
        }
        return ok(obj("storeid", s.id, "authid", API_BASE + "/store/auth?id=" + s.id));
    }

    /** The store's authorization letter, the page store/info points at. */
    private Reply storeAuthPage(Req r) {
        Store s = store(r.s("id"));
        if (s == null) {
            return text(404, "Not Found");
        }
        String company = s.detail.store.stream().filter(l -> l.startsWith("企业名称:"))
                .map(l -> l.substring("企业名称:".length())).findFirst().orElse(s.name);
        return html("云铺商家授权书", "<p>兹授权「" + esc(s.name) + "」（" + esc(company) + "，店铺编号 " + esc(s.id)
                + "）在商客多平台发布店铺信息并开展招商合作。</p><p>认证状态：" + (s.detail.auth ? "已认证" : "未认证") + "</p>");
    }

    private static List<String> splitList(String joined) {
        List<String> out = new ArrayList<>();
        if (joined != null) {
            for (String s : joined.split(";")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    private static void line(List<String> list, String label, String value) {
        if (value != null && !value.trim().isEmpty()) {
            list.add(label + ":" + value.trim());
        }
    }

    private Reply publish(Req r) {
        Account a = me(r);
        if (a == null) {
            return fail("请先登录");
        }
        if (storeOf(a) != null) {
            return fail("您已经发布过店铺了");
        }
        if (r.s("sellername").isEmpty()) return fail("请填写企业名称");
        if (r.s("brandname").isEmpty()) return fail("请填写品牌名称");
        if (splitList(r.p("marks")).isEmpty()) return fail("请选择门店类型");
        if (splitList(r.p("licenceimage")).isEmpty()) return fail("请上传营业执照");
        if (splitList(r.p("images")).isEmpty()) return fail("请上传品牌照片");
        List<Integer> marks = new ArrayList<>();
        for (String m : splitList(r.p("marks"))) {
            int id = parseIntOr(m, -1);
            if (db.marks.stream().noneMatch(k -> k.id == id)) {
                return fail("门店类型不正确");
            }
            marks.add(id);
        }
        List<String> images = splitList(r.p("images"));
        String mode = switch (r.i("expansionmode", -1)) {
            case 0 -> "直营";
            case 1 -> "加盟";
            default -> null;
        };
        StoreDetail d = new StoreDetail();
        d.store = new ArrayList<>();
        line(d.store, "企业名称", r.p("sellername"));
        line(d.store, "品牌简介", r.p("brandsummary"));
        line(d.store, "经营模式", mode);
        d.storeneed = new ArrayList<>();
        line(d.storeneed, "面积需求", r.s("acreage").isEmpty() ? null : r.s("acreage") + "㎡");
        line(d.storeneed, "租赁年限", r.p("leaselength"));
        line(d.storeneed, "楼层", r.p("floor"));
        line(d.storeneed, "供电", r.p("supplyelectricity"));
        line(d.storeneed, "空调", r.p("airconditioner"));
        line(d.storeneed, "上下水", r.p("seweragesystem"));
        line(d.storeneed, "柱距", r.p("columnspacing"));
        line(d.storeneed, "层高", r.p("floorheight"));
        line(d.storeneed, "烟道", r.p("flue"));
        d.brandneed = new ArrayList<>();
        line(d.brandneed, "拓展城市", r.p("extendedcity"));
        d.images = images;
        d.licenceimage = splitList(r.p("licenceimage")).get(0);
        List<String> cards = splitList(r.p("callcardimage"));
        d.callcardimage = cards.isEmpty() ? null : String.join(";", cards);
        d.auth = false;

        Store s = new Store();
        s.id = String.valueOf(nextStoreId++);
        s.type = marks.get(0);
        s.marks = marks;
        s.name = r.s("brandname");
        s.image = images.get(0);
        List<String> logo = splitList(r.p("logo"));
        s.logo = logo.isEmpty() ? null : logo.get(0);
        s.owner = a.userid;
        s.detail = d;
        db.stores.add(s);
        return ok(s.id);
    }

    private Reply report(Req r) {
        String id = r.s("id");
        String kind = store(id) != null ? "store" : program(id) != null ? "program" : null;
        if (kind == null) {
            return fail("举报的内容不存在");
        }
        Account a = me(r);
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("id", id);
        entry.put("kind", kind);
        entry.put("remark", r.p("remark"));
        entry.put("content", r.p("content"));
        entry.put("userid", a == null ? null : a.userid);
        reports.add(Collections.unmodifiableMap(entry));
        return ok(true);
    }

    // ---- programs ----

    private Program program(String id) {
        for (Program p : db.programs) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    private Reply programList(Req r) {
        String keyword = r.s("keyword");
        List<Program> matches = db.programs.stream()
                .filter(p -> keyword.isEmpty() || contains(p.companyname, keyword) || contains(p.housename, keyword)
                        || contains(p.name, keyword))
                .toList();
        return ok(paged(matches, Math.max(1, r.i("page", 1)), Math.max(1, r.i("rows", 10)),
                p -> obj("id", p.id, "image", p.image, "companyname", p.companyname, "housename", p.housename,
                        "address", p.address)));
    }

    private Reply programDetail(Req r) {
        Program p = program(r.s("id"));
        if (p == null) {
            return fail("项目不存在");
        }
        Account a = me(r);
        int btntype = a == null ? 0 : a.concerns.contains(p.id) ? 2 : 1;
        return ok(obj("detailurl", p.detailurl, "id", p.id, "images", p.images, "name", p.name,
                "detaillist", p.detaillist, "need", p.need, "endtime", p.endtime, "schedule", p.schedule,
                "licenceimage", p.licenceimage, "proxyimage", p.proxyimage, "btntype", btntype));
    }

    /** The page a program's detailurl points at. */
    private Reply programIntro(Req r) {
        Program p = program(r.s("id"));
        if (p == null) {
            return text(404, "Not Found");
        }
        StringBuilder sb = new StringBuilder("<p>" + esc(p.companyname) + " · " + esc(p.housename) + "</p><p>"
                + esc(p.address) + "</p><ul>");
        for (String l : p.detaillist) {
            sb.append("<li>").append(esc(l)).append("</li>");
        }
        for (String l : p.need) {
            sb.append("<li>").append(esc(l)).append("</li>");
        }
        return html(p.name, sb.append("</ul>").toString());
    }

    private Reply concern(Req r, boolean follow) {
        Account a = me(r);
        if (a == null) {
            return fail("请先登录");
        }
        Program p = program(r.s("id"));
        if (p == null) {
            return fail("项目不存在");
        }
        a.concerns.remove(p.id);
        if (follow) {
            a.concerns.add(p.id);
        }
        return ok(true);
    }

    private Reply concernList(Req r) {
        Account a = me(r);
        if (a == null) {
            return fail("请先登录");
        }
        List<Object> out = new ArrayList<>();
        for (String id : a.concerns) {
            Program p = program(id);
            if (p != null) {
                out.add(obj("id", p.id, "image", p.image, "name", p.name, "addr", p.address));
            }
        }
        return ok(out);
    }

    private Reply sitePage(String name) {
        Page p = db.pages.get(name);
        return p == null ? text(404, "Not Found") : html(p.title, "<p>" + esc(p.body) + "</p>");
    }

    // ---- files ----

    private Reply upload(Req r) {
        String boundary = Multipart.boundary(r.contentType);
        if (boundary == null) {
            return json(obj("success", false, "code", 300, "message", "请以multipart/form-data上传"));
        }
        List<Multipart.Part> parts;
        try {
            parts = Multipart.parse(r.body, boundary);
        } catch (IllegalArgumentException e) {
            return json(obj("success", false, "code", 300, "message", "上传内容格式错误"));
        }
        List<String> urls = new ArrayList<>();
        for (Multipart.Part part : parts) {
            if (!part.isFile() || (part.filename.isEmpty() && part.data.length == 0)) {
                continue;
            }
            String path = "/files/up/" + (nextUpload++) + "_" + safeName(part.filename);
            uploads.put(path, part.data);
            urls.add(FILES_BASE + path);
        }
        if (urls.isEmpty()) {
            return json(obj("success", false, "code", 300, "message", "没有上传文件"));
        }
        return json(obj("success", true, "code", 200, "message", "成功", "data", urls));
    }

    private static String safeName(String filename) {
        String base = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        String safe = base.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.isEmpty() || safe.matches("\\.+") ? "file" : safe;
    }

    private Reply file(String path) {
        path = path.replaceFirst("(\\.\\w+)/\\d+/\\d+$", "$1"); // "<image>/W/H", the sized form the app asks for
        if (path.contains("..") || path.contains("\\") || !path.substring(path.lastIndexOf('/') + 1).contains(".")) {
            return text(404, "Not Found");
        }
        byte[] data = uploads.get(path);
        try {
            if (data == null) {
                try (InputStream in = StubServer.class.getResourceAsStream(path)) {
                    if (in != null) {
                        data = in.readAllBytes();
                    }
                }
            }
            if (data == null) {
                Path local = Paths.get("stubs/server/data" + path);
                if (Files.isRegularFile(local)) {
                    data = Files.readAllBytes(local);
                }
            }
        } catch (IOException e) {
            data = null;
        }
        if (data == null) {
            return text(404, "Not Found");
        }
        return new Reply(200, contentType(path), data);
    }

    private static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "bmp": return "image/bmp";
            case "html":
            case "htm": return "text/html; charset=UTF-8";
            case "txt": return "text/plain; charset=UTF-8";
            case "json": return "application/json; charset=UTF-8";
            default: return "application/octet-stream";
        }
    }
}
