/*
 * The two reasons a sign-up field can be rejected: wrong length or wrong format.
 */
package com.galnodor.util.validation

/** Why a sign-up field was rejected. */
enum class ValidationError {
    SIZE_ERROR,
    INVALID_FORMAT
}
