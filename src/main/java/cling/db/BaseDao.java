/*
 * Creates and migrates one per-user SQLite table for each subclass, and hands the subclass its
 * column list and placeholder string. initTable runs from the default constructor, through the
 * readiness methods, and again whenever the signed-in user id changes. It caches the table name
 * together with that id, so repeat calls return at once. Column hooks run before any SQL and
 * statement hooks run only after the table exists, each group in a fixed order.
 */
package cling.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.model2.ColumnDef;
import app.util.DeviceState;

/**
 * Superclass of the DAO and table classes that keep one table each in the database of
 * DatabaseHelper. A subclass names its table (the current user id is appended, as DatabaseHelper
 * does), lists its columns through one of the column hooks, and builds its statements through one
 * of the statement hooks, which get the column names and as many "?" placeholders.
 */
public abstract class BaseDao {
    /**
     * Null until initTable succeeds; table always holds the same name.
     */
    protected String tableName;
    protected String table;
    /**
     * The user id the cached table name was built for; it is compared on every initTable call to
     * detect a user switch.
     */
    private int tableUserId;

    protected BaseDao() {
        this(true);
    }

    /**
     * With false, no table work happens until initTable is called, for example through isReady.
     */
    protected BaseDao(boolean init) {
        if (init) {
            initTable();
        }
    }

    protected abstract String getTableName();

    // column hooks: a subclass adds its ColumnDefs to the list in one of these
    protected void defineColumns(ArrayList<ColumnDef> columns) {
    }

    protected void addColumns(ArrayList<ColumnDef> columns) {
    }

    protected void initColumns(ArrayList<ColumnDef> columns) {
    }

    protected void fillColumns(ArrayList<ColumnDef> columns) {
    }

    // statement hooks: a subclass builds its SQL from the column names and placeholders in one of these
    protected void buildInsertSql(String names, String placeholders) {
    }

    protected void buildSql(String names, String placeholders) {
    }

    protected void buildStatements(String names, String placeholders) {
    }

    protected void initSql(String names, String placeholders) {
    }

    protected void initStatements(String names, String placeholders) {
    }

    protected void createReplaceSql(String names, String placeholders) {
    }

    protected void prepareInsertStatement(String names, String placeholders) {
    }

    protected void prepareInsertSql(String names, String placeholders) {
    }

    /**
     * A writable handle for callers without a DAO instance; getDatabase returns the same.
     */
    public static SQLiteDatabase getDefaultDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    public static SQLiteDatabase getDatabase() {
        return getDefaultDatabase();
    }

    protected SQLiteDatabase getReadableDb() {
        return DatabaseHelper.getInstance().getReadableDatabase();
    }

    protected SQLiteDatabase getWritableDb() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    /**
     * Creates the table for the current user if needed, adds the columns an older table lacks,
     * and builds the subclass statements. Returns false while no user is signed in or when the
     * database cannot be opened.
     */
    public synchronized boolean initTable() {
        int userId = DeviceState.getInstance().getUserId();
        // Zero or negative means nobody is signed in, and the cached name is left as it was.
        if (userId <= 0) {
            return false;
        }
        // A cached name for the same user skips all SQL; a different id falls through and builds
        // that user's table.
        if (tableName != null && userId == tableUserId) {
            return true;
        }
        // Not getWritableDatabase: that waits while this thread holds the database lock, which a
        // caller inside a transaction (DailyGoalCache.saveAll) always does.
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        if (db == null) {
            return false;
        }
        // The user id is appended to the table name: a getTableName of "weight" for user 42 gives
        // "weight42".
        String name = getTableName() + userId;
        ArrayList<ColumnDef> columns = new ArrayList<ColumnDef>();
        defineColumns(columns);
        addColumns(columns);
        initColumns(columns);
        fillColumns(columns);

        // Collects the primary-key column names in declaration order, separated by commas.
        StringBuilder keys = new StringBuilder();
        for (ColumnDef column : columns) {
            if (column.primaryKey) {
                keys.append(keys.length() > 0 ? "," : "").append(column.name);
            }
        }
        // More than one key column produces a comma, as in "userid,date"; a single key such as
        // "id" has none and stays inline in its own column definition.
        boolean compositeKey = keys.indexOf(",") > 0;
        StringBuilder defs = new StringBuilder();
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (ColumnDef column : columns) {
            // With a composite key, each column is redefined without its own key flag, since
            // SQLite allows only one PRIMARY KEY clause; the table-level clause appended below
            // names all the key columns.
            String def = compositeKey
                    ? new ColumnDef(column.name, column.type, false, column.nullable, column.defaultValue).toSqlDefinition()
                    : column.toSqlDefinition();
            // One separator serves all three lists, so for columns a, b and c they read "a,b,c"
            // and "?,?,?", with the definitions in the same order.
            String sep = defs.length() > 0 ? "," : "";
            defs.append(sep).append(def);
            names.append(sep).append(column.name);
            marks.append(sep).append("?");
        }
        if (compositeKey) {
            defs.append(",PRIMARY KEY(").append(keys).append(")");
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (" + defs + ")");
            ArrayList<String> existing = new ArrayList<String>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + name + ")", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(cursor.getColumnIndex("name")).toLowerCase());
                }
                cursor.close();
            }
            // Columns a subclass declares after its table was created are appended here, so an
            // older table gains them on the next initTable.
            for (ColumnDef column : columns) {
                if (!existing.contains(column.name.toLowerCase())) {
                    // Added columns are forced to be nullable and non-key, because SQLite's ADD
                    // COLUMN rejects a PRIMARY KEY and a NOT NULL column without a default.
                    db.execSQL("ALTER TABLE " + name + " ADD COLUMN "
                            + new ColumnDef(column.name, column.type, false, true, column.defaultValue).toSqlDefinition());
                }
            }
        } catch (SQLException e) {
            // On failure the cache fields stay unset, so the next call tries the whole setup
            // again.
            e.printStackTrace();
            return false;
        }
        // The cache fields are written only after the table is in place, so a failed run never
        // marks the table as ready.
        tableName = name;
        table = name;
        tableUserId = userId;
        String n = names.toString();
        String m = marks.toString();
        // Every statement hook gets the same column names and placeholders; a subclass overrides
        // one of them.
        buildInsertSql(n, m);
        buildSql(n, m);
        buildStatements(n, m);
        initSql(n, m);
        initStatements(n, m);
        createReplaceSql(n, m);
        prepareInsertStatement(n, m);
        prepareInsertSql(n, m);
        return true;
    }

    /**
     * True once the table of the signed-in user is set up; a change of user sets it up again.
     */
    public boolean isTableReady() {
        return initTable();
    }

    /**
     * isReady, isAvailable, isOpen and init are the same call as isTableReady, and each does the
     * setup work when it is still due rather than only checking.
     */
    public boolean isReady() {
        return initTable();
    }

    public boolean isAvailable() {
        return initTable();
    }

    public boolean isOpen() {
        return initTable();
    }

    protected boolean init() {
        return initTable();
    }
}
