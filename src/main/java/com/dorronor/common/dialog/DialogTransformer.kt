/*
 * Applied to an Observable with compose, it hands the upstream back untouched when there is no
 * context. Otherwise it adds a subscribe hook that opens an indeterminate ProgressDialog and a
 * finally hook that closes it, and both hooks share one dialog variable.
 */
package com.dorronor.common.dialog

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

/**
 * Shows a loading dialog while the request runs when a context is given, and dismisses it when
 * the request ends or is disposed.
 */
class DialogTransformer<T>(private val context: Context?, private val cancelable: Boolean) : ObservableTransformer<T, T> {
    override fun apply(upstream: Observable<T>): ObservableSource<T> {
        if (context == null) return upstream
        var dialog: Dialog? = null
        return upstream
                .doOnSubscribe { dialog = ProgressDialog.show(context, null, null, true, cancelable) }
                .doFinally { dialog?.dismiss() }
    }
}
