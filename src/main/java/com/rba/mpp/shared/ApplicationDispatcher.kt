package com.rba.mpp.shared

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatcher that ApiInterface runs its requests and callbacks on: the main thread. */
internal val ApplicationDispatcher: CoroutineDispatcher = Dispatchers.Main
