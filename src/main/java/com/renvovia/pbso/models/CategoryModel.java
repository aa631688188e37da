package com.renvovia.pbso.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tip category built from the id/name map the API returns. The placeholder row uses id -1.
 */
public class CategoryModel implements Parcelable {

    public final int id;
    private final String name;

    public CategoryModel(int id, String name) {
        this.id = id;
        this.name = name;
    }

    protected CategoryModel(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    /**
     * Adapters show the name.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    public static final Creator<CategoryModel> CREATOR = new Creator<CategoryModel>() {
        @Override
        public CategoryModel createFromParcel(Parcel in) {
            return new CategoryModel(in);
        }

        @Override
        public CategoryModel[] newArray(int size) {
            return new CategoryModel[size];
        }
    };
}
