/*
 * Wraps a failed animation's Throwable in a React Native view event named topAnimationFailure,
 * whose payload carries only the throwable's message under the key error.
 */
package com.airbnb.android.react.lottie

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class LottieAnimationFailureEvent(viewTag: Int, timestampMs: Int, private val error: Throwable) :
    Event<LottieAnimationFailureEvent>(viewTag, timestampMs) {

  override fun getEventName(): String {
    return "topAnimationFailure"

  }

  /**
   * Each instance returns the same key.
   */
  override fun getCoalescingKey(): Short {
    return 0
  }

  protected override fun getEventData(): WritableMap {
    val event = Arguments.createMap()
    event.putString("error", error.message)
    return event
  }

  companion object
}
