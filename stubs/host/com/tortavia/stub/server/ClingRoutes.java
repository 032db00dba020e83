/*
 * The paths of the Cling cloud API stand-in (see ClingServer): NOT the real server's code. Each
 * path is written from the app's sender (its params) and its listeners (the fields they read).
 * Tables the app fills: users, devices, goals, days (day totals), bubbles, sports, weights, gps,
 * trails, trinks, losts, pills, reminders, confirms, pharmacys, doctors, contacts, sos, articles,
 * praises, collections, follows, friendreqs, friends, messages, features, groups, missions, checks.
 * Tables held on the server's side (seed): apps, photos, ads, firmwares, faces, blogs, tags,
 * supers, weather, aqi, indexes (health index), points, missions (official ones), workouts (stamina).
 */
package com.tortavia.stub.server;

import static com.tortavia.stub.server.ClingServer.asList;
import static com.tortavia.stub.server.ClingServer.asMap;
import static com.tortavia.stub.server.ClingServer.cast;
import static com.tortavia.stub.server.ClingServer.copies;
import static com.tortavia.stub.server.ClingServer.copy;
import static com.tortavia.stub.server.ClingServer.dbl;
import static com.tortavia.stub.server.ClingServer.merge;
import static com.tortavia.stub.server.ClingServer.num;
import static com.tortavia.stub.server.ClingServer.obj;
import static com.tortavia.stub.server.ClingServer.page;
import static com.tortavia.stub.server.ClingServer.slice;

import com.tortavia.stub.server.ClingServer.Fail;
import com.tortavia.stub.server.ClingServer.Raw;
import com.tortavia.stub.server.ClingServer.Req;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

final class ClingRoutes {
    private final ClingServer s;

    private ClingRoutes(ClingServer s) {
        this.s = s;
    }

    static void install(ClingServer s) {
        ClingRoutes r = new ClingRoutes(s);
        r.account();
        r.profile();
        r.band();
        r.health();
        r.trailsAndWeight();
        r.medicine();
        r.social();
        r.people();
        r.clubs();
    }

    // ---- users ----

    Map<String, Object> user(int uid) {
        Map<String, Object> u = s.first("users", x -> num(x.get("userid")) == uid);
        if (u == null) {
            throw new Fail("6010", "no such user: " + uid);
        }
        u.put("points", sum(s.mine("points", uid), "point")); // a user's points are the sum of the awards held
        return u;
    }

    Integer account(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        Map<String, Object> u = s.first("users", x -> name.equalsIgnoreCase(String.valueOf(x.get("email"))) || name.equals(x.get("phone")));
        return u == null ? null : (int) num(u.get("userid"));
    }

    int newUser(String name, String phone) {
        Map<String, Object> u = s.add("users", 0, obj("email", name, "nickname", "", "phone", phone, "signuptime", s.now(),
                "isemail", name != null && name.contains("@") ? 1 : 0,
                "gender", 0, "height", 0, "weight", 0, "units", 0, "level2", 0, "hib", 0,
                "privacy", obj(), "devicepush", obj(), "device_cfg", obj(), "pace_cfg", obj(), "appcfg", obj(), "health", obj("clevel", 0)));
        u.put("userid", u.get("id"));
        return (int) num(u.get("id"));
    }

    Map<String, Object> session(int uid) {
        String token = s.newToken();
        s.requestTokens.put(token, uid);
        return obj("request_token", token, "userid", uid);
    }

    String sendCode(String to) {
        String code = String.format("%06d", s.random.nextInt(1000000));
        s.outbox.put(to, code);
        return code;
    }

    void checkCode(String to, String code) {
        if (to == null || code == null || !code.equals(s.outbox.get(to))) {
            throw new Fail("6013", "wrong verification code");
        }
        s.outbox.remove(to);
    }

    void checkPassword(int uid, String password) {
        if (password == null || !password.equals(s.passwords.get(uid))) {
            throw new Fail("6011", "wrong password");
        }
    }

    void account() {
        s.open("auth/SignUp", r -> {
            String name = r.s("username");
            if (name == null || name.isEmpty()) {
                throw new Fail("6010", "no user name");
            }
            if (account(name) != null) {
                throw new Fail("6002", "account exists");
            }
            int uid = newUser(name, null);
            s.passwords.put(uid, r.s("password"));
            return session(uid);
        });
        s.open("auth/email/login", r -> {
            Integer uid = account(r.s("username"));
            if (uid == null) {
                throw new Fail("6010", "no such account");
            }
            checkPassword(uid, r.s("password"));
            return session(uid);
        });
        s.open("auth/token", r -> {
            Integer uid = s.requestTokens.get(r.s("request_token"));
            if (uid == null) {
                throw new Fail("4004", "request token invalid");
            }
            String token = s.newToken();
            s.accessTokens.put(token, uid);
            if (r.d("lat") != 0 || r.d("lng") != 0) {
                merge(user(uid), obj("lat", r.d("lat"), "lng", r.d("lng")));
            }
            List<Object> ids = new ArrayList<>();
            Map<String, Object> out = obj("access_token", token, "userid", uid, "cling_ids", ids);
            for (Map<String, Object> d : s.mine("devices", uid)) {
                if ("heart".equals(d.get("type"))) {
                    out.put("heart_mac", d.get("mac"));
                } else {
                    ids.add(d.get("cling_id"));
                    out.put("cling_id", d.get("cling_id"));
                }
            }
            return out;
        });
        s.open("auth/captcha", r -> obj("captcha", sendCode(r.s("phone"))));
        s.open("auth/phone", r -> {
            sendCode(r.s("phone"));
            return obj("way", account(r.s("phone")) == null ? 1 : 0);
        });
        s.open("auth/validcaptcha", r -> {
            checkCode(r.s("phone"), r.s("captcha"));
            Integer uid = account(r.s("phone"));
            return session(uid != null ? uid : newUser(r.s("phone"), r.s("phone")));
        });
        s.open("auth/serveraddress", r -> obj("server_id", 0));
        s.open("auth/PasswordCaptcha", r -> {
            if (account(r.s("param")) == null && r.uid <= 0) {
                throw new Fail("6010", "no such account");
            }
            sendCode(r.s("param"));
            return obj();
        });
        s.open("user/resetPassword", r -> {
            int uid;
            if (r.p.containsKey("oldpassword")) {
                uid = r.self();
                if (!String.valueOf(r.s("oldpassword")).equals(s.passwords.get(uid))) {
                    throw new Fail("3003", "wrong old password");
                }
            } else {
                checkCode(r.s("param"), r.s("captcha"));
                Integer found = r.uid > 0 ? Integer.valueOf(r.uid) : account(r.s("param"));
                if (found == null) {
                    throw new Fail("6010", "no such account");
                }
                uid = found;
            }
            String password = r.s("newpassword");
            if (password == null || password.isEmpty()) {
                throw new Fail("4025", "new password empty");
            }
            if (password.equals(s.passwords.get(uid))) {
                throw new Fail("6015", "new password equals the old one");
            }
            s.passwords.put(uid, password);
            return obj();
        });
        s.on("auth/logout", r -> {
            int uid = r.self();
            s.accessTokens.values().removeIf(v -> v == uid);
            s.requestTokens.values().removeIf(v -> v == uid);
            return obj();
        });
        s.on("close/youraccount", r -> {
            int uid = r.self();
            s.t("users").remove(user(uid));
            s.passwords.remove(uid);
            s.accessTokens.values().removeIf(v -> v == uid);
            s.requestTokens.values().removeIf(v -> v == uid);
            return obj();
        });
        s.on("user/phone/bind", r -> setPhone(r.self(), r.s("phone")));
        s.on("user/phone/change", r -> {
            checkPassword(r.self(), r.s("password"));
            return setPhone(r.uid, r.s("phone"));
        });
        s.on("user/safe/check", r -> {
            Object phone = user(r.self()).get("phone");
            if (phone == null) {
                throw new Fail("404", "no phone bound");
            }
            sendCode(String.valueOf(phone));
            return obj();
        });
        s.on("user/safe/valid", r -> {
            checkCode(String.valueOf(user(r.self()).get("phone")), r.s("captcha"));
            String safe = s.newToken();
            s.outbox.put("safe:" + r.uid, safe);
            return obj("safe_code", safe);
        });
        s.on("user/safe/change/phone", r -> {
            checkSafe(r);
            sendCode(r.s("phone"));
            return obj();
        });
        s.on("user/safe/change/phone/valid", r -> {
            checkSafe(r);
            checkCode(r.s("phone"), r.s("captcha"));
            s.outbox.remove("safe:" + r.uid);
            return setPhone(r.uid, r.s("phone"));
        });
    }

    void checkSafe(Req r) {
        if (r.s("safe_code") == null || !r.s("safe_code").equals(s.outbox.get("safe:" + r.self()))) {
            throw new Fail("6013", "wrong safe code");
        }
    }

    Object setPhone(int uid, String phone) {
        Integer other = account(phone);
        if (other != null && other != uid) {
            throw new Fail("6002", "phone bound to another account");
        }
        user(uid).put("phone", phone);
        return obj("phone", phone);
    }

    // ---- profile, goals, app ----

    /** Sums over the user's minute data between from and to (seconds, inclusive). */
    Map<String, Object> sums(int uid, long from, long to) {
        long ws = 0, rs = 0, sleep = 0, last = 0;
        double cal = 0, dist = 0;
        Set<Long> days = new LinkedHashSet<>();
        for (Map<String, Object> m : s.minutes.getOrDefault(uid, new TreeMap<>()).subMap(from, true, to, true).values()) {
            ws += num(m.get("ws"));
            rs += num(m.get("rs"));
            sleep += num(m.get("pt"));
            cal += dbl(m.get("dc"));
            dist += dbl(m.get("d"));
            last = num(m.get("u"));
            days.add(s.dayBegin(last));
        }
        return obj("step", ws + rs, "wsteps", ws, "rsteps", rs, "sleep", sleep, "calories", Math.round(cal), "distance", Math.round(dist),
                "days", days.size(), "last", last);
    }

    long total(int uid, String key, long from, long to) {
        return num(sums(uid, from, to).get(key));
    }

    boolean follows(int a, int b) {
        return s.first("follows", f -> num(f.get("userid")) == a && num(f.get("follow_userid")) == b) != null;
    }

    /** 0 self, 1 following each other, 3 viewer follows, 4 follows the viewer, 2 none. */
    int relationship(int viewer, int uid) {
        boolean out = follows(viewer, uid);
        boolean in = follows(uid, viewer);
        return viewer == uid ? 0 : out && in ? 1 : out ? 3 : in ? 4 : 2;
    }

