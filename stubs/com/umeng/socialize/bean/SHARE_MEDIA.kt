// Stub: part of the plain stand-in for the Umeng share SDK (not served by Maven Central).
package com.umeng.socialize.bean

/**
 * Umeng's real enum lists many more platforms.
 */
enum class SHARE_MEDIA { WEIXIN }
