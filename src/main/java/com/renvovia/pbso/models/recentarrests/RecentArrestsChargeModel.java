/*
 * Holds one charge of an arrest record, read from JSON by Gson and passed between Android
 * components as a Parcelable. recent_arrest_id links the charge to its arrest, and every id
 * arrives as a string. The parcel writes and reads the four strings in one fixed order, which
 * differs from the field declaration order.
 */
package com.renvovia.pbso.models.recentarrests;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RecentArrestsChargeModel implements Parcelable {

    @Expose
    @SerializedName("recent_arrest_charge_id")
    private String recentArrestChargeId;

    @Expose
    @SerializedName("charge_code")
    private String chargeCode;

    @Expose
    @SerializedName("charge_description")
    private String chargeDescription;

    @Expose
    @SerializedName("recent_arrest_id")
    private String recentArrestId;

    public String getRecentArrestChargeId() {
        return recentArrestChargeId;
    }

    public void setRecentArrestChargeId(String recentArrestChargeId) {
        this.recentArrestChargeId = recentArrestChargeId;
    }

    public String getRecentArrestId() {
        return recentArrestId;
    }

    public void setRecentArrestId(String recentArrestId) {
        this.recentArrestId = recentArrestId;
    }

    public String getChargeCode() {
        return chargeCode;
    }

    public void setChargeCode(String chargeCode) {
        this.chargeCode = chargeCode;
    }

    public String getChargeDescription() {
        return chargeDescription;
    }

    public void setChargeDescription(String chargeDescription) {
        this.chargeDescription = chargeDescription;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, arrest id, code, then description; the Parcel constructor must read in this same
     * order or values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.recentArrestChargeId);
        dest.writeString(this.recentArrestId);
        dest.writeString(this.chargeCode);
        dest.writeString(this.chargeDescription);
    }

    protected RecentArrestsChargeModel(Parcel in) {
        this.recentArrestChargeId = in.readString();
        this.recentArrestId = in.readString();
        this.chargeCode = in.readString();
        this.chargeDescription = in.readString();
    }

    /**
     * Android looks up a public static field named CREATOR to rebuild the object, which also lets
     * lists of charges be read with createTypedArrayList.
     */
    public static final Parcelable.Creator<RecentArrestsChargeModel> CREATOR = new Parcelable.Creator<RecentArrestsChargeModel>() {
        @Override
        public RecentArrestsChargeModel createFromParcel(Parcel source) {
            return new RecentArrestsChargeModel(source);
        }

        @Override
        public RecentArrestsChargeModel[] newArray(int size) {
            return new RecentArrestsChargeModel[size];
        }
    };

}
