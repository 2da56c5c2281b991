/*
 * Holds five lambdas, each built once when this object is initialised by passing a fixed key and a
 * function reference to b.b. Four of them draw one fixed element from resources: the app title,
 * the add-service icon, the refresh icon and the demo-exit label. The fifth, lambda$1818452412,
 * draws nothing. Every method follows the same order: h.d, then the composer.i check, then
 * optional h.h, the content and optional h.g, or composer.f() when the check fails.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.i1
import androidx.compose.material3.v
import androidx.compose.runtime.g
import androidx.compose.runtime.h
import androidx.compose.runtime.internal.b
import androidx.compose.ui.res.a

import org.galvivio.nowdex.R

@Suppress("ClassName")
object `ComposableSingletons$HomeScreenKt` {
  /**
   * Each key passed to b.b equals the key in the h.h call of the method it references. The number
   * in the field name also matches that key.
   */
  internal val `lambda$_608123019`: Function2<g, Int, Unit> = b.b(-608123019, false, `ComposableSingletons$HomeScreenKt`::`lambda__608123019$lambda$0`) as Function2<g, Int, Unit>

  internal val `lambda$1510512706`: Function2<g, Int, Unit> = b.b(1510512706, false, `ComposableSingletons$HomeScreenKt`::`lambda_1510512706$lambda$1`) as Function2<g, Int, Unit>

  internal val `lambda$_1137440085`: Function2<g, Int, Unit> = b.b(-1137440085, false, `ComposableSingletons$HomeScreenKt`::`lambda__1137440085$lambda$2`) as Function2<g, Int, Unit>

  internal val `lambda$15594423`: Function3<q0, g, Int, Unit> = b.b(15594423, false, `ComposableSingletons$HomeScreenKt`::`lambda_15594423$lambda$3`) as Function3<q0, g, Int, Unit>

  internal val `lambda$1818452412`: Function2<g, Int, Unit> = b.b(1818452412, false, `ComposableSingletons$HomeScreenKt`::`lambda_1818452412$lambda$4`) as Function2<g, Int, Unit>

  // Refresh icon.
  @JvmStatic
  fun `lambda__1137440085$lambda$2`(composer: g, changed: Int) {
    h.d(composer, "C88@3965L38,88@4026L32,88@3960L99:HomeScreen.kt#9bwnkm")
    if (composer.i((changed and 3) != 2, 1 and changed)) {
      if (h.c()) {
        h.h(-1137440085, changed, -1, "org.galvivio.nowdex.ui.screens.ComposableSingletons\$HomeScreenKt.lambda$-1137440085.<anonymous> (HomeScreen.kt:88)")
      }
      // The refresh string is passed as the icon's content description, with null and 0L after it.
      // The add-service icon repeats this pattern with its own drawable and string.
      v.b(a.a(R.drawable.ic_refresh, composer, 0), androidx.compose.ui.res.b.b(R.string.refresh, composer, 0), null, 0L, composer, androidx.compose.ui.graphics.painter.a.f_2, 12)
      if (h.c()) {
        h.g()
      }
    } else {
      composer.f()
    }
  }

  // App title text.
  @JvmStatic
  fun `lambda__608123019$lambda$0`(composer: g, changed: Int) {
    h.d(composer, "C82@3594L33,82@3589L39:HomeScreen.kt#9bwnkm")
    if (composer.i((changed and 3) != 2, 1 and changed)) {
      if (h.c()) {
        h.h(-608123019, changed, -1, "org.galvivio.nowdex.ui.screens.ComposableSingletons\$HomeScreenKt.lambda$-608123019.<anonymous> (HomeScreen.kt:82)")
      }
      // Only the app_name string is supplied, and every other argument to i1.b is null, zero or
      // false.
      i1.b(androidx.compose.ui.res.b.b(R.string.app_name, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
      if (h.c()) {
        h.g()
      }
    } else {
      composer.f()
    }
  }

  // Add-service icon.
  @JvmStatic
  fun `lambda_1510512706$lambda$1`(composer: g, changed: Int) {
    h.d(composer, "C85@3739L34,85@3796L36,85@3734L99:HomeScreen.kt#9bwnkm")
    if (composer.i((changed and 3) != 2, 1 and changed)) {
      if (h.c()) {
        h.h(1510512706, changed, -1, "org.galvivio.nowdex.ui.screens.ComposableSingletons\$HomeScreenKt.lambda$1510512706.<anonymous> (HomeScreen.kt:85)")
      }
      v.b(a.a(R.drawable.ic_add, composer, 0), androidx.compose.ui.res.b.b(R.string.add_service, composer, 0), null, 0L, composer, androidx.compose.ui.graphics.painter.a.f_2, 12)
      if (h.c()) {
        h.g()
      }
    } else {
      composer.f()
    }
  }

  // Label of the button that leaves demo mode.
  @JvmStatic
  fun `lambda_15594423$lambda$3`(rowScope: q0, composer: g, changed: Int) {
    h.d(composer, "C153@7197L40,153@7192L46:HomeScreen.kt#9bwnkm")
    // The other methods take two parameters and test changed and 3 against 2. This one has a
    // rowScope receiver and tests changed and 0x11 against 16 instead, and rowScope itself is
    // never read.
    if (composer.i((changed and 0x11) != 16, 1 and changed)) {
      if (h.c()) {
        h.h(15594423, changed, -1, "org.galvivio.nowdex.ui.screens.ComposableSingletons\$HomeScreenKt.lambda$15594423.<anonymous> (HomeScreen.kt:153)")
      }
      i1.b(androidx.compose.ui.res.b.b(R.string.demo_exit_short, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
      if (h.c()) {
        h.g()
      }
    } else {
      composer.f()
    }
  }

  // Empty content.
  @JvmStatic
  fun `lambda_1818452412$lambda$4`(composer: g, changed: Int) {
    h.d(composer, "C:HomeScreen.kt#9bwnkm")
    // Even when the check passes, nothing is drawn here: only the trace calls run.
    if (composer.i((changed and 3) != 2, 1 and changed)) {
      if (h.c()) {
        h.h(1818452412, changed, -1, "org.galvivio.nowdex.ui.screens.ComposableSingletons\$HomeScreenKt.lambda$1818452412.<anonymous> (HomeScreen.kt:253)")
      }
      if (h.c()) {
        h.g()
      }
    } else {
      composer.f()
    }
  }
}
