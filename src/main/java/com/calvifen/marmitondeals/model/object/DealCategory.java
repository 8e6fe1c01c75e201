package com.calvifen.marmitondeals.model.object;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Join row linking one deal to one category. The no-argument constructor is for ORMLite only and
 * is package-private, so other code builds rows with the deal and category.
 */
@DatabaseTable
public class DealCategory {
    /** Useful constant to use in query */
    public static final String  DEAL_ID_FIELD_NAME                  = "deal_id";

    /** Useful constant to use in query */
    public static final String  CATEGORY_ID_FIELD_NAME              = "category_id";

    /** Table index */
    @DatabaseField(generatedId = true)
    int         id;

    /** Foreign key to Deal table */
    @DatabaseField(foreign = true, columnName = DEAL_ID_FIELD_NAME)
    Deal        deal;

    /** Foreign key to Category table */
    @DatabaseField(foreign = true, columnName = CATEGORY_ID_FIELD_NAME)
    Category    category;

    /** Empty constructeur for ORM LITE */
    DealCategory() {
    }

    /** Constructeur classique pour insertion */
    public DealCategory( final Deal deal, final Category category ) {
        super();
        this.deal = deal;
        this.category = category;
    }
}
