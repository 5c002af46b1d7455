package plobalapps.android.baselib.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A checkout integration: a field the customer fills in and the page events it reacts to.
 */
public class IntegrationsModel {
    public String name;
    public String value;
    @SerializedName("observers")
    private ArrayList<ObserverModel> observerModelArrayList;

    public ArrayList<ObserverModel> getObserverModelArrayList() {
        return observerModelArrayList;
    }
}
