/*
 * Adapts the commons-logging Log interface to android.util.Log. Each level method turns its
 * message into text with getString and passes it, plus any throwable, to the matching
 * android.util.Log call under one tag fixed at construction. The is*Enabled checks ask
 * android.util.Log.isLoggable about that same tag.
 */
package org.apache.commons.logging;

// Writes to the Android system log; Log here is the commons-logging interface, so android.util.Log is qualified
class ConsoleLogger implements Log {
    /**
     * Set once from the class's simple name with no length cut, unlike RemoteLogger, so isLoggable
     * receives the full name.
     */
    private String tag;

    /**
     * cls must be non-null; an anonymous class has an empty simple name, which gives an empty tag.
     */
    ConsoleLogger(Class cls) {
        this.tag = cls.getSimpleName();
    }

    /**
     * A null message is logged as the text null instead of being passed on as null.
     */
    private String getString(Object obj) {
        return obj != null ? obj.toString() : "null";
    }

    @Override // org.apache.commons.logging.Log
    public void debug(Object obj, Throwable th) {
        android.util.Log.d(this.tag, getString(obj), th);
    }

    @Override // org.apache.commons.logging.Log
    public void debug(Object obj) {
        android.util.Log.d(this.tag, getString(obj));
    }

    @Override // org.apache.commons.logging.Log
    public void error(Object obj, Throwable th) {
        android.util.Log.e(this.tag, getString(obj), th);
    }

    @Override // org.apache.commons.logging.Log
    public void error(Object obj) {
        android.util.Log.e(this.tag, getString(obj));
    }

    @Override // org.apache.commons.logging.Log
    public void fatal(Object obj, Throwable th) {
        // There is no separate fatal priority, so fatal output goes out at error priority and
        // looks the same as error().
        android.util.Log.e(this.tag, getString(obj), th);
    }

    @Override // org.apache.commons.logging.Log
    public void fatal(Object obj) {
        android.util.Log.e(this.tag, getString(obj));
    }

    @Override // org.apache.commons.logging.Log
    public void info(Object obj, Throwable th) {
        android.util.Log.i(this.tag, getString(obj), th);
    }

    @Override // org.apache.commons.logging.Log
    public void info(Object obj) {
        android.util.Log.i(this.tag, getString(obj));
    }

    @Override // org.apache.commons.logging.Log
    public boolean isDebugEnabled() {
        // The raw numbers are android.util.Log priority constants: 3 is DEBUG, 6 ERROR, 4 INFO, 2
        // VERBOSE and 5 WARN. Fatal shares ERROR with error.
        return android.util.Log.isLoggable(this.tag, 3);
    }

    @Override // org.apache.commons.logging.Log
    public boolean isErrorEnabled() {
        return android.util.Log.isLoggable(this.tag, 6);
    }

    @Override // org.apache.commons.logging.Log
    public boolean isFatalEnabled() {
        return android.util.Log.isLoggable(this.tag, 6);
    }

    @Override // org.apache.commons.logging.Log
    public boolean isInfoEnabled() {
        return android.util.Log.isLoggable(this.tag, 4);
    }

    @Override // org.apache.commons.logging.Log
    public boolean isTraceEnabled() {
        // VERBOSE matches the Log.v calls that trace makes.
        return android.util.Log.isLoggable(this.tag, 2);
    }

    @Override // org.apache.commons.logging.Log
    public boolean isWarnEnabled() {
        return android.util.Log.isLoggable(this.tag, 5);
    }

    @Override // org.apache.commons.logging.Log
    public void trace(Object obj, Throwable th) {
        android.util.Log.v(this.tag, getString(obj), th);
    }

    @Override // org.apache.commons.logging.Log
    public void trace(Object obj) {
        android.util.Log.v(this.tag, getString(obj));
    }

    @Override // org.apache.commons.logging.Log
    public void warn(Object obj, Throwable th) {
        android.util.Log.w(this.tag, getString(obj), th);
    }

    @Override // org.apache.commons.logging.Log
    public void warn(Object obj) {
        android.util.Log.w(this.tag, getString(obj));
    }
}
