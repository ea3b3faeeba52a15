// The window library's renamed insets types, pointed at androidx.core's WindowInsetsCompat, whose
// builder picks its per-version implementation itself.
package insets

import androidx.core.view.WindowInsetsCompat

typealias InsetsSnapshot = WindowInsetsCompat
typealias InsetsBuilderApi34 = WindowInsetsCompat.Builder
typealias InsetsBuilderApi30 = WindowInsetsCompat.Builder
typealias InsetsBuilderApi29 = WindowInsetsCompat.Builder
typealias InsetsBuilderLegacy = WindowInsetsCompat.Builder
