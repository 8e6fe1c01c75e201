/*
 * Opens the SQLite file behind the deal cache through ORMLite, reading table configuration from a
 * raw resource. On first creation it creates a table for each of the ten model classes. On a
 * version change it drops all of those tables and creates them again, so stored rows do not
 * survive an upgrade.
 */
package com.calvifen.marmitondeals.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.model.object.Brand;
import com.calvifen.marmitondeals.model.object.CTAButton;
import com.calvifen.marmitondeals.model.object.Category;
import com.calvifen.marmitondeals.model.object.Content;
import com.calvifen.marmitondeals.model.object.Deal;
import com.calvifen.marmitondeals.model.object.DealBrand;
import com.calvifen.marmitondeals.model.object.DealCategory;
import com.calvifen.marmitondeals.model.object.DynamicImage;
import com.calvifen.marmitondeals.model.object.Picture;
import com.calvifen.marmitondeals.model.object.Store;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * ORMLite driven based on Android's SQLiteOpenHelper.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * List of all model objects used in application.
     */
    private final Class<?>[] modelClass = new Class[]{
            Category.class, Content.class, Deal.class, Store.class, CTAButton.class, Brand.class,
            DealBrand.class, DealCategory.class, DynamicImage.class, Picture.class

    };

    private static final String DATABASE_NAME = "deals.db";
    /**
     * Raising this number makes the next opening run onUpgrade, which drops every table listed in
     * modelClass.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(final Context context) {
        // R.raw.ormlite_config is the file DatabaseConfigUtil writes for the same ten classes, so
        // it reflects the model classes as they were when that utility last ran.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists means an existing table is left as is. An SQLException on one
            // class fails the opening (queries get an SQLException), so the creation is tried again
            // at the next opening.
            for (Class className : modelClass) {
                TableUtils.createTableIfNotExists(connectionSource, className);
            }

        } catch (final SQLException e) {
            e.printStackTrace();
            // onCreate cannot throw the checked java.sql.SQLException, so it is rethrown as
            // Android's unchecked SQLException.
            throw new android.database.SQLException("Creating the tables failed", e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
        try {
            for (Class className : modelClass) {
                // The true argument ignores errors, so a table that does not exist does not stop
                // the loop.
                TableUtils.dropTable(connectionSource, className, true);
            }
            // An exception from this call is Android's SQLException, which the catch below does
            // not handle, so it reaches the caller.
            onCreate(database, connectionSource);
        } catch (final SQLException e) {
            e.printStackTrace();
        }
    }
}
