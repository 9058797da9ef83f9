/*
 * Checks which error code FileCopyErrorDetector picks for a throwable. detect stores the type with
 * setIOErrorType and then reads the code back with getCurrentIOErrorCode, so these two calls must
 * keep that order.
 */
package com.melneria.utils;

import static org.junit.Assert.assertEquals;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FileCopyErrorDetectorTest {

    private static int detect(Throwable throwable) {
        FileCopyErrorDetector.setIOErrorType(throwable);
        return FileCopyErrorDetector.getCurrentIOErrorCode();
    }

    // Job 15
    @Test
    public void outOfSpaceDeepInTheCauseChainWinsOverTheMessage() {
        ErrnoException noSpace = new ErrnoException("write", OsConstants.ENOSPC);
        // The ENOSPC errno sits two causes deep, yet it decides the code even though the outer
        // message is the source-read one.
        assertEquals(0x000B0106, detect(new IOException(FileCopyErrorDetector.SOURCE_READ_ERROR_MESSAGE, new IOException(noSpace))));
    }

    @Test
    public void theReadAndWriteMessagesAreToldApart() {
        // The same detector gives different codes for the read message and the write message,
        // whatever the cause.
        assertEquals(0x000B0102, detect(new IOException(FileCopyErrorDetector.SOURCE_READ_ERROR_MESSAGE, new ErrnoException("read", OsConstants.EIO))));
        assertEquals(0x000B0104, detect(new IOException(FileCopyErrorDetector.DEST_WRITE_ERROR_MESSAGE)));
    }

    @Test
    public void aNullMessageIsUnknown() {
        // A null message gives the fallback code, without throwing.
        assertEquals(0x000B0107, detect(new IOException((String) null)));
    }
}
