/*
 * Pairs an ID with a display name and makes the pair Parcelable so it can travel in an Intent or
 * Bundle.
 */
package aldaza.com.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ID和名称（如公司），可以放入Intent
 */
public class GNSimpleInfo implements Parcelable {
    public String mID;
    public String mName;

    public GNSimpleInfo() {
    }

    protected GNSimpleInfo(Parcel in) {
        // Reads in the same order writeToParcel writes, ID then name; changing one side alone
        // would swap or misread the fields.
        mID = in.readString();
        mName = in.readString();
    }

    public static final Creator<GNSimpleInfo> CREATOR = new Creator<GNSimpleInfo>() {
        @Override
        public GNSimpleInfo createFromParcel(Parcel in) {
            return new GNSimpleInfo(in);
        }

        @Override
        public GNSimpleInfo[] newArray(int size) {
            return new GNSimpleInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mID);
        dest.writeString(mName);
    }
}
