/*
 * Stand-in for LitePal's DataSupport, the base class of the app's stored models, which maps each
 * model class to an SQLite table; written from the app's calls (save, saveAll, deleteAll, findAll,
 * findFirst, where(...).find, limit(...).where(...).find).
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One table per model class, named after its simple class name and created on first use. Its
 * columns are the model's non-static, non-transient fields of simple types, plus an
 * autoincrement row id. Every database call holds one lock, so main and background threads can
 * both use it.
 */
public class DataSupport {

    private static final String TAG = "DataSupport";
    /**
     * The name is fixed here and the schema version is always 1. LitePal itself takes the database
     * name and version from litepal.xml and upgrades tables when that version rises. This stub
     * instead adds any missing columns on first use, in ensureTable.
     */
    private static final String DB_NAME = "litepal.db";
    /** The autoincrement row-id column; no model field is expected to have this name. */
    private static final String ID_COLUMN = "litepal_row_id";

    private static final Object LOCK = new Object();
    private static Context openedWith;
    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> knownTables = new HashSet<Class<?>>();
    private static final Map<Class<?>, List<Field>> columnCache = new HashMap<Class<?>, List<Field>>();

    /**
     * Row id once this object has been saved or loaded, 0 before. Transient and not named "id":
     * Gson deserialises these same classes and skips transient fields, and a model may map JSON
     * "id" to a field of its own.
     */
    private transient long litepalRowId;

    /**
     * Inserts this object as a new row; an object that was already saved or loaded has its row
     * updated instead (or inserted again if that row was deleted). Returns false if it failed.
     */
    public boolean save() {
        synchronized (LOCK) {
            try {
                saveLocked(database(), this);
                return true;
            } catch (RuntimeException e) {
                Log.w(TAG, "save failed for " + getClass().getSimpleName(), e);
                return false;
            }
        }
    }

