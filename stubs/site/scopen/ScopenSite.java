/*
 * Stand-in for the course site www.scopen.net, which can't be reached here: a small HTTP server
 * that does the site's work for the pages the app's runner asks for (login, course list, course
 * and article pages, study counters), with accounts and courses read from site.txt beside it.
 * Run it by itself with: java stubs/site/scopen/ScopenSite.java [port] [data file]
 */
package scopen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ScopenSite {
    static class Course {
        final String id, name;
        final Map<String, String> articles = new LinkedHashMap<>();

        Course(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** What the site counted for one account in one course. */
    static class Stat {
        int views;
        long firstVisit, lastVisit;
    }

    private final Map<String, String> passwords = new HashMap<>();
    private final List<Course> courses = new ArrayList<>();
    private final Map<String, Course> courseOfArticle = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Stat> stats = new HashMap<>();
    private final HttpServer server;

    public ScopenSite(int port, Path data) throws IOException {
        Course course = null;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("account")) {
                passwords.put(f[1], f[2]);
            } else if (f[0].equals("course")) {
                course = new Course(f[1], f[2]);
                courses.add(course);
            } else if (f[0].equals("article")) {
                course.articles.put(f[1], f[2]);
                courseOfArticle.put(f[1], course);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many article views the site counted for that account in that course. */
    public synchronized int views(String user, String courseName) {
        for (Course c : courses) {
            Stat s = stats.get(user + "\t" + c.id);
            if (c.name.equals(courseName) && s != null) {
                return s.views;
            }
        }
        return 0;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        if (path.equals("/OutLogin.aspx") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String user = f.get("UserName");
            if (user != null && f.get("UserPass") != null && f.get("UserPass").equals(passwords.get(user))) {
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, user);
                ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + sid + "; path=/");
                send(ex, 200, "<p>欢迎，" + esc(user) + "</p>");
            } else {
                send(ex, 200, "<p>登录帐号或密码错误</p>");
            }
            return;
        }
        String user = sessions.get(cookie(ex));
        if (user == null) {
            send(ex, 403, "<p>请先登录</p>");
        } else if (path.equals("/IndexPage.aspx")) {
            StringBuilder sb = new StringBuilder("<div class=\"leftColumnBlueMainCon\">");
            for (int i = 0; i < courses.size(); i++) {
                sb.append("<a class=\"").append(i == 0 ? "news_titleWR" : "news_title")
                        .append("\" href=\"CourseIndex.aspx?CourseID=").append(courses.get(i).id).append("\">")
                        .append(esc(courses.get(i).name)).append("</a>");
            }
            sb.append("</div>");
            send(ex, 200, sb + articleLinks(courses.get(0)));
        } else if (path.equals("/CourseIndex.aspx") && course(query.get("CourseID")) != null) {
            Course c = course(query.get("CourseID"));
            send(ex, 200, "<h1>" + esc(c.name) + "</h1>" + articleLinks(c));
        } else if (path.equals("/Cms/ShowFileDetail.aspx") && courseOfArticle.containsKey(query.get("FileID"))) {
            Course c = courseOfArticle.get(query.get("FileID"));
            Stat s = stats.computeIfAbsent(user + "\t" + c.id, k -> new Stat());
            s.views++;
            s.lastVisit = System.currentTimeMillis();
            if (s.firstVisit == 0) {
                s.firstVisit = s.lastVisit;
            }
            send(ex, 200, "<h1>" + esc(c.articles.get(query.get("FileID"))) + "</h1>");
        } else if (path.equals("/UserStat/StudentState.aspx")) {
            StringBuilder sb = new StringBuilder("<table id=\"ctl00_MainContentPlaceHolder_StudentStudyProcessStat1_StudentStudyProcess\">"
                    + "<tr><th>课程</th><th>在线时间</th><th>浏览</th><th>发帖</th><th>教师答疑</th><th>参与答疑</th></tr>");
            for (Course c : courses) {
                Stat s = stats.getOrDefault(user + "\t" + c.id, new Stat());
                sb.append("<tr><td>").append(esc(c.name)).append("</td><td>").append((s.lastVisit - s.firstVisit) / 60000)
                        .append("</td><td><a>").append(s.views).append("</a></td><td><a>0</a></td><td>0</td><td>0</td></tr>");
            }
            send(ex, 200, sb.append("</table>").toString());
        } else {
            send(ex, 404, "<p>页面不存在</p>");
        }
    }

    private Course course(String id) {
        for (Course c : courses) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static String articleLinks(Course c) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (Map.Entry<String, String> a : c.articles.entrySet()) {
            sb.append("<li><a href=\"Cms/ShowFileDetail.aspx?FileID=").append(a.getKey()).append("\" title=\"")
                    .append(esc(a.getValue())).append("\">").append(esc(a.getValue())).append("</a></li>");
        }
        return sb.append("</ul>").toString();
    }

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("ASP.NET_SessionId")) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = ("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/site/scopen/site.txt");
        new ScopenSite(port, data);
        System.out.println("course-site stand-in listening on 127.0.0.1:" + port);
    }
}
