/*
 * A store selling a deal, built from server JSON and stored by OrmLite under an id made from the
 * deal id and the store id, with a foreign column pointing at its deal. The server's store id is
 * kept as a plain column, and parcelling carries id, store id and name but not the deal, which
 * setDeal must fill again.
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
 * Store where a deal is available.
 */
@DatabaseTable
public class Store implements Parcelable, Serializable {

    private static final long serialVersionUID = 8120394670132745521L;

    /* Name */
    public static final String ID_FIELD_NAME = "store_id";
    public static final String FOREIGN_FIELD_NAME_DEAL = "deal";

    /* Member variables */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true, canBeNull = false)
    private String generatedId;
    /**
     * The server's id, kept apart from the primary key because the same store appears once for
     * each deal it sells.
     */
    @DatabaseField
    private int storeId;
    @DatabaseField
    private String name;

    @DatabaseField(columnName = FOREIGN_FIELD_NAME_DEAL, foreign = true, foreignColumnName = Deal.ID_FIELD_NAME, canBeNull = false)
    private Deal deal;

    /**
     * Parcelable components
     */
    public static final Parcelable.Creator<Store> CREATOR = new Parcelable.Creator<Store>() {
        @Override
        public Store createFromParcel(Parcel in) {
            return new Store(in);
        }

        @Override
        public Store[] newArray(int size) {
            return new Store[size];
        }
    };

    /* Constructors */
    public Store() {
    }

    /* Helpers */
    public Store(JSONObject json, int dealId) {
        if (json != null) {
            // A missing or non-numeric "storeID" reads as 0, so the generated id becomes e.g.
            // "42-0".
            storeId = JsonHelper.getJSONInt(json, "storeID");
            name = JsonHelper.getJSONString(json, "name");
            // One row per deal and store, e.g. "42-7", as a store can sell several deals.
            generatedId = String.valueOf(dealId) + "-" + String.valueOf(storeId);
        }
    }

    /**
     * The deal is not parcelled.
     */
    private Store(Parcel in) {
        // Must mirror writeToParcel: string, int, string; the deal is left null.
        generatedId = in.readString();
        storeId = in.readInt();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(generatedId);
        out.writeInt(storeId);
        out.writeString(name);
    }

    /* SETTERS */
    public void setDeal(Deal deal) {
        // Must be set before the row is written, as the foreign column does not accept null.
        this.deal = deal;
    }
}