    /** Saves every object in one transaction; if one fails nothing is kept and the error is thrown. */
    public static <T extends DataSupport> void saveAll(Collection<T> models) {
        synchronized (LOCK) {
            SQLiteDatabase db = database();
            db.beginTransaction();
            try {
                for (T model : models) {
                    saveLocked(db, model);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes the rows of the model's table; conditions[0] is a where-clause used as given (none:
     * every row), the rest are its ? arguments. Returns the number of rows deleted.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        synchronized (LOCK) {
            SQLiteDatabase db = database();
            String table = ensureTable(db, modelClass);
            return db.delete(quote(table), whereClause(conditions), whereArgs(conditions));
        }
    }

    /** Every row of the model's table, in insertion order. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, -1);
    }

    /** The first row inserted, or null if the table is empty. */
    public static <T> T findFirst(Class<T> modelClass) {
        List<T> rows = query(modelClass, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Starts a query; conditions[0] is a where-clause used as given, the rest are its ? arguments. */
    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery().where(conditions);
    }

    /** Starts a query returning at most {@code value} rows. */
    public static ClusterQuery limit(int value) {
        ClusterQuery query = new ClusterQuery();
        query.limit = value;
        return query;
    }

    // ---------------------------------------------------------------------------------------

    static <T> List<T> query(Class<T> modelClass, String[] conditions, int limit) {
        synchronized (LOCK) {
            SQLiteDatabase db = database();
            String table = ensureTable(db, modelClass);
            List<Field> fields = columns(modelClass);
            List<T> result = new ArrayList<T>();
            Cursor cursor = db.query(quote(table), null, whereClause(conditions), whereArgs(conditions),
                    null, null, quote(ID_COLUMN) + " ASC", limit >= 0 ? String.valueOf(limit) : null);
            try {
                int idIndex = cursor.getColumnIndex(ID_COLUMN);
                int[] indexes = new int[fields.size()];
                for (int i = 0; i < indexes.length; i++) {
                    indexes[i] = cursor.getColumnIndex(fields.get(i).getName());
                }
                while (cursor.moveToNext()) {
                    T model = newInstance(modelClass);
                    for (int i = 0; i < indexes.length; i++) {
                        if (indexes[i] >= 0) {
                            readField(cursor, indexes[i], fields.get(i), model);
                        }
                    }
                    if (model instanceof DataSupport) {
                        ((DataSupport) model).litepalRowId = cursor.getLong(idIndex);
                    }
                    result.add(model);
                }
            } finally {
                cursor.close();
            }
            return result;
        }
    }

    private static void saveLocked(SQLiteDatabase db, DataSupport model) {
        String table = ensureTable(db, model.getClass());
        ContentValues values = new ContentValues();
        for (Field field : columns(model.getClass())) {
            putValue(values, field, model);
        }
        if (model.litepalRowId > 0 && db.update(quote(table), values, quote(ID_COLUMN) + "=?",
                new String[]{String.valueOf(model.litepalRowId)}) > 0) {
            return;
        }
        model.litepalRowId = db.insertOrThrow(quote(table), ID_COLUMN, values);
    }

    /** Opens the database through the context given to LitePalApplication, reopening it if that changed. */
    private static SQLiteDatabase database() {
        Context context = LitePalApplication.getContext();
        if (helper == null || openedWith != context) {
            if (helper != null) {
                try {
                    helper.close();
                } catch (RuntimeException ignored) {
                    // the old database may already be gone together with its Application
                }
            }
            knownTables.clear();
            helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // tables are created per model class on first use
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            openedWith = context;
        }
        return helper.getWritableDatabase();
    }

    /** Creates the model's table if needed, and adds columns for fields an older table lacks. */
    private static String ensureTable(SQLiteDatabase db, Class<?> modelClass) {
        String table = modelClass.getSimpleName();
        if (knownTables.contains(modelClass)) {
            return table;
        }
        List<Field> fields = columns(modelClass);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table))
                .append(" (").append(quote(ID_COLUMN)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            sql.append(", ").append(quote(field.getName())).append(' ').append(sqlType(field.getType()));
        }
        db.execSQL(sql.append(')').toString());

        Set<String> existing = new HashSet<String>();
        Cursor info = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int nameIndex = info.getColumnIndex("name");
            while (info.moveToNext()) {
                existing.add(info.getString(nameIndex).toLowerCase());
            }
        } finally {
            info.close();
        }
        for (Field field : fields) {
            if (!existing.contains(field.getName().toLowerCase())) {
                db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(field.getName())
                        + ' ' + sqlType(field.getType()));
            }
        }
        knownTables.add(modelClass);
        return table;
    }

    /** Stored fields: non-static, non-transient fields of simple types, from the model class up to DataSupport. */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> cached = columnCache.get(modelClass);
        if (cached != null) {
            return cached;
        }
        List<Field> fields = new ArrayList<Field>();
        Set<String> names = new HashSet<String>();
        for (Class<?> c = modelClass; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || sqlType(field.getType()) == null || !names.add(field.getName().toLowerCase())) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        columnCache.put(modelClass, fields);
        return fields;
    }

    /**
     * Fields of other types, such as java.util.Date, get no column in this stub and are never
     * stored or loaded. LitePal maps Date fields to columns as well.
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        return null;
    }

    private static void putValue(ContentValues values, Field field, Object model) {
        String name = quote(field.getName()); // keys go into the SQL as column names
        Object value;
        try {
            value = field.get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof String) {
            values.put(name, (String) value);
        } else if (value instanceof Boolean) {
            values.put(name, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(name, ((Number) value).doubleValue());
        } else {
            values.put(name, ((Number) value).longValue());
        }
    }

    private static void readField(Cursor cursor, int index, Field field, Object model) {
        Class<?> type = field.getType();
        Object value;
        if (cursor.isNull(index)) {
            if (type.isPrimitive()) {
                return;
            }
            value = null;
        } else if (type == String.class) {
            value = cursor.getString(index);
        } else if (type == int.class || type == Integer.class) {
            value = cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            value = cursor.getLong(index);
        } else if (type == short.class || type == Short.class) {
            value = cursor.getShort(index);
        } else if (type == boolean.class || type == Boolean.class) {
            value = cursor.getInt(index) != 0;
        } else if (type == float.class || type == Float.class) {
            value = cursor.getFloat(index);
        } else {
            value = cursor.getDouble(index);
        }
        try {
            field.set(model, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T newInstance(Class<T> modelClass) {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(modelClass.getName() + " needs a no-argument constructor", e);
        }
    }

    private static String whereClause(String[] conditions) {
        if (conditions == null || conditions.length == 0 || conditions[0] == null || conditions[0].isEmpty()) {
            return null;
        }
        return conditions[0];
    }

    private static String[] whereArgs(String[] conditions) {
        if (whereClause(conditions) == null || conditions.length < 2) {
            return null;
        }
        return Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static String quote(String identifier) {
        return '"' + identifier + '"';
    }
}
