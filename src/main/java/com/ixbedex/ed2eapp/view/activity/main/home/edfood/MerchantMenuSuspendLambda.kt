package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The body returns Unit rather than suspending, so the caller treats the coroutine as already
 * finished.
 */
internal class MerchantMenuSuspendLambda : Function2<CoroutineScope, Continuation<Unit>, Any?> {
  // The coroutine body does no work and completes right away.
  override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
    return Unit
  }
}
