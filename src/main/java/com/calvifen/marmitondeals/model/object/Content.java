/*
 * Models one ordered block of a Deal's body. Its type decides whether the payload is a nested
 * CTAButton, a nested DynamicImage or a plain string. The JSON constructor derives the id
 * "dealId-order" and hands that id to whichever nested object it builds, and setGeneratedId later
 * keeps the children's keys equal to it. Fields are mapped with ORMLite annotations, with foreign
 * links to the button, the image and the owning Deal. For parceling, each nested object is
 * preceded by a presence byte, and the Deal link is never written.
 */
package com.calvifen.marmitondeals.model.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvifen.common.util.JsonHelper;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Content implements Parcelable, Serializable {
    private static final long serialVersionUID = -5268482884844479589L;

    /* Name */
    public static final String ID_FIELD_NAME = "content_id";
    /**
     * Column names for the three foreign links declared below.
     */
    public static final String FOREIGN_FIELD_NAME_DEAL = "deal";
    public static final String FOREIGN_FIELD_NAME_CTAB = "cta_button";
    public static final String FOREIGN_FIELD_NAME_DI = "dynamic_image";

    /* Member variables */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true, canBeNull = false)
    private String generatedId;
    @DatabaseField
    private int order;
    /**
     * The resolved enum value, never the raw JSON string; unknown strings have already become
     * TEXT.
     */
    @DatabaseField
    private ContentTypeEnum type;
    @DatabaseField
    private String content;

    @DatabaseField(columnName = FOREIGN_FIELD_NAME_CTAB, foreign = true, foreignColumnName = CTAButton.ID_FIELD_NAME)
    private CTAButton ctabutton;
    @DatabaseField(columnName = FOREIGN_FIELD_NAME_DI, foreign = true, foreignColumnName = DynamicImage.ID_FIELD_NAME)
    private DynamicImage dynamicImage;
    /**
     * The column is non-null, so setDeal must be called before the content is stored.
     */
    @DatabaseField(columnName = FOREIGN_FIELD_NAME_DEAL, foreign = true, foreignColumnName = Deal.ID_FIELD_NAME, canBeNull = false)
    private Deal deal;

    /**
     * Parcelable components
     */
    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
        // This simply calls our new constructor (typically private) and
        // passes along the unmarshalled `Parcel`, and then returns the new object!
        @Override
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        // We just need to copy this and change the type to match our class.
        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    /* Constructors */
    public Content() {
    }

    /* Helpers */
    public Content(JSONObject json, int dealId) throws JSONException {

        if (json != null) {
            // getContentType falls back to TEXT, so an unrecognised type such as "gif" is treated
            // as text.
            type = ContentTypeEnum.getContentType(JsonHelper.getJSONString(json, "type"));
            order = JsonHelper.getJSONInt(json, "order");
            // For example, dealId 42 and order 3 give "42-3"; the id is unique only if orders are
            // distinct within a deal.
            generatedId = String.valueOf(dealId) + "-" + String.valueOf(order);
            // For the nested types, getJSONObject throws JSONException when "content" is missing
            // or is not an object, and that exception leaves this constructor.
            if (type == ContentTypeEnum.CTABUTTON) {
                ctabutton = new CTAButton(json.getJSONObject("content"), generatedId);
            } else if (type == ContentTypeEnum.DYNAMIQUEIMAGE) {
                dynamicImage = new DynamicImage(json.getJSONObject("content"), generatedId);
            } else {
                // Every remaining type, including IMAGE and VIDEO, keeps its payload as a plain
                // string.
                content = JsonHelper.getJSONString(json, "content");
            }
        }

    }

    /**
     * Mirrors writeToParcel field by field; the deal link is not restored.
     */
    private Content(Parcel in) {
        order = in.readInt();
        // The type travels as its ordinal, so it depends on the declaration order of
        // ContentTypeEnum.
        type = ContentTypeEnum.values()[in.readInt()];
        generatedId = in.readString();
        content = in.readString();

        // A flag byte tells whether a nested object follows; a 0 means nothing was written for
        // that slot.
        if (in.readByte() != 0)
            ctabutton = in.readParcelable(CTAButton.class.getClassLoader());
        if (in.readByte() != 0)
            dynamicImage = in.readParcelable(DynamicImage.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(order);
        // The ordinal is written here and mapped back through values() when the parcel is read.
        out.writeInt(type.ordinal());
        out.writeString(generatedId);
        out.writeString(content);

        // Writes 1 and then the button, or a lone 0, so the reader knows whether to call
        // readParcelable.
        if (ctabutton != null) {
            out.writeByte((byte) 1);
            out.writeParcelable(ctabutton, flags);
        } else
            out.writeByte((byte) 0);

        // The same presence-flag scheme is used for the dynamic image.
        if (dynamicImage != null) {
            out.writeByte((byte) 1);
            out.writeParcelable(dynamicImage, flags);
        } else
            out.writeByte((byte) 0);
    }





    /* SETTERS */
    public void setDeal(Deal deal) {
        // Links the content to its owning deal, which the non-null foreign column requires before
        // storing.
        this.deal = deal;
    }

    /**
     * Also rewrites the keys of any nested button or image, since those use the content id as
     * their own primary key.
     */
    public void setGeneratedId(String generatedId) {
        this.generatedId = generatedId;
        if (ctabutton != null)
            ctabutton.setGeneratedId(generatedId);
        if (dynamicImage != null)
            dynamicImage.setGeneratedId(generatedId);
    }

    /* GETTERS */
    public DynamicImage getDynamicImage() {
        return dynamicImage;
    }

    public CTAButton getCTAButton() {
        return ctabutton;
    }

    public ContentTypeEnum getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public int getOrder() {
        return order;
    }

}
