// Stand-in for the forum's servers (not part of the app), written for the tests and the start command:
// the forum API of www.board.example (/api/nodes/ and /api/forums/<id>/), computed from
// data/www.board.example/forum/nodes.json and threads.json on every request.
package forumstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ForumApi {
    static final String SITE = "https://www.board.example";
    static final int PER_PAGE = 20;
    static final Gson GSON = new GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final Path cdnDir;
    private final List<Map<String, Object>> nodes;
    private final List<Map<String, Object>> threads;
    private final Map<Long, String> users = new LinkedHashMap<>();

    /** Reads the data afresh, so each answer reflects the files as they are now. */
    @SuppressWarnings("unchecked")
    ForumApi(Path siteDir, Path cdnDir) throws IOException {
        this.cdnDir = cdnDir;
        Map<String, Object> n = GSON.fromJson(Files.readString(siteDir.resolve("forum/nodes.json")), Map.class);
        Map<String, Object> t = GSON.fromJson(Files.readString(siteDir.resolve("forum/threads.json")), Map.class);
        nodes = (List<Map<String, Object>>) n.get("nodes");
        threads = (List<Map<String, Object>>) t.get("threads");
        for (Map<String, Object> u : (List<Map<String, Object>>) t.get("users")) {
            users.put(num(u, "user_id"), (String) u.get("username"));
        }
    }

    /** Answers an /api/... path with {status, json body}. */
    Object[] answer(String path, String query) {
        String[] parts = path.replaceAll("^/api/|/$", "").split("/");
        if (parts.length == 1 && parts[0].equals("nodes")) return new Object[] {200, GSON.toJson(nodeList())};
        if (parts.length == 2 && parts[0].equals("forums") && parts[1].matches("\\d+")) {
            Map<String, Object> forum = node(Long.parseLong(parts[1]));
            if (forum != null && "Forum".equals(forum.get("node_type_id"))) {
                return new Object[] {200, GSON.toJson(forumPage(forum, query))};
            }
        }
        return notFound();
    }

    static Object[] notFound() {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", "not_found");
        err.put("message", "The requested page could not be found.");
        err.put("params", List.of());
        return new Object[] {404, GSON.toJson(Map.of("errors", List.of(err)))};
    }

    private Map<String, Object> nodeList() {
        Map<String, Object> treeMap = new TreeMap<>(Comparator.comparingLong(Long::parseLong));
        List<Map<String, Object>> sorted = new ArrayList<>(nodes);
        sorted.sort(Comparator.comparingLong(m -> num(m, "display_order")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : sorted) {
            @SuppressWarnings("unchecked")
            List<Object> kids = (List<Object>) treeMap.computeIfAbsent(String.valueOf(num(m, "parent_node_id")), k -> new ArrayList<>());
            kids.add(num(m, "node_id"));
            out.add(view(m));
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("tree_map", treeMap);
        res.put("nodes", out);
        return res;
    }

    private Map<String, Object> node(long id) {
        for (Map<String, Object> m : nodes) if (num(m, "node_id") == id) return m;
        return null;
    }

    /** The node as the API shows it: view_url added, and a forum's counts taken from its threads. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> view(Map<String, Object> m) {
        Map<String, Object> v = new LinkedHashMap<>(m);
        String type = (String) m.get("node_type_id");
        String kind = type.equals("Forum") ? "forums" : type.equals("Category") ? "categories" : "link-forums";
        v.put("view_url", SITE + "/" + kind + "/" + num(m, "node_id") + "/");
        if (type.equals("Forum")) {
            Map<String, Object> td = new LinkedHashMap<>((Map<String, Object>) m.getOrDefault("type_data", Map.of()));
            long discussions = 0, messages = 0;
            for (Map<String, Object> t : threads) {
                if (num(t, "node_id") == num(m, "node_id")) { discussions++; messages += 1 + num(t, "reply_count"); }
            }
            td.put("discussion_count", discussions);
            td.put("message_count", messages);
            v.put("type_data", td);
        }
        return v;
    }

    private Map<String, Object> forumPage(Map<String, Object> forum, String query) {
        int page = 1;
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.matches("page=\\d+")) page = Math.max(1, Integer.parseInt(kv.substring(5)));
            }
        }
        List<Object> sticky = new ArrayList<>(), normal = new ArrayList<>();
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> t : threads) if (num(t, "node_id") == num(forum, "node_id")) mine.add(t);
        mine.sort(Comparator.comparingLong((Map<String, Object> t) -> num(t, "post_date")).reversed());
        for (Map<String, Object> t : mine) (Boolean.TRUE.equals(t.get("sticky")) ? sticky : normal).add(thread(t, forum));
        int total = normal.size();
        int last = Math.max(1, (total + PER_PAGE - 1) / PER_PAGE);
        List<Object> shown = normal.subList(Math.min(total, (page - 1) * PER_PAGE), Math.min(total, page * PER_PAGE));

        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("current_page", page);
        pagination.put("last_page", last);
        pagination.put("per_page", PER_PAGE);
        pagination.put("shown", shown.size());
        pagination.put("total", total);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("forum", view(forum));
        if (page == 1) res.put("sticky", sticky);
        res.put("threads", shown);
        res.put("pagination", pagination);
        return res;
    }

    /** A thread as the API shows it: its author (null when not among the users), prefix title and view URL filled in. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> thread(Map<String, Object> t, Map<String, Object> forum) {
        Map<String, Object> v = new LinkedHashMap<>(t);
        long userId = num(t, "user_id");
        Path avatar = cdnDir.resolve("data/avatars/m/" + userId + ".png");
        Map<String, Object> avatars = new LinkedHashMap<>();
        avatars.put("m", Files.isRegularFile(avatar) ? "https://static.cdn.example/data/avatars/m/" + userId + ".png" : null);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("user_id", userId);
        user.put("username", users.get(userId));
        user.put("avatar_urls", avatars);
        v.put("username", users.get(userId));
        v.put("User", users.containsKey(userId) ? user : null);
        v.put("sticky", Boolean.TRUE.equals(t.get("sticky")));
        String prefix = null;
        Map<String, Object> td = (Map<String, Object>) forum.getOrDefault("type_data", Map.of());
        for (Map<String, Object> p : (List<Map<String, Object>>) td.getOrDefault("prefixes", List.of())) {
            if (num(p, "prefix_id") == num(t, "prefix_id")) prefix = (String) p.get("title");
        }
        v.put("prefix_id", num(t, "prefix_id"));
        v.put("prefix", prefix);
        v.put("view_url", SITE + "/threads/" + num(t, "thread_id") + "/");
        return v;
    }

    private static long num(Map<String, Object> m, String key) {
        Object o = m.get(key);
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }
}
