package com.dorronor.waimai.model

/** Posted on EventBus, e.g. "loginSuccess". */
class MessageEvent(val message: String)
