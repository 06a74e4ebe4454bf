package com.dalretec.scopenhelper.core;

import android.os.Binder;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ScOpenHelper extends Binder {

    private CommonObj commonObj;
    public static final String BASE_URL = "http://www.scopen.net/";
    private ArrayList<Runner> runs = new ArrayList<Runner>();

    public ScOpenHelper(CommonObj commonObj) {
        this.commonObj = commonObj;
    }
    
    public Runner add(Data data) {
        Runner run = new Runner(data);
        runs.add(run);
        save();
        return run;
    }

    public void save() {
        commonObj.save(getData());
    }

    public void load() {
        Data[] data = commonObj.load();
        for (int i = 0; i < data.length; i++) {
            runs.add(new Runner(data[i]));
        }
    }

    public ArrayList<Runner> getRuns() {
        return runs;
    }

    public Data[] getData() {
        Data[] ds = new Data[runs.size()];
        for (int i = 0; i < ds.length; i++) {
            ds[i] = runs.get(i).getData();
        }
        return ds;
    }

    public void setRuns(ArrayList<Runner> runs) {
        this.runs = runs;
    }

    public void startAll() {
        for (int i = 0; i < runs.size(); i++) {
            runs.get(i).start();
        }
    }

    public void stopAll() {
        for (int i = 0; i < runs.size(); i++) {
            runs.get(i).stop();
        }
    }

    public class Runner implements Runnable {

        public Runner(Data data) {
            this.data = data;
            client = new DefaultHttpClient();
            HttpClientParams.setCookiePolicy(client.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);
            HttpClientParams.setRedirecting(client.getParams(), true);
            httpHost = new HttpHost("www.scopen.net");

        }

        public void start() {
            if (th == null || !th.isAlive()) {
                stop = false;
                th = new Thread(this);
                th.start();
            }
        }

        public void stop() {
            stop = true;
        }
        private Thread th;
        private Data data;
        private DefaultHttpClient client;
        private HttpHost httpHost;
        private String status = "等待启动";
        private boolean stop = false;

        private String getHTML(String url, String type, Map<String, String> args, String refer) throws IOException {
            HttpRequestBase hrm;
            if ("post".equalsIgnoreCase(type)) {
                HttpPost hp = new HttpPost(url);
                hp.addHeader("Referer", refer);
                hp.addHeader("Content-Type", "application/x-www-form-urlencoded");
                hrm = hp;
                if (args != null) {
                    // 设置参数
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    Iterator<Map.Entry<String, String>> its = args.entrySet().iterator();
                    while (its.hasNext()) {
                        Map.Entry<String, String> entry = its.next();
                        nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }
                    hp.setEntity(new UrlEncodedFormEntity(nvps));
                }
            } else {
                hrm = new HttpGet(url);
            }
            hrm.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;");
            hrm.addHeader("Accept-Language", "zh-cn");
            hrm.addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.0.3) Gecko/2008092417 Firefox/3.0.3");
            hrm.addHeader("Accept-Charset", "utf-8");
            hrm.addHeader("Keep-Alive", "300");
            hrm.addHeader("Connection", "Keep-Alive");
            hrm.addHeader("Cache-Control", "no-cache");
            HttpResponse resp = client.execute(httpHost, hrm);
            String ret = null;
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = resp.getEntity();
                if (entity != null) {
                    ret = EntityUtils.toString(entity);
                }
            }
            hrm.abort();
            return ret;
        }

        private String login(int loginCount) throws IOException {
            String s = null;
            Map<String, String> args = new HashMap<String, String>();
            args.put("UserName", data.getUser());
            args.put("UserPass", data.getPass());
            args.put("loginClick.x", "10");
            args.put("loginClick.y", "10");
            String ret = getHTML(BASE_URL + "OutLogin.aspx?ReturnUrl=TeacherCourse.aspx", "POST", args, BASE_URL);
            status = "第" + (loginCount + 1) + "次登录...";
            if (ret != null && ret.indexOf("登录帐号或密码错误") == -1) {
                s = getHTML(BASE_URL + "IndexPage.aspx?ReturnUrl=TeacherCourse.aspx", "GET", null, BASE_URL + "OutLogin.aspx?ReturnUrl=TeacherCourse.aspx");
            } else if (loginCount < 3) {
                s = login(loginCount + 1);
            }
            return s;
        }

        public Link parseMainClassLinks(String html) {
            Document doc = Jsoup.parse(html, BASE_URL);
            Elements links = doc.select(".leftColumnBlueMainCon a[class=news_titleWR]");
            return links.size() == 1 ? new Link(links.get(0).ownText(), links.get(0).attr("href"), 1) : null;
        }

        public ArrayList<Link> parseClassLinks(String html) {
            ArrayList<Link> cls = new ArrayList<Link>();
            Document doc = Jsoup.parse(html, BASE_URL);
            Elements els = doc.select(".leftColumnBlueMainCon a[class=news_title]");
            for (int i = 0; i < els.size(); i++) {
                cls.add(new Link(els.get(i).ownText(), els.get(i).attr("href"), 1));
            }
            return cls;
        }

        public ArrayList<Link> parseClassContentLinks(String html) {
            ArrayList<Link> cls = new ArrayList<Link>();
            Document doc = Jsoup.parse(html, BASE_URL);
            Elements els = doc.select("a[href^=Cms/ShowFileDetail.aspx?FileID=]");
            for (int i = 0; i < els.size(); i++) {
                cls.add(new Link(els.get(i).attr("title"), els.get(i).attr("href"), 1));
            }
            return cls;
        }

        private Integer parseIntCanNull(String text) {
            if (text == null) {
                return 0;
            } else {
                text = text.trim();
                if (text.length() == 0) {
                    return 0;
                } else {
                    try {
                        return Integer.parseInt(text);
                    } catch (Exception e) {
                        return 0;
                    }
                }
            }
        }

        public Map<String, Integer[]> parseTimes(String html) {
            Map<String, Integer[]> times = new HashMap<String, Integer[]>();
            Document doc = Jsoup.parse(html, BASE_URL);
            Element elt = doc.getElementById("ctl00_MainContentPlaceHolder_StudentStudyProcessStat1_StudentStudyProcess");
            Elements els = elt.children().get(0).children();
            for (int i = 1; i < els.size(); i++) {
                Element tr = els.get(i);
                Integer[] ts = new Integer[5];
                ts[0] = parseIntCanNull(tr.child(1).ownText());
                ts[1] = parseIntCanNull(tr.child(2).child(0).ownText());
                ts[2] = parseIntCanNull(tr.child(3).child(0).ownText());
                ts[3] = parseIntCanNull(tr.child(4).ownText());
                ts[4] = parseIntCanNull(tr.child(5).ownText());
                times.put(tr.child(0).ownText(), ts);
            }
            return times;
        }

        private String get(String uri, int i) throws IOException {
            String ret = getHTML(uri, "GET", null, BASE_URL);
            if (ret == null) {
                if (i < 3) {
                    ret = get(uri, i + 1);
                } else {
                    ret = null;
                }
            }
            return ret;
        }

        private ArrayList<Link> parseAllClassLinks(String mainHTML) {
            ArrayList<Link> allLinks = parseClassLinks(mainHTML);
            Link mainLink = parseMainClassLinks(mainHTML);
            // 获取本次登录的对应的第一节课程基本信息。
            mainLink.subs = parseClassContentLinks(mainHTML);
            allLinks.add(0, mainLink);
            return allLinks;
        }

        /**
         * 更新数据
         */
        public synchronized void updateData(final Handler handler, final Runnable updateFinish) {
            if (th == null || !th.isAlive()) {
                th = new Thread() {
                    @Override
                    public void run() {
                        try {
                            String mainHTML = login(0);
                            if (mainHTML != null) {
                                status = "登录成功，更新数据中...";
                                ArrayList<Link> allLinks = parseAllClassLinks(mainHTML);
                                updateData(allLinks);
                                status = "更新完成,等待启动!";
                            } else {
                                status = "登录失败！";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            status = "异常:" + e.getMessage();
                        }
                        th = null;
                        handler.post(updateFinish);
                    }
                };
                th.start();
            }
        }

        private void updateData(ArrayList<Link> allLinks) throws Exception {
            List<String> cls = new ArrayList<String>();
            for (int i = 0; i < allLinks.size(); i++) {
                cls.add(allLinks.get(i).name);
            }
            data.setClassNames(cls);
            data.setTimes(parseTimes(get(BASE_URL + "UserStat/StudentState.aspx", 0)));
        }

        @Override
        public void run() {
            while (!stop) {
                try {
                    String mainHTML = login(0);
                    if (mainHTML != null) {
                        ArrayList<Link> allLinks = parseAllClassLinks(mainHTML);
                        updateData(allLinks);
                        String p = "";
                        for (int i = 0; i < allLinks.size(); i++) {
                            Link classLink = allLinks.get(i);
                            if (data.skip(classLink.name)) {
                                continue;
                            }
                            status = "采集课程：" + classLink.name;
                            String classHTML = get(BASE_URL + classLink.href, 0);
                            classLink.subs = parseClassContentLinks(classHTML);
                            if (classLink.subs.isEmpty()) {
                                continue;
                            }
                            long lastTime = System.currentTimeMillis();
                            // 每门课程最多采集40分钟
                            while (true) {
                                if ((System.currentTimeMillis() - lastTime) >= 1000 * 60 * 40) {
                                    break;
                                }
                                int j = (int) (Math.random() * classLink.subs.size());
                                p = ",课程：" + (i + 1) + "/" + allLinks.size() + ",文章：" + (j + 1) + "/" + classLink.subs.size();
                                Link link = classLink.subs.get(j);
                                status = "课程：" + classLink.name + ",采集文章：" + link.name + p;
                                get(BASE_URL + link.href, 0);
                                // 分秒等待，以便能快速停止
                                for (int z = 0; z < 300; z++) {
                                    status = "课程：" + classLink.name + ",剩余时间:" + (1000 * 60 * 40 - (System.currentTimeMillis() - lastTime)) / (1000 * 60) + ",采集文章：" + link.name + ",等待下一次采集,剩余时间：" + (300 - z - 1) + p;
                                    Thread.sleep(1000);
                                    if (data.skip(classLink.name)) {
                                        lastTime -= 1000 * 60 * 40;
                                        break;
                                    }
                                    if (stop) {
                                        status = "已停止!";
                                        return;
                                    }
                                }
                            }
                        }
                        status = "一次采集已完成，3秒后开始下一轮！";
                    } else {
                        status = "登录失败,3秒后重试！";
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ScOpenHelper.class.getName()).log(Level.SEVERE, null, ex);
                    status = "异常:" + ex.getMessage();
                } finally {
                    try {
                        Thread.sleep(1000 * 3); // 三秒后执行下一次采集。
                    } catch (InterruptedException ex) {
                        Logger.getLogger(ScOpenHelper.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }

        public String getStatus() {
            return status;
        }

        public Data getData() {
            return data;
        }

        @Override
        public String toString() {
            return status;
        }

        public void del() {
            this.stop();
            runs.remove(this);
            save();
        }

        private class Link {

            public Link(String name, String href, int type) {
                this.name = name;
                this.href = href;
                this.type = type;
            }
            private String name;
            private String href;
            private int type;
            private List<Link> subs;
        }
    }
}
