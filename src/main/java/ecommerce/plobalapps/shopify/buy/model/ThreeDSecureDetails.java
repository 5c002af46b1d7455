/*
 * Carries a payment id between Android components as a Parcelable. writeToParcel writes its single
 * string, and CREATOR reads that string back to rebuild the object.
 */
package ecommerce.plobalapps.shopify.buy.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of a 3-D Secure card check.
 */
public class ThreeDSecureDetails implements Parcelable {
    public final String paymentId;

    public ThreeDSecureDetails(String paymentId) {
        this.paymentId = paymentId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes and reads must stay in step: a new field has to be written here and read in
        // createFromParcel at the same position.
        dest.writeString(paymentId);
    }

    public static final Creator<ThreeDSecureDetails> CREATOR = new Creator<ThreeDSecureDetails>() {
        @Override
        public ThreeDSecureDetails createFromParcel(Parcel in) {
            return new ThreeDSecureDetails(in.readString());
        }

        @Override
        public ThreeDSecureDetails[] newArray(int size) {
            return new ThreeDSecureDetails[size];
        }
    };
}
