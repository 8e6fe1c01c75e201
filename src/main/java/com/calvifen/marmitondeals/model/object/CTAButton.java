/*
 * Models one call-to-action button that belongs to a Content block. It is built from a JSON
 * object, stored as an ORMLite row and passed between Android components through a Parcel.
 * Content's JSON constructor creates it with the content's generated id, and
 * Content.setGeneratedId later pushes any new id down through setGeneratedId, so both rows share
 * one key. The parcel carries every scalar field in a fixed order that the private Parcel
 * constructor reads back. The link to the owning Content is not parceled.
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
public class CTAButton implements Parcelable, Serializable {

    private static final long serialVersionUID = 5501820308643209972L;

    /* Name */
    public static final String ID_FIELD_NAME = "ctabutton_id";
    /**
     * Column that holds the foreign key to the owning Content row.
     */
    public static final String FOREIGN_FIELD_NAME_CONTENT = "content";

    /* Member variables */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true, canBeNull = false)
    private String generatedId;
    /**
     * The string fields below keep whatever JsonHelper returned for their JSON key, without any
     * checking.
     */
    @DatabaseField
    private String title;
    @DatabaseField
    private String bgColor;
    @DatabaseField
    private String textColor;
    @DatabaseField
    private String strokeColor;
    @DatabaseField
    private int type;
    @DatabaseField
    private String redirection;
    @DatabaseField
    private String outdatedText;
    @DatabaseField
    private boolean isMainCTA;

    /**
     * The column is non-null, so ORMLite can only insert a button after setContent has linked it
     * to a Content.
     */
    @DatabaseField(columnName = FOREIGN_FIELD_NAME_CONTENT, foreign = true, foreignColumnName = Content.ID_FIELD_NAME, canBeNull = false)
    private Content content;

    /**
     * Parcelable components
     */
    public static final Parcelable.Creator<CTAButton> CREATOR = new Parcelable.Creator<CTAButton>() {
        // This simply calls our new constructor (typically private) and
        // passes along the unmarshalled `Parcel`, and then returns the new object!
        @Override
        public CTAButton createFromParcel(Parcel in) {
            return new CTAButton(in);
        }

        // We just need to copy this and change the type to match our class.
        @Override
        public CTAButton[] newArray(int size) {
            return new CTAButton[size];
        }
    };

    /* Constructors */
    public CTAButton() {
    }

    /* Helpers */
    public CTAButton(JSONObject json, String contentId) {
        if (json != null) {

            // The primary key is the parent content's id, for example "42-3", so each content
            // holds at most one button row.
            generatedId = contentId;
            title = JsonHelper.getJSONString(json, "title");
            strokeColor = JsonHelper.getJSONString(json, "strokecolor");
            bgColor = JsonHelper.getJSONString(json, "bgcolor");
            textColor = JsonHelper.getJSONString(json, "textcolor");
            try {
                // If the "type" value does not parse as an integer, for example "abc", the stack
                // trace is printed and type keeps its default 0.
                type = Integer.parseInt(JsonHelper.getJSONString(json, "type"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            redirection = JsonHelper.getJSONString(json, "redirectandroid");
            outdatedText = JsonHelper.getJSONString(json, "outdatedtext");
            // Only the exact string "1" marks the main button; values such as "true" or "0" leave
            // it false.
            isMainCTA = JsonHelper.getJSONString(json, "ismaincta").equals("1");

        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
     * later value. The content link stays null.
     */
    private CTAButton(Parcel in) {
        generatedId = in.readString();
        title = in.readString();
        bgColor = in.readString();
        textColor = in.readString();
        strokeColor = in.readString();
        type = in.readInt();
        redirection = in.readString();
        outdatedText = in.readString();
        // Any non-zero byte means true, matching the 1 or 0 written by writeToParcel.
        isMainCTA = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here is the contract with the private Parcel constructor and must change
        // together with it.
        out.writeString(generatedId);
        out.writeString(title);
        out.writeString(bgColor);
        out.writeString(textColor);
        out.writeString(strokeColor);
        out.writeInt(type);
        out.writeString(redirection);
        out.writeString(outdatedText);
        out.writeByte((byte) (isMainCTA ? 1 : 0));
    }

    /* SETTERS */
    public void setContent(Content content) {
        // Must be called before persisting, because the foreign column may not be null.
        this.content = content;
    }


    public String getTitle() {
        return title;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public int getType() {
        return type;
    }

    public String getRedirection() {
        return redirection;
    }

    public String getOutdatedText() {
        return outdatedText;
    }

    public boolean isMainCTA() {
        return isMainCTA;
    }


    /**
     * Called by Content.setGeneratedId so that the button's key follows its parent's id.
     */
    public void setGeneratedId(String generatedId) {
        this.generatedId = generatedId;
    }

}
