/*
 * Sorts a failed file copy into a fixed set of error kinds and keeps the latest kind in one static
 * field shared by all callers. setIOErrorType either stores a kind directly or derives one from a
 * Throwable. getCurrentIOErrorCode turns the stored kind into a numeric code. The field starts at
 * ErrorNone and holds the last value set until the next call.
 */
package com.melneria.utils;

import android.system.ErrnoException;
import android.system.OsConstants;

public class FileCopyErrorDetector {

    public static final String SOURCE_READ_ERROR_MESSAGE = "Failed to read source file";
    public static final String DEST_WRITE_ERROR_MESSAGE = "Failed to write destination file";
    /**
     * A read reports whatever was stored last, so a stale kind from an earlier failure stays
     * visible until something overwrites it.
     */
    private static ErrorType m_currentIOError = ErrorType.ErrorNone;
    public enum ErrorType {
        ErrorNone(0),

        ErrorSourceFileOpenFailed(1),
        ErrorSourceFileReadFailed(2),
        ErrorDestinationFileOpenFailed(3),
        ErrorDestinationFileWriteFailed(4),
        ErrorDestinationFileDeletionFailed(5),
        ErrorInsufficientDiskSpace(6),
        Unknown(7);


        private final int value;

        ErrorType(int value) {
            this.value = value;
        }

        public int value() {
            return  value;
        }

        public int toInternalErrorCode() {
            return createInternalErrorCode(value);
        }
    }

    public static void setIOErrorType(Throwable e) {
        m_currentIOError = detectErrorType(e);
    }

    public static void setIOErrorType(ErrorType errorType) {
        m_currentIOError = errorType;
    }

    public static int getCurrentIOErrorCode() {
        return m_currentIOError.toInternalErrorCode();
    }
    private static boolean isNoSpaceLeft(Throwable e) {
        // Unwrap until you find ErrnoException
        while (e != null) {
            if (e instanceof ErrnoException) {
                // Only the first ErrnoException in the cause chain decides: if it carries a
                // different errno, the result is false even when a deeper cause is ENOSPC.
                return ((ErrnoException) e).errno == OsConstants.ENOSPC;
            }
            e = e.getCause();
        }
        return false;
    }
    /**
     * A full disk takes precedence over the message text. Only e's own message is searched, not
     * its causes' messages, and a null message yields Unknown.
     */
    private static ErrorType detectErrorType(Throwable e) {
        String errorMessage = e.getMessage();
        if (isNoSpaceLeft(e)) {
            return ErrorType.ErrorInsufficientDiskSpace;
        }
        if (errorMessage!= null && errorMessage.contains(SOURCE_READ_ERROR_MESSAGE)) {
            return ErrorType.ErrorSourceFileReadFailed;
        } else if (errorMessage != null && errorMessage.contains(DEST_WRITE_ERROR_MESSAGE)) {
            return ErrorType.ErrorDestinationFileWriteFailed;
        } else {
            return ErrorType.Unknown;
        }
    }
    private static int createInternalErrorCode(int externalErrorCode) {
        final int FAKE_INTERNAL_STATUS_BASE = 0x000B0100;

        // The base has zero low bits, so for the values 0 to 7 the OR adds them:
        // ErrorDestinationFileWriteFailed (4) gives 0x000B0104.
        return FAKE_INTERNAL_STATUS_BASE | externalErrorCode;
    }
}
