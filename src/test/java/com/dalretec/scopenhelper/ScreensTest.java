/*
 * Checks the screens against a service bound through Host: the main list's rows, editing, adding
 * and deleting accounts along with what is stored afterwards, the detail screen with its course
 * checkboxes and counters, the feedback item and the exit dialog. Each test saves its accounts and
 * registers the service before starting MainActivity, so the activity binds to that helper; redraw
 * then lets the connection and the list's delayed redraw run before any row is read.
 */
package com.dalretec.scopenhelper;

import static com.dalretec.scopenhelper.Host.account;
import static com.dalretec.scopenhelper.Host.contextMenu;
import static com.dalretec.scopenhelper.Host.redraw;
import static com.dalretec.scopenhelper.Host.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalretec.scopenhelper.core.CommonObj;
import com.dalretec.scopenhelper.core.Data;
import com.dalretec.scopenhelper.core.ScOpenHelper;
import com.dalretec.scopenhelper.services.ScOpenHelperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Builds a row fresh through the adapter, with no view to reuse, and joins its name and status
     * texts with |, so the result is what the list would show now.
     */
    private static String row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView1);
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.nameView)).getText() + "|" + ((TextView) view.findViewById(R.id.msgView)).getText();
    }

    @Test
    public void editChangesTheAccountInPlace() {
        ScOpenHelper helper = Host.startService(account("张三", "student1", "secret1"));
        MainActivity activity = startMain();
        contextMenu(activity, 0, R.string.editTxt);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Lets the edit screen connect to the service before its fields are read.
        redraw();
        TextView name = edit.findViewById(R.id.nameField);
        assertEquals("张三", name.getText().toString());
        name.setText("王五");
        edit.findViewById(R.id.addBtn).performClick();
        redraw();
        // Editing keeps one runner and changes it in place; the row shows name-user and the
        // waiting status.
        assertEquals(1, helper.getRuns().size());
        assertEquals("王五-student1|等待启动", row(activity, 0));
        // Loading through a new CommonObj reads what was stored, not what the helper holds.
        Data[] saved = new CommonObj(activity).load();
        assertEquals(1, saved.length);
        assertEquals("王五", saved[0].getName());
    }

    @Test
    public void addedAccountIsListedAndSaved() {
        Host.startService(account("李四", "student2", "secret2"));
        MainActivity activity = startMain();
        contextMenu(activity, 0, R.string.editTxt);
        // An edit screen is opened and left first, so the add below must not be affected by it.
        ActivityController<EditActivity> left = Robolectric.buildActivity(EditActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        left.get().finish(); // back, without saving
        left.pause().stop().destroy();
        shadowOf(activity).clickMenuItem(R.id.action_add);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        redraw();
        TextView name = edit.findViewById(R.id.nameField);
        TextView user = edit.findViewById(R.id.userField);
        // The add screen opens with empty fields.
        assertEquals("", name.getText().toString());
        name.setText("张三");
        user.setText("student1");
        ((TextView) edit.findViewById(R.id.passwdField)).setText("secret1");
        edit.findViewById(R.id.addBtn).performClick();
        // Clicking add closes the screen at once, before any redraw.
        assertTrue(edit.isFinishing());
        redraw();
        // The new account is appended after the one saved before, as row 1.
        assertEquals("李四-student2|等待启动", row(activity, 0));
        assertEquals("张三-student1|等待启动", row(activity, 1));

        // A new service instance loads from storage, so finding the password at index 1 shows the
        // added account was stored in full.
        ScOpenHelper restarted = (ScOpenHelper) Robolectric.buildService(ScOpenHelperService.class).create().get().onBind(null);
        assertEquals("secret1", restarted.getRuns().get(1).getData().getPass());
    }

    @Test
    public void deleteRemovesTheAccountFromListAndStorage() {
        Host.startService(account("张三", "student1", "secret1"), account("李四", "student2", "secret2"));
        MainActivity activity = startMain();
        // Deleting row 0 must drop 张三 both from the list and from storage.
        contextMenu(activity, 0, R.string.delTxt);
        redraw();
        ListView list = activity.findViewById(R.id.listView1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("李四-student2|等待启动", row(activity, 0));
        Data[] saved = new CommonObj(activity).load();
        assertEquals(1, saved.length);
        assertEquals("student2", saved[0].getUser());
    }

    @Test
    public void detailShowsTheRunnerAndItsCourses() {
        ScOpenHelper helper = Host.startService(Host.accountWithCourses());
        MainActivity activity = startMain();
        ListView list = activity.findViewById(R.id.listView1);
        shadowOf(list).performItemClick(0);
        ActivityController<DetailActivity> screen = Robolectric.buildActivity(DetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The checks below run against the rebuilt instance, not the first one.
        DetailActivity detail = screen.recreate().get(); // the device turned
        redraw();
        // Name, user and status each end with a newline, the status on the line after its label.
        assertEquals("名称：张三\n帐号：student1\n状态：\n等待启动\n", ((TextView) detail.findViewById(R.id.detail_msgView)).getText().toString());

        LinearLayout courses = detail.findViewById(R.id.detail_classLayout);
        // Checkbox ids are course indices in getClassNames order: 0 is 高等数学, 1 is 大学英语.
        CheckBox math = detail.findViewById(0);
        CheckBox english = detail.findViewById(1);
        assertEquals("高等数学", math.getText().toString());
        // 高等数学 was unchecked in accountWithCourses, so its box starts cleared while 大学英语 starts
        // checked.
        assertFalse(math.isChecked());
        assertTrue(english.isChecked());
        // Each checkbox is followed by its five counters in stored order: at+1 online minutes 12,
        // at+2 views 3 and at+5 the fifth counter 1, matching {12, 3, 0, 0, 1}.
        int at = courses.indexOfChild(english);
        assertEquals("在线时间(分钟):12", ((TextView) courses.getChildAt(at + 1)).getText().toString());
        assertEquals("浏览次数:3", ((TextView) courses.getChildAt(at + 2)).getText().toString());
        assertEquals("参与答疑:1", ((TextView) courses.getChildAt(at + 5)).getText().toString());
        // 高等数学 has no counters stored, yet its labels still show 0.
        assertEquals("浏览次数:0", ((TextView) courses.getChildAt(courses.indexOfChild(math) + 2)).getText().toString());

        // Toggling a box changes the runner's own Data at once, with no save step in between.
        english.setChecked(false);
        math.setChecked(true);
        Data shown = helper.getRuns().get(0).getData();
        assertTrue(shown.skip("大学英语"));
        assertFalse(shown.skip("高等数学"));
    }

    @Test
    public void listsSavedAccountsWithTheirStatus() {
        Host.startService(account("张三", "student1", "secret1"), account("李四", "student2", "secret2"));
        MainActivity activity = startMain();
        ListView list = activity.findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("张三-student1|等待启动", row(activity, 0));
        assertEquals("李四-student2|等待启动", row(activity, 1));
    }

    @Test
    public void feedbackReachesTheFeedbackSdk() {
        // No accounts, only the service for the activity to bind to.
        Host.startService();
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        // Passes only if something was logged under the UMFeedbackService tag once the feedback
        // item was picked.
        assertFalse(ShadowLog.getLogsForTag("UMFeedbackService").isEmpty());
    }

    @Test
    public void exitAsksFirstAndCancelKeepsTheApp() {
        ScOpenHelper helper = Host.startService(account("张三", "student1", "secret1"));
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Exit asks first instead of closing at once.
        assertEquals("确认退出吗？", shadowOf(dialog).getMessage().toString());
        // The negative button cancels: the dialog closes, the activity keeps running and the
        // runner is still held.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        redraw();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(1, helper.getRuns().size());
    }
}
