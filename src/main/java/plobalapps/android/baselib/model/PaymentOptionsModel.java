/*
 * Carries a payment option's id, name and label between Android components as a Parcelable.
 * BridgeRulesTest reads it back from the checkout host's result under tag_payment_model and checks
 * that its id holds the gateway or payment mode.
 */
package plobalapps.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A payment option chosen for the checkout.
 */
public class PaymentOptionsModel implements Parcelable {
    private String id;
    private String name;
    private String label;

    public PaymentOptionsModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel (id, name, label);
        // changing either side alone would put values into the wrong fields.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(label);
    }

    public static final Creator<PaymentOptionsModel> CREATOR = new Creator<PaymentOptionsModel>() {
        @Override
        public PaymentOptionsModel createFromParcel(Parcel in) {
            // Uses the no-argument constructor and sets the fields directly, so no label getter or
            // setter is involved in restoring.
            PaymentOptionsModel model = new PaymentOptionsModel();
            model.id = in.readString();
            model.name = in.readString();
            model.label = in.readString();
            return model;
        }

        @Override
        public PaymentOptionsModel[] newArray(int size) {
            return new PaymentOptionsModel[size];
        }
    };
}
