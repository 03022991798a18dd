/*
 * Produces the SQL text for one version of a table, used when the profile tables are created and
 * upgraded. Each statement is built anew on every call from the table name, the version and the
 * column list. The column list is kept as given rather than copied, so later changes to that list
 * show in later SQL. Backup and restore pair across versions: the restore of version N reads the
 * temporary table that the backup of version N - 1 of the same table creates, and both copy
 * columns in list order.
 */
package com.norsarel.conveniencego.profile.db;

import java.util.List;

/**
 * One version of a table: its name and columns, and the SQL that creates, drops, backs up and
 * restores it. Each getter gives a single statement; getCreateIndexesSql gives null when no column
 * is indexed.
 */
public class TableSchema {

    /**
     * TRUE puts the column into the table's single index; FALSE leaves it out.
     */
    public enum Index {
        TRUE, FALSE
    }

    /**
     * A column: name, SQL type (with any constraint), whether it is the primary key and whether it
     * is indexed.
     */
    public static class ColumnDef {
        private final String name;
        private final String sqlType;
        private final boolean primaryKey;
        private final Index index;

        public ColumnDef(String name, String sqlType, boolean primaryKey, Index index) {
            this.name = name;
            this.sqlType = sqlType;
            this.primaryKey = primaryKey;
            this.index = index;
        }

        public String getName() {
            return name;
        }

        public String getSqlType() {
            return sqlType;
        }

        public boolean isPrimaryKey() {
            return primaryKey;
        }

        public Index getIndex() {
            return index;
        }
    }

    private final String tableName;
    private final int version;
    private final List<ColumnDef> columns;

    public TableSchema(String aTableName, int aVersion, List<ColumnDef> aColumns) {
        this.tableName = aTableName;
        this.version = aVersion;
        this.columns = aColumns;
    }

    public String getTableName() {
        return tableName;
    }

    public int getVersion() {
        return version;
    }

    public List<ColumnDef> getColumns() {
        return columns;
    }

    private String getColumnList() {
        StringBuilder sb = new StringBuilder();
        for (ColumnDef column : columns) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(column.getName());
        }
        return sb.toString();
    }

    private String getIndexName() {
        // One index name per table, e.g. congo_reward_idx, shared by the create and drop
        // statements.
        return tableName + "_idx";
    }

    /**
     * The backup table of this version, so that two steps of one upgrade never share one.
     */
    private String getBackupName() {
        // E.g. congo_reward at version 2 backs up into congo_reward_backup_v2.
        return tableName + "_backup_v" + version;
    }

    public String getCreateSql() {
        // isPrimaryKey plays no part here, so any PRIMARY KEY or other constraint must be in the
        // column's sqlType. E.g. columns _id INTEGER PRIMARY KEY and name TEXT on table t give
        // CREATE TABLE t (_id INTEGER PRIMARY KEY, name TEXT).
        StringBuilder sb = new StringBuilder("CREATE TABLE " + tableName + " (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(columns.get(i).getName()).append(' ').append(columns.get(i).getSqlType());
        }
        return sb.append(")").toString();
    }

    public String getCreateIndexesSql() {
        StringBuilder sb = new StringBuilder();
        // All TRUE columns go into one composite index; e.g. a (TRUE), b (FALSE) and c (TRUE) on
        // table t give CREATE INDEX t_idx ON t (a, c).
        for (ColumnDef column : columns) {
            if (column.getIndex() == Index.TRUE) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(column.getName());
            }
        }
        return (sb.length() == 0) ? null : "CREATE INDEX " + getIndexName() + " ON " + tableName + " (" + sb + ")";
    }

    public String getDropSql() {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    public String getDropIndexesSql() {
        // IF EXISTS lets this run without error for a table that never had an indexed column and
        // so has no index.
        return "DROP INDEX IF EXISTS " + getIndexName();
    }

    /**
     * Copies the rows into a temporary table, which lasts until the connection closes.
     */
    public String getBackupSql() {
        // The SELECT lists this version's columns, so the backup holds only those, in list order.
        return "CREATE TEMPORARY TABLE " + getBackupName() + " AS SELECT " + getColumnList() + " FROM " + tableName;
    }

    /**
     * Copies this version's columns back from the backup of the version before it.
     */
    public String getRestoreSql() {
        // The same list drives INSERT and SELECT, so values line up by position. Every column of
        // this version must exist in the backup of version - 1, or the SELECT fails. E.g. version
        // 3 of congo_payment reads congo_payment_backup_v2.
        String columnList = getColumnList();
        return "INSERT INTO " + tableName + " (" + columnList + ") SELECT " + columnList + " FROM " + tableName
            + "_backup_v" + (version - 1);
    }
}
