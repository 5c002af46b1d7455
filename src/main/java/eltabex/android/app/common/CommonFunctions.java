package eltabex.android.app.common;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import plobalapps.android.baselib.helpers.AppConfigStore;

/**
 * Formatting shared by the screens.
 */
public class CommonFunctions {
    /**
     * An amount in the shop's currency with two decimals, e.g. "12.5" gives "$12.50". A missing amount
     * gives "" and text that is not a number is shown as it is.
     */
    public String getMoneyFormat(String amount) {
        if (amount == null || amount.trim().isEmpty()) {
            return "";
        }
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(AppConfigStore.config.currency));
        try {
            return format.format(new BigDecimal(amount.trim()));
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    /**
     * A card number shown by its last digits only, e.g. "4242" gives "**** 4242".
     */
    public String cardStringStarts(String cardEnd) {
        return cardEnd == null || cardEnd.isEmpty() ? "" : "**** " + cardEnd;
    }
}
