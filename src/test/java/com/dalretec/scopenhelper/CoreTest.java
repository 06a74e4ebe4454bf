/*
 * Checks Data and its storage without the site: the unchecked-course set decides skip per course
 * name, and an account added through one ScOpenHelper must come back with every field, counter and
 * unchecked course when a second helper loads it from the same application's storage.
 */
package com.dalretec.scopenhelper;

import static com.dalretec.scopenhelper.Host.account;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalretec.scopenhelper.core.CommonObj;
import com.dalretec.scopenhelper.core.Data;
import com.dalretec.scopenhelper.core.ScOpenHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Test
    public void excludedCourseIsSkippedUntilIncludedAgain() {
        Data data = account("张三", "student1", "secret1");
        data.addExcudeClass("高等数学");
        assertTrue(data.skip("高等数学"));
        assertFalse(data.skip("大学英语"));
        data.removeExcudeClass("高等数学");
        assertFalse(data.skip("高等数学"));
    }

    @Test
    public void savedAccountsLoadAgainWithEveryField() {
        // This helper is dropped at once; the test relies on add writing the account through
        // CommonObj, since the fresh helper below shares no memory with it and can only read what
        // was stored.
        new ScOpenHelper(new CommonObj(RuntimeEnvironment.getApplication())).add(Host.accountWithCourses());

        ScOpenHelper fresh = new ScOpenHelper(new CommonObj(RuntimeEnvironment.getApplication()));
        fresh.load();
        assertEquals(1, fresh.getRuns().size());
        Data loaded = fresh.getRuns().get(0).getData();
        assertEquals("张三", loaded.getName());
        assertEquals("student1", loaded.getUser());
        assertEquals("secret1", loaded.getPass());
        assertEquals(Arrays.asList("高等数学", "大学英语"), loaded.getClassNames());
        assertArrayEquals(new Integer[] {12, 3, 0, 0, 1}, loaded.getTime("大学英语"));
        // No counters were set for 高等数学, so the loaded map must keep it absent and getTime gives
        // null, not five zeros.
        assertNull(loaded.getTime("高等数学"));
        assertTrue(loaded.skip("高等数学"));
        assertFalse(loaded.skip("大学英语"));
    }
}
