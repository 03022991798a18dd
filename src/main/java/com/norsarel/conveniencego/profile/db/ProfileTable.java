/*
 * Names the schema type used for every version of the profile table.
 */
package com.norsarel.conveniencego.profile.db;

import java.util.List;

public class ProfileTable extends TableSchema {

    public ProfileTable(String aTableName, int aVersion, List<ColumnDef> aColumns) {
        super(aTableName, aVersion, aColumns);
    }
}
