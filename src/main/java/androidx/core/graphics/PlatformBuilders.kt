/*
 * Wraps two platform builder constructors, so each function returns a new, unshared builder on
 * every call.
 */
package androidx.core.graphics

import android.text.PrecomputedText
import android.text.TextPaint
import android.view.WindowInsets

/**
 * The given paint seeds the builder's text measurement parameters.
 */
fun newParamsBuilder(paint: TextPaint): PrecomputedText.Params.Builder {
  return PrecomputedText.Params.Builder(paint)
}

fun newWindowInsetsBuilder(): WindowInsets.Builder {
  return WindowInsets.Builder()
}
