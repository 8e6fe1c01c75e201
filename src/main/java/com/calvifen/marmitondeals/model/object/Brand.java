/*
 * A brand read from server JSON, stored by OrmLite in its own table keyed by the brand id, and
 * passed between components as a Parcelable or Serializable. The JSON constructor and the parcel
 * constructor fill the same two fields, id and name.
 */
package com.calvifen.marmitondeals.model.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvifen.common.util.JsonHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Brand of a deal, linked to its deals through DealBrand rows.
 */
@DatabaseTable
public class Brand implements Parcelable, Serializable {

    private static final long serialVersionUID = 3164781523846810537L;

    /* Name */
    public static final String ID_FIELD_NAME = "brand_id";

    /* Member variables */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true, canBeNull = false)
    private int brandId;
    @DatabaseField
    private String name;

    /**
     * Parcelable components
     */
    public static final Parcelable.Creator<Brand> CREATOR = new Parcelable.Creator<Brand>() {
        @Override
        public Brand createFromParcel(Parcel in) {
            return new Brand(in);
        }

        @Override
        public Brand[] newArray(int size) {
            return new Brand[size];
        }
    };

    /* Constructors */
    public Brand() {
    }

    /* Helpers */
    public Brand(JSONObject json) {
        // A null JSON object leaves brandId at 0 and name null; missing keys give 0 and "" through
        // JsonHelper.
        if (json != null) {
            brandId = JsonHelper.getJSONInt(json, "brandID");
            name = JsonHelper.getJSONString(json, "name");
        }
    }

    /**
     * Reads in the exact order writeToParcel writes, the int first and then the string; changing
     * one side alone corrupts both fields.
     */
    private Brand(Parcel in) {
        brandId = in.readInt();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(brandId);
        out.writeString(name);
    }
}
