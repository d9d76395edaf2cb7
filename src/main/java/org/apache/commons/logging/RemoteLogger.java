/*
 * Implements the commons-logging Log interface by recording each message in the Crashlytics log
 * under a bracketed tag built from the class name. Two-argument methods append only the
 * throwable's message, not its stack trace, and fatal and trace reuse error and debug. The
 * is*Enabled checks ask android.util.Log about a shortened form of the tag.
 */
package org.apache.commons.logging;

import com.crashlytics.android.Crashlytics;

// Sends log lines to Crashlytics instead of the system log
class RemoteLogger implements Log {
    private String tag;

    RemoteLogger(Class cls) {
        // For a class named TripJournalSyncService the tag is "[trpj][TripJournalSyncService]",
        // which is 30 characters.
        this.tag = String.format("[trpj][%s]", cls.getSimpleName());
    }

    private String getString(Object obj) {
        return obj != null ? obj.toString() : "null";
    }

    @Override // org.apache.commons.logging.Log
    public void debug(Object obj, Throwable th) {
        // th must be non-null, because getMessage is called on it directly. The text is obj, a
        // space, then the message: "save failed" with the message "disk full" gives "save failed
        // disk full", and a null message leaves a trailing "null". Concatenation already renders a
        // null obj as "null", the same as getString.
        Crashlytics.log(android.util.Log.DEBUG, this.tag, obj + " " + th.getMessage());
    }

    @Override // org.apache.commons.logging.Log
    public void debug(Object obj) {
        // String.valueOf yields the same "null" text as getString when the message is null.
        Crashlytics.log(android.util.Log.DEBUG, this.tag, String.valueOf(obj));
    }

    @Override // org.apache.commons.logging.Log
    public void error(Object obj, Throwable th) {
        Crashlytics.log(android.util.Log.ERROR, this.tag, getString(obj) + " " + th.getMessage());
    }

    @Override // org.apache.commons.logging.Log
    public void error(Object obj) {
        Crashlytics.log(android.util.Log.ERROR, this.tag, getString(obj));
    }

    @Override // org.apache.commons.logging.Log
    public void fatal(Object obj, Throwable th) {
        // Routed to error, so fatal entries are recorded at ERROR priority with no mark to set
        // them apart.
        error(obj, th);
    }

    @Override // org.apache.commons.logging.Log
    public void fatal(Object obj) {
        error(obj);
    }

    @Override // org.apache.commons.logging.Log
    public void info(Object obj, Throwable th) {
        Crashlytics.log(android.util.Log.INFO, this.tag, getString(obj) + " " + th.getMessage());
    }

    @Override // org.apache.commons.logging.Log
    public void info(Object obj) {
        Crashlytics.log(android.util.Log.INFO, this.tag, getString(obj));
    }

    private String getLoggableTag() {
        // Keeps the first 23 characters, so the 30-character example tag becomes
        // "[trpj][TripJournalSyncS". Tags of 23 characters or fewer pass unchanged.
        return this.tag.length() > 23 ? this.tag.substring(0, 23) : this.tag;
    }

    /**
     * These checks ask the system log about the bracketed tag, cut to 23 characters, not
     * Crashlytics, so they do not govern what the log methods send.
     */
    @Override // org.apache.commons.logging.Log
    public boolean isDebugEnabled() {
        return android.util.Log.isLoggable(getLoggableTag(), android.util.Log.DEBUG);
    }

    @Override // org.apache.commons.logging.Log
    public boolean isErrorEnabled() {
        return android.util.Log.isLoggable(getLoggableTag(), android.util.Log.ERROR);
    }

    @Override // org.apache.commons.logging.Log
    public boolean isFatalEnabled() {
        return android.util.Log.isLoggable(getLoggableTag(), android.util.Log.ERROR);
    }

    @Override // org.apache.commons.logging.Log
    public boolean isInfoEnabled() {
        return android.util.Log.isLoggable(getLoggableTag(), android.util.Log.INFO);
    }

    @Override // org.apache.commons.logging.Log
    public boolean isTraceEnabled() {
        return android.util.Log.isLoggable(getLoggableTag(), android.util.Log.VERBOSE);
    }

    @Override // org.apache.commons.logging.Log
    public boolean isWarnEnabled() {
        return android.util.Log.isLoggable(getLoggableTag(), android.util.Log.WARN);
    }

    @Override // org.apache.commons.logging.Log
    public void trace(Object obj, Throwable th) {
        // Trace entries are recorded at DEBUG priority, the same as debug output.
        debug(obj, th);
    }

    @Override // org.apache.commons.logging.Log
    public void trace(Object obj) {
        debug(obj);
    }

    @Override // org.apache.commons.logging.Log
    public void warn(Object obj, Throwable th) {
        // As in the other two-argument methods, th must be non-null and only its message text is
        // kept.
        Crashlytics.log(android.util.Log.WARN, this.tag, getString(obj) + " " + th.getMessage());
    }

    @Override // org.apache.commons.logging.Log
    public void warn(Object obj) {
        Crashlytics.log(android.util.Log.WARN, this.tag, getString(obj));
    }
}
