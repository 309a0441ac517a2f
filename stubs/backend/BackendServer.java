// Stands in for the app's servers (PHP API, WUP API, upload and file host), which cannot be reached here.
// It does their work from a data folder (read only) and a work folder where it keeps what it was sent.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1 for every server the app calls:
 * <ul>
 * <li>PHP API {@code /index.php?r=<route>}: {@code umake/getVenusModelList} lists the model packs of {@code venus_models.json};
 * {@code vfly/ckAbInfo} puts the caller's device (header dw-deviceid)
 * into one group of each experiment the app (header dw-appname) has in {@code abtest.json}.</li>
 * <li>PHP {@code umake/getBannerCate|getMaterialList|getTop4Materials}: the home tab's banners and categories
 * ({@code material_home.json}) and the materials of {@code materials.json} by page.</li>
 * <li>PHP {@code Statistics/report}: a form-encoded statistics event, stored in {@code stats.jsonl}.</li>
 * <li>PHP {@code proeditor/getEffectCategory|getEffectList|getFontList}: the pro editor's effects and fonts from
 * {@code pro_effects.json}, their packages under {@code files/pro/}; {@code proeditor/postProMaterial} stores a
 * post of uploaded files in {@code pro_posts.jsonl}.</li>
 * <li>PHP {@code bgcategory/postBgVideo|postUserMakeEffect}: user template posts of uploaded files, stored in
 * {@code bg_videos.jsonl} and {@code user_effects.jsonl}.</li>
 * <li>PHP {@code Index/feedBack}: a form-encoded feedback, stored in {@code feedbacks.jsonl} with the upload its
 * {@code image} URL names ({@code imageFile}).</li>
 * <li>WUP API: POST of {"servant", "func", "params": {"tId", "req"}} answered with {"code", "msg", "rsp"};
 * servants {@code vfui} and {@code commui}; the music store's calls from {@code music.json}. Reports are checked and stored in {@code events.jsonl};
 * {@code vfui.getStatusList} and {@code getMultiLang} from {@code status_videos.json};
 * {@code vfui.postMoment} stores a posted video in {@code moments.jsonl} (see {@link #postMoment});
 * {@code vfui.verifyPurchase} accepts a store purchase of a product in {@code pay_products.json} (see {@link #verifyPurchase}).</li>
 * <li>{@code POST /upload?name=<file name>} with the file's bytes: stored, answered with its URL.</li>
 * <li>Referral feed {@code /agw/zcomm/referralfeed/v1/feed|feedlist} from {@code channel_feed.json} (see {@link #channelFeed}).</li>
 * <li>AI server {@code /ai/upload|request|query}: see {@link #aiServer}.</li>
 * <li>{@code GET /files/<path>}: uploads first, then the data folder's {@code files/}.</li>
 * </ul>
 */
public final class BackendServer {
    private final Gson gson = new Gson();
    private final Path data;
    private final Path work;
    private final HttpServer server;

    public BackendServer(int port, File dataDir, File workDir) throws IOException {
        data = dataDir.toPath();
        work = workDir.toPath();
        Files.createDirectories(work.resolve("uploads"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The base URL to put in the app's server setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The JSON lines stored in the work file [name], oldest first. */
    private List<JsonObject> records(String name) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        Path f = work.resolve(name);
        if (Files.exists(f)) {
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                list.add(JsonParser.parseString(line).getAsJsonObject());
            }
        }
        return list;
    }

    /** Everything reported so far, oldest first: {"servant", "func", "tId", "req", "device"}. */
    public synchronized List<JsonObject> events() throws IOException {
        return records("events.jsonl");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/index.php")) {
                send(ex, 200, "application/json", php(query.get("r"), ex));
            } else if (path.equals("/upload") && method.equals("POST")) {
                send(ex, 200, "application/json", upload(query.get("name"), ex));
            } else if (path.startsWith("/files/") && method.equals("GET")) {
                serveFile(ex, path.substring("/files/".length()));
            } else if (path.startsWith("/agw/zcomm/referralfeed/v1/")) {
                send(ex, 200, "application/json", channelFeed(path.substring("/agw/zcomm/referralfeed/v1/".length()), query));
            } else if (path.startsWith("/ai/")) {
                send(ex, 200, "application/json", aiServer(path.substring("/ai/".length()), query, ex));
            } else if (path.equals("/") && method.equals("POST")) {
                send(ex, 200, "application/json", wup(JsonParser.parseString(body(ex)).getAsJsonObject(), ex));
            } else {
                send(ex, 404, "text/plain", "no such path: " + path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private String php(String route, HttpExchange ex) throws IOException {
        if ("vfly/ckAbInfo".equals(route)) {
            return abInfo(ex.getRequestHeaders().getFirst("dw-appname"), ex.getRequestHeaders().getFirst("dw-deviceid"));
        }
        if ("umake/getVenusModelList".equals(route)) {
            return venusModels(ex);
        }
        if ("Index/feedBack".equals(route)) {
            return feedback(ex);
        }
        if ("Statistics/report".equals(route)) {
            return statistics(ex);
        }
        if ("proeditor/getEffectCategory".equals(route)) {
            return proEffectCategories();
        }
        if ("proeditor/getEffectList".equals(route)) {
            return proEffectList(query(ex.getRequestURI().getRawQuery()), ex);
        }
        if ("bgcategory/postBgVideo".equals(route)) {
            return postBgVideo(ex);
        }
        if ("bgcategory/postUserMakeEffect".equals(route)) {
            return postUserMakeEffect(ex);
        }
        if ("proeditor/postProMaterial".equals(route)) {
            return proPost(ex);
        }
        if ("proeditor/getFontList".equals(route)) {
            return proFonts(query(ex.getRequestURI().getRawQuery()), ex);
        }
        if ("umake/getBannerCate".equals(route)) {
            return bannerCategory(query(ex.getRequestURI().getRawQuery()), ex);
        }
        if ("umake/getMaterialList".equals(route)) {
            return materialList(query(ex.getRequestURI().getRawQuery()), ex);
        }
        if ("umake/getTop4Materials".equals(route)) {
            List<JsonObject> all = materials(ex);
            JsonArray list = new JsonArray();
            for (int i = 0; i < Math.min(4, all.size()); i++) list.add(all.get(i));
            return answer(0, "ok", "data", list);
        }
        if ("umake/getMaterialById".equals(route)) {
            return materialById(query(ex.getRequestURI().getRawQuery()).get("bi_id"), ex);
        }
        if ("umake/getAiExtConf".equals(route)) {
            Path f = data.resolve("ai_ext_conf.json");
            return answer(0, "ok", "data", Files.exists(f) ? readJson(f) : new JsonObject());
        }
        if (route != null && route.startsWith("umake/report")) {
            return materialReport(route, ex);
        }
        return answer(-404, "unknown route " + route, "data", null);
    }

    /** The material of materials.json with this bi_id (as a one-item list), its package url on this server's files/. */
    private String materialById(String biId, HttpExchange ex) throws IOException {
        for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(data.resolve("materials.json")), StandardCharsets.UTF_8)).getAsJsonArray()) {
            JsonObject m = e.getAsJsonObject();
            if (text(m, "biId").equals(biId)) {
                String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
                for (String key : new String[]{"videoSource", "biImg"}) {
                    if (m.has(key)) m.addProperty(key, host + text(m, key));
                }
                JsonArray list = new JsonArray();
                list.add(m);
                return answer(0, "ok", "data", list);
            }
        }
        return answer(-1, "no material " + biId, "data", null);
    }

    /** The materials of materials.json in order, their cover and package paths as URLs on this server's files/. */
    private List<JsonObject> materials(HttpExchange ex) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(data.resolve("materials.json")), StandardCharsets.UTF_8)).getAsJsonArray()) {
            JsonObject m = e.getAsJsonObject();
            for (String key : new String[]{"videoSource", "biImg"}) {
                if (m.has(key)) m.addProperty(key, fileUrl(ex, text(m, key)));
            }
            list.add(m);
        }
        return list;
    }

    /** The home banners and (with with_category=1) categories of material_home.json, image paths as URLs. */
    private String bannerCategory(Map<String, String> q, HttpExchange ex) throws IOException {
        JsonObject home = readJson(data.resolve("material_home.json"));
        JsonObject rsp = new JsonObject();
        JsonArray banners = home.getAsJsonArray("banners");
        for (JsonElement b : banners) b.getAsJsonObject().addProperty("imgUrl", fileUrl(ex, text(b.getAsJsonObject(), "imgUrl")));
        rsp.add("banner", banners);
        if ("1".equals(q.get("with_category"))) {
            JsonArray categories = home.getAsJsonArray("categories");
            for (JsonElement c : categories) c.getAsJsonObject().addProperty("icon", fileUrl(ex, text(c.getAsJsonObject(), "icon")));
            rsp.add("category", categories);
        }
        return answer(0, "ok", "data", rsp);
    }

    /** Page "page" (from 1) of "num" materials, only those of category cate_id (a category of material_home.json) when given. */
    private String materialList(Map<String, String> q, HttpExchange ex) throws IOException {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int num = Math.max(1, Integer.parseInt(q.getOrDefault("num", "10")));
        String cateType = null;
        if (!q.getOrDefault("cate_id", "").isEmpty()) {
            for (JsonElement c : readJson(data.resolve("material_home.json")).getAsJsonArray("categories")) {
                if (text(c.getAsJsonObject(), "id").equals(q.get("cate_id"))) cateType = text(c.getAsJsonObject(), "cateType");
            }
            if (cateType == null) return answer(-2, "no category " + q.get("cate_id"), "data", null);
        }
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject m : materials(ex)) {
            if (cateType == null || cateType.equals(text(m, "biCateType"))) matching.add(m);
        }
        return answerPage(matching, page, num);
    }

    /** Page {@code page} of matching, {@code num} items a page, with the page count. */
    private String answerPage(List<JsonObject> matching, int page, int num) {
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * num; i < Math.min(matching.size(), page * num); i++) list.add(matching.get(i));
        JsonObject rsp = new JsonObject();
        rsp.add("list", list);
        rsp.addProperty("page", page);
        rsp.addProperty("totalPage", (matching.size() + num - 1) / num);
        return answer(0, "ok", "data", rsp);
    }

    /** A make, share or download report of a material: kept, one line each, in material_reports.log. */
    private String materialReport(String route, HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (q.getOrDefault("bi_id", "").isEmpty()) return answer(-1, "no bi_id", "data", null);
        JsonObject record = new JsonObject();
        record.addProperty("report", route.substring("umake/".length()));
        q.forEach(record::addProperty);
        append("material_reports.log", gson.toJson(record));
        return answer(0, "ok", "data", null);
    }

    private synchronized void append(String file, String line) throws IOException {
        Files.write(work.resolve(file), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The Venus model packs of venus_models.json by type, each with the url of its zip under files/venus/<type>/. */
    private String venusModels(HttpExchange ex) throws IOException {
        Path f = data.resolve("venus_models.json");
        JsonObject all = Files.exists(f) ? readJson(f) : new JsonObject();
        for (Map.Entry<String, JsonElement> e : all.entrySet()) {
            for (JsonElement pack : e.getValue().getAsJsonArray()) {
                JsonObject p = pack.getAsJsonObject();
                p.addProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/venus/" + e.getKey() + "/" + text(p, "zipFileName"));
            }
        }
        return answer(0, "ok", "data", all);
    }

    /** The pro editor's effect categories of pro_effects.json. */
    private String proEffectCategories() throws IOException {
        return answer(0, "ok", "data", readJson(data.resolve("pro_effects.json")).getAsJsonArray("categories"));
    }

    /** One page of a category's effects, each with the URL of its zip (videoSource) under files/. */
    private String proEffectList(Map<String, String> q, HttpExchange ex) throws IOException {
        String type = q.getOrDefault("type", "");
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int num = Math.max(1, Integer.parseInt(q.getOrDefault("num", "15")));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement e : readJson(data.resolve("pro_effects.json")).getAsJsonArray("effects")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            if (!text(item, "type").equals(type)) continue;
            item.addProperty("videoSource", fileUrl(ex, text(item, "zip")));
            item.remove("zip");
            matching.add(item);
        }
        return answerPage(matching, page, num);
    }

    /** The fonts of pro_effects.json named in "names" (joined by "|"), each with its URL; -1 when none is known. */
    private String proFonts(Map<String, String> q, HttpExchange ex) throws IOException {
        List<String> names = List.of(q.getOrDefault("names", "").split("\\|"));
        JsonArray fonts = new JsonArray();
        for (JsonElement e : readJson(data.resolve("pro_effects.json")).getAsJsonArray("fonts")) {
            JsonObject f = e.getAsJsonObject();
            if (!names.contains(text(f, "fontName"))) continue;
            JsonObject font = new JsonObject();
            font.addProperty("fontName", text(f, "fontName"));
            font.addProperty("fontUrl", fileUrl(ex, text(f, "file")));
            fonts.add(font);
        }
        if (fonts.size() == 0) return answer(-1, "no such font", "data", null);
        return answer(0, "ok", "data", fonts);
    }

    /** A user's background video (form: url and cover of uploads, md5, media facts), stored in bg_videos.jsonl. */
    private String postBgVideo(HttpExchange ex) throws IOException {
        Map<String, String> form = query(body(ex));
        if (!isUpload(form.get("url")) || !isUpload(form.get("cover"))) return answer(-2, "video or cover was not uploaded here", "data", null);
        return answer(0, "ok", "data", store("bg_videos.jsonl", form));
    }

    /** A user-made template on a posted background video (form: bg_vid, config, url, cover, ...), stored in user_effects.jsonl. */
    private String postUserMakeEffect(HttpExchange ex) throws IOException {
        Map<String, String> form = query(body(ex));
        if (!isUpload(form.get("url")) || !isUpload(form.get("cover"))) return answer(-2, "video or cover was not uploaded here", "data", null);
        Path bg = work.resolve("bg_videos.jsonl");
        long bgId = Long.parseLong(form.getOrDefault("bg_vid", "0"));
        if (bgId <= 0 || !Files.exists(bg) || Files.readAllLines(bg).size() < bgId) return answer(-3, "no such background video", "data", null);
        return answer(0, "ok", "data", store("user_effects.jsonl", form));
    }

    private boolean isUpload(String url) {
        if (url == null || !url.contains("/files/uploads/")) return false;
        return Files.isRegularFile(work.resolve("uploads").resolve(url.substring(url.lastIndexOf('/') + 1)));
    }

    /** Appends the form with the next id of that file; answers {"id"}. */
    private synchronized JsonObject store(String file, Map<String, String> form) throws IOException {
        Path f = work.resolve(file);
        int id = Files.exists(f) ? Files.readAllLines(f).size() + 1 : 1;
        JsonObject record = new JsonObject();
        form.forEach(record::addProperty);
        record.addProperty("id", id);
        append(file, gson.toJson(record));
        JsonObject rsp = new JsonObject();
        rsp.addProperty("id", id);
        return rsp;
    }

    /** A posted pro material (form: bid, config, cover, video, material URLs of uploads), stored in pro_posts.jsonl. */
    private String proPost(HttpExchange ex) throws IOException {
        Map<String, String> form = query(body(ex));
        for (String key : List.of("cover", "video", "material")) {
            if (!isUpload(form.get(key))) return answer(-2, key + " was not uploaded here", "data", null);
        }
        return answer(0, "ok", "data", store("pro_posts.jsonl", form));
    }

    /** The pro materials posted so far, oldest first. */
    public synchronized List<JsonObject> proPosts() throws IOException {
        return records("pro_posts.jsonl");
    }

    private static String fileUrl(HttpExchange ex, String rel) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + rel;
    }

    private String abInfo(String app, String device) throws IOException {
        JsonObject all = readJson(data.resolve("abtest.json"));
        if (app == null || !all.has(app)) return answer(-2, "unknown app " + app, "data", null);
        if (device == null || device.isEmpty()) return answer(-1, "no device id", "data", null);
        JsonObject groups = new JsonObject();
        for (Map.Entry<String, JsonElement> e : all.getAsJsonObject(app).entrySet()) {
            JsonArray choices = e.getValue().getAsJsonArray();
            int bucket = Math.floorMod((device + ":" + e.getKey()).hashCode(), choices.size());
            groups.add(e.getKey(), choices.get(bucket));
        }
        groups.addProperty("is_new_user", firstSeen(device) ? 1 : 0);
        return answer(0, "ok", "data", groups);
    }

    private synchronized boolean firstSeen(String device) throws IOException {
        Path f = work.resolve("devices.txt");
        if (Files.exists(f) && Files.readAllLines(f).contains(device)) return false;
        Files.write(f, (device + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return true;
    }

    private String wup(JsonObject call, HttpExchange ex) throws IOException {
        String servant = call.get("servant").getAsString();
        String func = call.get("func").getAsString();
        JsonObject params = call.getAsJsonObject("params");
        JsonObject req = params.has("req") && params.get("req").isJsonObject() ? params.getAsJsonObject("req") : new JsonObject();
        if (servant.equals("commui") && MUSIC_FUNCS.contains(func)) return music(func, req);
        if (servant.equals("vfui") && func.equals("getStatusList")) return statusList(req, ex);
        if (servant.equals("vfui") && func.equals("getMultiLang")) return multiLang();
        if (servant.equals("vfui") && func.equals("postMoment")) return postMoment(req, params);
        String error = null;
        switch (servant + "." + func) {
            case "commui.reportEvent":
                if (text(req, "sType").isEmpty()) error = "no event type";
                break;
            case "vfui.reportVideoBrowse":
                if (!req.has("vBrowseInfo") || req.getAsJsonArray("vBrowseInfo").size() == 0) error = "no videos";
                break;
            case "vfui.reportPushStatus":
                if (!req.has("lMessageId") || req.get("lMessageId").getAsLong() <= 0) error = "no message id";
                break;
            case "vfui.reportVideoDownload":
            case "vfui.reportVideoPlay":
            case "vfui.reportShareVideo":
                if (!req.has("lMomId") || req.get("lMomId").getAsLong() <= 0) error = "no video id";
                break;
            case "vfui.verifyPurchase":
                return verifyPurchase(req, ex.getRequestHeaders().getFirst("dw-deviceid"));
            default:
                return answer(-404, "unknown function " + servant + "." + func, "rsp", null);
        }
        if (error != null) return answer(-1, error, "rsp", null);
        JsonObject event = new JsonObject();
        event.addProperty("servant", servant);
        event.addProperty("func", func);
        event.add("tId", params.get("tId"));
        event.add("req", req);
        event.addProperty("device", ex.getRequestHeaders().getFirst("dw-deviceid"));
        append("events.jsonl", gson.toJson(event));
        return answer(0, "ok", "rsp", null);
    }

    /**
     * A store purchase: its product must be one of pay_products.json and its token non-empty and not
     * claimed by another device. Accepted tokens are kept in purchases.jsonl with the device.
     */
    private synchronized String verifyPurchase(JsonObject req, String device) throws IOException {
        JsonObject rsp = new JsonObject();
        rsp.addProperty("bValid", false);
        String token = text(req, "sPurchaseToken");
        String product = text(req, "sProductId");
        if (token.isEmpty()) return answer(-1, "no purchase token", "rsp", rsp);
        boolean known = false;
        for (Map.Entry<String, JsonElement> e : readJson(data.resolve("pay_products.json")).entrySet()) {
            known |= e.getValue().getAsJsonArray().contains(new com.google.gson.JsonPrimitive(product));
        }
        if (!known) return answer(-2, "unknown product " + product, "rsp", rsp);
        Path f = work.resolve("purchases.jsonl");
        if (Files.exists(f)) {
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                JsonObject p = JsonParser.parseString(line).getAsJsonObject();
                if (token.equals(text(p, "token")) && !text(p, "device").equals(String.valueOf(device))) {
                    return answer(-3, "purchase belongs to another device", "rsp", rsp);
                }
            }
        }
        JsonObject record = new JsonObject();
        record.addProperty("token", token);
        record.addProperty("product", product);
        record.addProperty("device", String.valueOf(device));
        append("purchases.jsonl", gson.toJson(record));
        rsp.addProperty("bValid", true);
        return answer(0, "ok", "rsp", rsp);
    }

    /** The purchases verified so far: {"token", "product", "device"}. */
    public synchronized List<JsonObject> purchases() throws IOException {
        return records("purchases.jsonl");
    }

    private static final int STATUS_PAGE = 6;

    /**
     * Status videos of status_videos.json: category lCateId (0 for all; an unknown one is an error),
     * only the pinned ones when bTop, page iPage of STATUS_PAGE (all when iPage is -1). File paths
     * become URLs on this server.
     */
    private String statusList(JsonObject req, HttpExchange ex) throws IOException {
        JsonObject store = readJson(data.resolve("status_videos.json"));
        long cate = req.has("lCateId") ? req.get("lCateId").getAsLong() : 0;
        if (cate != 0 && !store.getAsJsonObject("categories").has(String.valueOf(cate))) {
            return answer(-2, "no category " + cate, "rsp", null);
        }
        boolean top = req.has("bTop") && req.get("bTop").getAsBoolean();
        int page = req.has("iPage") ? req.get("iPage").getAsInt() : 0;
        String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        JsonArray matching = new JsonArray();
        for (JsonElement e : store.getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject();
            if ((cate != 0 && v.get("cate").getAsLong() != cate) || (top && !v.get("top").getAsBoolean())) continue;
            JsonObject moment = v.getAsJsonObject("moment").deepCopy();
            JsonObject video = moment.getAsJsonObject("tVideo");
            video.addProperty("sVideoUrl", host + text(video, "sVideoUrl"));
            video.addProperty("sCoverUrl", host + text(video, "sCoverUrl"));
            JsonObject item = new JsonObject();
            item.add("tMoment", moment);
            item.addProperty("bTop", v.get("top").getAsBoolean());
            matching.add(item);
        }
        if (cate == 0 && !top) {
            JsonArray withPosted = new JsonArray();
            List<JsonObject> posted = moments();
            for (int i = posted.size() - 1; i >= 0; i--) {
                JsonObject item = new JsonObject();
                item.add("tMoment", posted.get(i));
                item.addProperty("bTop", false);
                withPosted.add(item);
            }
            withPosted.addAll(matching);
            matching = withPosted;
        }
        int from = page < 0 ? 0 : page * STATUS_PAGE;
        int to = page < 0 ? matching.size() : Math.min(matching.size(), from + STATUS_PAGE);
        JsonArray list = new JsonArray();
        for (int i = from; i < to; i++) list.add(matching.get(i));
        JsonObject rsp = new JsonObject();
        rsp.add("vStatus", list);
        rsp.addProperty("iPage", page);
        rsp.addProperty("bHasMore", to < matching.size());
        return answer(0, "ok", "rsp", rsp);
    }

    /**
     * A made video posted as a moment: its video must be an MP4 uploaded here, its cover (when given) an
     * upload too. Kept in moments.jsonl with the next id (from 100001) and listed first in the feed of
     * all categories (getStatusList with lCateId 0, not only pinned).
     */
    private synchronized String postMoment(JsonObject req, JsonObject params) throws IOException {
        JsonObject rsp = new JsonObject();
        JsonObject video = req.has("tVideo") && req.get("tVideo").isJsonObject() ? req.getAsJsonObject("tVideo") : new JsonObject();
        String url = text(video, "sVideoUrl");
        if (!isUpload(url)) {
            rsp.addProperty("sMsg", "the video was not uploaded");
            return answer(-2, "no video", "rsp", rsp);
        }
        byte[] head = new byte[8];
        try (java.io.InputStream in = Files.newInputStream(work.resolve("uploads").resolve(url.substring(url.lastIndexOf('/') + 1)))) {
            if (in.read(head) < 8 || !new String(head, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")) {
                rsp.addProperty("sMsg", "the file is not an MP4 video");
                return answer(-3, "not a video", "rsp", rsp);
            }
        }
        if (!text(video, "sCoverUrl").isEmpty() && !isUpload(text(video, "sCoverUrl"))) {
            rsp.addProperty("sMsg", "the cover was not uploaded");
            return answer(-2, "no cover", "rsp", rsp);
        }
        JsonObject moment = new JsonObject();
        moment.addProperty("lMomId", 100000 + moments().size() + 1);
        moment.addProperty("lUid", params.has("tId") && params.get("tId").isJsonObject() && params.getAsJsonObject("tId").has("lUid")
                ? params.getAsJsonObject("tId").get("lUid").getAsLong() : 0);
        moment.addProperty("iWrapType", 0);
        moment.addProperty("iShareNum", 0);
        moment.add("tVideo", video);
        for (String key : new String[]{"sMaterialId", "sMaterialType", "iSource", "tMusic", "tMaterial"}) {
            if (req.has(key)) moment.add(key, req.get(key));
        }
        append("moments.jsonl", gson.toJson(moment));
        rsp.addProperty("sMsg", "posted");
        return answer(0, "ok", "rsp", rsp);
    }

    /** The moments posted so far, oldest first. */
    public synchronized List<JsonObject> moments() throws IOException {
        return records("moments.jsonl");
    }

    /** The languages of the status videos, in order of first appearance. */
    private String multiLang() throws IOException {
        JsonArray langs = new JsonArray();
        for (JsonElement e : readJson(data.resolve("status_videos.json")).getAsJsonArray("videos")) {
            JsonElement lang = e.getAsJsonObject().get("lang");
            if (!langs.contains(lang)) langs.add(lang);
        }
        JsonObject rsp = new JsonObject();
        rsp.add("vLang", langs);
        return answer(0, "ok", "rsp", rsp);
    }

    /** Stores one form-encoded statistics event (its eventId and params) in stats.jsonl with the device. */
    private String statistics(HttpExchange ex) throws IOException {
        Map<String, String> form = query(body(ex));
        if (form.getOrDefault("eventId", "").isEmpty()) return answer(-1, "no event id", "data", null);
        JsonObject record = new JsonObject();
        form.forEach(record::addProperty);
        record.addProperty("device", ex.getRequestHeaders().getFirst("dw-deviceid"));
        append("stats.jsonl", gson.toJson(record));
        return answer(0, "ok", "data", null);
    }

    /** The statistics events stored so far, oldest first. */
    public synchronized List<JsonObject> statistics() throws IOException {
        return records("stats.jsonl");
    }

    /** Stores one feedback form; its image must be a file uploaded here. */
    private String feedback(HttpExchange ex) throws IOException {
        Map<String, String> form = query(body(ex));
        if (form.getOrDefault("content", "").trim().isEmpty()) return answer(-1, "no content", "data", null);
        JsonObject record = new JsonObject();
        form.forEach(record::addProperty);
        String image = form.getOrDefault("image", "");
        if (!image.isEmpty()) {
            String stored = image.substring(image.lastIndexOf('/') + 1);
            if (!image.contains("/files/uploads/") || !Files.isRegularFile(work.resolve("uploads").resolve(stored))) {
                return answer(-2, "image was not uploaded here", "data", null);
            }
            record.addProperty("imageFile", stored);
        }
        synchronized (this) {
            record.addProperty("id", feedbacks().size() + 1);
            append("feedbacks.jsonl", gson.toJson(record));
        }
        return answer(0, "ok", "data", null);
    }

    /** Every stored feedback, oldest first: the form's fields, "id" and "imageFile" (the upload it names). */
    public synchronized List<JsonObject> feedbacks() throws IOException {
        return records("feedbacks.jsonl");
    }

    /** The stored names of all uploads, oldest first. */
    public List<String> uploads() throws IOException {
        List<String> names = new ArrayList<>();
        try (java.util.stream.Stream<Path> files = Files.list(work.resolve("uploads"))) {
            files.sorted(java.util.Comparator.comparingLong(f -> f.toFile().lastModified())).forEach(f -> names.add(f.getFileName().toString()));
        }
        return names;
    }

    /** The bytes of an uploaded file by its stored name. */
    public byte[] uploaded(String storedName) throws IOException {
        return Files.readAllBytes(work.resolve("uploads").resolve(new File(storedName).getName()));
    }

    /** Referral feed: {@code feed?id=} one video of channel_feed.json, {@code feedlist?nextid=&country=} a page of a country's videos. */
    private String channelFeed(String route, Map<String, String> q) throws IOException {
        JsonArray all = JsonParser.parseString(new String(Files.readAllBytes(data.resolve("channel_feed.json")), StandardCharsets.UTF_8)).getAsJsonArray();
        if (route.equals("feed")) {
            long id = q.containsKey("id") ? Long.parseLong(q.get("id")) : 0;
            for (JsonElement v : all) {
                if (v.getAsJsonObject().get("id").getAsLong() == id) return answer(0, "ok", "data", v);
            }
            return answer(-2, "no video " + id, "data", null);
        }
        if (!route.equals("feedlist")) return answer(-404, "unknown route " + route, "data", null);
        String country = q.getOrDefault("country", "");
        JsonArray matching = new JsonArray();
        for (JsonElement v : all) {
            if (country.isEmpty() || country.equalsIgnoreCase(text(v.getAsJsonObject(), "country"))) matching.add(v);
        }
        int from = Math.max(0, q.containsKey("nextid") ? Integer.parseInt(q.get("nextid")) : 0);
        int to = Math.min(matching.size(), from + CHANNEL_PAGE);
        JsonArray page = new JsonArray();
        for (int i = from; i < to; i++) page.add(matching.get(i));
        JsonObject rsp = new JsonObject();
        rsp.add("list", page);
        rsp.addProperty("nextId", to < matching.size() ? to : -1);
        return answer(0, "ok", "data", rsp);
    }

    /** AI tasks by token: the result items and how many polls still answer "running". */
    private final Map<String, JsonObject> aiTasks = new HashMap<>();

    /**
     * AI server: {@code upload?name=} stores a file; {@code request?aiType=} with a ServerInputCfg
     * JSON starts a task and answers its token; {@code query?token=} answers "running" (retry 1 s)
     * once, then one result item per input param, named as the param: a file input (an uploaded
     * image) gives the URL of its recoloured copy, a text input its text in upper case.
     */
    private String aiServer(String route, Map<String, String> q, HttpExchange ex) throws Exception {
        switch (route) {
            case "upload": return aiUpload(q.get("name"), ex);
            case "request": return aiRequest(q.getOrDefault("aiType", ""), JsonParser.parseString(body(ex)).getAsJsonObject(), ex);
            case "query": return aiQuery(q.getOrDefault("token", ""));
            default: return answer(-404, "unknown route " + route, "data", null);
        }
    }

    private String aiUpload(String name, HttpExchange ex) throws Exception {
        JsonObject stored = JsonParser.parseString(upload(name, ex)).getAsJsonObject();
        if (stored.get("code").getAsInt() != 0) return answer(-1, stored.get("msg").getAsString(), "data", null);
        JsonObject data = new JsonObject();
        data.add("url", stored.get("url"));
        return answer(0, "ok", "data", data);
    }

    private String aiRequest(String aiType, JsonObject inputCfg, HttpExchange ex) throws Exception {
        if (aiType.isEmpty()) return answer(-1, "no aiType", "data", null);
        JsonArray params = inputCfg.has("params") ? inputCfg.getAsJsonArray("params") : new JsonArray();
        if (params.size() == 0) return answer(-2, "no input params", "data", null);
        JsonArray items = new JsonArray();
        for (JsonElement e : params) {
            JsonObject p = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("name", text(p, "name"));
            if ("file".equalsIgnoreCase(text(p, "type"))) {
                String url = text(p, "remoteUrl");
                String stored = url.substring(url.lastIndexOf('/') + 1);
                Path in = work.resolve("uploads").resolve(stored);
                if (!url.contains("/files/uploads/") || !Files.isRegularFile(in)) {
                    return answer(-3, "input " + text(p, "name") + " was not uploaded here", "data", null);
                }
                String out = "ai-" + aiType + "-" + stored.replaceAll("\\.[^.]*$", "") + ".png";
                if (!recolour(in, work.resolve("uploads").resolve(out))) {
                    item.addProperty("code", -4);
                    item.addProperty("value", "not an image");
                } else {
                    item.addProperty("code", 0);
                    item.addProperty("value", "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/uploads/" + out);
                }
            } else {
                item.addProperty("code", 0);
                item.addProperty("value", text(p, "content").toUpperCase());
            }
            items.add(item);
        }
        String token = java.util.UUID.randomUUID().toString();
        JsonObject task = new JsonObject();
        task.add("items", items);
        task.addProperty("pendingPolls", 1);
        synchronized (aiTasks) {
            aiTasks.put(token, task);
        }
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        return answer(0, "ok", "data", data);
    }

    private String aiQuery(String token) {
        JsonObject task;
        synchronized (aiTasks) {
            task = aiTasks.get(token);
            if (task == null) return answer(-5, "unknown token", "data", null);
            int pending = task.get("pendingPolls").getAsInt();
            task.addProperty("pendingPolls", Math.max(0, pending - 1));
            JsonObject data = new JsonObject();
            data.addProperty("done", pending == 0);
            data.addProperty("retry", pending == 0 ? 0 : 1);
            if (pending == 0) {
                JsonObject result = new JsonObject();
                result.add("items", task.get("items"));
                data.add("result", result);
            }
            return answer(0, "ok", "data", data);
        }
    }

    /** The "AI" style: each pixel's colour inverted, alpha kept; false when the input is no image. */
    private static boolean recolour(Path in, Path out) throws IOException {
        java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(in.toFile());
        if (src == null) return false;
        java.awt.image.BufferedImage dst = new java.awt.image.BufferedImage(src.getWidth(), src.getHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                int argb = src.getRGB(x, y);
                dst.setRGB(x, y, (argb & 0xFF000000) | (~argb & 0x00FFFFFF));
            }
        }
        return javax.imageio.ImageIO.write(dst, "png", out.toFile());
    }

    private static final int CHANNEL_PAGE = 4;
    private static final List<String> MUSIC_FUNCS = List.of("getMusicMenu", "getMusicList", "searchMusic");

    /** Music store (servant commui) from music.json: categories, a category's music by page, search by name or singer. */
    private String music(String func, JsonObject req) throws IOException {
        JsonObject store = readJson(data.resolve("music.json"));
        JsonObject rsp = new JsonObject();
        if (func.equals("getMusicMenu")) {
            rsp.add("vMenu", store.getAsJsonArray("menus"));
            return answer(0, "ok", "rsp", rsp);
        }
        String keyword = text(req, "sKeyword").toLowerCase();
        int menu = req.has("iMenuId") ? req.get("iMenuId").getAsInt() : 0;
        if (func.equals("searchMusic") && keyword.isEmpty()) return answer(-1, "no keyword", "rsp", null);
        JsonArray matching = new JsonArray();
        for (JsonElement e : store.getAsJsonArray("music")) {
            JsonObject m = e.getAsJsonObject();
            boolean hit = func.equals("searchMusic")
                    ? (text(m, "sName") + "\n" + text(m, "sSinger")).toLowerCase().contains(keyword)
                    : m.getAsJsonArray("menus").contains(new com.google.gson.JsonPrimitive(menu));
            if (hit) {
                JsonObject info = m.deepCopy();
                info.remove("menus");
                matching.add(info);
            }
        }
        int size = req.has("iPageSize") && req.get("iPageSize").getAsInt() > 0 ? req.get("iPageSize").getAsInt() : 20;
        int from = Math.max(0, req.has("iPage") ? req.get("iPage").getAsInt() : 0) * size;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(matching.size(), from + size); i++) page.add(matching.get(i));
        rsp.add("vMusic", page);
        rsp.addProperty("iHasMore", from + size < matching.size() ? 1 : 0);
        return answer(0, "ok", "rsp", rsp);
    }

    private String upload(String name, HttpExchange ex) throws Exception {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        if (bytes.length == 0) return answer(-1, "empty file", "url", null);
        String base = name == null || name.isEmpty() ? "file" : new File(name).getName();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
        String stored = hex.substring(0, 16) + "-" + base;
        Files.write(work.resolve("uploads").resolve(stored), bytes);
        JsonObject rsp = new JsonObject();
        rsp.addProperty("code", 0);
        rsp.addProperty("msg", "ok");
        rsp.addProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/uploads/" + stored);
        return gson.toJson(rsp);
    }

    private void serveFile(HttpExchange ex, String rel) throws IOException {
        Path f = rel.startsWith("uploads/") ? work.resolve(rel).normalize() : data.resolve("files").resolve(rel).normalize();
        if (!(f.startsWith(work) || f.startsWith(data)) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "no such file: " + rel);
            return;
        }
        String type = Files.probeContentType(f);
        byte[] bytes = Files.readAllBytes(f);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The PHP API names its payload "data", the WUP API "rsp". */
    private String answer(int code, String msg, String key, JsonElement payload) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (payload != null) o.add(key, payload);
        return gson.toJson(o);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private JsonObject readJson(Path f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: [port (0 = a free one)] [data folder] [work folder]. Prints the URL for the setting vfly.server. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/backend-data");
        File workDir = new File(args.length > 2 ? args[2] : "target/backend-work");
        BackendServer server = new BackendServer(port, dataDir, workDir);
        System.out.println("Backend stand-in at " + server.url() + "  (run the app with -Dvfly.server=" + server.url() + ")");
    }
}
