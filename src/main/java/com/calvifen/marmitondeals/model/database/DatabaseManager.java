/*
 * Keeps the local copy of deals and their related stores, contents, pictures, brands and
 * categories in the ORMLite database, and reads it back for offline use. One instance, created by
 * init, owns the helper and lazily created DAOs that are cached in fields. Writes walk a deal's
 * object graph and store each child with a link to its parent, plus join rows for brands and
 * categories. Many-to-many reads run subqueries over the join tables; each is prepared on first
 * use and reused with a new argument every time. Most methods print SQL errors and turn them into
 * null or partial results instead of throwing them.
 */
package com.calvifen.marmitondeals.model.database;

import android.content.Context;

import com.calvifen.marmitondeals.model.object.Brand;
import com.calvifen.marmitondeals.model.object.CTAButton;
import com.calvifen.marmitondeals.model.object.Category;
import com.calvifen.marmitondeals.model.object.Content;
import com.calvifen.marmitondeals.model.object.ContentTypeEnum;
import com.calvifen.marmitondeals.model.object.Deal;
import com.calvifen.marmitondeals.model.object.DealBrand;
import com.calvifen.marmitondeals.model.object.DealCategory;
import com.calvifen.marmitondeals.model.object.DynamicImage;
import com.calvifen.marmitondeals.model.object.Picture;
import com.calvifen.marmitondeals.model.object.Store;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Used for database operations.
 */
public class DatabaseManager {

    /**
     * Stays null until init runs; getInstance returns it as is, so callers that run before init
     * get null.
     */
    private static DatabaseManager instance;

    private DatabaseHelper helper;
    private Dao<Deal, Integer> dealDao = null;
    private Dao<Store, Integer> storeDao = null;
    private Dao<Content, Integer> contentDao = null;
    private Dao<CTAButton, Integer> ctabuttonDao = null;
    private Dao<DynamicImage, Integer> dynamicImageDao = null;
    private Dao<Brand, Integer> brandDao = null;
    private Dao<Category, Integer> categoryDao = null;
    private Dao<Picture, Integer> pictureDao = null;
    private Dao<DealBrand, Integer> dealBrandDao = null;
    private Dao<DealCategory, Integer> dealCategoryDao = null;

    /**
     * Built on first use and kept. Each holds one SelectArg, which the matching getter sets before
     * running the query.
     */
    private PreparedQuery<Deal> dealsForBrandQuery;
    private PreparedQuery<Brand> brandsForDealQuery;
    private PreparedQuery<Deal> dealsForCategoryQuery;
    private PreparedQuery<Category> categoriesForDealQuery;

