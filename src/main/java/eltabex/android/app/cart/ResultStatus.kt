/*
 * The stage of a load that ApiResult reports.
 */
package eltabex.android.app.cart

enum class ResultStatus {
    SUCCESS,
    ERROR,
    LOADING
}
