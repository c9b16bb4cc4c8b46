package com.dalvodex.sms_c.api

/**
 * Simple sealed class to represent any API call result.
 */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    /**
     * Being ApiResult<Nothing>, Error fits any ApiResult<T> through the out variance.
     */
    data class Error(val message: String, val code: Int = 0) : ApiResult<Nothing>()
}
