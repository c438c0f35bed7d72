/*
 * Adapts RxJava's observer callbacks to two abstract ones: each item goes to onSuccess, an error
 * and its message go to onFailure, and completion is ignored.
 */
package com.dorronor.mall.net

import io.reactivex.observers.DisposableObserver

/** Reports a request's reply to onSuccess, or its failure with the error's message to onFailure. */
abstract class AbsApiSubscriber<T : Any> : DisposableObserver<T>() {
    abstract fun onSuccess(t: T?)

    abstract fun onFailure(t: Throwable?, error: String?)

    override fun onNext(t: T) = onSuccess(t)

    override fun onError(e: Throwable) = onFailure(e, e.message)

    override fun onComplete() {
    }
}
