/*
 * Holds one postal address with contact name and phone as immutable strings. The constructor sets
 * them once and the getters read them. Checkout.CheckoutAddress extends this class, and SDKUtility
 * keeps one instance as the billing address of the current checkout.
 */
package ecommerce.plobalapps.shopify.buy.model;

/**
 * An address given at checkout.
 */
public class BillingAddress {
    /**
     * Every field is final, so an address never changes after construction; to edit one, build a
     * new instance.
     */
    private final String address1;
    private final String address2;
    private final String phone;
    private final String firstName;
    private final String lastName;
    private final String zip;
    private final String country;
    private final String city;
    private final String province;

    /**
     * Each value is stored exactly as given, with no null or format check, so a null argument
     * stays null and its getter returns null.
     */
    public BillingAddress(String id, String address1, String address2, String phone, String company,
                          String firstName, String lastName, String zip, String country, String city,
                          String province) {
        this.address1 = address1;
        this.address2 = address2;
        this.phone = phone;
        this.firstName = firstName;
        this.lastName = lastName;
        this.zip = zip;
        this.country = country;
        this.city = city;
        this.province = province;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getPhone() {
        return phone;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }
}
