/*
 * One photo size of a deal, built from server JSON, stored by OrmLite in a table keyed by an id
 * made from the deal id and the size name, and tied to its deal through a foreign column.
 * Parcelling carries id, name and url only, so a Picture rebuilt from a parcel has no deal until
 * setDeal is called.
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
 * One size of a deal's photo: its name is the size ("640x600"), its url the image.
 */
@DatabaseTable
public class Picture implements Parcelable, Serializable {

    private static final long serialVersionUID = -2309187425517384190L;

    /* Name */
    public static final String ID_FIELD_NAME = "picture_id";
    public static final String FOREIGN_FIELD_NAME_DEAL = "deal";

    /* Member variables */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true, canBeNull = false)
    private String generatedId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String url;

    /**
     * OrmLite stores only the deal's id in this column, and canBeNull=false rejects a row written
     * before setDeal has been called.
     */
    @DatabaseField(columnName = FOREIGN_FIELD_NAME_DEAL, foreign = true, foreignColumnName = Deal.ID_FIELD_NAME, canBeNull = false)
    private Deal deal;

    /**
     * Parcelable components
     */
    public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {
        @Override
        public Picture createFromParcel(Parcel in) {
            return new Picture(in);
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };

    /* Constructors */
    public Picture() {
    }

    /* Helpers */
    public Picture(JSONObject json, int dealId) {
        if (json != null) {
            // The name is also used in the generated id below, so a missing name reads as "" and
            // gives an id such as "42-".
            name = JsonHelper.getJSONString(json, "name");
            url = JsonHelper.getJSONString(json, "url");
            // One row per deal and size, e.g. "42-640x600".
            generatedId = String.valueOf(dealId) + "-" + name;
        }
    }

    /**
     * The deal is not parcelled.
     */
    private Picture(Parcel in) {
        // Same order as writeToParcel: id, name, url; the deal stays null.
        generatedId = in.readString();
        name = in.readString();
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(generatedId);
        out.writeString(name);
        out.writeString(url);
    }

    /* SETTERS */
    public void setDeal(Deal deal) {
        // Needed after the JSON constructor as well, which receives only the deal id and not the
        // Deal itself.
        this.deal = deal;
    }

    /* GETTERS */
    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
