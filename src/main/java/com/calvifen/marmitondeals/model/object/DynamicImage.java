/*
 * Represents one image attached to a Content, stored by ORMLite under a caller-supplied string id,
 * read from JSON and passed through Parcel. The JSON flags become booleans only for the exact
 * string "1". The parcel carries the id, URL, type, redirection and both flags but not the parent
 * content, so an unparcelled image has no parent link until setContent is called.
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
public class DynamicImage implements Parcelable, Serializable {

    private static final long serialVersionUID             = -1473387547578634183L;

    /** Useful constant to use in query */
    public static final String  ID_FIELD_NAME              = "dynamicimage_id";

    public static final String  FOREIGN_FIELD_NAME_CONTENT = "content";

    /**
     * Primary key supplied by the caller of the JSON constructor or through setGeneratedId, not
     * taken from the JSON.
     */
    @DatabaseField(canBeNull = false, id = true, columnName = ID_FIELD_NAME)
    private String              generatedId;

    @DatabaseField
    private String              urlImage;

    @DatabaseField
    private boolean             clickable;

    @DatabaseField
    private boolean             canbedownloaded;

    @DatabaseField
    private String              type;

    @DatabaseField
    private String              redirection;

    /**
     * The column refers to Content.ID_FIELD_NAME and is declared NOT NULL, so setContent has to be
     * called before this image is saved.
     */
    @DatabaseField(foreign = true, columnName = FOREIGN_FIELD_NAME_CONTENT, foreignColumnName = Content.ID_FIELD_NAME, canBeNull = false)
    private Content             content;

    public DynamicImage() {

    }

    /**
     * With a null object every field, generatedId included, stays null or false.
     */
    public DynamicImage( JSONObject jsonDynamicImage, final String generatedId ) {

        // check json is valide
        if ( jsonDynamicImage != null ) {
            this.generatedId = generatedId;

            // urlImage
            this.urlImage = JsonHelper.getJSONString( jsonDynamicImage, "urlimage" );

            // clickable
            this.clickable = JsonHelper.getJSONString( jsonDynamicImage, "clickable" ).equals( "1" );

            // canbedownloaded
            this.canbedownloaded = JsonHelper.getJSONString( jsonDynamicImage, "canbedownloaded" )
                    .equals( "1" );

            // type
            this.type = JsonHelper.getJSONString( jsonDynamicImage, "type" );

            // url redirection
            this.redirection = JsonHelper.getJSONString( jsonDynamicImage, "redirectandroid" );

        }

    }

    /**
     * Reads in the order writeToParcel writes: four strings, then the clickable and
     * canbedownloaded bytes.
     */
    private DynamicImage( Parcel in ) {
        generatedId = in.readString();
        urlImage = in.readString();
        type = in.readString();
        redirection = in.readString();
        clickable = in.readByte() != 0;
        canbedownloaded = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags ) {
        out.writeString(generatedId);
        out.writeString(urlImage);
        out.writeString(type);
        out.writeString(redirection);
        out.writeByte((byte)(clickable?1:0));
        out.writeByte( ( byte ) ( canbedownloaded ? 1 : 0 ) );

    }

    /** On Parcelable generation */
    public static final Creator<DynamicImage> CREATOR = new Creator<DynamicImage>() {
        @Override
        public DynamicImage createFromParcel( Parcel in ) {
            return new DynamicImage( in );
        }
		
		@Override
		public DynamicImage[] newArray( int size ) {
			return new DynamicImage[size];
		}
	};

    public void setGeneratedId( String generatedId ) {
        this.generatedId = generatedId;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isCanbedownloaded() {
        return canbedownloaded;
    }

    public String getType() {
        return type;
    }

    public String getRedirection() {
        return redirection;
    }

    public void setContent( Content content ) {
        this.content = content;
    }

}
