// Stub: a small working replacement for the app's server (which can't be had here), serving the
// seven paths LoginViewModel posts to on a loopback port, with its own members, SMS codes and
// one-time login tokens. Replies are {"code": 0, "msg": "ok", "data": ...}, or a code of 1 with
// the error's message. Whoever starts it points Api.BASE_URL at baseUrl.
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class AppServer(
        val members: MutableList<Member>,
        /** The SMS code last issued for each mobile number. */
        val smsCodes: Map<String, String> = emptyMap(),
        /** One-time login tokens, each to the mobile number of its member. */
        val loginTokens: MutableMap<String, String> = mutableMapOf()) {

    class Member(var mobile: String, var passwd: String? = null, var wxUnionid: String? = null) {
        var wxOpenid: String? = null
        var wxNickname: String? = null
        var wxHeadimgurl: String? = null
        var token: String? = null
    }

    private class Failure(message: String) : Exception(message)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl get() = "http://${server.address.hostString}:${server.address.port}/"

    fun start() = apply {
        server.createContext("/") { exchange -> reply(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun reply(exchange: HttpExchange) {
        val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        val body = try {
            mapOf("code" to 0, "msg" to "ok", "data" to serve(exchange.requestURI.path.removePrefix("/"), request,
                    exchange.requestHeaders.getFirst("token")))
        } catch (e: Failure) {
            mapOf("code" to 1, "msg" to e.message)
        }
        val bytes = Gson().toJson(body).toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun serve(path: String, request: JsonObject, token: String?): Any? {
        fun field(name: String) = request.get(name)?.asString ?: throw Failure("Missing $name")
        fun checkSmsCode(mobile: String) {
            if (smsCodes[mobile] != field("sms_code")) throw Failure("Wrong SMS code")
        }
        fun member(mobile: String) = members.find { it.mobile == mobile } ?: throw Failure("No member with this number")
        fun sessionMember() = members.find { token != null && it.token == token } ?: throw Failure("Please log in first")
        fun session(member: Member, wxtype: String? = null): Map<String, String?> {
            member.token = UUID.randomUUID().toString()
            return mapOf("token" to member.token, "wxtype" to wxtype)
        }
        return when (path) {
            "client/passport/login" -> {
                val member = member(field("mobile"))
                if (request.has("passwd")) {
                    if (member.passwd != field("passwd")) throw Failure("Wrong password")
                } else checkSmsCode(member.mobile)
                session(member)
            }
            "client/passport/loginverify" ->
                session(member(loginTokens.remove(field("logintoken")) ?: throw Failure("Invalid login token")))
            "client/passport/wxlogin" -> {
                val unionid = field("wx_unionid")
                members.find { it.wxUnionid == unionid }?.let { session(it, "wxlogin") } ?: mapOf("wxtype" to "wxbind")
            }
            "client/passport/wxbind" -> {
                val mobile = field("mobile")
                checkSmsCode(mobile)
                val member = members.find { it.mobile == mobile } ?: Member(mobile).also { members.add(it) }
                member.wxUnionid = field("wx_unionid")
                member.wxOpenid = field("wx_openid")
                member.wxNickname = request.get("wx_nickname")?.asString
                member.wxHeadimgurl = request.get("wx_headimgurl")?.asString
                session(member)
            }
            "client/member/passwd" -> {
                val member = sessionMember()
                checkSmsCode(member.mobile)
                member.passwd = field("new_passwd")
                null
            }
            "client/passport/forgot" -> {
                val member = member(field("mobile"))
                checkSmsCode(member.mobile)
                member.passwd = field("new_passwd")
                null
            }
            "client/member/updatemobile" -> {
                val member = sessionMember()
                val mobile = field("new_mobile")
                checkSmsCode(mobile)
                if (members.any { it.mobile == mobile }) throw Failure("This number is already bound")
                member.mobile = mobile
                null
            }
            else -> throw Failure("Unknown path $path")
        }
    }
}
