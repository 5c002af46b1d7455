/*
 * An immutable address of nine string parts, with getters and Parcelable support. It is parcelled
 * as a single string array in constructor order and rebuilt from that array by index.
 * writeToParcel, createFromParcel and the constructor must therefore keep the same order of parts.
 */
package plobalapps.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A postal address as the app's address screens keep it.
 */
public class AddressModel implements Parcelable {
    private final String first_name;
    private final String last_name;
    private final String address1;
    private final String address2;
    private final String city;
    private final String state;
    private final String country;
    private final String pincode;
    private final String mobile;

    public AddressModel(String firstName, String lastName, String address1, String address2, String city,
                        String state, String country, String pincode, String mobile) {
        this.first_name = firstName;
        this.last_name = lastName;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.country = country;
        this.pincode = pincode;
        this.mobile = mobile;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getPincode() {
        return pincode;
    }

    public String getMobile() {
        return mobile;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the constructor's parameters, from first_name at index 0 to mobile at
        // index 8. Null parts stay null entries.
        dest.writeStringArray(new String[]{first_name, last_name, address1, address2, city, state, country,
                pincode, mobile});
    }

    /**
     * CREATOR is the public static field that Parcelable looks up to rebuild instances.
     */
    public static final Creator<AddressModel> CREATOR = new Creator<AddressModel>() {
        @Override
        public AddressModel createFromParcel(Parcel in) {
            String[] f = in.createStringArray();
            // Reading index 8 needs the whole nine-entry array that writeToParcel wrote.
            return new AddressModel(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]);
        }

        @Override
        public AddressModel[] newArray(int size) {
            return new AddressModel[size];
        }
    };
}
