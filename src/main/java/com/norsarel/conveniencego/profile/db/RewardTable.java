/*
 * Names the schema type that the reward table's versioned column layouts are built as.
 */
package com.norsarel.conveniencego.profile.db;

import java.util.List;

public class RewardTable extends TableSchema {


    public RewardTable(String aTableName, int aVersion, List<ColumnDef> aColumns) {
        super(aTableName, aVersion, aColumns);
    }
}
