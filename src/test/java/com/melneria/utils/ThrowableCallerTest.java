/*
 * Checks ThrowableCaller's wrappers. callWithTryCatchLog gives the callable's result or, on an
 * Exception, null. In that case it logs under the tag, first the message and then the stack trace.
 * runWithTryCatchLog logs the same way and returns nothing. An Error is not caught.
 */
package com.melneria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThrowableCallerTest {

    // Job 16
    @Test
    public void anExceptionIsLoggedWithItsStackTraceAndGivesNull() {
        assertEquals("done", ThrowableCaller.callWithTryCatchLog("Caller", () -> "done"));
        // The lambda throws a checked IOException, so the callable type must allow checked
        // exceptions.
        assertNull(ThrowableCaller.callWithTryCatchLog("Caller", () -> {
            throw new IOException("disk gone");
        }));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Caller");
        // The message comes first, prefixed "Caught Exception: ", and the second entry is the
        // stack trace, starting with the exception's toString.
        assertEquals("Caught Exception: disk gone", logs.get(0).msg);
        assertTrue(logs.get(1).msg.startsWith("java.io.IOException: disk gone"));
    }

    @Test
    public void runWithTryCatchLogSwallowsAnException() {
        ThrowableCaller.runWithTryCatchLog("Caller", () -> {
            throw new IllegalStateException("no window");
        });
        assertEquals("Caught Exception: no window", ShadowLog.getLogsForTag("Caller").get(0).msg);
    }

    /**
     * AssertionError is an Error, not an Exception, so it passes through the wrapper to the test.
     */
    @Test(expected = AssertionError.class)
    public void anErrorPropagates() {
        ThrowableCaller.runWithTryCatchLog("Caller", () -> {
            throw new AssertionError("out of memory");
        });
    }
}
