/*
 * Holds a reply's data part; code and msg have no fields here.
 */
package com.dorronor.common.utils

/** A reply of the server: `{"code": 0, "msg": "...", "data": ...}`; a code other than 0 is an error. */
class BaseResponse<T> {
    var data: T? = null
}
