package eltabex.android.app.cart

/**
 * The outcome of loading data: its status and, on success, the data.
 */
class ApiResult<T>(val status: ResultStatus, val data: T?)
