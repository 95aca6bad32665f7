/*
 * Stand-in for xUtils 2's DbUtils (no registry serves xUtils 2): stores beans in android SQLite,
 * one table per bean class. A field is a column unless it is static, transient or @Transient or
 * of a type other than String, number or boolean; the @Id field is the primary key (an int or
 * long id of 0 is numbered by the database on insert and written back into the bean). The
 * table is created on first use; values always go in as SQL parameters.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbUtils {
    private static DbUtils instance;

    private final SQLiteDatabase db;
    private final Set<Class<?>> tablesChecked = new HashSet<Class<?>>();

    private DbUtils(Context context) {
        db = context.openOrCreateDatabase("xUtils.db", Context.MODE_PRIVATE, null);
    }

    /** The app's one database. */
    public static synchronized DbUtils create(Context context) {
        if (instance == null) {
            instance = new DbUtils(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        Class<?> type = selector.getEntityType();
        List<T> list = new ArrayList<T>();
        Cursor cursor = null;
        try {
            createTableIfMissing(type);
            List<Field> columns = columns(type);
            cursor = db.rawQuery("SELECT * FROM \"" + table(type) + "\"" + selector.getClauses(), selector.getArgs());
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Object bean = constructor.newInstance();
                for (Field field : columns) {
                    readColumn(cursor, cursor.getColumnIndex(field.getName()), field, bean);
                }
                @SuppressWarnings("unchecked") T t = (T) bean;
                list.add(t);
            }
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public synchronized void deleteAll(Class<?> type) throws DbException {
        try {
            createTableIfMissing(type);
            db.execSQL("DELETE FROM \"" + table(type) + "\"");
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Inserts the bean, or overwrites the row with the same id. */
    public synchronized void replace(Object bean) throws DbException {
        write("INSERT OR REPLACE", bean);
    }

    /** Overwrites the bean's row. */
    public synchronized void update(Object bean) throws DbException {
        // Unlike xUtils 2, whose update only changes a row that already exists, this inserts the
        // bean when no row has its id.
        replace(bean);
    }

    /** Inserts the bean as a new row. */
    public synchronized void save(Object bean) throws DbException {
        write("INSERT", bean);
    }

    private void write(String verb, Object bean) throws DbException {
        Class<?> type = bean.getClass();
        try {
            createTableIfMissing(type);
            Field idField = null;
            List<Field> fields = new ArrayList<Field>();
            for (Field field : columns(type)) {
                if (field.isAnnotationPresent(Id.class) && isNumber(field.getType())
                        && (field.get(bean) == null || ((Number) field.get(bean)).longValue() == 0)) {
                    idField = field;
                } else {
                    fields.add(field);
                }
            }
            StringBuilder names = new StringBuilder(), marks = new StringBuilder();
            for (Field field : fields) {
                names.append(names.length() == 0 ? "\"" : ", \"").append(field.getName()).append('"');
                marks.append(marks.length() == 0 ? "?" : ", ?");
            }
            SQLiteStatement statement = db.compileStatement(verb + " INTO \"" + table(type) + "\" (" + names
                    + ") VALUES (" + marks + ")");
            try {
                for (int i = 0; i < fields.size(); i++) {
                    bind(statement, i + 1, fields.get(i).get(bean));
                }
                long rowId = statement.executeInsert();
                if (idField != null) {
                    if (idField.getType() == long.class || idField.getType() == Long.class) {
                        idField.set(bean, rowId);
                    } else {
                        idField.set(bean, (int) rowId);
                    }
                }
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private void createTableIfMissing(Class<?> type) {
        if (tablesChecked.contains(type)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table(type) + "\" (");
        List<Field> columns = columns(type);
        for (int i = 0; i < columns.size(); i++) {
            Field field = columns.get(i);
            sql.append(i == 0 ? "\"" : ", \"").append(field.getName()).append("\" ").append(sqlType(field.getType()));
            if (field.isAnnotationPresent(Id.class)) {
                sql.append(isNumber(field.getType()) && !isReal(field.getType()) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
        }
        db.execSQL(sql.append(')').toString());
        tablesChecked.add(type);
    }

    private static String table(Class<?> type) {
        return type.getName().replace('.', '_');
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> list = new ArrayList<Field>();
        for (Field field : type.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isAnnotationPresent(Transient.class)
                    || field.isSynthetic() || sqlType(field.getType()) == null) {
                continue;
            }
            field.setAccessible(true);
            list.add(field);
        }
        return list;
    }

    private static boolean isNumber(Class<?> t) {
        return t == int.class || t == Integer.class || t == long.class || t == Long.class || isReal(t);
    }

    private static boolean isReal(Class<?> t) {
        return t == float.class || t == Float.class || t == double.class || t == Double.class;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (isReal(t)) {
            return "REAL";
        }
        if (isNumber(t) || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        return null;
    }

    private static void bind(SQLiteStatement statement, int index, Object value) {
        if (value == null) {
            statement.bindNull(index);
        } else if (value instanceof Boolean) {
            statement.bindLong(index, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            statement.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            statement.bindLong(index, ((Number) value).longValue());
        } else {
            statement.bindString(index, value.toString());
        }
    }

    private static void readColumn(Cursor cursor, int index, Field field, Object bean) throws IllegalAccessException {
        if (index < 0 || cursor.isNull(index)) {
            return;
        }
        Class<?> t = field.getType();
        if (t == String.class) {
            field.set(bean, cursor.getString(index));
        } else if (t == int.class || t == Integer.class) {
            field.set(bean, cursor.getInt(index));
        } else if (t == long.class || t == Long.class) {
            field.set(bean, cursor.getLong(index));
        } else if (t == float.class || t == Float.class) {
            field.set(bean, cursor.getFloat(index));
        } else if (t == double.class || t == Double.class) {
            field.set(bean, cursor.getDouble(index));
        } else if (t == boolean.class || t == Boolean.class) {
            field.set(bean, cursor.getInt(index) != 0);
        }
    }
}
