/*
 * Models a deal category read from a JSON object and stored as an ORMLite table keyed by its
 * integer categoryId. It can be passed through a Parcel as well as serialized. The JSON
 * constructor copies five keys into fields and turns the integer flag isGoodDeal into a boolean.
 * The Parcel constructor and writeToParcel share a field order that differs from the declaration
 * order: three ints, then a flag byte, then the name.
 */
package com.calvifen.marmitondeals.model.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvifen.common.util.JsonHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONObject;

@DatabaseTable
public class Category implements Parcelable, Serializable {

    private static final long serialVersionUID = -1054731781383231015L;

    /* Name */
    public static final String ID_FIELD_NAME = "category_id";

    /* Member variables */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true, canBeNull = false)
    private int categoryId;
    /**
     * The application id as sent in the JSON "appID" key.
     */
    @DatabaseField
    private int appId;
    @DatabaseField
    private String name;
    /**
     * The sort position from the JSON "order" key; nothing here sorts by it.
     */
    @DatabaseField
    private int order;
    @DatabaseField
    private boolean goodDeal;

    /**
     * Parcelable components
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        // This simply calls our new constructor (typically private) and
        // passes along the unmarshalled `Parcel`, and then returns the new object!
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        // We just need to copy this and change the type to match our class.
        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    /* Constructors */
    public Category() {
    }

    /* Helpers */
    public Category(JSONObject json) {

        if (json != null) {

            // The JSON keys are camelCase here, unlike the lowercase keys used by CTAButton.
            categoryId = JsonHelper.getJSONInt(json, "categoryID");

            appId = JsonHelper.getJSONInt(json, "appID");

            name = JsonHelper.getJSONString(json, "name");

            order = JsonHelper.getJSONInt(json, "order");

            // Only an integer exactly equal to 1 marks a good deal; 0 or 2, for example, give
            // false.
            goodDeal = JsonHelper.getJSONInt(json, "isGoodDeal") == 1;

        }

    }

    /**
     * The read order (categoryId, appId, order, flag, name) must match writeToParcel exactly.
     */
    private Category(Parcel in) {
        categoryId = in.readInt();
        appId = in.readInt();
        order = in.readInt();
        // A non-zero byte restores true, mirroring the 1 or 0 that writeToParcel writes.
        goodDeal = in.readByte() != 0;
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Keep this sequence in step with the private Parcel constructor.
        out.writeInt(categoryId);
        out.writeInt(appId);
        out.writeInt(order);
        out.writeByte((byte) (goodDeal ? 1 : 0));
        out.writeString(name);
    }

    /* GETTERS */
    public boolean isGoodDeal() {
        return goodDeal;
    }

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    public int getAppId() {
        return appId;
    }

    public int getCategoryId() {
        return categoryId;
    }

}
