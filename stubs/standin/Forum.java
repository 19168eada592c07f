/*
 * Stands in for the forum web server the app drives through its WebView: an in-memory board
 * (members, forums, threads, posts, groups, search result sets, one login session, per-member read
 * marks and last visit) with fixed seed data, and every page computed from that state and the
 * request. ForumConnection hands each request here.
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class Forum {
    static final String NO_RESULTS = "Sorry, but no results were returned using the query information you provided. Please redefine your search terms and try again.";
    static final String TOO_SHORT = "Sorry, but your search query must be at least 3 characters long.";

    static class User {
        int uid, posts, rep, displayGroup = 2, awayDay, awayMonth;
        String name, pass, title = "", avatar = "", sig = "", awayReason = "", awayYear = "";
        boolean away;
        /**
         * Never changes in this stub, so what counts as new always depends on this fixed start; a
         * live forum moves a member's last visit forward as they use it.
         */
        long lastVisit = 1000;
        List<Integer> groups = new ArrayList<>(List.of(2));
        Set<Integer> read = new HashSet<>();
    }

    static class Post {
        int pid, tid, uid;
        long time;
        String subject, text;
    }

    static class Topic {
        int tid, fid;
        String subject;
        List<Post> posts = new ArrayList<>();
    }

    static class Result {
        boolean posts;
        List<Integer> ids;
        String highlight;
    }

    /** One answer: a status and HTML body, or a redirect to a path relative to the base. */
    public static class Page {
        public int status = 200;
        public String body = "", location;
    }

    private static Forum current = new Forum();

    public static synchronized Forum get() {
        return current;
    }

    public static synchronized void reset() {
        current = new Forum();
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, String> forums = new LinkedHashMap<>();
    final Map<Integer, String> groups = new LinkedHashMap<>();
    final Map<Integer, Topic> topics = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Result> results = new HashMap<>();
    /**
     * One session shared by every request, unlike a real web server, which tracks each client's
     * login separately through cookies.
     */
    Integer session;
    String logoutKey;
    int nextSid = 1, nextKey = 1;
    // the request being answered
    private String base;
    private User me;

    Forum() {
        User a = user(1, "alice", "alicepass", 120, 40);
        a.title = "Code monkey";
        a.avatar = "http://images.example/alice.png";
        a.sig = "Greetings from alice";
        a.groups.add(8);
        a.groups.add(9);
        user(2, "bob", "bobpass", 12, 3);
        user(1250012, "author", "authorpass", 900, 500).title = "App author";
        for (int i = 1; i <= 25; i++) user(100 + i, String.format("sam%02d", i), "sampass", 60, i * 10);
        forums.put(2, "General Discussion");
        forums.put(3, "Programming");
        forums.put(4, "Security");
        groups.put(2, "Registered");
        groups.put(4, "Administrators");
        groups.put(8, "Coders");
        groups.put(9, "Reviewers");
        String[] titles = {"Welcome to the forum", "Python tips and tricks", "Learning python basics", "Python for network security"};
        int pid = 1;
        for (int t = 1; t <= 30; t++) {
            Topic tp = new Topic();
            tp.tid = t;
            tp.subject = t <= 4 ? titles[t - 1] : "General chat number " + t;
            tp.fid = t == 2 || t == 3 ? 3 : t == 4 ? 4 : 2;
            topics.put(t, tp);
            for (int i = 0; i < (t == 1 ? 25 : 3); i++, pid++) {
                Post p = new Post();
                p.pid = pid;
                p.tid = t;
                p.uid = t == 2 && i == 0 ? 1 : (i + t) % 3 == 0 ? 2 : 101 + (i + t) % 25;
                p.time = 100000 - t * 100 + i;
                p.subject = i == 0 ? tp.subject : "RE: " + tp.subject;
                p.text = "Post " + (i + 1) + " of this thread.";
                if (pid == 17) p.text += " I saw a giraffe at the zoo today.";
                if (pid == 5 || pid == 27 || pid == 36) p.text += " Have a banana while you read.";
                tp.posts.add(p);
                posts.put(pid, p);
            }
        }
    }

    private User user(int uid, String name, String pass, int postCount, int rep) {
        User u = new User();
        u.uid = uid;
        u.name = name;
        u.pass = pass;
        u.posts = postCount;
        u.rep = rep;
        users.put(uid, u);
        return u;
    }

    /** Answers one request; path is the URL path ("/search.php"), q the query and form fields. */
    public synchronized Page handle(String base, String method, String path, Map<String, String> q) {
        this.base = base;
        me = session == null ? null : users.get(session);
        String act = q.getOrDefault("action", "");
        switch (path) {
            case "/":
            case "/index.php":
                return index();
            case "/member.php":
                // Any POST to member.php is treated as a login attempt here, whatever its action;
                // a real forum dispatches on the action.
                if (act.equals("do_login") || "POST".equals(method)) return login(q);
                if (act.equals("login")) return html("Login", loginForm(null));
                if (act.equals("logout")) {
                    if (me != null && !String.valueOf(q.get("logoutkey")).equals(logoutKey)) {
                        return error("Your logout key is invalid. Please use the Log Out link at the top of the page.");
                    }
                    session = null;
                    return redirect("index.php");
                }
                if (act.equals("profile")) return profile(num(q.get("uid")));
                return redirect("index.php");
            case "/search.php":
                return search(act, q);
            case "/showthread.php":
                return showthread(q);
            case "/forumdisplay.php":
                return forumdisplay(num(q.get("fid")), Math.max(1, num(q.get("page"))));
            case "/memberlist.php":
                return memberlist(q.getOrDefault("username", ""), Math.max(1, num(q.get("page"))));
            case "/usercp.php":
                return usercp(act, q);
            default:
                return null;
        }
    }

    // ---- pages ----

    private Page index() {
        StringBuilder b = new StringBuilder("<table class=\"tborder\"><tr><td class=\"thead\" colspan=\"2\"><strong>Forums</strong></td></tr>");
        for (Map.Entry<Integer, String> f : forums.entrySet()) {
            int n = 0;
            for (Topic t : topics.values()) if (t.fid == f.getKey()) n++;
            b.append("<tr><td class=\"trow1\"><a href=\"forumdisplay.php?fid=").append(f.getKey()).append("\">")
                    .append(esc(f.getValue())).append("</a></td><td class=\"trow1\">").append(n).append(" threads</td></tr>");
        }
        return html("Index", b.append("</table>").toString());
    }

    private Page login(Map<String, String> q) {
        String name = q.getOrDefault("username", "");
        for (User u : users.values()) {
            if (u.name.equalsIgnoreCase(name) && u.pass.equals(q.get("password"))) {
                session = u.uid;
                logoutKey = "k" + (nextKey++) + "x" + u.uid;
                return redirect("index.php");
            }
        }
        return html("Login", loginForm("You have entered an invalid username/password combination."));
    }

    private String loginForm(String error) {
        return err(error) + "<form action=\"member.php\" method=\"post\"><table class=\"tborder\">"
                + "<tr><td class=\"thead\" colspan=\"2\"><strong>Login</strong></td></tr>"
                + "<tr><td class=\"trow1\">Username:</td><td class=\"trow1\"><input type=\"text\" class=\"textbox\" name=\"username\" value=\"\"></td></tr>"
                + "<tr><td class=\"trow2\">Password:</td><td class=\"trow2\"><input type=\"password\" class=\"textbox\" name=\"password\" value=\"\"></td></tr>"
                + "</table><input type=\"hidden\" name=\"action\" value=\"do_login\">"
                + "<div align=\"center\"><input type=\"submit\" class=\"button\" name=\"submit\" value=\"Login\"></div></form>";
    }

    private Page profile(int uid) {
        User u = users.get(uid);
        if (u == null) return error("The member you specified is either invalid or doesn't exist.");
        // Every profile shows the same fixed join date, unlike a real forum, which shows each
        // member's own.
        return html("Profile of " + u.name, "<table class=\"tborder\" id=\"profile\"><tr><td class=\"thead\" colspan=\"2\">"
                + "<span class=\"largetext\"><strong>" + esc(u.name) + "</strong></span><br><span class=\"usertitle\">" + esc(u.title) + "</span></td></tr>"
                + "<tr><td class=\"trow2\"><strong>Joined:</strong></td><td class=\"trow2\">01-01-2015</td></tr>"
                + "<tr><td class=\"trow2\"><strong>Total Posts:</strong></td><td class=\"trow2\">" + u.posts + "</td></tr>"
                + "<tr><td class=\"trow2\"><strong>Reputation:</strong></td><td class=\"trow2\">" + u.rep + "</td></tr></table>");
    }

    private Page search(String act, Map<String, String> q) {
        if (act.equals("getnew")) {
            if (me == null) return error("You must be logged in to view new posts.");
            List<Integer> ids = new ArrayList<>();
            for (Topic t : byLastPost()) if (last(t).time > me.lastVisit) ids.add(t.tid);
            return ids.isEmpty() ? error(NO_RESULTS) : store(false, ids, "");
        }
        if (act.equals("results")) {
            Result r = results.get(num(q.get("sid")));
            if (r == null) return error("The search results you specified are invalid. Please search again.");
            return list("Search Results", r.posts, r.ids, r.highlight, "search.php?action=results&sid=" + num(q.get("sid")), Math.max(1, num(q.get("page"))));
        }
        String kw = q.getOrDefault("keywords", "").trim();
        if (act.equals("thread")) {
            Topic t = topics.get(num(q.get("tid")));
            if (t == null) return error("The specified thread does not exist.");
            if (kw.replace("\"", "").trim().length() < 3) return error(TOO_SHORT);
            List<Integer> ids = new ArrayList<>();
            for (Post p : t.posts) if (matches(p.text, kw)) ids.add(p.pid);
            Collections.reverse(ids);
            return ids.isEmpty() ? error(NO_RESULTS) : store(true, ids, kw);
        }
        if (!act.equals("do_search")) return html("Search", searchForm());
        if (kw.replace("\"", "").trim().length() < 3) return error(TOO_SHORT);
        boolean titles = "2".equals(q.get("postthread"));
        String f = q.getOrDefault("forums[]", "all");
        List<Integer> ids = new ArrayList<>();
        if ("posts".equals(q.get("showresults"))) {
            List<Post> all = new ArrayList<>(posts.values());
            all.sort((x, y) -> Long.compare(y.time, x.time));
            for (Post p : all) {
                if (inForum(topics.get(p.tid), f) && (matches(p.subject, kw) || !titles && matches(p.text, kw))) ids.add(p.pid);
            }
            return ids.isEmpty() ? error(NO_RESULTS) : store(true, ids, kw);
        }
        for (Topic t : byLastPost()) {
            boolean hit = matches(t.subject, kw);
            for (Post p : t.posts) hit |= !titles && matches(p.text, kw);
            if (hit && inForum(t, f)) ids.add(t.tid);
        }
        return ids.isEmpty() ? error(NO_RESULTS) : store(false, ids, kw);
    }

    private String searchForm() {
        StringBuilder b = new StringBuilder("<form action=\"search.php\" method=\"post\"><table class=\"tborder\">"
                + "<tr><td class=\"thead\" colspan=\"2\"><strong>Search</strong></td></tr>"
                + "<tr><td class=\"trow1\">Search by Keyword:</td><td class=\"trow1\"><input type=\"text\" class=\"textbox\" name=\"keywords\" value=\"\"><br>"
                + "<span><input type=\"radio\" class=\"radio\" name=\"postthread\" value=\"1\" checked=\"checked\"> Search Entire Post</span> "
                + "<span><input type=\"radio\" class=\"radio\" name=\"postthread\" value=\"2\"> Search Titles Only</span></td></tr>"
                + "<tr><td class=\"trow2\">Search in Forum(s):</td><td class=\"trow2\"><select name=\"forums[]\"><option value=\"all\" selected=\"selected\">Search All Forums</option>");
        for (Map.Entry<Integer, String> f : forums.entrySet()) {
            b.append("<option value=\"").append(f.getKey()).append("\">").append(esc(f.getValue())).append("</option>");
        }
        return b.append("</select></td></tr><tr><td class=\"trow1\">Display Results As:</td><td class=\"trow1\">"
                + "<span><input type=\"radio\" class=\"radio\" name=\"showresults\" value=\"threads\" checked=\"checked\"> Threads</span> "
                + "<span><input type=\"radio\" class=\"radio\" name=\"showresults\" value=\"posts\"> Posts</span></td></tr></table>"
                + "<input type=\"hidden\" name=\"action\" value=\"do_search\">"
                + "<div align=\"center\"><input type=\"submit\" class=\"button\" name=\"submit\" value=\"Search Now\"></div></form>").toString();
    }

    private Page store(boolean isPosts, List<Integer> ids, String kw) {
        Result r = new Result();
        r.posts = isPosts;
        r.ids = ids;
        r.highlight = kw.replace("\"", "").trim();
        int sid = nextSid++;
        results.put(sid, r);
        return redirect("search.php?action=results&sid=" + sid);
    }

    private Page list(String title, boolean isPosts, List<Integer> ids, String hl, String href, int page) {
        StringBuilder b = new StringBuilder("<table class=\"tborder\"><tr><td class=\"thead\" colspan=\"4\"><strong>" + esc(title) + "</strong></td></tr>");
        for (int i = (page - 1) * 20; i < Math.min(ids.size(), page * 20); i++) {
            if (isPosts) {
                Post p = posts.get(ids.get(i));
                b.append(row(topics.get(p.tid), p, "showthread.php?tid=" + p.tid + "&pid=" + p.pid + "&highlight=" + enc(hl) + "#pid" + p.pid));
            } else {
                Topic t = topics.get(ids.get(i));
                b.append(row(t, t.posts.get(0), "showthread.php?tid=" + t.tid));
            }
        }
        return html(title, b.append("</table>").append(pager(href, page, ids.size(), 20)).toString());
    }

    private String row(Topic t, Post p, String link) {
        User a = users.get(p.uid);
        return "<tr class=\"inline_row\"><td class=\"trow1\"><img src=\"" + base + "/images/modern_bl/" + icon(t) + ".gif\" alt=\"\"></td>"
                + "<td class=\"trow1\"><a href=\"" + esc(link) + "\" class=\"subject\">" + esc(p.subject) + "</a>"
                + "<div class=\"author smalltext\"><a href=\"member.php?action=profile&amp;uid=" + a.uid + "\">" + esc(a.name) + "</a></div></td>"
                + "<td class=\"trow1\"><a href=\"forumdisplay.php?fid=" + t.fid + "\">" + esc(forums.get(t.fid)) + "</a></td>"
                + "<td class=\"trow1\">" + (t.posts.size() - 1) + "</td></tr>";
    }

    private String icon(Topic t) {
        if (me == null) return "folder";
        boolean mine = false;
        for (Post p : t.posts) mine |= p.uid == me.uid;
        boolean unread = last(t).time > me.lastVisit && !me.read.contains(t.tid);
        return (mine ? "dot_" : "") + (unread ? "new" : "") + "folder";
    }

    private Page forumdisplay(int fid, int page) {
        if (!forums.containsKey(fid)) return error("The specified forum does not exist.");
        List<Integer> ids = new ArrayList<>();
        for (Topic t : byLastPost()) if (t.fid == fid) ids.add(t.tid);
        return list(forums.get(fid), false, ids, "", "forumdisplay.php?fid=" + fid, page);
    }

    private Page showthread(Map<String, String> q) {
        Topic t;
        int page;
        if (q.containsKey("pid") && posts.containsKey(num(q.get("pid")))) {
            Post p = posts.get(num(q.get("pid")));
            t = topics.get(p.tid);
            page = t.posts.indexOf(p) / 10 + 1;
        } else {
            t = topics.get(num(q.get("tid")));
            if (t == null) return error("The specified thread does not exist.");
            page = "lastpost".equals(q.get("action")) ? (t.posts.size() + 9) / 10 : Math.max(1, num(q.get("page")));
        }
        if (me != null) me.read.add(t.tid);
        StringBuilder b = new StringBuilder("<div class=\"navigation\"><a href=\"forumdisplay.php?fid=").append(t.fid).append("\">")
                .append(esc(forums.get(t.fid))).append("</a> / <span class=\"active\">").append(esc(t.subject)).append("</span></div><div id=\"posts\">");
        for (int i = (page - 1) * 10; i < Math.min(t.posts.size(), page * 10); i++) {
            Post p = t.posts.get(i);
            User a = users.get(p.uid);
            b.append("<div class=\"post\" id=\"post_").append(p.pid).append("\"><div class=\"post_author\"><div class=\"author_information\">")
                    .append("<strong><a href=\"member.php?action=profile&amp;uid=").append(a.uid).append("\">").append(esc(a.name)).append("</a></strong>")
                    .append("</div></div><div class=\"post_content\"><div class=\"post_body\" id=\"pid_").append(p.pid).append("\">")
                    .append(esc(p.text)).append("</div></div></div>");
        }
        b.append("</div>").append(pager("showthread.php?tid=" + t.tid, page, t.posts.size(), 10))
                .append("<form action=\"search.php\" method=\"post\"><input type=\"hidden\" name=\"action\" value=\"thread\">")
                .append("<input type=\"hidden\" name=\"tid\" value=\"").append(t.tid).append("\">")
                .append("<input type=\"text\" class=\"textbox\" name=\"keywords\" value=\"Enter Keywords\">")
                .append("<input type=\"submit\" class=\"button\" value=\"Search Thread\"></form>\n<!-- end: showthread -->");
        return html(t.subject, b.toString());
    }

    private Page memberlist(String name, int page) {
        if (me == null || me.posts < 50) return error("Sorry we require 50 posts in order to view memberlist.");
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (u.name.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) list.add(u);
        list.sort((x, y) -> y.rep != x.rep ? Integer.compare(y.rep, x.rep) : x.name.compareTo(y.name));
        StringBuilder b = new StringBuilder("<table class=\"tborder\"><tbody><tr><td class=\"thead\" colspan=\"3\"><strong>Member List</strong></td></tr>"
                + "<tr><td class=\"tcat\">Username</td><td class=\"tcat\">Posts</td><td class=\"tcat\">Reputation</td></tr>");
        for (int i = (page - 1) * 20; i < Math.min(list.size(), page * 20); i++) {
            User u = list.get(i);
            b.append("<tr><td class=\"trow1\"><a href=\"member.php?action=profile&amp;uid=").append(u.uid).append("\">").append(esc(u.name))
                    .append("</a></td><td class=\"trow1\">").append(u.posts).append("</td><td class=\"trow1\">").append(u.rep).append("</td></tr>");
        }
        if (list.isEmpty()) b.append("<tr><td class=\"trow1\" colspan=\"3\">There were no members found matching the search criteria.</td></tr>");
        b.append("</tbody></table>").append(pager("memberlist.php?username=" + enc(name) + "&sort=reputation", page, list.size(), 20));
        return html("Member List", b.toString());
    }

    // ---- user CP ----

    private Page usercp(String act, Map<String, String> q) {
        if (me == null) return error("You do not have permission to access this page. Please log in first.");
        switch (act) {
            case "profile":
                return profileForm(null);
            case "do_profile": {
                String title = q.getOrDefault("usertitle", me.title);
                if (title.length() > 40) return profileForm("The custom user title you entered is too long. It may be at most 40 characters long.");
                me.title = title;
                me.away = "1".equals(q.get("away"));
                me.awayReason = me.away ? q.getOrDefault("awayreason", "") : "";
                me.awayDay = me.away ? num(q.get("awayday")) : 0;
                me.awayMonth = me.away ? num(q.get("awaymonth")) : 0;
                me.awayYear = me.away ? q.getOrDefault("awayyear", "") : "";
                return redirect("usercp.php");
            }
            case "avatar":
                return avatarForm(null);
            case "do_avatar": {
                // Only the URL field is read; the upload field on the form is ignored, unlike a
                // real forum, which accepts uploaded avatar files.
                String url = q.getOrDefault("avatarurl", "").trim();
                if (!url.toLowerCase(Locale.ROOT).matches(".+\\.(png|jpg|jpeg|gif)")) {
                    return avatarForm("The avatar URL you entered is not valid. It must end in .png, .jpg, .jpeg or .gif.");
                }
                me.avatar = url;
                return redirect("usercp.php");
            }
            case "changename":
                return nameForm(null);
            case "do_changename": {
                String name = q.getOrDefault("username", "").trim();
                if (!me.pass.equals(q.get("password"))) return nameForm("The password you entered is incorrect.");
                if (name.isEmpty()) return nameForm("Please enter a username.");
                for (User u : users.values()) {
                    if (u != me && u.name.equalsIgnoreCase(name)) return nameForm("The username you entered is already in use. Please choose another one.");
                }
                me.name = name;
                return redirect("usercp.php");
            }
            case "password":
                return passwordForm(null);
            case "do_password": {
                String pw = q.getOrDefault("password", "");
                if (!me.pass.equals(q.get("oldpassword"))) return passwordForm("The current password you entered is incorrect.");
                if (!pw.equals(q.get("password2"))) return passwordForm("The new passwords you entered do not match.");
                if (pw.isEmpty()) return passwordForm("Please enter a new password.");
                me.pass = pw;
                return redirect("usercp.php");
            }
            case "usergroups":
                // The my_post_key sent in the link is never checked here, unlike a real forum,
                // which checks it before changing the display group.
                if (q.containsKey("displaygroup")) {
                    int g = num(q.get("displaygroup"));
                    if (!me.groups.contains(g)) return groupsPage("You cannot set a group you are not a member of as your display group.");
                    me.displayGroup = g;
                    return redirect("usercp.php?action=usergroups");
                }
                return groupsPage(null);
            case "editsig":
                return sigForm(null);
            case "do_editsig": {
                String sig = q.getOrDefault("signature", "");
                if (sig.length() > 255) return sigForm("Your signature is too long. It may be at most 255 characters long.");
                me.sig = sig;
                return redirect("usercp.php");
            }
            default:
                return html("User Control Panel", "<table class=\"tborder\"><tr><td class=\"thead\"><strong>User Control Panel</strong></td></tr>"
                        + "<tr><td class=\"trow1\"><a href=\"usercp.php?action=profile\">Edit Profile</a> | <a href=\"usercp.php?action=avatar\">Change Avatar</a> | "
                        + "<a href=\"usercp.php?action=changename\">Change Username</a> | <a href=\"usercp.php?action=password\">Change Password</a> | "
                        + "<a href=\"usercp.php?action=usergroups\">Group Memberships</a> | <a href=\"usercp.php?action=editsig\">Edit Signature</a></td></tr></table>");
        }
    }

    private Page form(String title, String error, String act, String fields, String submit) {
        return html(title, err(error) + "<form action=\"usercp.php\" method=\"post\"><input type=\"hidden\" name=\"action\" value=\"" + act + "\">"
                + fields + "<div align=\"center\">" + submit + "</div></form>");
    }

    private String button(String value) {
        return "<input type=\"submit\" class=\"button\" name=\"submit\" value=\"" + value + "\">";
    }

    private Page profileForm(String error) {
        StringBuilder b = new StringBuilder("<fieldset class=\"trow2\"><legend><strong>Custom User Title</strong></legend><table>"
                + "<tr><td colspan=\"2\"><span class=\"smalltext\">A custom title replaces the default title of your group.</span></td></tr>"
                + "<tr><td>Default Title:</td><td>Member</td></tr>"
                + "<tr><td>Current Custom Title:</td><td>" + esc(me.title) + "</td></tr>"
                + "<tr><td>New Custom Title:</td><td><input type=\"text\" class=\"textbox\" name=\"usertitle\" maxlength=\"100\" value=\"" + esc(me.title) + "\"></td></tr>"
                + "</table></fieldset><fieldset class=\"trow2\"><legend><strong>Away Information</strong></legend><table><tr><td>"
                + "<span><input type=\"radio\" class=\"radio\" name=\"away\" value=\"1\"" + (me.away ? " checked=\"checked\"" : "") + "> I'm Away</span> "
                + "<span><input type=\"radio\" class=\"radio\" name=\"away\" value=\"0\"" + (me.away ? "" : " checked=\"checked\"") + "> I'm Here</span></td></tr>"
                + "<tr><td>Away Reason: <input type=\"text\" class=\"textbox\" name=\"awayreason\" value=\"" + esc(me.awayReason) + "\"></td></tr>"
                + "<tr><td>Return Date: <select name=\"awayday\"><option value=\"\"></option>");
        for (int d = 1; d <= 31; d++) b.append("<option value=\"").append(d).append(d == me.awayDay ? "\" selected=\"selected\">" : "\">").append(d).append("</option>");
        b.append("</select> <select name=\"awaymonth\"><option value=\"\"></option>");
        for (int m = 1; m <= 12; m++) b.append("<option value=\"").append(m).append(m == me.awayMonth ? "\" selected=\"selected\">" : "\">").append(m).append("</option>");
        b.append("</select> <input type=\"text\" class=\"textbox\" name=\"awayyear\" size=\"4\" value=\"").append(esc(me.awayYear)).append("\"></td></tr></table></fieldset>");
        return form("Edit Profile", error, "do_profile", b.toString(), "<input type=\"submit\" class=\"button\" name=\"regsubmit\" value=\"Update Profile\">");
    }

    private Page avatarForm(String error) {
        return form("Change Avatar", error, "do_avatar", "<table class=\"tborder\"><tr><td class=\"thead\" colspan=\"2\"><strong>Change Avatar</strong></td></tr>"
                + "<tr><td class=\"trow1\">Upload Avatar:</td><td class=\"trow1\"><input type=\"file\" name=\"avatarupload\"></td></tr>"
                + "<tr><td class=\"trow2\">Avatar URL:</td><td class=\"trow2\"><input type=\"text\" class=\"textbox\" name=\"avatarurl\" value=\"" + esc(me.avatar) + "\"></td></tr></table>",
                button("Change Avatar"));
    }

    private Page nameForm(String error) {
        return form("Change Username", error, "do_changename", "<table class=\"tborder\"><tr><td class=\"thead\" colspan=\"2\"><strong>Change Username</strong></td></tr>"
                + "<tr><td class=\"trow1\">Current Password:</td><td class=\"trow1\"><input type=\"password\" class=\"textbox\" name=\"password\"></td></tr>"
                + "<tr><td class=\"trow2\">New Username:</td><td class=\"trow2\"><input type=\"text\" class=\"textbox\" name=\"username\" value=\"" + esc(me.name) + "\"></td></tr></table>",
                button("Update Username"));
    }

    private Page passwordForm(String error) {
        return form("Change Password", error, "do_password", "<table class=\"tborder\"><tr><td class=\"thead\" colspan=\"2\"><strong>Change Password</strong></td></tr>"
                + "<tr><td class=\"trow1\">Current Password:</td><td class=\"trow1\"><input type=\"password\" class=\"textbox\" name=\"oldpassword\"></td></tr>"
                + "<tr><td class=\"trow2\">New Password:</td><td class=\"trow2\"><input type=\"password\" class=\"textbox\" name=\"password\"></td></tr>"
                + "<tr><td class=\"trow1\">Confirm Password:</td><td class=\"trow1\"><input type=\"password\" class=\"textbox\" name=\"password2\"></td></tr></table>",
                button("Update Password"));
    }

    private Page groupsPage(String error) {
        StringBuilder b = new StringBuilder(err(error)).append("<!-- start: usercp_usergroups_memberof -->\n<table class=\"tborder\"><tbody>"
                + "<tr><td class=\"thead\" colspan=\"2\"><strong>Groups You're a Member Of</strong></td></tr>"
                + "<tr><td class=\"tcat\">Group</td><td class=\"tcat\">Title</td></tr>");
        for (int g : me.groups) {
            b.append("<tr><td class=\"trow1\"><strong>").append(esc(groups.get(g))).append("</strong> (")
                    .append(g == me.displayGroup ? "Display Group" : "<a href=\"usercp.php?action=usergroups&amp;displaygroup=" + g + "&amp;my_post_key=" + logoutKey + "\">Set as Display Group</a>")
                    .append(")</td><td class=\"trow1\">").append(esc(groups.get(g))).append("</td></tr>");
        }
        return html("Group Memberships", b.append("</tbody></table>\n<!-- end: usercp_usergroups_memberof -->").toString());
    }

    private Page sigForm(String error) {
        return form("Edit Signature", error, "do_editsig", "<table class=\"tborder\"><tr><td class=\"thead\"><strong>Edit Signature</strong></td></tr>"
                + "<tr><td class=\"trow1\"><textarea name=\"signature\" rows=\"10\" cols=\"60\">" + esc(me.sig) + "</textarea></td></tr></table>",
                button("Update Signature"));
    }

    // ---- helpers ----

    private Page html(String title, String content) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>").append(esc(title))
                .append("</title></head><body><div id=\"header\"><div id=\"panel\">");
        if (me == null) {
            b.append("Hello There, Guest! (<a href=\"member.php?action=login\">Login</a>)");
        } else {
            b.append("Welcome back, <a href=\"member.php?action=profile&amp;uid=").append(me.uid).append("\">").append(esc(me.name))
                    .append("</a>. <a href=\"usercp.php\">User CP</a> | <a href=\"").append(base).append("/member.php?action=logout&amp;logoutkey=")
                    .append(logoutKey).append("\">Log Out</a>");
        }
        Page p = new Page();
        p.body = b.append("</div></div><div id=\"content\">").append(content).append("</div></body></html>").toString();
        return p;
    }

    private Page error(String message) {
        return html("Error", "<table class=\"tborder\"><tr><td class=\"thead\"><strong>Error</strong></td></tr><tr><td class=\"trow1\">"
                + esc(message) + "</td></tr></table>");
    }

    private static String err(String message) {
        return message == null ? "" : "<div class=\"error\"><p><em>Please correct the following errors before continuing:</em></p><ul><li>"
                + esc(message) + "</li></ul></div>";
    }

    private static Page redirect(String location) {
        Page p = new Page();
        p.status = 302;
        p.location = location;
        return p;
    }

    private String pager(String href, int page, int total, int per) {
        int pages = Math.max(1, (total + per - 1) / per);
        return "<div class=\"pagination\"><span class=\"pages\">Pages (" + pages + "):</span> <span class=\"pagination_current\">" + page + "</span> "
                + (page < pages ? "<a class=\"pagination_next\" href=\"" + esc(href + "&page=" + (page + 1)) + "\">Next</a>" : "") + "</div>";
    }

    private List<Topic> byLastPost() {
        List<Topic> list = new ArrayList<>(topics.values());
        list.sort((x, y) -> Long.compare(last(y).time, last(x).time));
        return list;
    }

    private static Post last(Topic t) {
        return t.posts.get(t.posts.size() - 1);
    }

    private static boolean inForum(Topic t, String f) {
        return f == null || f.equals("all") || f.equals(String.valueOf(t.fid));
    }

    /** Every word, and every "quoted phrase", must occur (case-insensitive). */
    static boolean matches(String text, String keywords) {
        String t = text.toLowerCase(Locale.ROOT);
        String[] parts = keywords.toLowerCase(Locale.ROOT).split("\"", -1);
        boolean any = false;
        for (int i = 0; i < parts.length; i++) {
            for (String w : i % 2 == 1 ? new String[] {parts[i].trim()} : parts[i].trim().split("\\s+")) {
                if (w.isEmpty()) continue;
                if (!t.contains(w)) return false;
                any = true;
            }
        }
        return any;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
