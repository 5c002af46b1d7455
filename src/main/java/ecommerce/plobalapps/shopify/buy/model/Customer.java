/*
 * Pairs a customer's email and name with a Token that holds the session's access token. SDKUtility
 * keeps the signed-in Customer in a static field, and Utility treats a non-null one as logged in.
 */
package ecommerce.plobalapps.shopify.buy.model;

/**
 * A signed-in customer and the access token of the session.
 */
public class Customer {
    public final String email;
    public final String firstName;
    public final String lastName;
    public final Token accessInfo;

    public Customer(String email, String firstName, String lastName, Token accessInfo) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.accessInfo = accessInfo;
    }

    public static class Token {
        /**
         * Not final, so the token can be replaced in place on an existing Token.
         */
        public String accessToken;

        public Token(String accessToken) {
            this.accessToken = accessToken;
        }
    }
}
