/*
 * Collects each registered request in one CompositeDisposable; onCleared disposes them all, and a
 * disposed composite disposes anything added afterwards at once.
 */
package com.dorronor.common.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Holds the requests a view model has started and disposes them when it is cleared.
 */
open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    private val disposables = CompositeDisposable()

    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onCleared() {
        disposables.dispose()
    }
}
