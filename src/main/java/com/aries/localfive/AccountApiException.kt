/*
 * Failure from the account service, carrying HTTP status and error code.
 */
package com.aries.localfive

class AccountApiException(
    val statusCode: Int,
    val errorCode: String,
    message: String,
) : Exception(message)
