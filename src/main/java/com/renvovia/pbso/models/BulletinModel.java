/*
 * Holds one bulletin as parsed by Gson from fields marked @Expose, and is passed between
 * components as a Parcelable. writeToParcel and the Parcel constructor must list the same fields
 * in the same order. getCreationDate turns the raw creation string and its hour offset into a Date
 * in the device's time zone. getFormattedTimeDistance builds display text from that Date and, when
 * a positive distance is present, adds the result of getFormattedDistance in front of it.
 */
package com.renvovia.pbso.models;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvovia.pbso.PBSOApplication;
import com.renvovia.pbso.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ocpsoft.prettytime.Duration;
import org.ocpsoft.prettytime.PrettyTime;

public class BulletinModel implements Parcelable {

    public static final String MEDIA_TYPE_IMAGE = "image";
    public static final String MEDIA_TYPE_AUDIO = "audio";
    public static final String MEDIA_TYPE_VIDEO = "video";

    /**
     * Compares the raw creation_date strings with rhs before lhs, so the order is reverse lexical
     * and not a parsed date comparison; a null creationDate on either side throws.
     */
    public static final Comparator<BulletinModel> COMPARATOR_BY_CREATION_DATE = new Comparator<BulletinModel>() {
        @Override
        public int compare(BulletinModel lhs, BulletinModel rhs) {
            return rhs.creationDate.compareTo(lhs.creationDate);
        }
    };

    /**
     * Both distances must be non-null. Negative distances sort after non-negative ones; example:
     * 2.0, -1.0, 0.5 sorts as 0.5, 2.0, -1.0.
     */
    public static final Comparator<BulletinModel> COMPARATOR_BY_DISTANCE = new Comparator<BulletinModel>() {
        @Override
        public int compare(BulletinModel lhs, BulletinModel rhs) {
            return (lhs.distance.equals(rhs.distance))
                    ? 0
                    : (lhs.distance < 0.0)
                    ? 1
                    : (rhs.distance < 0.0)
                    ? -1
                    : lhs.distance.compareTo(rhs.distance);
        }
    };

    public static final Creator<BulletinModel> CREATOR = new Creator<BulletinModel>() {
        @Override
        public BulletinModel createFromParcel(Parcel in) {
            return new BulletinModel(in);
        }

        @Override
        public BulletinModel[] newArray(int size) {
            return new BulletinModel[size];
        }
    };

    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("media_type")
    private String mediaType;
    @Expose
    @SerializedName("file_path")
    private String filePath;
    @Expose
    @SerializedName("location")
    private String location;
    @Expose
    @SerializedName("geo_location_type")
    private String geoLocationType;
    @Expose
    @SerializedName("geo_location")
    private String geoLocation;
    @Expose
    @SerializedName("radius")
    private String radius;
    @Expose
    @SerializedName("expired")
    private String expired;
    @Expose
    @SerializedName("expires_in")
    private String expiresIn;

    /**
     * Kept as the server string and parsed on every getCreationDate call with
     * PBSOApplication.DATE_TIME_FORMAT.
     */
    @Expose
    @SerializedName("creation_date")
    private String creationDate;
    /**
     * Whole hours subtracted from the parsed creation time in getCreationDate.
     */
    @Expose
    @SerializedName("offset")
    private int offset;

    @Expose
    @SerializedName("is_inside")
    private int isInside;
    @Expose
    @SerializedName("is_disabled_push")
    private int isDisabledPush;
    /**
     * Boxed, so null means no distance is known; the formatters treat null as empty text, and the
     * distance comparator requires non-null.
     */
    @Expose
    @SerializedName("distance")
    private Double distance;

    @Expose
    @SerializedName("locationArray")
    private String[] locationArray;

