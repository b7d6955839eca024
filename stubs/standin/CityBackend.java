/*
 * Stand-in for the city's backends (see StandInServer): answers every endpoint of the app from the sample
 * city in stubs/standin/data and from what the app posted. Payments stay unpaid unless a test calls pay().
 */
package standin;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

public class CityBackend implements StandInServer.Handler {

    private static final String XML = "text/xml; charset=UTF-8", JSON = "application/json; charset=UTF-8";

    private final File data;
    private final JSONObject seed;
    private final AtomicLong ids = new AtomicLong(1000);
    /** What the app posted, by kind ("feelings", "ratings", "surveys", "defects", "events", "bookings", ...). */
    public final Map<String, List<JSONObject>> posted = new ConcurrentHashMap<>();
    /** Marketplace and editor items by id. */
    public final Map<Long, JSONObject> items = new ConcurrentHashMap<>();
    /** SMS codes sent, by phone; verified phones. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Set<String> verified = ConcurrentHashMap.newKeySet();
    /** MPLA payment sessions by id: status "unpaid" until pay() (a test's own call). */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    public CityBackend(File data) throws Exception {
        this.data = data;
        this.seed = new JSONObject(read("backend.json"));
        JSONArray seeded = seed.getJSONArray("items");
        for (int i = 0; i < seeded.length(); i++) items.put(seeded.getJSONObject(i).getLong("id"), seeded.getJSONObject(i));
    }

    /** Starts the server on the port of the setting standin.port (the proxy port the JVM settings name). */
    public static StandInServer start() throws Exception {
        return new StandInServer(Integer.getInteger("standin.port", 18080), new CityBackend(new File(System.getProperty("standin.data", "stubs/standin/data"))));
    }

    /** Marks a payment session paid: only a test's own call does this. */
    public void pay(String sessionId) throws Exception { sessions.get(sessionId).put("status", "paid"); }

