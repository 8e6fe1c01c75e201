/*
 * Holds one deal as an ORMLite table row, builds it from a server JSON object, and moves it
 * between Android components through Parcel or Java serialization. The JSON constructor copies the
 * scalar fields first. It then parses sharing, brand, categories, pictures, stores and contents,
 * each in its own try block, so a malformed section is skipped while the others are still filled.
 * It derives the deal type from the categories last. writeToParcel and the private Parcel
 * constructor share one fixed field order that both must keep, and equality and hashing rely on
 * dealId alone.
 */
package com.calvifen.marmitondeals.model.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvifen.common.util.JsonHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Deal implements Parcelable, Serializable {
    private static final long serialVersionUID = -7726387363499716164L;

    /** Useful constant to use in query */
    public static final String  ID_FIELD_NAME             = "deal_id";

    /** Identifiant en base */
    @DatabaseField(canBeNull = false, id = true, columnName = ID_FIELD_NAME)
    private int                 dealId;

    @DatabaseField
    private int                 appId;

    @DatabaseField
    private int                 buttonType;

    @DatabaseField
    private int                 onLine;

    @DatabaseField
    private int                 likes;

    /**
     * Not read from JSON: the JSON constructor derives it from the categories, ORMLite stores it
     * as a column, and the parcel carries it as its ordinal.
     */
    @DatabaseField
    private DealTypeEnum        type;

    @DatabaseField
    private String              webUrl;

    @DatabaseField
    private String              baseline;

    @DatabaseField
    private String              buttonLink;

    @DatabaseField
    private String              buttonText;

    @DatabaseField
    private String              pushNotifTitle;

    @DatabaseField
    private String              subtitle;

    @DatabaseField
    private String              title;

    @DatabaseField
    private String              details;

    @DatabaseField
    private String              sharingSubject;

    @DatabaseField
    private String              sharingText;

    @DatabaseField
    private String              sharingImageUrl;

    /**
     * Left null when the JSON has no parseable startDate, and endDate follows the same rule;
     * writeToParcel calls getTime() on both, so both must be set before a deal is parcelled.
     */
    @DatabaseField
    private Date                startDate;

    @DatabaseField
    private Date                endDate;

    // User param
    @DatabaseField
    private boolean             like;

    @DatabaseField
    private boolean             favorite;

    // Autres infos

    @ForeignCollectionField( eager = true, foreignColumnName = Picture.FOREIGN_FIELD_NAME_DEAL )
    private Collection<Picture> pictures;

    /**
     * Like pictures and contents, ORMLite fills this eagerly with the child rows whose
     * Store.FOREIGN_FIELD_NAME_DEAL column points at this deal when the deal is loaded; the JSON
     * constructor fills it with a plain ArrayList instead.
     */
    @ForeignCollectionField( eager = true, foreignColumnName = Store.FOREIGN_FIELD_NAME_DEAL )
    private Collection<Store>   stores;

    @ForeignCollectionField( eager = true, foreignColumnName = Content.FOREIGN_FIELD_NAME_DEAL )
    private Collection<Content> contents;

    // Deal detail info

    /** Catégories du deal */
    private Collection<Category> categories;

    /** Marques du deal */
    private Collection<Brand>   brands;

    @DatabaseField
    private String              buttonOutdatedText;

    @DatabaseField
    private String              shortDescription;

    /**
     * Kept as the raw int from JSON rather than a boolean, and parcelled as an int.
     */
    @DatabaseField
    private int                 endDateAlertEnabled;

    @DatabaseField
    private String              endDateAlertText;

    /**
     * No-argument constructor that ORMLite uses to create a row object before filling its fields;
     * until then every field keeps its Java default, so type and both dates are null.
     */
    public Deal() {

    }

    /**
     * A null object leaves every field at its default, as with the empty constructor; each scalar
     * is copied through JsonHelper, so what a missing key yields depends on that helper.
     */
    public Deal( JSONObject jsonDeal ) {
        if ( jsonDeal != null ) {
            // deal id
            this.dealId = JsonHelper.getJSONInt( jsonDeal, "dealID" );

            // web url
            this.webUrl = JsonHelper.getJSONString( jsonDeal, "webURL" );

            // appId
            this.appId = JsonHelper.getJSONInt( jsonDeal, "appID" );

            // baseline
            this.baseline = JsonHelper.getJSONString( jsonDeal, "baseline" );

            // buttonLink
            this.buttonLink = JsonHelper.getJSONString( jsonDeal, "buttonLink" );

            // buttonText
            this.buttonText = JsonHelper.getJSONString( jsonDeal, "buttonText" );

            // buttonOutdatedText
            this.buttonOutdatedText = JsonHelper.getJSONString( jsonDeal, "buttonOutdatedText" );

            // buttonType
            this.buttonType = JsonHelper.getJSONInt( jsonDeal, "buttonType" );

            // endDate
            Calendar mEndDateCalendar = JsonHelper.getJSONCalendar( jsonDeal, "endDate" );
            // A missing or unparseable date leaves endDate null instead of failing the whole deal.
            if ( mEndDateCalendar != null ) {
                mEndDateCalendar.setTimeZone( TimeZone.getTimeZone( "GMT" ) );

                this.endDate = mEndDateCalendar.getTime();
            }

            // onLine
            this.onLine = JsonHelper.getJSONInt( jsonDeal, "onLine" );

            // pushNotifTitle
            this.pushNotifTitle = JsonHelper.getJSONString( jsonDeal, "pushNotifTitle" );

            // startDate
            Calendar mStartDateCalendar = JsonHelper.getJSONCalendar( jsonDeal, "startDate" );
            if ( mStartDateCalendar != null ) {
                mStartDateCalendar.setTimeZone( TimeZone.getTimeZone( "GMT" ) );

                this.startDate = mStartDateCalendar.getTime();
            }

            // subtitle
            this.subtitle = JsonHelper.getJSONString( jsonDeal, "subtitle" );

            // title
            this.title = JsonHelper.getJSONString( jsonDeal, "title" );

            // shortDescription
            this.shortDescription = JsonHelper.getJSONString( jsonDeal, "shortDescription" );

            // endDateAlertEnabled
            this.endDateAlertEnabled = JsonHelper.getJSONInt( jsonDeal, "endDateAlertEnabled" );

            // endDateAlertText
            this.endDateAlertText = JsonHelper.getJSONString( jsonDeal, "endDateAlertText" );

            // likes
            this.likes = JsonHelper.getJSONInt( jsonDeal, "likes" );

            // details
            this.details = JsonHelper.getJSONString( jsonDeal, "details" );

            // sharing
            if ( !jsonDeal.isNull( "sharing" ) ) {
                // Only the android sub-object of sharing is read; a JSONException here keeps any
                // sharing fields already read and only skips the rest of them.
                try {
                    JSONObject jsonSharing = jsonDeal.getJSONObject( "sharing" );

                    if ( !jsonSharing.isNull( "android" ) ) {
                        JSONObject jsonMail = jsonSharing.getJSONObject( "android" );
                        this.sharingImageUrl = JsonHelper.getJSONString( jsonMail, "stream" );
                        this.sharingSubject = JsonHelper.getJSONString( jsonMail, "subject" );
                        this.sharingText = JsonHelper.getJSONString( jsonMail, "text" );
                    }

                } catch ( JSONException e ) {
                    e.printStackTrace();
                }
            }

            // brand
            try {
                // Assigned before any call that can throw, so brands is never null after JSON
                // construction; it holds at most one Brand, taken from the single brand object.
                brands = new ArrayList<Brand>();

                if ( !jsonDeal.isNull( "brand" ) ) {
                    Brand brand = new Brand( jsonDeal.getJSONObject( "brand" ) );
                    brands.add( brand );
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }

            // categories
            try {
                // getJSONArray throws when the key is missing or is not an array, so categories
                // then stays null and the type computed below stays EDITO.
                JSONArray jsonCategories = jsonDeal.getJSONArray( "categories" );
                if ( jsonCategories != null ) {
                    int length = jsonCategories.length();
                    // The list is assigned before the loop, so an element that fails to parse
                    // keeps the categories already added; a bad third entry, for example, leaves
                    // the first two in place.
                    categories = new ArrayList<Category>();
                    for ( int i = 0; i < length; i++ ) {
                        Category category = new Category( jsonCategories.getJSONObject( i ) );
                        categories.add( category );
                    }
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }

            // pictures
            try {
                JSONArray jsonPictures = jsonDeal.getJSONArray( "pictures" );
                if ( jsonPictures != null ) {
                    int length = jsonPictures.length();
                    // Unlike categories, stores and contents, pictures is only assigned once every
                    // element has parsed, so one bad picture leaves the whole collection null
                    // rather than partial.
                    ArrayList<Picture> picturesList = new ArrayList<Picture>();
                    for ( int i = 0; i < length; i++ ) {
                        // Each Picture receives dealId, and stores and contents get it the same
                        // way, which is why the id is read at the top of the constructor before
                        // any child object is built.
                        Picture picture = new Picture( jsonPictures.getJSONObject( i ), dealId );
                        picturesList.add( picture );
                    }
                    pictures = picturesList;
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }

            // stores
            try {
                JSONArray jsonStores = jsonDeal.getJSONArray( "stores" );
                if ( jsonStores != null ) {
                    int          length = jsonStores.length();
                    stores = new ArrayList<Store>();
                    for ( int i = 0; i < length; i++ ) {
                        Store store = new Store( jsonStores.getJSONObject( i ), dealId );
                        stores.add( store );
                    }
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }

            // content
            try {
                JSONArray jsonContents = jsonDeal.getJSONArray( "contents" );
                if ( jsonContents != null ) {
                    int length = jsonContents.length();
                    contents = new ArrayList<Content>();
                    for ( int i = 0; i < length; i++ ) {
                        Content content = new Content( jsonContents.getJSONObject( i ), dealId );
                        contents.add( content );
                    }
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }

            // User params
            this.like = false;
            this.favorite = false;

            // Defaults to EDITO and switches to GOOD_DEAL as soon as one category reports
            // isGoodDeal. For categories [A, B] where only B is a good deal, the loop checks A,
            // sets GOOD_DEAL at B and stops. This runs after the categories block so that it sees
            // the parsed list.
            this.type = DealTypeEnum.EDITO;
            if ( categories != null ) {
                for ( Iterator<Category> iterator = categories.iterator(); iterator.hasNext(); ) {
                    Category category = iterator.next();
                    if ( category.isGoodDeal() ) {
                        this.type = DealTypeEnum.GOOD_DEAL;
                        break;
                    }
                }
            }
        }

    }

    /** Constructeur Parcelable */
    private Deal( Parcel in ) {
        // Reads exactly the order writeToParcel writes: five ints, the type ordinal, eleven
        // strings, two dates as longs, two flag bytes, the four later fields, then five
        // collections each behind a presence byte. Adding or moving a field on one side without
        // the other shifts every later read.
        dealId = in.readInt();
        appId = in.readInt();
        buttonType = in.readInt();
        onLine = in.readInt();
        likes = in.readInt();

        // Maps the ordinal back through DealTypeEnum.values(), so the enum constants must keep the
        // same order on the writing and reading sides; an out-of-range ordinal throws
        // ArrayIndexOutOfBoundsException.
        type =  DealTypeEnum.values()[in.readInt()];
        webUrl =  in.readString();
        baseline =  in.readString();
        buttonLink =  in.readString();
        buttonText =  in.readString();
        pushNotifTitle =  in.readString();
        subtitle =  in.readString();
        title =  in.readString();
        details =  in.readString();
        sharingSubject = in.readString();
        sharingText = in.readString();
        sharingImageUrl = in.readString();
        // Rebuilt from epoch milliseconds, so the restored Date is a new object holding the same
        // instant that was written.
        startDate = new Date();
        startDate.setTime(in.readLong());

        endDate = new Date();
        endDate.setTime(in.readLong());

        like = in.readByte() != 0;
        favorite = in.readByte() != 0;

        buttonOutdatedText = in.readString();
        shortDescription = in.readString();
        endDateAlertEnabled = in.readInt();
        endDateAlertText = in.readString();

        // A zero byte means the collection was null when written and leaves the field null. A
        // non-zero byte is followed by a typed array, rebuilt as a mutable ArrayList so
        // addContents can append to it later.
        if (in.readByte() != 0x00) {
            brands =  new ArrayList<Brand>(Arrays.asList(in.createTypedArray(Brand.CREATOR)));
        }

        if (in.readByte() != 0x00) {
            categories =  new ArrayList<Category>(Arrays.asList(in.createTypedArray(Category.CREATOR)));
        }

        if (in.readByte() != 0x00) {
            contents =  new ArrayList<Content>(Arrays.asList(in.createTypedArray(Content.CREATOR)));
        }

        if (in.readByte() != 0x00) {
            pictures =  new ArrayList<Picture>(Arrays.asList(in.createTypedArray(Picture.CREATOR)));
        }

        if (in.readByte() != 0x00) {
            stores =  new ArrayList<Store>(Arrays.asList(in.createTypedArray(Store.CREATOR)));
        }
    }

    /**
     * Zero declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags ) {
        // The field order here is the contract read back by the Parcel constructor, so keep the
        // two in step.
        out.writeInt(dealId);
        out.writeInt(appId);
        out.writeInt(buttonType);
        out.writeInt(onLine);
        out.writeInt(likes);
        // type must be non-null here; the JSON constructor always sets it, while a deal made by
        // the empty constructor relies on ORMLite having loaded it.
        out.writeInt(type.ordinal());

        out.writeString(webUrl);
        out.writeString(baseline);
        out.writeString(buttonLink);
        out.writeString(buttonText);
        out.writeString(pushNotifTitle);
        out.writeString(subtitle);
        out.writeString(title);
        out.writeString(details);
        out.writeString(sharingSubject);
        out.writeString(sharingText);
        out.writeString(sharingImageUrl);

        out.writeLong(startDate.getTime());
        out.writeLong(endDate.getTime());

        out.writeByte((byte) (like ? 1 : 0));
        out.writeByte((byte) (favorite ? 1 : 0));

        out.writeString(buttonOutdatedText);
        out.writeString(shortDescription);
        out.writeInt(endDateAlertEnabled);
        out.writeString(endDateAlertText);

        // Each collection is preceded by a flag byte: 0 for null, or 1 followed by the elements as
        // a typed array. An empty collection writes 1 and an empty array, so it comes back as an
        // empty list, not null.
        if (brands != null) {
            out.writeByte((byte) (0x01));
            out.writeTypedArray(brands.toArray(new Brand[brands.size()]), flags);
        } else {
            out.writeByte((byte) (0x00));
        }

        if (categories != null) {
            out.writeByte((byte) (0x01));
            out.writeTypedArray(categories.toArray(new Category[categories.size()]), flags);
        } else {
            out.writeByte((byte) (0x00));
        }

        if (contents != null) {
            out.writeByte((byte) (0x01));
            out.writeTypedArray(contents.toArray(new Content[contents.size()]), flags);
        } else {
            out.writeByte((byte) (0x00));
        }

        if (pictures != null) {
            out.writeByte((byte) (0x01));
            out.writeTypedArray(pictures.toArray(new Picture[pictures.size()]), flags);
        } else {
            out.writeByte((byte) (0x00));
        }

        if (stores != null) {
            out.writeByte((byte) (0x01));
            out.writeTypedArray(stores.toArray(new Store[stores.size()]), flags);
        } else {
            out.writeByte((byte) (0x00));
        }

    }

    /** On Parcelable generation */
    public static final Creator<Deal> CREATOR = new Creator<Deal>() {
        // Android calls this through CREATOR to rebuild a deal sent as a Parcelable, delegating to
        // the private Parcel constructor.
        @Override
        public Deal createFromParcel( Parcel in ) {
            return new Deal( in );
        }

        @Override
        public Deal[] newArray( int size ) {
            return new Deal[size];
        }
    };

    /** Retourne l'URL de la photo pour la taille demandé */
    public String getPhotoUrlForSize( final String size ) {
        // Returns the URL of the first picture whose name equals size, or an empty string when
        // pictures is null or no name matches; for pictures named small and large, a request for
        // large yields the large picture's URL.
        String result = "";
        if ( pictures != null ) {
            for ( Picture picture : pictures ) {
                if ( picture.getName().equals( size ) ) {
                    result = picture.getUrl();
                    break;
                }
            }
        }
        return result;
    }

    /** Equals to */
    @Override
    public boolean equals(Object o) {
        // Two deals are equal when they share a dealId, even if every other field differs, so
        // hash-based collections treat a re-fetched deal as the same entry.
        return o == this
                || (o instanceof Deal && ((Deal) o).getDealId() == this.getDealId());
    }

    /** Hash of the dealId, as equals compares it */
    @Override
    public int hashCode() {
        // Returning dealId keeps hashCode consistent with equals, which compares only dealId.
        return dealId;
    }

    /**
     * Creates the contents list on first use and appends tmpContents without checking for
     * duplicates; a null argument makes addAll throw NullPointerException.
     */
    public void addContents( Collection<Content> tmpContents ) {
        if ( contents == null ) {
            contents = new ArrayList<Content>();
        }
        contents.addAll(tmpContents);
    }

    public String getButtonText() {
        return buttonText;
    }

    public DealTypeEnum getType() { return type; } //Peut être null, récupérer par le JSON

    /**
     * Only overwrites the in-memory count; nothing here writes it to the database.
     */
    public void setLikes( int likes ) {
        this.likes = likes;
    }

    public String getButtonLink() {
        return buttonLink;
    }

    public int getButtonType() {
        return buttonType;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getDetails() {
        return details;
    }

    public String getBaseline() {
        return baseline;
    }

    public String getButtonOutdatedText() {
        return buttonOutdatedText;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getEndDateAlertText() {
        return endDateAlertText;
    }

    public int getEndDateAlertEnabled() {
        return endDateAlertEnabled;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getLikes() {
        return likes;
    }

    public String getSharingSubject() {
        return sharingSubject;
    }

    public String getSharingText() {
        return sharingText;
    }

    public String getSharingImageUrl() {
        return sharingImageUrl;
    }

    public boolean isLike() {
        return like;
    }

    public void setLike( boolean like ) {
        this.like = like;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite( boolean favorite ) {
        this.favorite = favorite;
    }

    public int getDealId() {
        return dealId;
    }

    public Collection<Picture> getPictures() {
        return pictures;
    }

    public Collection<Store> getStores() {
        return stores;
    }

    public Collection<Content> getContents() {
        return contents;
    }

    public Collection<Brand> getBrands() {
        return brands;
    }

    public Collection<Category> getCategories() {
        return categories;
    }

    /**
     * Replacing the categories does not recompute type, which is only derived in the JSON
     * constructor.
     */
    public void setCategories( Collection<Category> categories ) {
        this.categories = categories;
    }

    public void setBrands( Collection<Brand> brands ) {
        this.brands = brands;
    }
}
