package ecommerce.plobalapps.shopify.common

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import org.json.JSONObject
import plobalapps.android.baselib.helpers.AppConfigStore
import plobalapps.android.baselib.model.ConfigModel
import plobalapps.android.baselib.model.IntegrationsModel

/**
 * Loads the checkout settings of the app config.
 */
object GetConfigHandlerNew {
    /**
     * object1 holds the checkout integrations, object2 the checkout settings as a JSONObject.
     */
    fun getCheckoutConfig(context: Context): Observable<ConfigModel> = Observable.fromCallable {
        val checkout = AppConfigStore.config.checkout
        ConfigModel().apply {
            object1 = Gson().fromJson<ArrayList<IntegrationsModel>>(
                checkout.get("integrations"), object : TypeToken<ArrayList<IntegrationsModel>>() {}.type
            )
            object2 = JSONObject(checkout.toString())
        }
    }
}
