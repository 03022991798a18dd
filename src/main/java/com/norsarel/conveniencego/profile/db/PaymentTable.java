/*
 * Names the schema type that the payment table's versioned column layouts are built as.
 */
package com.norsarel.conveniencego.profile.db;

import java.util.List;

public class PaymentTable extends TableSchema {

    public PaymentTable(String aTableName, int aVersion, List<ColumnDef> aColumns) {
        super(aTableName, aVersion, aColumns);
    }
}