    private String read(String name) throws Exception { return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8); }

    private List<JSONObject> list(String kind) { return posted.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()); }

    private static StandInServer.Response json(Object body) { return new StandInServer.Response(200, JSON, body.toString()); }

    private static StandInServer.Response xml(String entities) {
        return new StandInServer.Response(200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cityguidePreparatorResponse><entities>" + entities + "</entities></cityguidePreparatorResponse>");
    }

    private static String attr(long guid, int type, long item, String value) {
        return "<Attribute guid=\"" + guid + "\" type=\"" + type + "\" attributeItem=\"" + item + "\" value=\"" + escape(value) + "\"/>";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Preparator items, one element each, with the given fields as their attributes. */
    private static String items(JSONArray list) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 0; list != null && i < list.length(); i++) {
            out.append("<Item");
            for (String k : list.getJSONObject(i).keySet()) out.append(' ').append(k).append("=\"").append(escape(list.getJSONObject(i).get(k).toString())).append('"');
            out.append("/>");
        }
        return out.toString();
    }

    /** A call only a signed-in user makes: without a bearer token it is refused, as the service would. */
    private static boolean unsigned(StandInServer.Request r) {
        return !r.headers.getOrDefault("authorization", "").startsWith("Bearer ");
    }

    private static final StandInServer.Response UNAUTHORIZED = new StandInServer.Response(401, JSON, "{\"errorCode\":401,\"message\":\"Přihlaste se\"}");

    private String creator(StandInServer.Request r) throws Exception {
        String auth = r.headers.getOrDefault("authorization", "");
        return r.param("creator") != null ? r.param("creator") : auth.replaceFirst("^(Api|Bearer) ", "");
    }

    @Override
    public StandInServer.Response handle(StandInServer.Request r) throws Exception {
        String p = r.path;
        // Every request to this host gets the same PNG from the data folder, whatever payment its
        // query describes, whereas the public Paylibo service draws a QR payment code for the
        // parameters it is given.
        if ("api.paylibo.com".equals(r.host)) return new StandInServer.Response(200, "image/png", Files.readAllBytes(new File(data, "files/plain.png").toPath()));
        // content and files lie in the data folder under the path they are asked by; a file it lacks is a 404
        if (p.startsWith("/files/") || p.startsWith("/control/")) {
            File f = new File(data, p);
            if (!f.isFile()) return new StandInServer.Response(404, "text/plain", "not found: " + p);
            String type = p.endsWith(".xml") ? XML : URLConnection.guessContentTypeFromName(p);
            return new StandInServer.Response(200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
        }
        if (p.endsWith("/forecast/daily")) return weather(r);
        if (p.endsWith("/bus_departures")) return departures(r);
        if (p.endsWith("/smartparking")) return parking(r);
        if (p.endsWith("/available_days") || p.endsWith("/available_terms") || p.endsWith("/reserve")) return booking(r, p.substring(p.lastIndexOf('/') + 1));
        if (p.endsWith("/promo")) return xml(items(seed.getJSONObject("promos").optJSONArray(r.query.getOrDefault("id", ""))));
        if (p.endsWith("/mhd_positions")) return xml(items(seed.getJSONArray("mhdPositions")));
        if (p.endsWith("/tickets")) return tickets(r);
        if (p.endsWith("/surveys")) { list("surveys").add(new JSONObject(r.query)); return new StandInServer.Response(200, "text/plain", "OK"); }
        if (p.endsWith("/defects")) { list("defects").add(new JSONObject(r.query)); return xml(""); }
        if (p.endsWith("/sendEvent")) { list("events").add(new JSONObject(r.query)); return new StandInServer.Response(200, "text/plain", "OK"); }
        if (p.contains("/feelings/")) return feelings(r, p.substring(p.lastIndexOf('/') + 1));
        if (p.contains("/rating/")) return rating(r, p.substring(p.lastIndexOf('/') + 1));
        if (p.contains("/notification-center/")) return sms(r, p.substring(p.lastIndexOf('/') + 1));
        if (p.contains("/mpla/")) return mpla(r, p.substring(p.indexOf("/api/") + 5));
        if (p.contains("/editor/")) return editor(r, p.substring(p.indexOf("/api/") + 5));
        return null;
    }

    /** Five days from today, each day's temperatures from the seed's table by weekday. */
    private StandInServer.Response weather(StandInServer.Request r) throws Exception {
        JSONArray temps = seed.getJSONArray("weather"), days = new JSONArray();
        Calendar day = Calendar.getInstance();
        int count = Integer.parseInt(r.query.getOrDefault("cnt", "5"));
        for (int i = 0; i < count; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            JSONArray t = temps.getJSONArray(day.get(Calendar.DAY_OF_WEEK) - 1);
            days.put(new JSONObject().put("dt", day.getTimeInMillis() / 1000)
                    .put("temp", new JSONObject().put("day", t.getDouble(0)).put("night", t.getDouble(1)))
                    .put("weather", new JSONArray().put(new JSONObject().put("id", t.getInt(2)))));
        }
        return json(new JSONObject().put("list", days));
    }

    /** The next departures of the stop from its timetable, with the minutes left from now. */
    private StandInServer.Response departures(StandInServer.Request r) throws Exception {
        JSONObject stop = seed.getJSONObject("departures").optJSONObject(r.query.getOrDefault("busStopId", ""));
        if (stop == null) return xml("");
        long item = Long.parseLong(r.query.getOrDefault("attributeItem", "16"));
        StringBuilder out = new StringBuilder(attr(1, 802, item, stop.optString("alert")));
        Calendar now = Calendar.getInstance();
        int minutesNow = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        JSONArray lines = stop.getJSONArray("lines");
        List<String> next = new ArrayList<>();
        for (int i = 0; i < lines.length(); i++) {
            String[] l = lines.getString(i).split(";");  // line;name;toCentre;HH:mm;delay;lowFloor
            String[] hm = l[3].split(":");
            int left = (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]) - minutesNow + 24 * 60) % (24 * 60);
            next.add(String.format(Locale.ROOT, "%04d%s;%s;%s;%d;%s;%s", left, l[0], l[1], l[2], left, l[4], l[5]));
        }
        Collections.sort(next);
        for (int i = 0; i < next.size(); i++) out.append(attr(2 + i, 801, item, next.get(i).substring(4)));
        return xml(out.toString());
    }

    /** Free spots of each asked lot: capacity less the lot's cars in the seed. */
    private StandInServer.Response parking(StandInServer.Request r) throws Exception {
        JSONObject lots = seed.getJSONObject("parking");
        StringBuilder out = new StringBuilder();
        long guid = 1;
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            if (!e.getKey().startsWith("g[")) continue;
            JSONObject lot = lots.optJSONObject(e.getValue());
            if (lot == null) continue;
            long item = Long.parseLong(e.getKey().substring(2, e.getKey().length() - 1));
            out.append(attr(guid++, 901, item, (lot.getInt("capacity") - lot.getInt("taken")) + "/" + lot.getInt("capacity")));
        }
        return xml(out.toString());
    }

    /** Days of the next two weeks with a free term, the free terms of a day, and reservations of them. */
    private StandInServer.Response booking(StandInServer.Request r, String what) throws Exception {
        long item = Long.parseLong(r.query.getOrDefault("attributeItem", "0"));
        JSONArray terms = seed.getJSONArray("bookingTerms");
        List<JSONObject> booked = list("bookings");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT), app = new SimpleDateFormat("dd.M.yyyy", Locale.ROOT);
        StringBuilder out = new StringBuilder();
        if (what.equals("reserve")) {
            for (JSONObject b : booked) {
                if (b.optString("day").equals(r.param("day")) && b.optString("time").equals(r.param("time"))) {
                    return new StandInServer.Response(409, XML, "<cityguidePreparatorResponse/>");
                }
            }
            booked.add(new JSONObject(r.query));
            return xml("");
        }
        Calendar day = Calendar.getInstance();
        for (int d = 0; d < 14; d++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            String dayText = app.format(day.getTime());
            if (what.equals("available_terms") && !dayText.equals(r.param("day"))) continue;
            for (int t = 0; t < terms.length(); t++) {
                String term = terms.getString(t);
                boolean taken = false;
                for (JSONObject b : booked) taken |= b.optString("day").equals(dayText) && b.optString("time").equals(term);
                if (taken) continue;
                if (what.equals("available_days")) { out.append(attr(d + 1, 401, item, iso.format(day.getTime()))); break; }
                out.append(attr(t + 1, 400, item, term));
            }
        }
        return xml(out.toString());
    }

    /** The defects this user sent, as items of type DEFECT. */
    private StandInServer.Response tickets(StandInServer.Request r) throws Exception {
        JSONArray ticket = new JSONArray();
        long guid = 1;
        for (JSONObject d : list("defects")) {
            if (!d.optString("userId").equals(r.param("userId"))) continue;
            ticket.put(new JSONObject().put("guid", guid++).put("type", 99).put("title", d.optString("name")).put("text", d.optString("desc")).put("place", d.optString("address")));
        }
        return xml(items(ticket));
    }

    private StandInServer.Response feelings(StandInServer.Request r, String what) throws Exception {
        if (what.equals("add_feeling")) {
            if (unsigned(r)) return UNAUTHORIZED;
            list("feelings").add(r.query.isEmpty() ? new JSONObject(r.bodyText()) : new JSONObject(r.query));
            return json(new JSONObject().put("result", true));
        }
        JSONArray types = new JSONArray(seed.getJSONArray("feelingTypes").toString());
        for (int i = 0; i < types.length(); i++) {
            JSONObject t = types.getJSONObject(i);
            int votes = 0;
            for (JSONObject f : list("feelings")) votes += String.valueOf(t.get("id")).equals(f.optString("feelingType", f.optString("feelingTypeId"))) ? 1 : 0;
            t.put("freeVoteCount", Math.max(0, t.getInt("maxVoteCount") - votes));
        }
        if (what.equals("feeling_types")) return json(types);
        return json(new JSONArray(list("feelings")));
    }

    private StandInServer.Response rating(StandInServer.Request r, String what) throws Exception {
        String guid = r.param("guid");
        List<JSONObject> of = new ArrayList<>();
        for (JSONObject o : list("ratings")) if (o.optString("guid").equals(guid)) of.add(o);
        if (what.equals("add_rating")) {
            if (unsigned(r)) return UNAUTHORIZED;
            list("ratings").add(new JSONObject(r.query).put("created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).format(new Date())));
            return json(new JSONObject().put("result", true));
        }
        if (what.equals("get_ratings_info")) {
            double sum = 0;
            for (JSONObject o : of) sum += o.optDouble("rating", 0);
            return json(new JSONObject().put("guid", guid).put("avgRating", of.isEmpty() ? 0 : sum / of.size()).put("count", of.size()));
        }
        JSONArray out = new JSONArray();
        for (int i = of.size() - 1; i >= 0 && out.length() < Integer.parseInt(r.query.getOrDefault("limit", "50")); i--) {
            out.put(new JSONObject().put("description", of.get(i).optString("description")).put("rating", of.get(i).optInt("rating")).put("created_at", of.get(i).get("created_at")));
        }
        return json(out);
    }

    /** Registration sends a code (kept in smsCodes, as the SMS would carry it); verify and logout check it. */
    private StandInServer.Response sms(StandInServer.Request r, String what) throws Exception {
        if (what.equals("topics")) return json(new JSONObject().put("topics", seed.getJSONArray("smsTopics")));
        JSONObject body = new JSONObject(r.bodyText());
        String phone = body.optString("phone"), code = body.optString("code");
        if (what.equals("register_sms")) {
            if (!verified.contains(phone) || !code.equals(smsCodes.get(phone))) {
                smsCodes.put(phone, String.format(Locale.ROOT, "%04d", Math.floorMod(phone.hashCode() + ids.incrementAndGet(), 10000)));
            }
            list("sms").add(body);
            return json(smsUser(phone, body));
        }
        if (!code.equals(smsCodes.get(phone))) {
            boolean logout = what.equals("logout");
            return json(new JSONObject().put("errorCode", logout ? 401 : 403).put("message", "Neplatný kód").put("description", "Zadaný kód nesouhlasí."));
        }
        if (what.equals("logout")) { verified.remove(phone); smsCodes.remove(phone); return json(new JSONObject().put("result", true)); }
        verified.add(phone);
        JSONObject last = new JSONObject();
        for (JSONObject o : list("sms")) if (o.optString("phone").equals(phone)) last = o;
        return json(smsUser(phone, last));
    }

    private JSONObject smsUser(String phone, JSONObject registration) throws Exception {
        JSONArray topics = new JSONArray(), all = seed.getJSONArray("smsTopics");
        List<String> chosen = Arrays.asList(registration.optString("topics").split(","));
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (chosen.contains(String.valueOf(t.get("id")))) topics.put(new JSONObject().put("id", t.get("id")).put("name", t.get("name")).put("description", t.opt("description")));
        }
        return new JSONObject().put("result", true).put("user", new JSONObject().put("nickname", registration.optString("nickname")).put("phone", phone).put("usersTopics", topics));
    }

    /** Card, price list by plate and payment sessions; a processed session stays unpaid. */
    private StandInServer.Response mpla(StandInServer.Request r, String what) throws Exception {
        String[] p = what.split("/");
        if (p[0].equals("card")) return json(seed.getJSONObject("mplaCard"));
        if (p[0].equals("permission_link")) return json(new JSONObject().put("handle", "h-" + r.param("email")).put("embed", false).put("link", "https://app.city.example/mpla/link"));
        if (p[0].equals("place")) {
            JSONObject list = new JSONObject(seed.getJSONObject("mplaPrices").toString());
            String id = "s" + ids.incrementAndGet();
            list.put("id", id).put("place", p[1]).put("plate", p[3]);
            // each price runs from the time it is asked for, for its own duration
            Instant from = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            JSONArray prices = list.getJSONArray("items");
            for (int i = 0; i < prices.length(); i++) {
                JSONObject price = prices.getJSONObject(i);
                price.put("from", from.toString()).put("to", from.plusSeconds(60 * price.getLong("minutes")).toString());
            }
            sessions.put(id, new JSONObject().put("id", id).put("status", "unpaid").put("currency", "CZK").put("text", p[3]));
            return json(new JSONObject().put("piggyback", id).put("list", list));
        }
        JSONObject session = sessions.get(p[1]);
        if (session == null) return new StandInServer.Response(404, JSON, new JSONObject().put("error", "unknown session").toString());
        if (p.length > 2 && p[2].equals("process")) {
            JSONArray prices = seed.getJSONObject("mplaPrices").getJSONArray("items");
            int index = Integer.parseInt(r.query.getOrDefault("index", "0"));
            session.put("amount", String.valueOf(prices.getJSONObject(Math.min(index, prices.length() - 1)).get("price")));
        }
        return json(session);
    }

    /** Editor (parent_section) and marketplace (slug) items, comments, ratings and reports. */
    private StandInServer.Response editor(StandInServer.Request r, String what) throws Exception {
        String[] p = what.split("/");
        String creator = creator(r);
        if (p[0].equals("items") && r.param("slug") == null && !(p.length > 1 && p[1].equals("user"))) {
            if (r.method.equals("GET")) {
                JSONArray out = new JSONArray();
                for (JSONObject o : items.values()) {
                    if (o.optString("parent_section").equals(r.param("parent_section")) && (r.param("creator") == null || o.optString("creator").equals(creator))) out.put(o);
                }
                return json(new JSONObject().put("items", out));
            }
            if (r.method.equals("DELETE")) {
                JSONObject gone = items.get(Long.parseLong(p[1]));
                if (gone == null || !gone.optString("creator").equals(creator)) return json(new JSONObject().put("errorCode", 403).put("message", "Nelze smazat"));
                items.remove(Long.parseLong(p[1]));
                return json(new JSONObject().put("errorCode", 200));
            }
            if (p.length > 2 && p[2].equals("sell_status")) {
                JSONObject item = items.get(Long.parseLong(p[1]));
                JSONArray attrs = item.optJSONArray("item_attributes") == null ? new JSONArray() : item.getJSONArray("item_attributes");
                attrs.put(new JSONObject().put("attribute_type", 37).put("value", r.param("state")));
                return json(item.put("item_attributes", attrs));
            }
            JSONObject item = new JSONObject(r.bodyText()).getJSONObject("item");
            long id = p.length > 1 ? Long.parseLong(p[1]) : ids.incrementAndGet();
            item.put("id", id).put("creator", creator.isEmpty() ? item.optString("creator") : creator).put("parent_section", r.param("parent_section") != null ? r.param("parent_section") : items.getOrDefault(id, new JSONObject()).optString("parent_section"));
            items.put(id, item);
            return json(new JSONObject().put("item", item));
        }
        if (p[0].equals("items")) {
            boolean mine = p.length > 1 && p[1].equals("user");
            JSONArray out = new JSONArray();
            for (JSONObject o : items.values()) {
                JSONObject parent = o.optJSONObject("parent");
                if (parent != null && parent.optString("slug").equals(r.param("slug")) && (!mine || o.optJSONObject("creator") != null && creator.equals(o.getJSONObject("creator").optString("uuid", o.getJSONObject("creator").optString("onesignalId"))))) out.put(o);
            }
            return json(new JSONObject().put("items", out).put("basicConf", seed.getJSONObject("basicConf")).put("filterConf", seed.getJSONObject("filterConf")));
        }
        if (p[0].equals("item") && p.length == 1) {
            if (unsigned(r)) return UNAUTHORIZED;
            if (r.method.equals("DELETE")) { items.remove(Long.parseLong(r.param("id"))); return json(new JSONObject()); }
            JSONObject item = new JSONObject(r.bodyText());
            long id = item.has("id") && !item.isNull("id") ? item.getLong("id") : ids.incrementAndGet();
            item.put("id", id).put("creator", new JSONObject().put("uuid", creator));
            items.put(id, item);
            return json(new JSONObject().put("item", item));
        }
        if (p[0].equals("comments")) return json(threads(r.param("id")));
        JSONObject body = new JSONObject(r.bodyText());
        if (p[0].equals("comment") && p.length == 1) {
            body.put("comment_id", ids.incrementAndGet()).put("creator", creator).put("realeaseDate", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(new Date()));
            if (body.has("parent") && body.getJSONObject("parent").has("id")) body.put("id", body.getJSONObject("parent").get("id"));
            if (body.has("parent") && !body.getJSONObject("parent").has("comment_id")) body.remove("parent");
            list("comments").add(body);
            return json(threads(body.optString("id")));
        }
        list(what.replace('/', '_')).add(body);  // item/rate, item/report, comment/report
        JSONObject item = items.get(body.optLong("id"));
        if (what.equals("item/rate") && item != null) {
            int n = 0; double sum = 0;
            for (JSONObject o : list("item_rate")) if (o.optLong("id") == body.optLong("id")) { n++; sum += o.getJSONObject("rating").optDouble("value"); }
            item.put("rating", new JSONObject().put("ratingType", 1).put("voteNumber", n).put("currentValue", sum / n));
        }
        return json(new JSONObject().put("item", item == null ? new JSONObject() : item));
    }

    /** The comment threads of an item: each comment with the replies to it. */
    private JSONObject threads(String item) throws Exception {
        JSONArray threads = new JSONArray();
        for (JSONObject c : list("comments")) {
            if (!c.optString("id").equals(item) || c.has("parent")) continue;
            JSONArray reactions = new JSONArray();
            for (JSONObject reply : list("comments")) if (reply.has("parent") && reply.getJSONObject("parent").optLong("comment_id") == c.getLong("comment_id")) reactions.put(reply);
            threads.put(new JSONObject().put("main", c).put("commentReactions", reactions));
        }
        return new JSONObject().put("commentThreads", threads);
    }
}