    public BulletinModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. isInside and isDisabledPush are not
     * parcelled, so after a round trip they are 0.
     */
    protected BulletinModel(Parcel in) {
        id = in.readLong();
        title = in.readString();
        description = in.readString();
        mediaType = in.readString();
        filePath = in.readString();
        location = in.readString();
        geoLocationType = in.readString();
        geoLocation = in.readString();
        radius = in.readString();
        expired = in.readString();
        expiresIn = in.readString();
        locationArray = in.createStringArray();
        creationDate = in.readString();
        offset = in.readInt();
        // readValue matches writeValue, so a null distance survives the round trip as null.
        distance = (Double) in.readValue(Double.class.getClassLoader());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getGeoLocationType() {
        return geoLocationType;
    }

    public void setGeoLocationType(String geoLocationType) {
        this.geoLocationType = geoLocationType;
    }

    public String getGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(String geoLocation) {
        this.geoLocation = geoLocation;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public String getExpired() {
        return expired;
    }

    public void setExpired(String expired) {
        this.expired = expired;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    /**
     * A new SimpleDateFormat is made on each call, so concurrent calls share no formatter state.
     */
    public Date getCreationDate() {
        SimpleDateFormat datetimeFormat = new SimpleDateFormat(PBSOApplication.DATE_TIME_FORMAT, Locale.ENGLISH);

        Calendar creationDateCalendar = Calendar.getInstance();
        try {
            // On a parse failure the calendar keeps the current time from Calendar.getInstance(),
            // and the hour shift below is applied to that.
            creationDateCalendar.setTime(datetimeFormat.parse(creationDate));
        } catch (ParseException pe) {
            //ignore
        }

        // Example: offset 3 with a device zone at UTC-5 gives timeZoneOffset -5, so the parsed
        // time moves by -3 + -5 = -8 hours; zones with half-hour offsets are truncated, so +5:30
        // counts as 5.
        TimeZone serverTimeZone = TimeZone.getDefault();
        int timeZoneOffset = serverTimeZone.getOffset(System.currentTimeMillis()) / 1000
                / 60 / 60; // /1000 - milliseconds to seconds, /60 - seconds to minutes,
                // /60 - minutes to hours
        creationDateCalendar.add(Calendar.HOUR_OF_DAY, -offset + timeZoneOffset);

        return creationDateCalendar.getTime();
    }

    public int getIsInside() {
        return isInside;
    }

    public void setIsInside(int isInside) {
        this.isInside = isInside;
    }

    public int getIsDisabledPush() {
        return isDisabledPush;
    }

    public void setIsDisabledPush(int isDisabledPush) {
        this.isDisabledPush = isDisabledPush;
    }

    public String[] getLocationArray() {
        return locationArray;
    }

    public void setLocationArray(String[] locationArray) {
        this.locationArray = locationArray;
    }

    /**
     * Formats with PrettyTime as a relative phrase and, when a positive distance is set, puts the
     * distance text in front, separated by a comma.
     */
    public String getFormattedTimeDistance(Resources resources) {
        Calendar c = Calendar.getInstance();
        c.setTime(getCreationDate());
        PrettyTime p = new PrettyTime();
        List<Duration> durations = p.calculatePreciseDuration(c.getTime());
        // Starts at index 1: each duration after the first is applied to c as quantity times unit
        // length, so format() works on a time adjusted by every unit except the leading one.
        for (int i = 1; i < durations.size(); i++) {
            Duration d = durations.get(i);
            c.setTimeInMillis(c.getTimeInMillis() - d.getQuantity() * d.getUnit().getMillisPerUnit());
        }

        String distanceTimeText = p.format(c.getTime());
        // Null, zero and negative distances get no prefix here, even though getFormattedDistance
        // would return text for zero or negative values.
        if (distance != null && !(distance <= 0.0)) {
            distanceTimeText = getFormattedDistance(resources) + ", " + distanceTimeText;
        }
        return distanceTimeText;
    }

    /**
     * Null gives "", and anything below 1.0, including negative values, gives the less-than-a-mile
     * string.
     */
    public String getFormattedDistance(Resources resources) {
        String distanceText;
        if (distance == null) {
            distanceText = "";
        } else if (distance < 1.0) {
            distanceText = resources.getString(R.string.less_than_mile);
        } else {
            // Rounds half up: 1.4 becomes 1 and uses the singular string, while 1.5 becomes 2 and
            // is formatted into miles_away.
            long distanceLong = Math.round(distance);
            if (distanceLong == 1) {
                distanceText = resources.getString(R.string.one_mile_away);
            } else {
                distanceText = String.format(resources.getString(R.string.miles_away), distanceLong);
            }
        }
        return distanceText;
    }

    @Override
    public int describeContents() {
        // 0 indicates that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order or to the field set must be made in the Parcel constructor too,
        // or fields read back shifted.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(mediaType);
        dest.writeString(filePath);
        dest.writeString(location);
        dest.writeString(geoLocationType);
        dest.writeString(geoLocation);
        dest.writeString(radius);
        dest.writeString(expired);
        dest.writeString(expiresIn);
        dest.writeStringArray(locationArray);
        dest.writeString(creationDate);
        dest.writeInt(offset);
        dest.writeValue(distance);
    }
}
