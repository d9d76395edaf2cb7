package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

import java.util.Arrays;

/**
 * Creates a SQLLiteQueryBuilder which reconstructs the query that is executed and logs it to the trace log.
 */
public class SQLBuilderFactory {

    /**
     * Defines the tag for logging.
     */
    private static final String TAG = "WrappedSqlBuilder";

    /**
     * Defines if the SQL statement will be logged.
     */
    private static boolean loggingEnabled = false;

    /**
     * Enable sql logging.
     */
    public static void enableSqlLogging(final boolean enable) {
        loggingEnabled = enable;
    }

    /**
     * Creates an SQL query builder.
     *
     * @return a subclass of the {@link android.database.sqlite.SQLiteQueryBuilder}
     */
    public static SQLiteQueryBuilder createSQLBuilder() {
        SQLiteQueryBuilder builder;
        // The flag is read when a builder is created. Builders created earlier keep their type
        // after the flag changes.
        if (loggingEnabled) {
            builder = new WrappedSqlQueryBuilder();
        } else {
            builder = new SQLiteQueryBuilder();
        }

        return builder;
    }

    /**
     * The sqlite builder.
     */
    private static class WrappedSqlQueryBuilder extends SQLiteQueryBuilder {

        @Override
        public Cursor query(final SQLiteDatabase db,
                            final String[] projectionIn, final String selection,
                            final String[] selectionArgs, final String groupBy,
                            final String having, final String sortOrder, final String limit) {

            // create dummy
            SQLiteQueryBuilder dummy = new SQLiteQueryBuilder();

            // table name
            dummy.setTables(this.getTables());

            // build the query by using the dummy query builder
            String sql = dummy.buildQuery(projectionIn, selection,
                    selectionArgs, groupBy, having, sortOrder, limit);

            // log
            LoggingUtil.d(TAG, "Executing: " + sql);

            // log selection args
            if (selectionArgs != null) {
                // buildQuery leaves the ? placeholders in the SQL, so the bound values are logged
                // separately.
                LoggingUtil.d(TAG, "With parameters: " + Arrays.toString(selectionArgs));
            }

            long start = System.currentTimeMillis();
            Cursor c = super.query(db, projectionIn, selection, selectionArgs,
                    groupBy, having, sortOrder, limit);
            // getCount makes the cursor run the query, so the logged time covers execution and not
            // just cursor creation.
            int count = c.getCount();
            LoggingUtil.d(TAG, "Retrieved: " + count + " results in " + (System.currentTimeMillis() - start) + " ms.");

            return c;
        }
    }
}
