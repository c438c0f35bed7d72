/*
 * Global mutable settings: HttpUtils reads the address and token on each request, and
 * WaimaiApplication fills the registration ID.
 */
package com.dorronor.common.utils

object Api {
    /** The session token of the logged-in member, sent with every request. */
    var TOKEN: String? = null
    var REGISTRATION_ID: String? = null
    /** The server's base address, ending in a slash; set by the system property api.base_url. */
    var BASE_URL: String = System.getProperty("api.base_url", "http://localhost:8080/")
}