    /** The flat profile fields of a user, as list entries show them. */
    Map<String, Object> card(int viewer, int uid) {
        Map<String, Object> c = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : user(uid).entrySet()) {
            if (!(e.getValue() instanceof Map)) {
                c.put(e.getKey(), e.getValue());
            }
        }
        c.put("relationship", relationship(viewer, uid));
        c.put("follow", follows(viewer, uid) ? 1 : 0);
        return hideAccount(viewer, uid, c);
    }

    /** Others see no account name or phone number. */
    static Map<String, Object> hideAccount(int viewer, int uid, Map<String, Object> profile) {
        if (viewer != uid) {
            profile.remove("email");
            profile.remove("phone");
        }
        return profile;
    }

    /** user/profile/get and member/info: the stored profile with what the server counts. */
    Map<String, Object> view(int viewer, int uid) {
        Map<String, Object> v = cast(copy(user(uid)));
        // no birthdate set: the sign-up day (age 0, which the app's profile screens read as unset); they parse it as yyyy-MM-dd
        v.putIfAbsent("birthdate", LocalDate.ofInstant(Instant.ofEpochSecond(num(v.get("signuptime"))), s.zone).toString());
        Map<String, Object> sum = sums(uid, 0, Long.MAX_VALUE);
        v.put("totalsteps", sum.get("step"));
        v.put("totaldistance", sum.get("distance"));
        v.put("usedays", sum.get("days"));
        v.put("synctime", sum.get("last"));
        v.put("article_count", posts(uid).size());
        v.put("follow_count", s.where("follows", f -> num(f.get("userid")) == uid).size());
        v.put("fan_count", s.where("follows", f -> num(f.get("follow_userid")) == uid).size());
        v.put("relationship", relationship(viewer, uid));
        v.put("follow", follows(viewer, uid) ? 1 : 0);
        v.put("both", relationship(viewer, uid) == 1 ? 1 : 0);
        Map<String, Object> privacy = s.first("privacy", x -> num(x.get("userid")) == uid && num(x.get("target_userid")) == viewer);
        v.put("friendprivacy", privacy == null ? 0 : num(privacy.get("open")));
        return hideAccount(viewer, uid, v);
    }

    /** The goal set last by then; a user who never set one has the app's own default (its preferences' daily goals). */
    Map<String, Object> latestGoal(int uid, long until) {
        Map<String, Object> goal = obj("time", user(uid).get("signuptime"), "stepsgoal", 5000, "caloriesgoal", 3000, "sleepgoal", 25200);
        boolean set = false;
        for (Map<String, Object> g : s.mine("goals", uid)) {
            if (!set || num(g.get("time")) <= until) {
                goal = g;
                set = true;
            }
        }
        return goal;
    }

    void profile() {
        s.on("user/profile/get", r -> view(r.self(), r.uid));
        s.on("user/profile/edit", r -> {
            Map<String, Object> patch = new LinkedHashMap<>(r.p);
            patch.remove("userid");
            patch.remove("id");
            merge(user(r.self()), patch);
            return view(r.uid, r.uid);
        });
        s.on("user/extinfo/get", r -> {
            int uid = r.target("userid");
            Map<String, Object> sum = sums(uid, 0, Long.MAX_VALUE);
            return obj("userid", uid, "signuptime", user(uid).get("signuptime"), "usedays", sum.get("days"), "totalsteps", sum.get("step"),
                    "totoaldistance", sum.get("distance"), "lastupdatetime", sum.get("last"), "totalwsteps", sum.get("wsteps"),
                    "totalrsteps", sum.get("rsteps"));
        });
        s.on("user/goal/set", r -> {
            Map<String, Object> goal = r.m("goal");
            merge(user(r.self()), obj("goal", goal));
            return s.add("goals", r.self(), obj("time", s.now(), "stepsgoal", goal.get("step"), "caloriesgoal", goal.get("calories"),
                    "sleepgoal", goal.get("sleep")));
        });
        s.on("data/getgoal", r -> {
            long day = s.dayBegin(r.l("time") > 0 ? r.l("time") : s.now());
            Map<String, Object> goal = latestGoal(r.self(), day + 86399);
            List<Object> out = new ArrayList<>();
            if (goal != null) {
                out.add(obj("time", day, "stepsgoal", goal.get("stepsgoal"), "caloriesgoal", goal.get("caloriesgoal"),
                        "sleepgoal", goal.get("sleepgoal"), "level", user(r.uid).get("level2")));
            }
            return out;
        });
        s.on("user/page/home", r -> {
            int uid = r.target("userid");
            long today = s.dayBegin(s.now());
            Map<String, Object> day = sums(uid, today, today + 86399);
            Map<String, Object> goal = latestGoal(uid, s.now());
            Map<String, Object> user = user(uid);
            return obj("step", day.get("step"), "calories", day.get("calories"), "sleep", day.get("sleep"),
                    "goal", goal == null ? obj() : obj("step", goal.get("stepsgoal"), "calories", goal.get("caloriesgoal"), "sleep", goal.get("sleepgoal")),
                    "calories_total", total(uid, "calories", 0, Long.MAX_VALUE), "points_total", user.get("points"),
                    "join_days", (today - s.dayBegin(num(user.get("signuptime")))) / 86400 + 1, "sport_count", s.mine("trails", uid).size(),
                    "synctime", total(uid, "last", 0, Long.MAX_VALUE));
        });
        s.on("user/point/list", r -> {
            List<Map<String, Object>> points = s.mine("points", r.self());
            return obj("totalpoint", points.stream().mapToLong(p -> num(p.get("point"))).sum(), "points", copies(points));
        });
        s.on("user/wechat/device", r -> {
            s.add("wechat", r.self(), r.p);
            return obj("mac", r.s("mac"), "qrcode", "cling:" + r.s("cling_id") + ":" + r.s("mac"));
        });
        s.open("file/app", r -> latest(s.where("apps", a -> same(a.get("type"), r.s("type"))), "version"));
        s.open("file/show/photos", r -> obj("totalcount", s.t("photos").size(), "photos", s.t("photos").stream().map(x -> x.get("url")).collect(Collectors.toList())));
        s.open("sys/exhibition", r -> copies(s.where("ads", a -> same(a.get("type"), r.s("type")))));
        s.on("notice/crashreport", r -> s.add("crashreports", r.uid, r.p));
        s.open("sdk/checked", r -> s.add("sdkchecks", r.uid, r.p));
        s.open("file/oss/token", r -> new Raw(obj("StatusCode", "200", "AccessKeyId", "STS." + s.newToken(), "AccessKeySecret", s.newToken(),
                "SecurityToken", s.newToken(), "Expiration", Instant.ofEpochSecond(s.now() + 3600).toString())));
        for (String path : new String[] {"weather/Forecast", "weather/forecast"}) {
            s.open(path, r -> nearest(s.t("weather"), r.d("latitude"), r.d("longitude")));
        }
        s.on("weather/aqi", r -> {
            Map<String, Object> aqi = s.first("aqi", a -> same(a.get("city"), r.s("city")));
            if (aqi == null) {
                throw new Fail("404", "no air quality held for " + r.s("city"));
            }
            return copy(aqi);
        });
    }

    static boolean same(Object held, String asked) {
        return held == null || asked == null || asked.isEmpty() || String.valueOf(held).equalsIgnoreCase(asked);
    }

    /** The record with the highest version ("1.10" above "1.9", "_35" above "_9"). */
    static Map<String, Object> latest(List<Map<String, Object>> records, String key) {
        Comparator<Map<String, Object>> byVersion = (a, b) -> {
            String[] x = String.valueOf(a.get(key)).split("\\D+"), y = String.valueOf(b.get(key)).split("\\D+");
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
                if (p != q) {
                    return Long.compare(p, q);
                }
            }
            return 0;
        };
        return cast(copy(records.stream().max(byVersion).orElseThrow(() -> new Fail("404", "nothing held"))));
    }

    Map<String, Object> nearest(List<Map<String, Object>> records, double lat, double lng) {
        return cast(copy(records.stream().min(Comparator.comparingDouble(w -> Math.hypot(dbl(w.get("latitude")) - lat, dbl(w.get("longitude")) - lng)))
                .orElseThrow(() -> new Fail("404", "no weather held"))));
    }

    // ---- band: binding, firmware, clock faces, lost bands, alarm connection ----

    void band() {
        s.on("user/quick/bind", r -> {
            int uid = r.self();
            String id = r.s("cling_id");
            String type = "CHRM".equals(id) ? "heart" : "cling";
            String mac = r.s("mac");
            // a band is bound to one account, and an account has one band of each type
            s.t("devices").removeIf(d -> type.equals(d.get("type")) && (num(d.get("userid")) == uid
                    || (mac != null && mac.equals(d.get("mac"))) || (!"heart".equals(type) && id != null && id.equals(d.get("cling_id")))));
            s.add("devices", uid, obj("type", type, "cling_id", id, "mac", mac, "version", r.get("version"), "time", s.now()));
            return obj("cling_id", id);
        });
        s.on("user/device/remove", r -> {
            int uid = r.self();
            String param = r.s("param");
            s.t("devices").removeIf(d -> num(d.get("userid")) == uid && same(d.get("type"), r.s("type"))
                    && (param == null || param.isEmpty() || param.equals(d.get("cling_id")) || param.equals(d.get("mac"))));
            return obj();
        });
        s.on("file/updatecling", r -> latest(s.where("firmwares", f -> same(f.get("type"), r.s("type")) && same(f.get("lang"), r.s("lang"))), "version"));
        s.open("file/watchface", r -> page(r, faces(s.t("faces")), "datas"));
        s.on("file/getface", r -> {
            Map<String, Object> mine = myFaces(r.self());
            List<Map<String, Object>> owned = faces(s.where("faces", f -> asList(mine.get("faces")).stream().anyMatch(id -> num(id) == num(f.get("id")))));
            return obj("totalcount", s.t("faces").size(), "myface", obj("active_face", mine.get("active_face"), "faces", owned),
                    "datas", slice(r, faces(s.t("faces"))));
        });
        s.open("file/setface", r -> {
            Map<String, Object> face = s.byId("faces", r.l("faceid"));
            if (face == null) {
                throw new Fail("404", "no such clock face");
            }
            face.put("count", num(face.get("count")) + 1);
            if (r.uid > 0) {
                Map<String, Object> mine = myFaces(r.uid);
                List<Object> faces = asList(mine.get("faces"));
                if (!faces.contains(face.get("id"))) {
                    faces.add(face.get("id"));
                }
                mine.put("active_face", face.get("id"));
            }
            return obj("faceid", face.get("id"), "code", face.get("code") != null ? face.get("code") : face.get("url"));
        });
        s.on("lost/report", r -> {
            Map<String, Object> band = s.first("devices", d -> num(d.get("userid")) == r.uid && "cling".equals(d.get("type")));
            Map<String, Object> lost = s.add("losts", r.self(), r.p);
            lost.putAll(obj("clingid", band == null ? null : band.get("cling_id"), "mac", band == null ? null : band.get("mac"),
                    "losttime", s.now(), "status", 0, "founds", new ArrayList<>(), "lostid", lost.get("id")));
            return obj("lostid", lost.get("id"));
        });
        s.on("lost/my", r -> {
            // the app reads the user's last report, with its founds, under "losts"
            List<Map<String, Object>> mine = s.mine("losts", r.self());
            Map<String, Object> last = mine.isEmpty() ? obj("founds", new ArrayList<>()) : mine.get(mine.size() - 1);
            return obj("totalcount", asList(last.get("founds")).size(), "losts", copy(last));
        });
        s.on("lost/data", r -> page(r, copies(s.where("losts", l -> num(l.get("status")) == 0)), "losts"));
        s.on("lost/found", r -> {
            Map<String, Object> lost = s.byId("losts", r.l("lostid"));
            if (lost == null) {
                throw new Fail("404", "no such lost band");
            }
            Map<String, Object> found = new LinkedHashMap<>(r.p);
            found.put("id", s.newId());
            found.put("userid", r.self());
            asList(lost.get("founds")).add(found);
            return obj("id", found.get("id"));
        });
        s.on("trink/report", r -> {
            for (Object o : r.list("data")) {
                Map<String, Object> rec = new LinkedHashMap<>(asMap(o));
                rec.put("tz", r.get("tz"));
                s.add("trinks", r.self(), rec);
            }
            return obj();
        });
        s.on("trink/status", r -> {
            int uid = r.target("userid");
            Map<Long, List<Map<String, Object>>> byDay = new TreeMap<>();
            for (Map<String, Object> t : inRange(s.mine("trinks", uid), "time", r.l("begintime"), r.l("endtime"))) {
                byDay.computeIfAbsent(s.dayBegin(num(t.get("time"))), k -> new ArrayList<>()).add(t);
            }
            List<Object> status = new ArrayList<>();
            byDay.forEach((day, list) -> status.add(obj("userid", uid, "begintime", day,
                    "connect", list.stream().filter(t -> num(t.get("isconn")) > 0).count(), "trails", copies(list))));
            return obj("userid", uid, "totalcount", status.size(), "status", status);
        });
    }

    /** Clock faces as held (url: preview, code: the face file) with their faceid. */
    static List<Map<String, Object>> faces(List<Map<String, Object>> held) {
        List<Map<String, Object>> out = copies(held);
        out.forEach(f -> f.put("faceid", f.get("id")));
        return out;
    }

    Map<String, Object> myFaces(int uid) {
        Map<String, Object> mine = s.first("myfaces", f -> num(f.get("userid")) == uid);
        return mine != null ? mine : s.add("myfaces", uid, obj("faces", new ArrayList<>(), "active_face", 0));
    }

    List<Map<String, Object>> inRange(List<Map<String, Object>> records, String key, long from, long to) {
        long end = to > 0 ? to : Long.MAX_VALUE;
        return records.stream().filter(x -> num(x.get(key)) >= from && num(x.get(key)) <= end)
                .sorted(Comparator.comparingLong(x -> num(x.get(key)))).collect(Collectors.toList());
    }

    List<Map<String, Object>> trailsIn(int uid, LocalDate from, LocalDate to) {
        List<Map<String, Object>> list = copies(inRange(s.mine("trails", uid), "starttime", from.atStartOfDay(s.zone).toEpochSecond(),
                to.atStartOfDay(s.zone).toEpochSecond() - 1));
        for (Map<String, Object> t : list) {
            // the pace of a trail: seconds per kilometre
            t.put("pace", dbl(t.get("totaldistance")) > 0 ? Math.round(dbl(t.get("runtime")) * 1000 / dbl(t.get("totaldistance"))) : 0);
        }
        return list;
    }

    static long sum(List<Map<String, Object>> list, String key) {
        return Math.round(list.stream().mapToDouble(x -> dbl(x.get(key))).sum());
    }

    long coins(int uid, LocalDate from, LocalDate to) {
        return sum(inRange(s.mine("points", uid), "time", from.atStartOfDay(s.zone).toEpochSecond(), to.atStartOfDay(s.zone).toEpochSecond() - 1), "point");
    }

    /** The trail with the highest (sign 1) or lowest positive (sign -1) value under key; empty when none. */
    static Map<String, Object> best(List<Map<String, Object>> list, String key, int sign) {
        return list.stream().filter(x -> sign > 0 || dbl(x.get(key)) > 0).max(Comparator.comparingDouble(x -> sign * dbl(x.get(key)))).orElse(obj());
    }

    static Map<String, Object> trailBest(Map<String, Object> t) {
        return obj("time", num(t.get("starttime")), "distance", num(t.get("totaldistance")), "pace", num(t.get("pace")), "duration", num(t.get("runtime")));
    }

    static Map<String, Object> fitBest(Map<String, Object> t) {
        return obj("time", num(t.get("starttime")), "calories", num(t.get("totalcalories")), "duration", num(t.get("runtime")));
    }

    static Map<String, Object> swimBest(Map<String, Object> t) {
        return obj("time", num(t.get("starttime")), "stroke", num(t.get("totalstrokes")), "swolf", num(t.get("avg_swolf")), "duration", num(t.get("runtime")));
    }

    // ---- health data ----

    void health() {
        s.on("data/activity2", r -> {
            TreeMap<Long, Map<String, Object>> mine = s.minutes.computeIfAbsent(r.self(), k -> new TreeMap<>());
            List<Object> list = asList(r.m("timedata").get("activityminutedata"));
            for (Object o : list) {
                Map<String, Object> m = cast(copy(asMap(o)));
                mine.merge(num(m.get("u")), m, (old, add) -> {
                    merge(old, add);
                    return old;
                });
            }
            return obj("count", list.size());
        });
        for (String path : new String[] {"data/activityStats2", "data/activitystats2"}) {
            s.on(path, r -> obj("activityminutedata", copies(s.minutes.getOrDefault(r.target("userid"), new TreeMap<>())
                    .subMap(r.l("startutcminute"), true, r.l("endutcminute"), true).values())));
        }
        s.on("data/activity/minute/itemcount", r -> obj("itemcount", s.minutes.getOrDefault(r.target("userid"), new TreeMap<>())
                .subMap(r.l("starttime"), true, r.l("endtime"), true).size()));
        s.on("data/activity/filter", r -> {
            String field = r.s("type");
            List<Map<String, Object>> list = s.minutes.getOrDefault(r.self(), new TreeMap<>()).descendingMap().values().stream()
                    .filter(m -> dbl(m.get(field)) > 0).limit(r.i("top") > 0 ? r.i("top") : 5).collect(Collectors.toList());
            return obj("activityminutedata", copies(list));
        });
        s.on("data/chart/set", r -> {
            Map<String, Object> day = new LinkedHashMap<>(r.m("data"));
            day.put("beginTime", s.dayBegin(num(day.get("beginTime"))));
            return s.upsert("days", r.self(), "beginTime", day);
        });
        s.on("data/chart/get", r -> copies(inRange(s.mine("days", r.target("userid")), "beginTime", s.dayBegin(r.l("begintime")), r.l("endtime"))));
        s.on("data/chart/month/get", r -> {
            int uid = r.target("userid");
            int year = r.i("year") > 0 ? r.i("year") : LocalDate.now(s.zone).getYear();
            List<Object> months = new ArrayList<>();
            for (int month = 1; month <= 12; month++) {
                long from = LocalDate.of(year, month, 1).atStartOfDay(s.zone).toEpochSecond();
                long to = LocalDate.of(year, month, 1).plusMonths(1).atStartOfDay(s.zone).toEpochSecond() - 1;
                Map<String, Object> sum = sums(uid, from, to);
                months.add(obj("month", month, "beginTime", from, "stepTotal", sum.get("step"), "wstepTotal", sum.get("wsteps"),
                        "rstepTotal", sum.get("rsteps"), "caloriesTotal", sum.get("calories"), "distanceTotal", sum.get("distance"),
                        "sleepTotal", sum.get("sleep"), "days", sum.get("days")));
            }
            return months;
        });
        s.on("data/addbubble", r -> {
            for (Object day : r.list("datas")) {
                for (Object b : asList(asMap(day).get("bubbles"))) {
                    s.upsert("bubbles", r.self(), "starttime", asMap(b));
                }
            }
            return obj();
        });
        s.on("data/getbubble", r -> {
            Map<Long, List<Map<String, Object>>> byDay = new TreeMap<>();
            for (Map<String, Object> b : inRange(s.mine("bubbles", r.self()), "starttime", r.l("starttime"), r.l("endtime"))) {
                byDay.computeIfAbsent(s.dayBegin(num(b.get("starttime"))), k -> new ArrayList<>()).add(b);
            }
            List<Object> datas = new ArrayList<>();
            byDay.forEach((day, list) -> datas.add(obj("time", day, "bubbles", copies(list))));
            return obj("datas", datas);
        });
        s.on("data/makesport", r -> {
            for (Object o : r.list("sports")) {
                s.upsert("sports", r.self(), "starttime", asMap(o));
            }
            return obj();
        });
        s.on("data/getsport", r -> {
            List<Object> out = new ArrayList<>();
            for (Object node : r.list("timenodes")) {
                long from = num(asMap(node).get("starttime")), to = num(asMap(node).get("endtime"));
                out.add(obj("starttime", from, "endtime", to, "sports", copies(inRange(s.mine("sports", r.target("userid")), "starttime", from, to))));
            }
            return out;
        });
        for (String path : new String[] {"bubble/pullbubblebytime", "bubble/pullbubblebyyear"}) {
            s.on(path, r -> {
                long from = r.l("starttime");
                long to = r.l("endtime") > 0 ? r.l("endtime") : from + 366L * 86400;
                return obj("bubbles", copies(inRange(s.mine("bubbles", r.target("userid")), "starttime", from, to)));
            });
        }
        s.on("data/health/get", r -> {
            int uid = r.target("userid");
            Map<String, Object> sum = sums(uid, 0, Long.MAX_VALUE);
            return obj("signuptime", user(uid).get("signuptime"), "total_step", sum.get("step"), "total_distance", sum.get("distance"),
                    "data", copies(inRange(s.mine("days", uid), "beginTime", s.dayBegin(r.l("beginTime")), r.l("endTime"))));
        });
        s.on("data/extend", r -> {
            int uid = r.target("userid");
            ToDoubleFunction<Integer> distance = id -> s.mine("trails", id).stream().mapToDouble(t -> dbl(t.get("totaldistance"))).sum();
            double mine = distance.applyAsDouble(uid);
            long ahead = s.t("users").stream().filter(u -> distance.applyAsDouble((int) num(u.get("userid"))) > mine).count();
            List<Map<String, Object>> trails = s.mine("trails", uid);
            return obj("rank", ahead + 1, "map", obj("map_totaldistance", Math.round(mine),
                    "map_totaltime", trails.stream().mapToLong(t -> num(t.get("runtime"))).sum(), "map_totalcount", trails.size()));
        });
        s.on("data/stats/trail", r -> {
            // the trail report: type 1 the week (Monday on) of time, 2 its month, 3 its year
            LocalDate day = LocalDate.ofInstant(Instant.ofEpochSecond(r.l("time") > 0 ? r.l("time") : s.now()), s.zone);
            int type = r.i("type");
            LocalDate from = type == 3 ? day.withDayOfYear(1) : type == 2 ? day.withDayOfMonth(1) : day.minusDays(day.getDayOfWeek().getValue() - 1);
            LocalDate to = type == 3 ? from.plusYears(1) : type == 2 ? from.plusMonths(1) : from.plusDays(7);
            LocalDate last = type == 3 ? from.minusYears(1) : type == 2 ? from.minusMonths(1) : from.minusDays(7);
            int uid = r.target("userid");
            List<Map<String, Object>> trails = trailsIn(uid, from, to);
            List<Map<String, Object>> before = trailsIn(uid, last, from);
            List<Object> every = new ArrayList<>();
            for (LocalDate d = from; d.isBefore(to); d = type == 3 ? d.plusMonths(1) : d.plusDays(1)) {
                LocalDate end = type == 3 ? d.plusMonths(1) : d.plusDays(1);
                List<Map<String, Object>> in = trailsIn(uid, d, end);
                if (!in.isEmpty()) {
                    every.add(obj("num", type == 3 ? d.getMonthValue() : type == 2 ? d.getDayOfMonth() : d.getDayOfWeek().getValue(),
                            "calories", sum(in, "totalcalories"), "coins", coins(uid, d, end)));
                }
            }
            Map<Long, List<Map<String, Object>>> byType = trails.stream().collect(Collectors.groupingBy(t -> num(t.get("trailtype")), TreeMap::new, Collectors.toList()));
            long calories = sum(trails, "totalcalories");
            List<Object> totals = new ArrayList<>();
            List<Object> run = new ArrayList<>();
            List<Object> cycling = new ArrayList<>();
            List<Object> fitness = new ArrayList<>();
            Map<String, Object> swim = null;
            for (Map.Entry<Long, List<Map<String, Object>>> e : byType.entrySet()) {
                long t = e.getKey();
                List<Map<String, Object>> list = e.getValue();
                totals.add(obj("type", t, "count", list.size(), "duration", sum(list, "runtime"), "calories", sum(list, "totalcalories"),
                        "distance", sum(list, "totaldistance"), "percent", calories > 0 ? Math.round(sum(list, "totalcalories") * 10000.0 / calories) / 100.0 : 0));
                Map<String, Object> longest = best(list, "runtime", 1);
                if (t % 1000 == 16) {
                    swim = obj("type", t, "best_stroke", swimBest(best(list, "totalstrokes", 1)), "best_swolf", swimBest(best(list, "avg_swolf", -1)),
                            "best_duration", swimBest(longest));
                } else if (t >= 9000 && (t % 1000 == 6 || t % 1000 == 7) || t == 8 || t == 17 || t == 21 || t == 28) {
                    cycling.add(obj("type", t, "best_distance", trailBest(best(list, "totaldistance", 1)), "best_duration", trailBest(longest)));
                } else if (list.stream().anyMatch(x -> dbl(x.get("totaldistance")) > 0)) {
                    Map<String, Object> item = obj("type", t, "best_distance", trailBest(best(list, "totaldistance", 1)),
                            "best_pace", trailBest(best(list, "pace", -1)), "best_duration", trailBest(longest));
                    for (int km : new int[] {5, 10, 21, 42}) {
                        List<Map<String, Object>> longer = list.stream().filter(x -> dbl(x.get("totaldistance")) >= km * 1000).collect(Collectors.toList());
                        Map<String, Object> fastest = trailBest(best(longer, "pace", -1));
                        fastest.put("count", longer.size());
                        item.put("km_" + km, fastest);
                    }
                    run.add(item);
                } else {
                    fitness.add(obj("type", t, "best_calories", fitBest(best(list, "totalcalories", 1)), "best_duration", fitBest(longest)));
                }
            }
            return obj("days", trails.stream().map(t -> s.dayBegin(num(t.get("starttime")))).distinct().count(), "times", trails.size(),
                    "calories", calories, "coins", coins(uid, from, to), "every", every, "type_total", totals,
                    "compare_distance", obj("this_data", sum(trails, "totaldistance"), "last_data", sum(before, "totaldistance")),
                    "compare_calories", obj("this_data", calories, "last_data", sum(before, "totalcalories")),
                    "type_best", obj("run", run, "swim", swim, "cycling", cycling, "fitness", fitness));
        });
        s.on("data/health/five", r -> {
            // the average of the health indexes held for the last five days
            int uid = r.target("userid");
            long today = s.dayBegin(s.now());
            List<Map<String, Object>> details = inRange(s.mine("indexes", uid), "time", today - 4 * 86400L, today + 86399).stream()
                    .map(x -> asMap(x.get("detail"))).collect(Collectors.toList());
            if (details.isEmpty()) {
                throw new Fail("404", "no health index held for the last five days");
            }
            Map<String, Object> avg = average(details);
            Map<String, Object> user = user(uid);
            avg.putAll(obj("Time", today, "Gender", user.get("gender"), "Age", user.get("age")));
            return obj("userid", uid, "detail", avg);
        });
        s.on("social/HealthFive/get", r -> {
            // the overview of the five days up to today, from the minute data
            int uid = r.self();
            long today = s.dayBegin(s.now());
            List<Map<String, Object>> days = new ArrayList<>();
            List<Double> hr = new ArrayList<>();
            List<Double> temp = new ArrayList<>();
            for (long day = today - 4 * 86400L; day <= today; day += 86400) {
                Map<String, Object> sum = sums(uid, day, day + 86399);
                if (num(sum.get("days")) > 0) {
                    sum.put("day", day);
                    days.add(sum);
                    for (Map<String, Object> m : s.minutes.get(uid).subMap(day, true, day + 86399, true).values()) {
                        if (dbl(m.get("h")) > 0) {
                            hr.add(dbl(m.get("h")));
                        }
                        if (dbl(m.get("t")) > 0) {
                            temp.add(dbl(m.get("t")));
                        }
                    }
                }
            }
            if (days.isEmpty()) {
                return slice(r, days);
            }
            java.time.format.DateTimeFormatter md = java.time.format.DateTimeFormatter.ofPattern("MM/dd");
            Map<String, Object> activity = obj("timeTitle", LocalDate.ofInstant(Instant.ofEpochSecond(today - 4 * 86400L), s.zone).format(md)
                    + "-" + LocalDate.ofInstant(Instant.ofEpochSecond(today), s.zone).format(md));
            for (String[] n : new String[][] {{"sleep", "sleep"}, {"step", "step"}, {"calories", "cal"}, {"distance", "dist"}}) {
                DoubleSummaryStatistics st = days.stream().mapToDouble(d -> dbl(d.get(n[0]))).summaryStatistics();
                activity.putAll(obj(n[1] + "total", Math.round(st.getSum()), n[1] + "average", Math.round(st.getAverage()), n[1] + "max", Math.round(st.getMax()),
                        n[1] + "BestTime", days.stream().max(Comparator.comparingDouble(d -> dbl(d.get(n[0])))).get().get("day")));
            }
            DoubleSummaryStatistics h = hr.stream().mapToDouble(x -> x).summaryStatistics();
            DoubleSummaryStatistics t = temp.stream().mapToDouble(x -> x).summaryStatistics();
            activity.putAll(obj("hraverage", Math.round(h.getAverage()), "hrmax", Math.round(hr.isEmpty() ? 0 : h.getMax()),
                    "hrmin", Math.round(hr.isEmpty() ? 0 : h.getMin()), "tempaverage", Math.round(t.getAverage() * 10) / 10.0,
                    "tempmax", temp.isEmpty() ? 0 : t.getMax(), "tempmin", temp.isEmpty() ? 0 : t.getMin()));
            return slice(r, List.of(obj("userid", uid, "time", s.now(), "activity", activity)));
        });
        s.on("health/index/detail", r -> {
            long day = s.dayBegin(r.l("time"));
            Map<String, Object> index = s.first("indexes", x -> num(x.get("userid")) == r.self() && s.dayBegin(num(x.get("time"))) == day);
            if (index == null) {
                throw new Fail("404", "no health index held for that day");
            }
            return copy(index);
        });
        s.on("health/index/pager", r -> {
            List<Map<String, Object>> list = inRange(s.mine("indexes", r.self()), "time", 0, r.l("time") > 0 ? r.l("time") : Long.MAX_VALUE);
            List<Map<String, Object>> desc = new ArrayList<>(copies(list));
            java.util.Collections.reverse(desc);
            return page(r, desc, "indexs");
        });
        s.on("health/challenge/chart", r -> {
            List<Object> chart = new ArrayList<>();
            for (Map<String, Object> x : inRange(s.mine("indexes", r.self()), "time", r.l("starttime"), r.l("endtime"))) {
                chart.add(obj("time", x.get("time"), "level", x.get("level"), "index", x.get("index")));
            }
            return obj("chart", chart);
        });
        s.on("health/challenge/get", r -> {
            List<Map<String, Object>> list = inRange(s.mine("indexes", r.self()), "time", 0, 0);
            Map<String, Object> last = list.isEmpty() ? obj() : list.get(list.size() - 1);
            // per level (0 entry .. 3 expert): its days, its latest index, the average of its days and when it was last reached
            List<Object> perLevel = new ArrayList<>();
            for (int level = 0; level < 4; level++) {
                long l = level;
                List<Map<String, Object>> at = list.stream().filter(x -> Math.max(0, Math.min(3, num(x.get("level")))) == l).collect(Collectors.toList());
                Map<String, Object> latest = at.isEmpty() ? obj() : at.get(at.size() - 1);
                perLevel.add(obj("level", level, "days", at.size(), "index", latest.get("index"), "lasttime", latest.get("time"),
                        "history", at.stream().mapToDouble(x -> dbl(x.get("index"))).average().orElse(0)));
            }
            return obj("level", asMap(user(r.uid).get("health")).get("clevel"), "days", list.stream().filter(x -> num(x.get("level")) >= r.l("level")).count(),
                    "index", last.get("index"), "lasttime", last.get("time"), "entry", perLevel.get(0), "basic", perLevel.get(1), "active", perLevel.get(2),
                    "expert", perLevel.get(3), "history", copies(list));
        });
        s.on("health/research/set", r -> s.add("research", r.self(), obj("score", r.l("score"), "lastupdate", s.now())));
        for (String path : new String[] {"health/research/get", "health/acmeway"}) {
            s.on(path, r -> {
                List<Map<String, Object>> scores = s.mine("research", r.target("userid"));
                // no evaluation taken yet: a negative score, which the app shows as "no result" with its start button
                return scores.isEmpty() ? obj("score", -1) : copy(scores.get(scores.size() - 1));
            });
        }
    }

    /** The field-by-field average of records (numbers rounded, nested records averaged alike). */
    static Map<String, Object> average(List<Map<String, Object>> records) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map<String, Object> x : records) {
            for (String key : x.keySet()) {
                if (!out.containsKey(key)) {
                    List<Object> values = records.stream().map(y -> y.get(key)).filter(v -> v != null).collect(Collectors.toList());
                    out.put(key, values.get(0) instanceof Map ? average(values.stream().map(v -> asMap(v)).collect(Collectors.toList()))
                            : (Object) Math.round(values.stream().mapToDouble(v -> dbl(v)).average().orElse(0)));
                }
            }
        }
        return out;
    }

    // ---- trails, GPS sets, weight ----

    void trailsAndWeight() {
        s.on("data/gps/set", r -> {
            Map<String, Object> set = s.add("gps", r.self(), obj("starttime", r.l("starttime"), "endtime", r.l("endtime"), "gps", r.list("gps")));
            return obj("id", set.get("id"), "starttime", set.get("starttime"), "endtime", set.get("endtime"));
        });
        s.on("data/addtrail", r -> {
            List<Object> ids = new ArrayList<>();
            for (Object o : r.list("trails")) {
                ids.add(s.upsert("trails", r.self(), "starttime", asMap(o)).get("id"));
            }
            return obj("ids", ids);
        });
        s.on("data/trail", r -> {
            List<Map<String, Object>> list = copies(inRange(s.mine("trails", r.target("userid")), "starttime", r.l("starttime"), r.l("endtime")));
            java.util.Collections.reverse(list);
            for (Map<String, Object> t : list) {
                Map<String, Object> set = s.byId("gps", num(t.get("gpsid")));
                t.put("points", set == null ? 0 : asList(set.get("gps")).size());
            }
            return page(r, list, "trail");
        });
        s.on("data/gps/get", r -> {
            int uid = r.target("userid");
            Map<String, Object> set = s.first("gps", g -> num(g.get("userid")) == uid
                    && (r.l("id") > 0 ? num(g.get("id")) == r.l("id") : num(g.get("starttime")) == r.l("starttime")));
            if (set == null) {
                throw new Fail("404", "no such GPS set");
            }
            List<Object> points = asList(set.get("gps"));
            return obj("id", set.get("id"), "avghr", Math.round(points.stream().mapToDouble(p -> dbl(asMap(p).get("hr"))).filter(h -> h > 0).average().orElse(0)),
                    "totalstep", points.stream().mapToLong(p -> num(asMap(p).get("st"))).sum(),
                    "activeminutes", (num(set.get("endtime")) - num(set.get("starttime"))) / 60, "gps", copy(points));
        });
        s.on("gomore/workout/single", r -> {
            List<Map<String, Object>> list = copies(s.where("workouts", w -> num(w.get("user_workout_id")) == r.l("workoutid")));
            return obj("totalcount", list.size(), "workouts", list);
        });
        s.on("user/position", r -> {
            merge(user(r.self()), obj("lat", r.d("lat"), "lng", r.d("lng"), "positiontime", s.now()));
            return obj();
        });
        s.on("data/addweight", r -> s.upsert("weights", r.self(), "time", r.m("data")));
        s.on("data/getweight", r -> obj("weight", copies(inRange(s.mine("weights", r.target("userid")), "time", r.l("starttime"), r.l("endtime")))));
        s.on("data/pagerweight", r -> {
            List<Map<String, Object>> list = copies(inRange(s.mine("weights", r.target("userid")), "time", 0, 0));
            if (!"asc".equalsIgnoreCase(r.s("order"))) {
                java.util.Collections.reverse(list);
            }
            return page(r, list, "weight");
        });
    }

    // ---- medicine and SOS contacts ----

    void medicine() {
        s.on("pill/editpill", r -> {
            Map<String, Object> old = s.byId("pills", r.l("id"));
            boolean refill = old == null || dbl(old.get("totalnumber")) != r.d("totalnumber");
            Map<String, Object> pill = s.upsert("pills", r.self(), "id", r.p);
            if (refill) {
                pill.put("remainder", pill.get("totalnumber"));
            }
            return obj("id", pill.get("id"), "time", pill.get("time"), "async_time", s.now());
        });
        s.on("pill/allpill", r -> obj("pills", copies(s.mine("pills", r.self()))));
        s.on("pill/detailpill", r -> {
            Map<String, Object> pill = s.first("pills", p -> num(p.get("userid")) == r.self() && num(p.get("id")) == r.l("id"));
            if (pill == null) {
                throw new Fail("404", "no such pill");
            }
            Map<String, Object> out = cast(copy(pill));
            Map<String, Object> pharmacy = s.byId("pharmacys", num(pill.get("phid")));
            out.put("pharmacy", pharmacy == null ? "" : pharmacy.get("name"));
            out.put("pharinacis", pharmacy == null ? "" : asList(pharmacy.get("pharinacis")).stream().map(ClingServer::asMap)
                    .filter(p -> num(p.get("id")) == num(pill.get("phsid"))).map(p -> String.valueOf(p.get("name"))).findFirst().orElse(""));
            Map<String, Object> doctor = s.byId("doctors", num(pill.get("doctorid")));
            out.put("doctor", doctor == null ? "" : doctor.get("name"));
            out.put("remaincount", pill.get("remainder"));
            return obj("pill", out);
        });
        s.on("pill/editreminder", r -> {
            Map<String, Object> reminder = s.upsert("reminders", r.self(), "id", r.p);
            reminder.putIfAbsent("createtime", s.now());
            return obj("id", reminder.get("id"), "localid", reminder.get("localid"), "async_time", s.now());
        });
        s.on("pill/allreminder", r -> obj("reminders", copies(s.mine("reminders", r.self()))));
        s.on("pill/deletereminder", r -> {
            remove("reminders", r.self(), r.l("id"));
            return obj("id", r.l("id"), "time", r.l("time"));
        });
        s.on("pill/today", r -> obj("datas", doses(r.self(), s.dayBegin(s.now()))));
        s.on("pill/history", r -> {
            int uid = r.target("userid"); // mine, or a friend's shared with me
            List<Map<String, Object>> reminders = s.mine("reminders", uid);
            long first = reminders.stream().mapToLong(x -> s.dayBegin(num(x.get("createtime")))).min().orElse(s.now());
            List<Object> days = new ArrayList<>();
            for (long day = s.dayBegin(s.now()); day >= first; day -= 86400) {
                List<Map<String, Object>> doses = doses(uid, day);
                if (!doses.isEmpty()) {
                    days.add(obj("date", day, "history", doses));
                }
            }
            return page(r, days, "datas");
        });
        s.on("pill/confirm", r -> {
            for (Object o : r.list("confirms")) {
                long id = num(asMap(o).get("id")), time = num(asMap(o).get("time"));
                if (confirmed(r.self(), id, time)) {
                    continue;
                }
                s.add("confirms", r.uid, obj("reminderid", id, "time", time, "confirmtime", s.now()));
                Map<String, Object> reminder = s.byId("reminders", id);
                for (Map<String, Object> pill : reminder == null ? new ArrayList<Map<String, Object>>() : pills(r.uid, reminder.get("pillids"))) {
                    pill.put("remainder", Math.max(0, dbl(pill.get("remainder")) - dbl(pill.get("times"))));
                }
            }
            return obj();
        });
        s.on("pill/editpharmacy", r -> {
            Map<String, Object> rec = new LinkedHashMap<>(r.p);
            List<Object> people = new ArrayList<>();
            for (Object o : r.list("pharinacis")) {
                Map<String, Object> p = new LinkedHashMap<>(asMap(o));
                if (num(p.get("id")) <= 0) {
                    p.put("id", s.newId());
                }
                people.add(p);
            }
            rec.put("pharinacis", people);
            Map<String, Object> pharmacy = s.upsert("pharmacys", r.self(), "id", rec);
            pharmacy.put("pharinacis", people);
            return copy(pharmacy);
        });
        s.on("pill/allpharmacy", r -> obj("pharmacys", copies(s.mine("pharmacys", r.self()))));
        s.on("pill/deletepharmacy", r -> remove("pharmacys", r.self(), r.l("id")));
        s.on("pill/deletepharinacis", r -> {
            for (Map<String, Object> pharmacy : s.mine("pharmacys", r.self())) {
                asList(pharmacy.get("pharinacis")).removeIf(p -> num(asMap(p).get("id")) == r.l("id"));
            }
            return obj();
        });
        s.on("pill/editdoctor", r -> copy(s.upsert("doctors", r.self(), "id", r.p)));
        s.on("pill/alldoctor", r -> obj("doctors", copies(s.mine("doctors", r.self()))));
        s.on("pill/deletedoctor", r -> remove("doctors", r.self(), r.l("id")));
        s.on("pill/editcontact", r -> copy(s.upsert("contacts", r.self(), "id", r.p)));
        s.on("pill/allcontact", r -> obj("contacts", copies(s.where("contacts", c -> num(c.get("userid")) == r.self() && num(c.get("isowner")) != 1))));
        s.on("pill/mycontact", r -> {
            Map<String, Object> me = s.first("contacts", c -> num(c.get("userid")) == r.self() && num(c.get("isowner")) == 1);
            return obj("my", me == null ? obj() : copy(me));
        });
        s.on("pill/deletecontact", r -> remove("contacts", r.self(), r.l("id")));
        s.on("sos/emergency/get", r -> obj("contact", copies(s.mine("sos", r.self()))));
        s.on("sos/emergency/set", r -> {
            for (Object c : r.list("contact")) {
                s.upsert("sos", r.self(), "id", asMap(c)).put("id", asMap(c).get("id")); // the app's slot id (1 to 4) stays the contact's id
            }
            return obj("contact", copies(s.mine("sos", r.uid)));
        });
        s.on("sos/emergency/remove", r -> remove("sos", r.self(), r.l("contactid")));
        s.on("sos/emergency/send", r -> obj("id", s.add("sosmessages", r.self(), obj("name", r.get("name"), "address", r.get("address"),
                "lat", r.get("lat"), "lng", r.get("lng"), "contact", r.list("contact"), "time", s.now())).get("id")));
    }

    Object remove(String table, int uid, long id) {
        if (!s.t(table).removeIf(x -> num(x.get("userid")) == uid && num(x.get("id")) == id)) {
            throw new Fail("404", "no such record: " + id);
        }
        return obj("id", id);
    }

    /** The user's pills named by a reminder's pillids ("3,7" or a list). */
    List<Map<String, Object>> pills(int uid, Object pillIds) {
        List<Long> ids = new ArrayList<>();
        for (Object o : pillIds instanceof List ? asList(pillIds) : List.of((Object[]) String.valueOf(pillIds).split(","))) {
            if (num(o) > 0) {
                ids.add(num(o));
            }
        }
        return s.where("pills", p -> num(p.get("userid")) == uid && ids.contains(num(p.get("id"))));
    }

    boolean confirmed(int uid, long reminderId, long time) {
        return s.first("confirms", c -> num(c.get("userid")) == uid && num(c.get("reminderid")) == reminderId && num(c.get("time")) == time) != null;
    }

    /** The doses due on a day: reminders whose weekday bits (bit 0 Monday) include it. */
    List<Map<String, Object>> doses(int uid, long day) {
        int bit = LocalDate.ofInstant(Instant.ofEpochSecond(day), s.zone).getDayOfWeek().getValue() - 1;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> x : s.mine("reminders", uid)) {
            if ((num(x.get("weekday")) & (1L << bit)) == 0 || s.dayBegin(num(x.get("createtime"))) > day) {
                continue;
            }
            long time = day + num(x.get("hour")) * 3600 + num(x.get("minute")) * 60;
            out.add(obj("id", x.get("id"), "localid", x.get("localid"), "time", time, "isconfirm", confirmed(uid, num(x.get("id")), time) ? 1 : 0,
                    "pills", copies(pills(uid, x.get("pillids")))));
        }
        out.sort(Comparator.comparingLong(x -> num(x.get("time"))));
        return out;
    }

    // ---- social: posts, comments, likes, favourites, blog ----

    List<Map<String, Object>> posts(int uid) {
        return s.where("articles", a -> num(a.get("userid")) == uid && isPost(a));
    }

    static boolean isPost(Map<String, Object> a) {
        return num(a.get("blogid")) <= 0 && num(a.get("replytoid")) <= 0;
    }

    List<Map<String, Object>> comments(long articleId) {
        return s.where("articles", a -> num(a.get("blogid")) <= 0 && num(a.get("replytoid")) == articleId);
    }

    List<Map<String, Object>> newestFirst(List<Map<String, Object>> list) {
        List<Map<String, Object>> out = new ArrayList<>(list);
        out.sort(Comparator.comparingLong((Map<String, Object> a) -> num(a.get("time"))).thenComparingLong(a -> num(a.get("id"))).reversed());
        return out;
    }

    /** A post or comment as the feed shows it: author, counts and the viewer's like and favourite. */
    Map<String, Object> article(int viewer, Map<String, Object> a) {
        Map<String, Object> v = cast(copy(a));
        long id = num(a.get("id"));
        int author = (int) num(a.get("userid"));
        Map<String, Object> user = user(author);
        for (String key : new String[] {"nickname", "avatar", "gender", "city", "province", "points"}) {
            v.put(key, user.get(key));
        }
        v.put("level", user.get("level2"));
        if (a.get("moreimgurl") != null && !String.valueOf(a.get("moreimgurl")).isEmpty()) {
            v.put("imgurls", List.of(String.valueOf(a.get("moreimgurl")).split(",")));
        }
        v.put("aid", num(a.get("replytoid")) > 0 ? a.get("replytoid") : id);
        v.put("isown", author == viewer ? 1 : 0);
        List<Map<String, Object>> likes = s.where("praises", p -> num(p.get("aid")) == id);
        v.put("praise_count", likes.size());
        v.put("praise", likes.stream().anyMatch(p -> num(p.get("userid")) == viewer) ? 1 : 0);
        v.put("praises", likes.stream().map(p -> briefUser((int) num(p.get("userid")))).collect(Collectors.toList()));
        List<Map<String, Object>> collected = s.where("collections", c -> num(c.get("aid")) == id);
        v.put("collection_count", collected.size());
        v.put("collection", collected.stream().anyMatch(c -> num(c.get("userid")) == viewer) ? 1 : 0);
        List<Map<String, Object>> replies = comments(id);
        v.put("comment_count", replies.size());
        v.put("share_count", 0);
        Map<String, Object> mission = s.byId("missions", num(a.get("missionid")));
        if (mission != null) {
            v.put("mission_title", mission.get("title"));
        }
        Map<String, Object> group = s.byId("groups", num(a.get("groupid")));
        if (group != null) {
            v.put("group_title", group.get("title"));
        }
        return v;
    }

    Map<String, Object> briefUser(int uid) {
        Map<String, Object> u = user(uid);
        return obj("userid", uid, "nickname", u.get("nickname"), "avatar", u.get("avatar"));
    }

    Map<String, Object> feed(Req r, List<Map<String, Object>> posts, String key) {
        int viewer = r.self();
        return page(r, newestFirst(posts).stream().map(a -> article(viewer, a)).collect(Collectors.toList()), key);
    }

    Object submit(Req r) {
        Map<String, Object> rec = new LinkedHashMap<>(r.p);
        rec.remove("userid");
        Object today = rec.remove("todayTotal");
        if (today != null) {
            rec.put("statistic", today);
        }
        rec.put("time", r.l("time") > 0 ? r.l("time") : s.now());
        if (r.l("blogid") > 0 && s.byId("blogs", r.l("blogid")) == null) {
            throw new Fail("404", "no such article");
        }
        if (r.l("blogid") <= 0 && r.l("replytoid") > 0 && s.byId("articles", r.l("replytoid")) == null) {
            throw new Fail("404", "no such article");
        }
        Map<String, Object> a = s.add("articles", r.self(), rec);
        return obj("id", a.get("id"), "time", a.get("time"));
    }

    /** Likes and comments others left on the caller's posts, less those the caller deleted. */
    List<Map<String, Object>> messages(int uid, String kind) {
        Set<Long> mine = posts(uid).stream().map(a -> num(a.get("id"))).collect(Collectors.toSet());
        long cleared = s.where("msgdeleted", d -> num(d.get("userid")) == uid && kind.equals(d.get("kind")) && num(d.get("msgid")) == 0)
                .stream().mapToLong(d -> num(d.get("time"))).max().orElse(0);
        Set<Long> deleted = s.where("msgdeleted", d -> num(d.get("userid")) == uid && kind.equals(d.get("kind")))
                .stream().map(d -> num(d.get("msgid"))).collect(Collectors.toSet());
        List<Map<String, Object>> source = "praise".equals(kind) ? s.t("praises") : s.where("articles", a -> num(a.get("blogid")) <= 0);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : newestFirst(source)) {
            long aid = num(m.get("praise".equals(kind) ? "aid" : "replytoid"));
            if (mine.contains(aid) && num(m.get("userid")) != uid && num(m.get("time")) > cleared && !deleted.contains(num(m.get("id")))) {
                Map<String, Object> item = briefUser((int) num(m.get("userid")));
                item.putAll(obj("msgid", m.get("id"), "id", m.get("id"), "aid", aid, "time", m.get("time"), "comment", m.get("content"),
                        "content", s.byId("articles", aid).get("content"), "article", article(uid, s.byId("articles", aid))));
                out.add(item);
            }
        }
        return out;
    }

    void social() {
        s.on("social/content/submit", this::submit);
        s.on("social/submit", this::submit);
        s.on("social/content/all", r -> feed(r, s.where("articles", a -> isPost(a) && (r.i("type") <= 0 || num(a.get("type")) == r.i("type"))), "contents"));
        s.on("social/friend/content/list", r -> feed(r, s.where("articles", a -> isPost(a)
                && (num(a.get("userid")) == r.self() || follows(r.uid, (int) num(a.get("userid"))))), "contents"));
        s.on("social/content/list", r -> {
            Map<String, Object> out = feed(r, posts(r.target("frienduserid")), "contents");
            out.put("author", card(r.uid, r.target("frienduserid")));
            return out;
        });
        s.on("social/content/get", r -> {
            Map<String, Object> a = s.byId("articles", r.l("aid"));
            if (a == null) {
                throw new Fail("404", "no such article");
            }
            Map<String, Object> view = article(r.self(), a);
            List<Map<String, Object>> replies = comments(r.l("aid"));
            return obj("article", view, "praises", view.get("praises"), "totalcount", replies.size(),
                    "comments", slice(r, replies.stream().map(c -> article(r.uid, c)).collect(Collectors.toList())));
        });
        s.on("social/content/praise", r -> {
            if (s.byId("articles", r.l("aid")) == null) {
                throw new Fail("404", "no such article");
            }
            boolean undo = s.t("praises").removeIf(p -> num(p.get("userid")) == r.self() && num(p.get("aid")) == r.l("aid"));
            if (!undo) {
                s.add("praises", r.uid, obj("aid", r.l("aid"), "time", s.now()));
            }
            return obj("id", r.l("aid"), "praise", undo ? 0 : 1, "praise_count", s.where("praises", p -> num(p.get("aid")) == r.l("aid")).size());
        });
        s.on("social/content/collection", r -> {
            if (s.byId("articles", r.l("aid")) == null) {
                throw new Fail("404", "no such article");
            }
            boolean undo = s.t("collections").removeIf(p -> num(p.get("userid")) == r.self() && num(p.get("aid")) == r.l("aid"));
            if (!undo) {
                s.add("collections", r.uid, obj("aid", r.l("aid"), "time", s.now()));
            }
            return obj("id", r.l("aid"), "collection", undo ? 0 : 1);
        });
        s.on("social/content/delete", r -> {
            List<Long> ids = new ArrayList<>();
            ids.add(r.l("aid"));
            r.list("aids").forEach(o -> ids.add(num(o)));
            for (long id : ids) {
                Map<String, Object> a = s.byId("articles", id);
                if (a != null && num(a.get("userid")) == r.self()) {
                    s.t("articles").removeIf(x -> num(x.get("id")) == id || (num(x.get("blogid")) <= 0 && num(x.get("replytoid")) == id));
                    s.t("praises").removeIf(x -> num(x.get("aid")) == id);
                    s.t("collections").removeIf(x -> num(x.get("aid")) == id);
                }
            }
            return obj("aids", ids);
        });
        s.on("social/content/collection/list", r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> c : newestFirst(s.mine("collections", r.self()))) {
                Map<String, Object> a = s.byId("articles", num(c.get("aid")));
                if (a != null) {
                    list.add(article(r.uid, a));
                }
            }
            return page(r, list, "contents");
        });
        s.on("social/praise/message", r -> page(r, messages(r.self(), "praise"), "contents"));
        s.on("social/comment/message", r -> page(r, messages(r.self(), "comment"), "contents"));
        s.on("social/delete/praise/message", r -> deleteMessages(r, "praise"));
        s.on("social/delete/comment/message", r -> deleteMessages(r, "comment"));
        s.on("social/statistic/list", r -> {
            int uid = r.target("frienduserid");
            long today = s.dayBegin(s.now());
            Map<String, Object> day = s.first("days", d -> num(d.get("userid")) == uid && num(d.get("beginTime")) == today);
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> a : newestFirst(posts(uid))) {
                if (a.get("statistic") != null) {
                    list.add(obj("id", a.get("id"), "content", a.get("content"), "time", a.get("time"), "statistic", copy(a.get("statistic"))));
                }
            }
            Map<String, Object> out = page(r, list, "contents");
            out.put("todaytotal", day == null ? obj() : copy(day));
            return out;
        });
        s.on("blog/article/list", r -> page(r, newestFirst(s.t("blogs")).stream().map(b -> (Map<String, Object>) cast(copy(b))).collect(Collectors.toList()), "contents"));
        s.on("blog/article/detail", r -> {
            Map<String, Object> blog = s.byId("blogs", r.l("blogid"));
            if (blog == null) {
                throw new Fail("404", "no such article");
            }
            List<Map<String, Object>> replies = s.where("articles", a -> num(a.get("blogid")) == r.l("blogid"));
            // The article itself sits under "content", as the app's ArticleDetail reads it.
            return obj("author", copy(asMap(blog.get("author"))), "content", obj("id", blog.get("id"), "title", blog.get("title"), "content", blog.get("content"),
                    "cover", blog.get("cover"), "time", blog.get("time"), "comment_count", replies.size()), "praises", new ArrayList<>(),
                    "totalcount", replies.size(), "comments", slice(r, replies.stream().map(c -> article(r.self(), c)).collect(Collectors.toList())));
        });
        s.on("act/super/get", r -> copies(s.where("supers", x -> same(x.get("type"), r.s("type")) && same(x.get("supertype"), r.s("super_type")))).stream()
                .limit(r.i("size") > 0 ? r.i("size") : Long.MAX_VALUE).collect(Collectors.toList()));
        s.on("act/super/detail", r -> {
            Map<String, Object> x = s.byId("supers", r.l("id"));
            if (x == null) {
                throw new Fail("404", "no such event");
            }
            // The event under "super", its posts under "contents", as the app's SportsAwardsData reads them.
            Map<String, Object> out = feed(r, s.where("articles", a -> isPost(a) && num(a.get("superid")) == r.l("id")), "contents");
            out.put("super", copy(x));
            return out;
        });
    }

    Object deleteMessages(Req r, String kind) {
        boolean all = "all".equals(r.s("command"));
        s.add("msgdeleted", r.self(), obj("kind", kind, "msgid", all ? 0 : r.l("msgid"), "time", s.now()));
        return obj();
    }

    // ---- people: follows, friends, messages, nearby ----

    List<Map<String, Object>> cards(int viewer, List<Integer> uids, String search) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int uid : uids) {
            Map<String, Object> c = card(viewer, uid);
            if (search == null || search.isEmpty() || String.valueOf(c.get("nickname")).toLowerCase().contains(search.toLowerCase())) {
                out.add(c);
            }
        }
        return out;
    }

    List<Integer> followed(int uid) {
        return s.where("follows", f -> num(f.get("userid")) == uid).stream().map(f -> (int) num(f.get("follow_userid"))).collect(Collectors.toList());
    }

    List<Integer> fans(int uid) {
        return s.where("follows", f -> num(f.get("follow_userid")) == uid).stream().map(f -> (int) num(f.get("userid"))).collect(Collectors.toList());
    }

    List<Integer> others(int uid) {
        return s.t("users").stream().map(u -> (int) num(u.get("userid"))).filter(id -> id != uid).collect(Collectors.toList());
    }

    Map<String, Object> friendship(int uid, int friend) {
        return s.first("friends", f -> num(f.get("userid")) == uid && num(f.get("friendid")) == friend);
    }

    Object answerRequest(int uid, Map<String, Object> req, boolean accept) {
        if (req == null || num(req.get("friendid")) != uid || num(req.get("request_status")) != 0) {
            throw new Fail("6032", "no such friend request");
        }
        req.put("request_status", accept ? 1 : 2);
        int from = (int) num(req.get("userid"));
        if (accept && friendship(uid, from) == null) {
            s.add("friends", uid, obj("friendid", from, "open_health", 1, "open_pill", 0, "time", s.now()));
            s.add("friends", from, obj("friendid", uid, "open_health", 1, "open_pill", 0, "remark", req.get("remark"), "time", s.now()));
        }
        return obj("id", req.get("id"), "request_status", req.get("request_status"));
    }

    /** The friend requests waiting for uid's answer, newest first: the asker's card with the request's id (also as friendrequestid). */
    List<Map<String, Object>> requests(int uid) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> q : newestFirst(s.where("friendreqs", q -> num(q.get("friendid")) == uid && num(q.get("request_status")) == 0))) {
            Map<String, Object> c = card(uid, (int) num(q.get("userid")));
            c.putAll(obj("id", q.get("id"), "friendrequestid", q.get("id"), "remark", q.get("remark"), "verify", q.get("verify"),
                    "request_time", q.get("request_time"), "request_status", q.get("request_status")));
            list.add(c);
        }
        return list;
    }

    /** Period start for day/week/month/year ("0".."3" also accepted), weeks from Monday. */
    long periodStart(String period) {
        LocalDate today = LocalDate.now(s.zone);
        LocalDate from;
        switch (String.valueOf(period)) {
            case "week": case "1":
                from = today.minusDays(today.getDayOfWeek().getValue() - 1);
                break;
            case "month": case "2":
                from = today.withDayOfMonth(1);
                break;
            case "year": case "3":
                from = today.withDayOfYear(1);
                break;
            default:
                from = today;
        }
        return from.atStartOfDay(s.zone).toEpochSecond();
    }

    void people() {
        s.on("follow/add", r -> {
            int target = r.i("follow_userid");
            user(target);
            if (target != r.self() && !follows(r.uid, target)) {
                s.add("follows", r.uid, obj("follow_userid", target, "time", s.now()));
            }
            return obj("relationship", relationship(r.uid, target));
        });
        s.on("follow/cancel", r -> {
            s.t("follows").removeIf(f -> num(f.get("userid")) == r.self() && num(f.get("follow_userid")) == r.l("follow_userid"));
            return obj("relationship", relationship(r.uid, r.i("follow_userid")));
        });
        s.on("follow/list", r -> page(r, cards(r.self(), followed(r.target("userid")), r.s("search")), "follows"));
        s.on("follow/fans", r -> page(r, cards(r.self(), fans(r.target("userid")), r.s("search")), "fans"));
        s.on("follow/both", r -> {
            List<Map<String, Object>> both = cards(r.self(), followed(r.uid).stream().filter(id -> follows(id, r.uid)).collect(Collectors.toList()), r.s("search"));
            Map<String, Object> mission = s.byId("missions", r.l("missionid"));
            Map<String, Object> group = s.byId("groups", r.l("groupid"));
            for (Map<String, Object> c : both) {
                c.put("ismission", mission != null && asList(mission.get("members")).stream().anyMatch(m -> num(m) == num(c.get("userid"))) ? 1 : 0);
                c.put("isgroup", group != null && asList(group.get("members")).stream().anyMatch(m -> num(m) == num(c.get("userid"))) ? 1 : 0);
            }
            Map<String, Object> out = page(r, both, "follows");
            out.put("ismission", mission == null ? 0 : 1);
            return out;
        });
        s.on("follow/rank", r -> {
            boolean sleep = "sleep".equals(r.s("datatype"));
            String period = r.s("ordertype") == null ? "day" : r.s("ordertype");
            String key = period + (sleep ? "sleep" : "total");
            List<Integer> uids = new ArrayList<>(followed(r.self()));
            uids.add(0, r.uid);
            List<Map<String, Object>> ranks = new ArrayList<>();
            for (int uid : uids) {
                // every period's totals: the app re-sorts the loaded rows by the period and metric chosen
                Map<String, Object> item = briefUser(uid);
                for (String p : new String[] {"day", "week", "month", "year"}) {
                    Map<String, Object> sum = sums(uid, periodStart(p), Long.MAX_VALUE);
                    item.put(p + "total", sum.get("step"));
                    item.put(p + "sleep", sum.get("sleep"));
                }
                ranks.add(item);
            }
            ranks.sort(Comparator.comparingLong(x -> -num(x.get(key))));
            Map<String, Object> self = ranks.stream().filter(x -> num(x.get("userid")) == r.uid).findFirst().orElse(obj());
            Map<String, Object> out = page(r, ranks, "ranks");
            out.put("self", self);
            out.put("my_rank", ranks.indexOf(self) + 1);
            return out;
        });
        s.on("follow/privacy", r -> {
            s.upsert("privacy", r.self(), "target_userid", obj("target_userid", r.i("target_userid"), "open", r.i("open")));
            return obj("open", r.i("open"));
        });
        s.on("member/info", r -> view(r.self(), r.target("target_userid")));
        s.on("member/remind", r -> {
            user(r.i("target_userid"));
            return s.add("reminds", r.self(), obj("target_userid", r.i("target_userid"), "push_msg", r.get("push_msg"), "push_type", r.get("push_type"), "time", s.now()));
        });
        s.on("user/search", r -> cards(r.self(), others(r.uid), r.s("keyword")).stream()
                .filter(c -> r.s("keyword") != null && !r.s("keyword").isEmpty()).collect(Collectors.toList()));
        s.on("friend/search", r -> {
            String param = r.s("param");
            Map<String, Object> u = s.first("users", x -> param != null && (param.equals(x.get("phone")) || param.equalsIgnoreCase(String.valueOf(x.get("email")))
                    || param.equals(String.valueOf(x.get("userid")))));
            if (u == null) {
                return obj("userid", 0);
            }
            Map<String, Object> c = card(r.self(), (int) num(u.get("userid")));
            c.put("status", friendship(r.uid, (int) num(u.get("userid"))) != null ? 1 : -1); // 1 friends, -1 not yet: the app offers to ask
            return c;
        });
        s.on("friend/add", r -> {
            int target = r.i("userid");
            user(target);
            if (target == r.self() || friendship(r.uid, target) != null) {
                throw new Fail("6031", "already friends");
            }
            s.t("friendreqs").removeIf(q -> num(q.get("userid")) == r.uid && num(q.get("friendid")) == target && num(q.get("request_status")) == 0);
            return obj("id", s.add("friendreqs", r.uid, obj("friendid", target, "remark", r.get("remark"), "verify", r.get("verify"),
                    "request_status", 0, "request_time", s.now())).get("id"));
        });
        s.on("friend/pass", r -> answerRequest(r.self(), s.first("friendreqs", q -> num(q.get("userid")) == r.i("userid")
                && num(q.get("friendid")) == r.uid && num(q.get("request_status")) == 0), r.i("operate") == 1));
        s.on("user/friend/pass", r -> answerRequest(r.self(), s.byId("friendreqs", r.l("id")), true));
        s.on("user/friend/deny", r -> answerRequest(r.self(), s.byId("friendreqs", r.l("id")), false));
        s.on("friend/del", r -> {
            s.t("friends").removeIf(f -> (num(f.get("userid")) == r.self() && num(f.get("friendid")) == r.l("userid"))
                    || (num(f.get("userid")) == r.l("userid") && num(f.get("friendid")) == r.uid));
            return obj();
        });
        s.on("friend/open", r -> {
            Map<String, Object> f = friendship(r.self(), r.i("userid"));
            if (f == null) {
                throw new Fail("404", "not a friend");
            }
            merge(f, obj("open_health", r.get("open_health"), "open_pill", r.get("open_pill")));
            return obj();
        });
        s.on("friend/request", r -> page(r, requests(r.self()), "data"));
        s.on("user/friend/needpass", r -> requests(r.self()));
        s.on("friend/page", r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> f : s.mine("friends", r.self())) {
                int friend = (int) num(f.get("friendid"));
                Map<String, Object> theirs = friendship(friend, r.uid);
                Map<String, Object> c = card(r.uid, friend);
                c.putAll(obj("status", 1, "remark", f.get("remark"), "open_health", f.get("open_health"), "open_pill", f.get("open_pill"),
                        "health", theirs == null ? 0 : theirs.get("open_health"), "pill", theirs == null ? 0 : theirs.get("open_pill")));
                list.add(c);
            }
            return page(r, list, "data");
        });
        s.on("msg/send", r -> {
            user(r.i("recevierid"));
            Map<String, Object> m = new LinkedHashMap<>(r.p);
            m.put("senderid", r.self());
            m.put("time", r.l("time") > 0 ? r.l("time") : s.now());
            m.put("read", 0);
            Map<String, Object> stored = s.add("messages", r.uid, m);
            return obj("id", stored.get("id"), "time", stored.get("time"));
        });
        s.on("msg/dialog", r -> {
            int me = r.self(), friend = r.i("friendid");
            List<Map<String, Object>> dialog = newestFirst(s.where("messages", m -> (num(m.get("senderid")) == me && num(m.get("recevierid")) == friend)
                    || (num(m.get("senderid")) == friend && num(m.get("recevierid")) == me)));
            dialog.stream().filter(m -> num(m.get("recevierid")) == me).forEach(m -> m.put("read", 1));
            Map<String, Object> out = page(r, copies(dialog), "dialog");
            Map<String, Object> other = friend > 0 ? user(friend) : obj();
            out.putAll(obj("friendid", friend, "friend_nickname", other.get("nickname"), "friend_avatar", other.get("avatar")));
            return out;
        });
        s.on("user/friend/message/newcount", r -> {
            Map<Long, Long> unread = s.where("messages", m -> num(m.get("recevierid")) == r.self() && num(m.get("read")) == 0).stream()
                    .collect(Collectors.groupingBy(m -> num(m.get("senderid")), TreeMap::new, Collectors.counting()));
            List<Object> out = new ArrayList<>();
            unread.forEach((from, count) -> {
                Map<String, Object> c = briefUser(from.intValue());
                c.put("msgcount", count);
                out.add(c);
            });
            return out;
        });
        s.on("user/plusyou", r -> page(r, plus(r.self(), r.s("type")), "users"));
        s.on("user/plus", r -> {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String type : new String[] {"feature", "popular", "active", "city"}) {
                out.put(type, plus(r.self(), type).stream().limit(10)
                        .map(c -> obj("userid", c.get("userid"), "nickname", c.get("nickname"), "avatar", c.get("avatar"), "param", c.get("param")))
                        .collect(Collectors.toList()));
            }
            return out;
        });
        s.on("user/location", r -> {
            double lat = r.d("lat"), lng = r.d("lng");
            merge(user(r.self()), obj("lat", lat, "lng", lng, "positiontime", s.now()));
            List<Map<String, Object>> near = new ArrayList<>();
            for (int uid : others(r.uid)) {
                Map<String, Object> u = user(uid);
                if (u.get("lat") != null) {
                    Map<String, Object> c = card(r.uid, uid);
                    c.put("distance", Math.round(metres(lat, lng, dbl(u.get("lat")), dbl(u.get("lng")))));
                    near.add(c);
                }
            }
            near.sort(Comparator.comparingLong(c -> num(c.get("distance"))));
            return near;
        });
        s.on("user/featureme", r -> {
            user(r.i("userid"));
            if (r.i("userid") == r.self()) {
                throw new Fail("400", "cannot feature oneself");
            }
            return s.add("features", r.uid, obj("target", r.i("userid"), "time", s.now()));
        });
        s.on("user/featureme/get", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> f : newestFirst(s.where("features", f -> num(f.get("target")) == r.self()))) {
                Map<String, Object> c = card(r.uid, (int) num(f.get("userid")));
                c.put("time", f.get("time"));
                out.add(c);
            }
            return out;
        });
    }

    /** Other users ranked for the plus-you lists; param is what they are ranked by. */
    List<Map<String, Object>> plus(int viewer, String type) {
        long today = s.dayBegin(s.now());
        Map<String, Object> me = user(viewer);
        List<Map<String, Object>> out = new ArrayList<>();
        List<Integer> uids = others(viewer);
        if ("feature".equals(type)) {
            uids.add(viewer); // everyone is shown, the most featured first, so the app's feature row (which it asks for until filled) has faces
        }
        for (int uid : uids) {
            Map<String, Object> c = card(viewer, uid);
            long param;
            switch (String.valueOf(type)) {
                case "feature":
                    param = s.where("features", f -> num(f.get("target")) == uid).size();
                    break;
                case "active":
                    param = total(uid, "step", today, Long.MAX_VALUE);
                    break;
                case "city":
                    param = same(c.get("city"), String.valueOf(me.get("city"))) && me.get("city") != null ? 1 : 0;
                    break;
                case "age":
                    param = Math.abs(num(c.get("age")) - num(me.get("age"))) <= 5 ? 1 : 0;
                    break;
                default:
                    param = fans(uid).size();
            }
            c.put("param", param);
            if (param > 0 || "popular".equals(type) || "feature".equals(type)) {
                out.add(c);
            }
        }
        out.sort(Comparator.comparingLong(c -> -num(c.get("param"))));
        return out;
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- clubs (groups) and check-in missions ----

    static List<Integer> ids(List<Object> list) {
        List<Integer> out = new ArrayList<>();
        for (Object o : list) {
            long id = o instanceof Map ? num(asMap(o).get("userid")) : num(o);
            if (id > 0) {
                out.add((int) id);
            }
        }
        return out;
    }

    static boolean isMember(Map<String, Object> club, int uid) {
        return asList(club.get("members")).stream().anyMatch(m -> num(m) == uid);
    }

    void addMembers(Map<String, Object> club, List<Integer> uids) {
        List<Object> members = asList(club.get("members"));
        for (int uid : uids) {
            user(uid);
            if (!isMember(club, uid)) {
                members.add(uid);
            }
        }
    }

    Map<String, Object> group(Req r) {
        Map<String, Object> g = s.byId("groups", r.l("groupid"));
        if (g == null) {
            throw new Fail("7004", "no such club");
        }
        return g;
    }

    Map<String, Object> owned(Map<String, Object> g, Req r) {
        if (num(g.get("userid")) != r.self()) {
            throw new Fail("403", "only the club's owner may do this");
        }
        return g;
    }

    /** A club with its member counts and today's totals, sync list and ranks. */
    Map<String, Object> groupView(int viewer, Map<String, Object> g) {
        Map<String, Object> v = cast(copy(g));
        List<Integer> members = ids(asList(g.get("members")));
        v.put("members", members.stream().map(this::briefUser).collect(Collectors.toList()));
        long today = s.dayBegin(s.now());
        int[] ages = new int[5];
        long step = 0, sleep = 0, cal = 0;
        for (int uid : members) {
            long age = num(user(uid).get("age"));
            ages[age < 20 ? 0 : age < 30 ? 1 : age < 40 ? 2 : age < 50 ? 3 : 4]++;
            Map<String, Object> day = sums(uid, today, today + 86399);
            step += num(day.get("step"));
            sleep += num(day.get("sleep"));
            cal += num(day.get("calories"));
        }
        List<Map<String, Object>> synced = syncList(members);
        v.putAll(obj("groupid", g.get("id"), "joincount", members.size(),
                "boycount", members.stream().filter(id -> num(user(id).get("gender")) == 0).count(),
                "girlcount", members.stream().filter(id -> num(user(id).get("gender")) == 1).count(),
                "age20", ages[0], "age20_30", ages[1], "age30_40", ages[2], "age40_50", ages[3], "age50", ages[4],
                "step", step, "sleep", sleep, "cal", cal, "ismember", members.contains(viewer) ? 1 : 0, "sync", obj("totalcount", members.size(), "data", synced)));
        // the owner (admin: the viewer is the owner) and the member who synced last, as the club screens read them
        Map<String, Object> owner = briefUser((int) num(g.get("userid")));
        Map<String, Object> last = synced.stream().filter(x -> num(x.get("synctime")) > 0).findFirst().orElse(obj());
        v.putAll(obj("createrid", owner.get("userid"), "creatername", owner.get("nickname"), "createravatar", owner.get("avatar"),
                "admin", num(g.get("userid")) == viewer ? 1 : 0, "lastuserid", last.get("userid"), "lastusername", last.get("nickname"),
                "lastuseravatar", last.get("avatar"), "lastsynctime", last.get("synctime")));
        // per period, the members by their daily average in the screen's four ranges (line1..line4); line0 counts those without data
        String[] periodNames = {"day", "week", "month", "year"};
        Map<String, List<Map<String, Object>>> memberSums = new LinkedHashMap<>(); // each member's sums of each period, read by all three charts
        for (String period : periodNames) {
            memberSums.put(period, members.stream().map(uid -> sums(uid, periodStart(period), Long.MAX_VALUE)).collect(Collectors.toList()));
        }
        for (String[] chart : new String[][] {{"step_chart", "step", "5000", "10000", "17000"}, {"sleep_chart", "sleep", "14400", "21600", "28800"},
                {"cal_chart", "calories", "1200", "1800", "2300"}}) {
            Map<String, Object> periods = new LinkedHashMap<>();
            for (String period : periodNames) {
                long[] lines = new long[5];
                for (Map<String, Object> sum : memberSums.get(period)) {
                    double daily = dbl(sum.get(chart[1])) / Math.max(1, num(sum.get("days")));
                    lines[num(sum.get("days")) == 0 ? 0 : daily < Long.parseLong(chart[2]) ? 1 : daily < Long.parseLong(chart[3]) ? 2
                            : daily < Long.parseLong(chart[4]) ? 3 : 4]++;
                }
                periods.put(period, obj("line0", lines[0], "line1", lines[1], "line2", lines[2], "line3", lines[3], "line4", lines[4]));
            }
            v.put(chart[0], periods);
        }
        return v;
    }

    List<Map<String, Object>> syncList(List<Integer> members) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int uid : members) {
            Map<String, Object> item = briefUser(uid);
            item.put("synctime", total(uid, "last", 0, Long.MAX_VALUE));
            Map<String, Object> band = s.first("devices", d -> num(d.get("userid")) == uid && "cling".equals(d.get("type")));
            item.put("device", band == null ? "" : band.get("cling_id"));
            out.add(item);
        }
        out.sort(Comparator.comparingLong(x -> -num(x.get("synctime"))));
        return out;
    }

    Map<String, Object> missionView(int viewer, Map<String, Object> m) {
        Map<String, Object> v = cast(copy(m));
        long id = num(m.get("id"));
        long today = s.dayBegin(s.now());
        List<Map<String, Object>> checks = s.where("checks", c -> num(c.get("missionid")) == id);
        v.remove("members");
        v.putAll(obj("missionid", id, "join_count", asList(m.get("members")).size(), "isjoin", isMember(m, viewer) ? 1 : 0,
                "today_count", checks.stream().filter(c -> num(c.get("time")) >= today).count(),
                "ischeck", checks.stream().anyMatch(c -> num(c.get("userid")) == viewer && num(c.get("time")) >= today) ? 1 : 0,
                "check_days", checks.stream().filter(c -> num(c.get("userid")) == viewer).count(), "isauthor", num(m.get("userid")) == viewer ? 1 : 0));
        return v;
    }

    Map<String, Object> mission(Req r) {
        Map<String, Object> m = s.byId("missions", r.l("missionid"));
        if (m == null) {
            throw new Fail("404", "no such mission");
        }
        return m;
    }

    Map<String, Object> missions(Req r, java.util.function.Predicate<Map<String, Object>> test) {
        return page(r, newestFirst(s.where("missions", test)).stream().map(m -> missionView(r.uid, m)).collect(Collectors.toList()), "missions");
    }

    void clubs() {
        s.on("group/add", r -> {
            Map<String, Object> rec = new LinkedHashMap<>(r.p);
            rec.remove("invite");
            rec.put("time", s.now());
            Map<String, Object> g = s.add("groups", r.self(), rec);
            g.put("members", new ArrayList<>(List.of(r.uid)));
            addMembers(g, ids(r.list("invite")));
            return obj("groupid", g.get("id"), "id", g.get("id"));
        });
        s.on("group/my", r -> page(r, newestFirst(s.where("groups", g -> isMember(g, r.self()))).stream().map(g -> groupView(r.uid, g))
                .collect(Collectors.toList()), "groups"));
        for (String path : new String[] {"group/info", "group/activity", "group/first"}) {
            s.on(path, r -> groupView(r.self(), group(r)));
        }
        s.on("group/edit", r -> {
            Map<String, Object> g = group(r);
            if (!isMember(g, r.self())) {
                throw new Fail("403", "not a member");
            }
            Map<String, Object> patch = new LinkedHashMap<>(r.p);
            for (String key : new String[] {"userid", "groupid", "id", "members"}) {
                patch.remove(key);
            }
            merge(g, patch);
            return groupView(r.uid, g);
        });
        s.on("group/invite", r -> {
            Map<String, Object> g = group(r);
            addMembers(g, ids(r.list("invite")));
            return groupView(r.self(), g);
        });
        s.on("group/members", r -> {
            Map<String, Object> g = group(r);
            Map<String, Object> out = page(r, cards(r.self(), ids(asList(g.get("members"))), r.s("search")), "members");
            out.put("admin", card(r.uid, (int) num(g.get("userid"))));
            return out;
        });
        s.on("group/memberdelete", r -> {
            Map<String, Object> g = owned(group(r), r);
            List<Integer> gone = ids(r.list("delete"));
            asList(g.get("members")).removeIf(m -> gone.contains((int) num(m)) && num(m) != r.uid);
            return groupView(r.uid, g);
        });
        s.on("group/delete", r -> {
            s.t("groups").remove(owned(group(r), r));
            return obj("groupid", r.l("groupid"));
        });
        s.on("group/quit", r -> {
            asList(group(r).get("members")).removeIf(m -> num(m) == r.self());
            return obj("groupid", r.l("groupid"));
        });
        s.on("group/sync", r -> page(r, syncList(ids(asList(group(r).get("members")))), "data"));
        s.on("group/rank", r -> {
            // category 0 sleep, 1 steps, 2 calories; type 0..3 day, week, month, year
            String key = r.i("category") == 0 ? "sleep" : r.i("category") == 2 ? "calories" : "step";
            long from = periodStart(r.s("type"));
            List<Map<String, Object>> ranks = new ArrayList<>();
            for (int uid : ids(asList(group(r).get("members")))) {
                Map<String, Object> item = briefUser(uid);
                item.put("param", total(uid, key, from, Long.MAX_VALUE));
                ranks.add(item);
            }
            ranks.sort(Comparator.comparingLong(x -> -num(x.get("param"))));
            for (int i = 0; i < ranks.size(); i++) {
                ranks.get(i).put("rank", i + 1);
            }
            Map<String, Object> out = page(r, ranks, "data");
            out.put("self", ranks.stream().filter(x -> num(x.get("userid")) == r.self()).findFirst().orElse(obj()));
            return out;
        });
        s.on("group/article", r -> {
            long id = num(group(r).get("id"));
            return feed(r, s.where("articles", a -> isPost(a) && num(a.get("groupid")) == id), "contents");
        });
        s.on("check/mission/add", r -> {
            Map<String, Object> rec = new LinkedHashMap<>(r.p);
            rec.remove("invite");
            rec.put("time", s.now());
            rec.putIfAbsent("official", 0);
            Map<String, Object> m = s.add("missions", r.self(), rec);
            m.put("members", new ArrayList<>(List.of(r.uid)));
            addMembers(m, ids(r.list("invite")));
            return obj("missionid", m.get("id"), "id", m.get("id"));
        });
        s.on("check/mission/my", r -> missions(r, m -> isMember(m, r.self())));
        s.on("check/mission/list", r -> missions(r, m -> r.l("tag") <= 0 || asList(m.get("tags")).stream().anyMatch(t -> num(t) == r.l("tag"))
                || num(m.get("tag")) == r.l("tag")));
        s.on("check/mission/search", r -> missions(r, m -> String.valueOf(m.get("title")).toLowerCase().contains(String.valueOf(r.s("search")).toLowerCase())));
        s.on("check/tags", r -> obj("tags", copies(s.t("tags"))));
        s.on("check/mission/detail", r -> {
            Map<String, Object> m = mission(r);
            List<Map<String, Object>> ranks = new ArrayList<>();
            for (int uid : ids(asList(m.get("members")))) {
                Map<String, Object> c = card(r.self(), uid);
                c.put("check_days", s.where("checks", x -> num(x.get("missionid")) == num(m.get("id")) && num(x.get("userid")) == uid).size());
                ranks.add(c);
            }
            ranks.sort(Comparator.comparingLong(x -> -num(x.get("check_days"))));
            Map<String, Object> out = page(r, ranks, "ranks");
            out.putAll(obj("mission", missionView(r.uid, m), "isauthor", num(m.get("userid")) == r.uid ? 1 : 0,
                    "self", ranks.stream().filter(x -> num(x.get("userid")) == r.uid).findFirst().orElse(obj())));
            return out;
        });
        s.on("check/mission/member", r -> page(r, cards(r.self(), ids(asList(mission(r).get("members"))), null), "members"));
        s.on("check/mission/article", r -> {
            Map<String, Object> m = mission(r);
            Map<String, Object> out = feed(r, s.where("articles", a -> isPost(a) && num(a.get("missionid")) == num(m.get("id"))), "contents");
            out.put("mission", missionView(r.uid, m));
            return out;
        });
        s.on("check/mission/join", r -> {
            addMembers(mission(r), List.of(r.self()));
            return missionView(r.uid, mission(r));
        });
        s.on("check/mission/batchjoin", r -> {
            addMembers(mission(r), ids(r.list("invite")));
            return missionView(r.self(), mission(r));
        });
        s.on("check/mission/quit", r -> {
            asList(mission(r).get("members")).removeIf(m -> num(m) == r.self());
            return obj("missionid", r.l("missionid"));
        });
        s.on("check/mission/in", r -> {
            Map<String, Object> m = mission(r);
            if (!isMember(m, r.self())) {
                throw new Fail("403", "not a member");
            }
            if (missionView(r.uid, m).get("ischeck").equals(0)) {
                s.add("checks", r.uid, obj("missionid", m.get("id"), "time", s.now()));
            }
            return missionView(r.uid, m);
        });
        s.on("check/mission/first", r -> obj("check_mission", newestFirst(s.where("missions", m -> isMember(m, r.self()))).stream()
                .map(m -> m.get("id")).findFirst().orElse(0)));
        s.on("check/mission/slider", r -> obj("slider", s.where("missions", m -> num(m.get("official")) > 0).stream()
                .map(m -> obj("missionid", m.get("id"), "url", m.get("cover"), "title", m.get("title"))).collect(Collectors.toList())));
    }
}