    private DatabaseManager(final Context ctx) {
        this.helper = new DatabaseHelper(ctx);
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance; later calls keep the helper built from the first
     * context.
     */
    public static void init(final Context ctx) {
        if (null == instance) {
            instance = new DatabaseManager(ctx);
        }
    }

    /**
     * Stores are written before the deal row, and each child gets setDeal or setContent first so
     * that it links to its parent. One SQLException ends the method: rows written before it stay,
     * and the rest of the deal is skipped without notice to the caller.
     */
    public void createOrUpdateDeal(final Deal deal) {
        try {
            //Store
            for (final Store store : deal.getStores()) {
                store.setDeal(deal);
                getStoreDao().createOrUpdate(store);
            }

            //Deal
            getDealDao().createOrUpdate(deal);

            //Content
            for (final Content content : deal.getContents()) {
                content.setDeal(deal);
                getContentDao().createOrUpdate(content);

                // A content row carries at most one extra object, chosen by its type; content of
                // any other type stores only the content row.
                if (content.getType() == ContentTypeEnum.CTABUTTON) {
                    final CTAButton ctaButton = content.getCTAButton();
                    ctaButton.setContent(content);
                    getCTAButtonDao().createOrUpdate(ctaButton);
                } else if (content.getType() == ContentTypeEnum.DYNAMIQUEIMAGE) {
                    final DynamicImage dynamicImage = content.getDynamicImage();
                    dynamicImage.setContent(content);
                    getDynamicImageDao().createOrUpdate(dynamicImage);
                }

            }

            //Picture
            for (final Picture picture : deal.getPictures()) {
                picture.setDeal(deal);
                getPictureDao().createOrUpdate(picture);
            }

            //Brand
            for (final Brand brand : deal.getBrands()) {
                getBrandDao().createOrUpdate(brand);

                // Each brand, and each category below, also gets a join row pairing it with this
                // deal, and the many-to-many queries further down read those rows.
                final DealBrand dealBrand = new DealBrand(deal, brand);
                getDealBrandDao().createOrUpdate(dealBrand);
            }

            //Category
            for (final Category category : deal.getCategories()) {
                getCategoryDao().createOrUpdate(category);

                final DealCategory dealCategory = new DealCategory(deal, category);
                getDealCategoryDao().createOrUpdate(dealCategory);
            }
        } catch (final SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each deal is written separately; createOrUpdateDeal catches its own errors, so a failure in
     * one deal is printed and the loop goes on.
     */
    public void createOrUpdateDeals(final List<Deal> deals) {
        for (final Deal deal : deals) {
            createOrUpdateDeal(deal);
        }
    }

    public void createOrUpdateCategory(final Category category) {
        try {
            getCategoryDao().createOrUpdate(category);
        } catch (final SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no row has this id or a query fails. Brands and categories are filled in
     * from the join tables; other children are left as the DAO returns them.
     */
    public Deal getDealWithId(final int dealId) {
        Deal deal = null;

        try {
            deal = getDealDao().queryForId(dealId);

            if (null != deal) {
                deal.setBrands(getBrandsForDeal(deal));
                deal.setCategories(getCategoriesForDeal(deal));
            }

        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return deal;
    }

    /**
     * Matches the ids with an SQL IN clause, so ids with no row are left out; the result is null
     * if the query fails. Unlike getDealWithId, this method does not fill in brands and
     * categories.
     */
    public List<Deal> getDealWithIds(final List<Integer> dealIds) {
        List<Deal> deals = null;

        try {
            final QueryBuilder<Deal, Integer> dealQb = getDealDao().queryBuilder();
            dealQb.where().in(Deal.ID_FIELD_NAME, dealIds);

            deals = dealQb.query();

        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return deals;
    }

    /**
     * Copies the DAO's list into an ArrayList. Null means the query failed, and an empty list
     * means there are no rows.
     */
    public ArrayList<Category> getCategories() {
        List<Category> categoriesList = null;

        try {
            categoriesList = getCategoryDao().queryForAll();
        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return (null != categoriesList) ? new ArrayList<Category>(categoriesList) : null;
    }

    public ArrayList<Deal> getDeals() {
        List<Deal> dealsList = null;

        try {
            dealsList = getDealDao().queryForAll();
        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return (null != dealsList) ? new ArrayList<Deal>(dealsList) : null;
    }

    /**
     * Selects rows whose favorite column is true and fills in each one's brands and categories,
     * which costs two extra queries per deal. If one of those fails, the list is still returned,
     * with earlier deals filled in and the rest not.
     */
    public ArrayList<Deal> getDealFavorite() {
        List<Deal> dealsList = null;

        try {
            dealsList = getDealDao().queryForEq("favorite", true);

            if (null != dealsList) {
                for (final Deal deal : dealsList) {
                    deal.setBrands(getBrandsForDeal(deal));
                    deal.setCategories(getCategoriesForDeal(deal));
                }
            }

        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return (null != dealsList) ? new ArrayList<Deal>(dealsList) : null;
    }

    /**
     * Example: with join rows (deal 7, brand 3) and (deal 7, brand 5), passing deal 7 returns
     * brands 3 and 5.
     */
    public Collection<Brand> getBrandsForDeal(final Deal deal) throws SQLException {
        if (null == brandsForDealQuery) {
            brandsForDealQuery = makeBrandsForDealQuery();
        }
        // Setting index 0 replaces the value left in the cached query by the previous call.
        brandsForDealQuery.setArgumentHolderValue(0, deal);
        return getBrandDao().query(brandsForDealQuery);
    }

    public Collection<Deal> getDealsForBrand(final Brand brand) throws SQLException {
        if (null == dealsForBrandQuery) {
            dealsForBrandQuery = makeDealsForBrandQuery();
        }
        dealsForBrandQuery.setArgumentHolderValue(0, brand);
        return getDealDao().query(dealsForBrandQuery);
    }

    public Collection<Category> getCategoriesForDeal(final Deal deal) throws SQLException {
        if (null == categoriesForDealQuery) {
            categoriesForDealQuery = makeCategoriesForDealQuery();
        }
        categoriesForDealQuery.setArgumentHolderValue(0, deal);
        return getCategoryDao().query(categoriesForDealQuery);
    }

    /**
     * A null category returns every deal, which is what DealManager's offline path gets when no
     * category is chosen.
     */
    public Collection<Deal> getDealsForCategory(final Category category) throws SQLException {
        if (null == category) {
            return getDealDao().queryForAll();
        } else {
            if (null == dealsForCategoryQuery) {
                dealsForCategoryQuery = makeDealsForCategoryQuery();
            }
            dealsForCategoryQuery.setArgumentHolderValue(0, category);
            return getDealDao().query(dealsForCategoryQuery);
        }
    }

    /**
     * Builds SELECT from brands WHERE id IN (SELECT brand id FROM DealBrand WHERE deal id = ?),
     * where the ? is the SelectArg at index 0.
     */
    private PreparedQuery<Brand> makeBrandsForDealQuery() throws SQLException {
        final QueryBuilder<DealBrand, Integer> dealBrandQb = getDealBrandDao().queryBuilder();
        dealBrandQb.selectColumns(DealBrand.BRAND_ID_FIELD_NAME);
        final SelectArg dealSelectArg = new SelectArg();
        dealBrandQb.where().eq(DealBrand.DEAL_ID_FIELD_NAME, dealSelectArg);

        final QueryBuilder<Brand, Integer> brandQb = getBrandDao().queryBuilder();
        brandQb.where().in(Brand.ID_FIELD_NAME, dealBrandQb);

        return brandQb.prepare();
    }

    /**
     * The same subquery shape with the columns swapped: it selects deals whose id is among the
     * deal ids joined to one brand.
     */
    private PreparedQuery<Deal> makeDealsForBrandQuery() throws SQLException {
        final QueryBuilder<DealBrand, Integer> dealBrandQb = getDealBrandDao().queryBuilder();
        dealBrandQb.selectColumns(DealBrand.DEAL_ID_FIELD_NAME);
        final SelectArg brandSelectArg = new SelectArg();
        dealBrandQb.where().eq(DealBrand.BRAND_ID_FIELD_NAME, brandSelectArg);

        final QueryBuilder<Deal, Integer> dealQb = getDealDao().queryBuilder();
        dealQb.where().in(Deal.ID_FIELD_NAME, dealBrandQb);

        return dealQb.prepare();
    }

    /**
     * The category counterpart of makeBrandsForDealQuery, reading the DealCategory join table.
     */
    private PreparedQuery<Category> makeCategoriesForDealQuery() throws SQLException {
        final QueryBuilder<DealCategory, Integer> dealCategoryQb = getDealCategoryDao().queryBuilder();
        dealCategoryQb.selectColumns(DealCategory.CATEGORY_ID_FIELD_NAME);
        final SelectArg dealSelectArg = new SelectArg();
        dealCategoryQb.where().eq(DealCategory.DEAL_ID_FIELD_NAME, dealSelectArg);

        final QueryBuilder<Category, Integer> categoryQb = getCategoryDao().queryBuilder();
        categoryQb.where().in(Category.ID_FIELD_NAME, dealCategoryQb);

        return categoryQb.prepare();
    }

    /**
     * Selects deals whose id appears in the DealCategory rows for one category;
     * getDealsForCategory runs this query.
     */
    private PreparedQuery<Deal> makeDealsForCategoryQuery() throws SQLException {
        final QueryBuilder<DealCategory, Integer> dealCategoryQb = getDealCategoryDao().queryBuilder();
        dealCategoryQb.selectColumns(DealCategory.DEAL_ID_FIELD_NAME);
        final SelectArg categorySelectArg = new SelectArg();
        dealCategoryQb.where().eq(DealCategory.CATEGORY_ID_FIELD_NAME, categorySelectArg);

        final QueryBuilder<Deal, Integer> dealQb = getDealDao().queryBuilder();
        dealQb.where().in(Deal.ID_FIELD_NAME, dealCategoryQb);

        return dealQb.prepare();
    }

    /**
     * Each DAO getter caches its DAO on success. On SQLException the field stays null, null is
     * returned, and the next call tries again. Here the store DAO is requested before the deal
     * DAO.
     */
    public Dao<Deal, Integer> getDealDao() {
        if (null == dealDao) {
            getStoreDao();
            try {
                dealDao = helper.getDao(Deal.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return dealDao;
    }

    public Dao<DynamicImage, Integer> getDynamicImageDao() {
        if (null == dynamicImageDao) {
            try {
                dynamicImageDao = helper.getDao(DynamicImage.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return dynamicImageDao;
    }

    public Dao<Store, Integer> getStoreDao() {
        if (null == storeDao) {
            try {
                storeDao = helper.getDao(Store.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return storeDao;
    }

    /**
     * Requests the dynamic image and CTA button DAOs before the content DAO, the same ordering
     * getDealDao uses for stores.
     */
    private Dao<Content, Integer> getContentDao() {
        if (null == contentDao) {
            getDynamicImageDao();
            getCTAButtonDao();
            try {
                contentDao = helper.getDao(Content.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return contentDao;
    }

    private Dao<CTAButton, Integer> getCTAButtonDao() {
        if (null == ctabuttonDao) {
            try {
                ctabuttonDao = helper.getDao(CTAButton.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return ctabuttonDao;
    }

    private Dao<Picture, Integer> getPictureDao() {
        if (null == pictureDao) {
            try {
                pictureDao = helper.getDao(Picture.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return pictureDao;
    }

    private Dao<DealBrand, Integer> getDealBrandDao() {
        if (null == dealBrandDao) {
            try {
                dealBrandDao = helper.getDao(DealBrand.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return dealBrandDao;
    }

    private Dao<DealCategory, Integer> getDealCategoryDao() {
        if (null == dealCategoryDao) {
            try {
                dealCategoryDao = helper.getDao(DealCategory.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return dealCategoryDao;
    }

    private Dao<Category, Integer> getCategoryDao() {
        if (null == categoryDao) {
            try {
                categoryDao = helper.getDao(Category.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return categoryDao;
    }

    private Dao<Brand, Integer> getBrandDao() {
        if (null == brandDao) {
            try {
                brandDao = helper.getDao(Brand.class);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return brandDao;
    }
}
