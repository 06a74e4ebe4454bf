/*
 * Drives the account runners over HTTP against a ScopenSite server started before each test and
 * stopped after it, either through MainActivity's menus or by calling the runner directly. Each
 * test waits either on what the server counted, through views, or on the runner's status text from
 * toString, with Host.waitFor idling the main looper between polls. Counter checks go through
 * afterUpdate, which keeps asking the runner to update until its callback has run.
 */
package com.dalretec.scopenhelper;

import static com.dalretec.scopenhelper.Host.account;
import static com.dalretec.scopenhelper.Host.contextMenu;
import static com.dalretec.scopenhelper.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalretec.scopenhelper.core.Data;
import com.dalretec.scopenhelper.core.ScOpenHelper;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import scopen.ScopenSite;

/** The runner against the course-site stand-in, which the hosts file puts at www.scopen.net. */
@RunWith(RobolectricTestRunner.class)
public class RunnerTest {
    private ScopenSite site;
    private ScOpenHelper helper;

    @Before
    public void startSite() throws Exception {
        // The course names and article titles asserted below are the ones this data file gives the
        // server.
        site = new ScopenSite(80, Paths.get("stubs/site/scopen/site.txt"));
    }

    @After
    public void stopAll() {
        // Tests that only call Host.startService leave helper null and stop their runner
        // themselves; where it is set, stopAll runs before the server goes down.
        if (helper != null) {
            helper.stopAll();
        }
        site.stop();
    }

    private MainActivity startMain(Data... saved) {
        helper = Host.startService(saved);
        return Host.startMain();
    }

    @Test
    public void startLogsInReadsCoursesAndVisitsAnArticle() throws Exception {
        MainActivity activity = startMain(account("张三", "student1", "secret1"));
        contextMenu(activity, 0, R.string.start);
        // The server counts one view per article page fetched, so reaching 1 means the runner
        // logged in and opened an article of 高等数学.
        waitFor(() -> site.views("student1", "高等数学") == 1);
        ScOpenHelper.Runner runner = helper.getRuns().get(0);
        assertEquals(Arrays.asList("高等数学", "形势与政策", "大学英语", "计算机基础"), runner.getData().getClassNames());
        // 大学英语 has no visits yet, so its row in the site's counter table reads all zeros.
        assertArrayEquals(new Integer[] {0, 0, 0, 0, 0}, runner.getData().getTime("大学英语"));
        waitFor(() -> runner.toString().startsWith("课程：高等数学,"));
        // Either article title is accepted, as the test does not fix which one the runner picks.
        assertTrue(runner.toString(), runner.toString().matches(".*采集文章：(函数与极限|导数与微分).*"));
    }

    @Test
    public void stopEndsTheRunner() throws Exception {
        MainActivity activity = startMain(account("张三", "student1", "secret1"));
        helper.getRuns().get(0).start();
        waitFor(() -> site.views("student1", "高等数学") == 1);
        contextMenu(activity, 0, R.string.stopTxt);
        // 已停止! is the status once the runner has stopped; reaching it shows the context-menu stop
        // got through to the running runner.
        waitFor(() -> helper.getRuns().get(0).toString().equals("已停止!"));
    }

    @Test
    public void wrongPasswordIsRetriedThenReported() throws Exception {
        ScOpenHelper.Runner runner = Host.startService(account("张三", "student1", "wrong")).getRuns().get(0);
        runner.start();
        // With a wrong password the login never succeeds, so the course list is never read and the
        // class names stay null; stop ends the retrying before the server is shut.
        waitFor(() -> runner.toString().equals("登录失败,3秒后重试！"));
        runner.stop();
        assertNull(runner.getData().getClassNames());
    }

    @Test
    public void startAllStartsEveryRunner() throws Exception {
        MainActivity activity = startMain(account("张三", "student1", "secret1"), account("李四", "student2", "secret2"));
        shadowOf(activity).clickMenuItem(R.id.action_startAll);
        // Both counts must hold together, so a single started runner cannot pass.
        waitFor(() -> site.views("student1", "高等数学") == 1 && site.views("student2", "高等数学") == 1);
    }

    @Test
    public void excludedCourseAndCourseWithoutArticlesArePassedOver() throws Exception {
        Data data = account("张三", "student1", "secret1");
        data.addExcudeClass("高等数学");
        helper = Host.startService(data);
        helper.getRuns().get(0).start();
        // A view in 大学英语 means the runner went past 高等数学 and 形势与政策 before it; zero views in 高等数学
        // shows the unchecked course was never opened.
        waitFor(() -> site.views("student1", "大学英语") == 1);
        assertEquals(0, site.views("student1", "高等数学"));
    }

    @Test
    public void updateShowsTheCoursesAndTheirCounters() throws Exception {
        MainActivity activity = startMain(Host.accountWithCourses());
        ScOpenHelper.Runner runner = helper.getRuns().get(0);
        ListView list = activity.findViewById(R.id.listView1);
        shadowOf(list).performItemClick(0);
        // The first detail screen starts an update and is then finished and destroyed, so the
        // update's end must not need a live screen; afterUpdate waits it out.
        ActivityController<DetailActivity> left = Robolectric.buildActivity(DetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        shadowOf(left.get()).clickMenuItem(R.id.action_update);
        left.get().finish(); // the user leaves before the update ends
        left.pause().stop().destroy();
        afterUpdate(runner);

        shadowOf(list).performItemClick(0);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(detail).clickMenuItem(R.id.action_update);
        afterUpdate(runner);
        // each course once: its checkbox, five counters and a divider
        assertEquals(4 * 7, ((LinearLayout) detail.findViewById(R.id.detail_classLayout)).getChildCount());
        // Checkbox ids are the course's index in the list, so id 3 is the fourth course.
        assertEquals("计算机基础", ((CheckBox) detail.findViewById(3)).getText().toString());
        assertArrayEquals(new Integer[] {0, 0, 0, 0, 0}, runner.getData().getTime("计算机基础"));
    }

    /** Waits until the runner's update, if one runs, has ended and its callback has run. */
    private static void afterUpdate(ScOpenHelper.Runner runner) throws InterruptedException {
        // A one-element array lets the callback lambda set the flag.
        boolean[] done = new boolean[1];
        Handler main = new Handler(Looper.getMainLooper());
        waitFor(() -> {
            if (!done[0]) {
                // updateData is asked again on each poll until one call's callback sets done; the
                // handler is on the main looper, which waitFor idles between polls.
                runner.updateData(main, () -> done[0] = true);
            }
            return done[0];
        });
    }

    @Test
    public void countersOfAVisitedCourseAreReadIntoTheirColumns() throws Exception {
        ScOpenHelper.Runner runner = Host.startService(account("张三", "student1", "secret1")).getRuns().get(0);
        runner.start();
        waitFor(() -> site.views("student1", "高等数学") == 1);
        runner.stop();
        waitFor(() -> runner.toString().equals("已停止!"));
        afterUpdate(runner); // once the stopped thread has ended, an update runs
        // One article view makes the views column 1; online time is (last − first) / 60000, and
        // with a single visit first equals last, giving 0; the site sends the other three columns
        // as 0.
        assertArrayEquals(new Integer[] {0, 1, 0, 0, 0}, runner.getData().getTime("高等数学"));
    }
}
