package com.calvifen.marmitondeals.model.database;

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
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Database configuration util class which generates configuration to speed up database operations or used while making
 * database operations on a development stage.
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * List of all model objects used in application.
     */
    private static final Class<?>[] modelClass = new Class[]{
            Category.class, Content.class, CTAButton.class, DynamicImage.class, Deal.class, Store.class,
            Brand.class, DealBrand.class, DealCategory.class, Picture.class
    };

    /**
     * Run as a plain Java program on a development machine, not on the device. Rerun it after
     * changing any model class so the generated config matches the tables.
     */
    public static void main(String[] args) throws SQLException, IOException {
        // The output must be res/raw/ormlite_config.txt, which DatabaseHelper loads as
        // R.raw.ormlite_config.
        File file = new File("src/main/res/raw/ormlite_config.txt");
        writeConfigFile(file, modelClass);
    }

}
