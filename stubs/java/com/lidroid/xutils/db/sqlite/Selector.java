/*
 * Stand-in for xUtils 2's Selector (no registry serves xUtils 2): which rows of a bean's table
 * DbUtils.findAll reads, with one condition and one ascending order.
 */
package com.lidroid.xutils.db.sqlite;

public class Selector {
    private final Class<?> entityType;
    private String whereColumn, whereOp;
    private Object whereValue;
    private String orderColumn;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /** Keeps rows where column op value, e.g. where("state", "<", 4). */
    public Selector where(String column, String op, Object value) {
        whereColumn = column;
        whereOp = op;
        whereValue = value;
        return this;
    }

    /**
     * Replaces any earlier order, while xUtils 2 adds each orderBy to a list of orders.
     */
    public Selector orderBy(String column) {
        orderColumn = column;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The SQL after the table name, with the condition's value as a parameter. */
    public String getClauses() {
        StringBuilder sql = new StringBuilder();
        if (whereColumn != null) {
            sql.append(" WHERE \"").append(whereColumn).append("\" ").append(whereOp).append(" ?");
        }
        if (orderColumn != null) {
            sql.append(" ORDER BY \"").append(orderColumn).append('"');
        }
        return sql.toString();
    }

    /** The parameters for getClauses(). */
    public String[] getArgs() {
        return whereColumn == null ? new String[0] : new String[]{String.valueOf(whereValue)};
    }
}
