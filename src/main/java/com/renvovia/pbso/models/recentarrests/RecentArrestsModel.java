/*
 * Pairs a person with the list of charges from one recent-arrest JSON item and makes the pair
 * Parcelable so it can be passed between Android components.
 */
package com.renvovia.pbso.models.recentarrests;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecentArrestsModel implements Parcelable {

    @Expose
    @SerializedName("person")
    private RecentArrestsPersonModel person;

    @Expose
    @SerializedName("charges")
    private List<RecentArrestsChargeModel> charges;

    public RecentArrestsModel() {
    }

    public RecentArrestsPersonModel getPerson() {
        return person;
    }

    public void setPerson(RecentArrestsPersonModel person) {
        this.person = person;
    }

    public List<RecentArrestsChargeModel> getCharges() {
        return charges;
    }

    public void setCharges(List<RecentArrestsChargeModel> charges) {
        this.charges = charges;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeParcelable stores the person's class name first, which is why the constructor passes a
     * class loader; a null charge list is written as a marker and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.person, flags);
        dest.writeTypedList(this.charges);
    }

    /**
     * Reads must mirror writeToParcel: person first, then charges built through the charge
     * CREATOR.
     */
    protected RecentArrestsModel(Parcel in) {
        this.person = in.readParcelable(RecentArrestsPersonModel.class.getClassLoader());
        this.charges = in.createTypedArrayList(RecentArrestsChargeModel.CREATOR);
    }

    public static final Parcelable.Creator<RecentArrestsModel> CREATOR = new Parcelable.Creator<RecentArrestsModel>() {
        @Override
        public RecentArrestsModel createFromParcel(Parcel source) {
            return new RecentArrestsModel(source);
        }

        @Override
        public RecentArrestsModel[] newArray(int size) {
            return new RecentArrestsModel[size];
        }
    };
}
