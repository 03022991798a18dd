/*
 * Builds, once per process, a registry of column layouts for the payment, reward and profile
 * tables at schema versions 1 to 5, and derives from it the SQL that moves the payment and reward
 * tables up one version. getInstance creates the single instance, whose constructor calls
 * initTables to fill the tables map through the three create*Tables loops, each calling its
 * create*Table switch once per version. The upgrade methods and the get*Table lookups only read
 * that map, and the constructor fills it before any of them can run. getUpgradeStatements is the
 * public entry for upgrade SQL.
 */
package com.norsarel.conveniencego.profile.db;

import android.database.SQLException;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProfileSchemaVersions {

    private static final String TAG = ProfileSchemaVersions.class.getName();
    /**
     * Stays null until the first getInstance call completes, and stays null if construction
     * throws.
     */
    public static ProfileSchemaVersions instance;
    /**
     * All three per-table arrays below refer to this same array object, so changing it changes the
     * versions built for every table; each listed version needs a case in all three create*Table
     * switches, otherwise initTables fails.
     */
    public static final int[] VERSIONS = {1, 2, 3, 4, 5};
    private static final int[] PROFILE_VERSIONS = VERSIONS;
    private static final int[] REWARD_VERSIONS = VERSIONS;
    private static final int[] PAYMENT_VERSIONS = VERSIONS;
    /**
     * Outer key is the table name ("congo_payment", "congo_reward", "congo_profile"), inner
     * TreeMap key is the schema version, which keeps each table's versions in ascending order.
     */
    private Map<String, Map<Integer, TableSchema>> tables;

    /**
     * Synchronized on the class so that concurrent first calls build only one instance; if the
     * constructor throws, instance is left null and the next call tries again.
     */
    public static synchronized ProfileSchemaVersions getInstance() {
        if (instance == null) {
            instance = new ProfileSchemaVersions();
        }
        return instance;
    }

    private ProfileSchemaVersions() {
        initTables();
    }

    /**
     * Maps one version number to the payment column layout in force at that version; any number
     * outside 1 to 5 throws SQLException.
     */
    private TableSchema createPaymentTable(String tableName, int tableVersion) {
        TableSchema result;
        switch (tableVersion) {
            case 1:
                // Each column list is an anonymous LinkedList subclass filled in its instance
                // initializer; because LinkedList is Serializable, such a subclass declares its
                // own serialVersionUID.
                result = new PaymentTable(tableName, tableVersion, new LinkedList<TableSchema.ColumnDef>() {

                    private static final long serialVersionUID = 1L;

                    {
                        add(new TableSchema.ColumnDef("_id", "INTEGER PRIMARY KEY AUTOINCREMENT", true, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("paymentId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("paymentType", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardTypeName", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("nickname", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardNumber", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("displayBarcode", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("company", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("lastUpdated", "TEXT", false, TableSchema.Index.FALSE));
                    }
                });
                break;
            // Version 2 keeps every version 1 column and appends paymentImage as a BLOB, matching
            // the ALTER TABLE step that getPaymentUpgradeSteps returns for version 2.
            case 2:
                result = new PaymentTable(tableName, tableVersion, new LinkedList<TableSchema.ColumnDef>() {

                    private static final long serialVersionUID = 1L;

                    {
                        add(new TableSchema.ColumnDef("_id", "INTEGER PRIMARY KEY AUTOINCREMENT", true, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("paymentId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("paymentType", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardTypeName", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("nickname", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardNumber", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("displayBarcode", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("company", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("lastUpdated", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("paymentImage", "BLOB", false, TableSchema.Index.FALSE));
                    }
                });
                break;
            // Version 3 drops displayBarcode from the version 2 layout, so the upgrade to 3
            // rebuilds the table instead of altering it.
            case 3:
                result = new PaymentTable(tableName, tableVersion, new LinkedList<TableSchema.ColumnDef>() {

                    private static final long serialVersionUID = 1L;

                    {
                        add(new TableSchema.ColumnDef("_id", "INTEGER PRIMARY KEY AUTOINCREMENT", true, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("paymentId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("paymentType", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardTypeName", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("nickname", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardNumber", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("company", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("lastUpdated", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("paymentImage", "BLOB", false, TableSchema.Index.FALSE));
                    }
                });
                break;
            // Version 4 has the same columns as version 3, which is why the payment upgrade to 4
            // yields no statements.
            case 4:
                result = new PaymentTable(tableName, tableVersion, new LinkedList<TableSchema.ColumnDef>() {

                    private static final long serialVersionUID = 1L;

                    {
                        add(new TableSchema.ColumnDef("_id", "INTEGER PRIMARY KEY AUTOINCREMENT", true, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("paymentId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("paymentType", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardTypeName", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("nickname", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardNumber", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("company", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("lastUpdated", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("paymentImage", "BLOB", false, TableSchema.Index.FALSE));
                    }
                });
                break;
            // Version 5 drops paymentImage, so the upgrade to 5 is another rebuild from the
            // version 4 layout.
            case 5:
                result = new PaymentTable(tableName, tableVersion, new LinkedList<TableSchema.ColumnDef>() {

                    private static final long serialVersionUID = 1L;

                    {
                        add(new TableSchema.ColumnDef("_id", "INTEGER PRIMARY KEY AUTOINCREMENT", true, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("paymentId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("paymentType", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardTypeName", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("nickname", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardNumber", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("company", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("lastUpdated", "TEXT", false, TableSchema.Index.FALSE));
                    }
                });
                break;
            default:
                throw new SQLException("Unknown version " + tableVersion);
        }

        return result;
    }

    /**
     * Replaces any existing "congo_payment" entry with a fresh map, then adds one schema per
     * listed version; an unknown version throws out of the loop and leaves the map partly filled.
     */
    private void createPaymentTables() {
        tables.put("congo_payment", new TreeMap<Integer, TableSchema>());
        for (int i = 0; i < PAYMENT_VERSIONS.length; i++) {
            int v = PAYMENT_VERSIONS[i];
            TableSchema table = createPaymentTable("congo_payment", v);
            tables.get("congo_payment").put(v, table);
        }
    }

    /**
     * All five versions share one column layout, so the profile table never needs upgrade steps
     * and getUpgradeStatements leaves it out.
     */
    private TableSchema createProfileTable(String tableName, int tableVersion) {
        TableSchema result;
        switch (tableVersion) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                result = new ProfileTable(tableName, tableVersion, new LinkedList<TableSchema.ColumnDef>() {

                    private static final long serialVersionUID = 1L;

                    {
                        add(new TableSchema.ColumnDef("_id", "INTEGER PRIMARY KEY AUTOINCREMENT", true, TableSchema.Index.FALSE));
                        // email and company are the only profile columns marked Index.TRUE;
                        // columns marked this way are presumably the ones getCreateIndexesSql and
                        // getDropIndexesSql act on.
                        add(new TableSchema.ColumnDef("email", "TEXT", false, TableSchema.Index.TRUE));
                        add(new TableSchema.ColumnDef("autoEmail", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("company", "TEXT", false, TableSchema.Index.TRUE));
                        add(new TableSchema.ColumnDef("lastUpdated", "TEXT", false, TableSchema.Index.FALSE));
                    }
                });
                break;
            default:
                throw new SQLException("Unknown version " + tableVersion);
        }

        return result;
    }

    private void createProfileTables() {
        tables.put("congo_profile", new TreeMap<Integer, TableSchema>());
        for (int i = 0; i < PROFILE_VERSIONS.length; i++) {
            int v = PROFILE_VERSIONS[i];
            TableSchema table = createProfileTable("congo_profile", v);
            tables.get("congo_profile").put(v, table);
        }
    }

    /**
     * Reward layouts follow the same pattern as payment: version 2 adds rewardImage, version 3
     * drops displayBarcode, version 4 keeps the columns but changes stored values, and version 5
     * drops rewardImage.
     */
    private TableSchema createRewardTable(String tableName, int tableVersion) {
        TableSchema result;
        switch (tableVersion) {
            case 1:
                result = new RewardTable(tableName, tableVersion, new LinkedList<TableSchema.ColumnDef>() {

                    private static final long serialVersionUID = 1L;

                    {
                        add(new TableSchema.ColumnDef("_id", "INTEGER PRIMARY KEY AUTOINCREMENT", true, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("nickname", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyAccountName", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyAccountId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyIdentifierId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyIdType", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardNumber", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardSetupPayment", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("displayBarcode", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("company", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("lastUpdated", "TEXT", false, TableSchema.Index.FALSE));
                    }
                });
                break;
            case 2:
                result = new RewardTable(tableName, tableVersion, new LinkedList<TableSchema.ColumnDef>() {

                    private static final long serialVersionUID = 1L;

                    {
                        add(new TableSchema.ColumnDef("_id", "INTEGER PRIMARY KEY AUTOINCREMENT", true, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("nickname", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyAccountName", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyAccountId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyIdentifierId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyIdType", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardNumber", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardSetupPayment", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("displayBarcode", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("company", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("lastUpdated", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("rewardImage", "BLOB", false, TableSchema.Index.FALSE));
                    }
                });
                break;
            case 3:
                result = new RewardTable(tableName, tableVersion, new LinkedList<TableSchema.ColumnDef>() {

                    private static final long serialVersionUID = 1L;

                    {
                        add(new TableSchema.ColumnDef("_id", "INTEGER PRIMARY KEY AUTOINCREMENT", true, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("nickname", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyAccountName", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyAccountId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyIdentifierId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyIdType", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardNumber", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardSetupPayment", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("company", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("lastUpdated", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("rewardImage", "BLOB", false, TableSchema.Index.FALSE));
                    }
                });
                break;
            // Columns are identical to version 3; what differs at version 4 is the content of
            // loyaltyIdType, rewritten by the UPDATE statements in getRewardUpgradeSteps.
            case 4:
                result = new RewardTable(tableName, tableVersion, new LinkedList<TableSchema.ColumnDef>() {

                    private static final long serialVersionUID = 1L;

                    {
                        add(new TableSchema.ColumnDef("_id", "INTEGER PRIMARY KEY AUTOINCREMENT", true, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("nickname", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyAccountName", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyAccountId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyIdentifierId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyIdType", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardNumber", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardSetupPayment", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("company", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("lastUpdated", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("rewardImage", "BLOB", false, TableSchema.Index.FALSE));
                    }
                });
                break;
            case 5:
                result = new RewardTable(tableName, tableVersion, new LinkedList<TableSchema.ColumnDef>() {

                    private static final long serialVersionUID = 1L;

                    {
                        add(new TableSchema.ColumnDef("_id", "INTEGER PRIMARY KEY AUTOINCREMENT", true, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("nickname", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyAccountName", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyAccountId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyIdentifierId", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("loyaltyIdType", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardNumber", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("cardSetupPayment", "INTEGER", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("company", "TEXT", false, TableSchema.Index.FALSE));
                        add(new TableSchema.ColumnDef("lastUpdated", "TEXT", false, TableSchema.Index.FALSE));
                    }
                });
                break;
            default:
                throw new SQLException("Unknown version " + tableVersion);
        }

        return result;
    }

    private void createRewardTables() {
        tables.put("congo_reward", new TreeMap<Integer, TableSchema>());
        for (int i = 0; i < REWARD_VERSIONS.length; i++) {
            int v = REWARD_VERSIONS[i];
            TableSchema table = createRewardTable("congo_reward", v);
            tables.get("congo_reward").put(v, table);
        }
    }

    // Statements that rebuild the table from the previous version's schema to the given one.
    private List<String> getMigrationColumns(String tableName, int toVersion) {
        // Precondition: both toVersion - 1 and toVersion must be registered for tableName,
        // otherwise a lookup returns null and the calls below throw NullPointerException; only
        // versions 3 and 5 call this, so versions 2 and 4 are always present.
        List<String> result = new LinkedList<>();

        TableSchema oldTable = tables.get(tableName).get(toVersion - 1);
        TableSchema newTable = tables.get(tableName).get(toVersion);

        // The old schema's getBackupSql, getDropIndexesSql and getDropSql come first, then the new
        // schema's getCreateSql, getCreateIndexesSql and getRestoreSql; the order matters because
        // the restore statement needs the new table to exist and the old table must be dropped
        // before a table of the same name is created.
        result.add(oldTable.getBackupSql());
        result.add(oldTable.getDropIndexesSql());
        result.add(oldTable.getDropSql());

        result.add(newTable.getCreateSql());
        result.add(newTable.getCreateIndexesSql());
        result.add(newTable.getRestoreSql());

        return result;
    }

    /**
     * Returns null when toVersion has no registered schema, for example 0 or 6, because
     * TreeMap.get returns null for a missing key.
     */
    public TableSchema getPaymentTable(int toVersion) {
        return tables.get("congo_payment").get(toVersion);
    }

    public TableSchema getProfileTable(int toVersion) {
        return tables.get("congo_profile").get(toVersion);
    }

    public TableSchema getRewardTable(int toVersion) {
        return tables.get("congo_reward").get(toVersion);
    }

    /**
     * Each case gives the statements for moving from toVersion - 1 to toVersion only, so going
     * from version 2 to 5 means asking for 3, 4 and 5 in that order; a null result means that step
     * needs no SQL.
     */
    private List<String> getPaymentUpgradeSteps(final String tableName, int toVersion) {
        List<String> result = null;
        switch (toVersion) {
            // Version 1 is the initial layout, with no earlier version to upgrade from.
            case 1:
                break;
            // Adding a column is the only change at version 2, so a single ALTER TABLE is enough
            // and existing rows keep their data with paymentImage empty.
            case 2:
                result = new LinkedList<String>() {

                    private static final long serialVersionUID = 1L;

                    {
                        add("ALTER TABLE " + tableName + " ADD COLUMN paymentImage BLOB");
                    }
                };
                break;
            case 3:
                result = getMigrationColumns(tableName, toVersion);
                break;
            // The payment columns at version 4 equal those at version 3, so there is nothing to
            // run.
            case 4:
                break;
            case 5:
                result = getMigrationColumns(tableName, toVersion);
                break;
            // Any toVersion outside 1 to 5 throws here, and the exception reaches the caller of
            // getUpgradeStatements.
            default:
                throw new SQLException("No steps for upgrading to version " + toVersion);
        }

        return result;
    }

    /**
     * Same contract as getPaymentUpgradeSteps: one step from toVersion - 1 to toVersion, with null
     * for version 1.
     */
    private List<String> getRewardUpgradeSteps(final String tableName, int toVersion) {
        List<String> result = null;
        switch (toVersion) {
            case 1:
                break;
            case 2:
                result = new LinkedList<String>() {

                    private static final long serialVersionUID = 1L;

                    {
                        add("ALTER TABLE " + tableName + " ADD COLUMN rewardImage BLOB");
                    }
                };
                break;
            case 3:
                result = getMigrationColumns(tableName, toVersion);
                break;
            // Rewrites loyaltyIdType from names to numeric codes in place: 'Barcode' becomes '0',
            // 'AlternateId' becomes '1', 'AccountNumber' becomes '2'. Rows holding any other value
            // are left unchanged.
            case 4:
                result = new LinkedList<String>() {

                    private static final long serialVersionUID = 1L;

                    {
                        // One buffer is reused for all three statements, so it is cleared before
                        // each one; without the reset each added string would carry the earlier
                        // UPDATE text in front of it.
                        StringBuffer sql = new StringBuffer();

                        sql.setLength(0);
                        sql.append("UPDATE '" + tableName + "' SET ").
                            append("loyaltyIdType = '0'").
                            append(" WHERE ").
                            append("loyaltyIdType = 'Barcode'");

                        add(sql.toString());

                        sql.setLength(0);
                        sql.append("UPDATE '" + tableName + "' SET ").
                            append("loyaltyIdType = '1'").
                            append(" WHERE ").
                            append("loyaltyIdType = 'AlternateId'");

                        add(sql.toString());

                        sql.setLength(0);
                        sql.append("UPDATE '" + tableName + "' SET ").
                            append("loyaltyIdType = '2'").
                            append(" WHERE ").
                            append("loyaltyIdType = 'AccountNumber'");

                        add(sql.toString());
                    }
                };
                break;
            case 5:
                // Version 5 drops rewardImage, so the table is rebuilt from the version 4 layout.
                result = getMigrationColumns(tableName, toVersion);
                break;
            default:
                throw new SQLException("No steps for upgrading to version " + toVersion);
        }

        return result;
    }

    /**
     * Builds a new map on every call with exactly two entries, "congo_payment" and "congo_reward";
     * a value is null when that table needs no SQL for this step, for example payment at version
     * 4, and an unknown toVersion throws SQLException while the map is being filled.
     */
    public Map<String, List<String>> getUpgradeStatements(final int toVersion) {
        return new HashMap<String, List<String>>() {

            private static final long serialVersionUID = 1L;

            {
                // Both step methods run inside the initializer, so an exception from either one
                // means no map is returned at all.
                put("congo_payment", getPaymentUpgradeSteps("congo_payment", toVersion));
                put("congo_reward", getRewardUpgradeSteps("congo_reward", toVersion));
            }
        };
    }

    /**
     * Runs once from the constructor, before any method reads tables.
     */
    private void initTables() {
        tables = new TreeMap<>();

        try {
            // Builds reward, then payment, then profile; a failure stops at the table that threw,
            // so later tables are not built.
            createRewardTables();
            createPaymentTables();
            createProfileTables();
        } catch (SQLException ex) {
            // The exception is logged and rethrown, so construction fails and getInstance passes
            // it on to its caller instead of returning an instance with partial data.
            Log.e(TAG, "Exception happened while creating the verions", ex);
            throw ex;
        }
    }
}
