package com.renvovia.pbso.models.recentarrests;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The arrested person of a RecentArrestsModel. Nothing reads its details, so it has no fields and
 * parcels as empty.
 */
public class RecentArrestsPersonModel implements Parcelable {

    /**
     * No-argument constructor used by Gson when it builds instances from JSON.
     */
    public RecentArrestsPersonModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected RecentArrestsPersonModel(Parcel in) {
    }

    public static final Parcelable.Creator<RecentArrestsPersonModel> CREATOR = new Parcelable.Creator<RecentArrestsPersonModel>() {
        @Override
        public RecentArrestsPersonModel createFromParcel(Parcel source) {
            return new RecentArrestsPersonModel(source);
        }

        @Override
        public RecentArrestsPersonModel[] newArray(int size) {
            return new RecentArrestsPersonModel[size];
        }
    };
}
