/*
 * Builds JSON POST requests with one shared OkHttp client and wraps each in an Observable that
 * does nothing until subscribed; the call then blocks whatever thread subscribes. Errors,
 * including a status outside 200–299, reach the observer as exceptions. The register extension
 * passes the returned Disposable to a BaseViewModel for clearing.
 */
package com.dorronor.common.utils

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import com.dorronor.common.viewmodel.BaseViewModel

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import java.io.IOException

object HttpUtils {
    private val client = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Posts the JSON body to the server's base address plus path, with the session token, on subscribe. */
    fun postWithObserver(path: String, body: String): Observable<String> = Observable.fromCallable {
        val request = Request.Builder()
                .url(Api.BASE_URL + path)
                .header("token", Api.TOKEN ?: "")
                .post(body.toRequestBody(JSON))
                .build()
        client.newCall(request).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} from $path")
            it.body!!.string()
        }
    }
}

/** Hands the request to the view model, which disposes it when it is cleared. */
fun Disposable.register(viewModel: BaseViewModel) = viewModel.addDisposable(this)
