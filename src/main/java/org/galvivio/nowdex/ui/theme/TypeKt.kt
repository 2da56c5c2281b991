package org.galvivio.nowdex.ui.theme

import androidx.compose.material3.n1
import androidx.compose.ui.text.font.c
import androidx.compose.ui.text.font.d
import androidx.compose.ui.text.font.g
import androidx.compose.ui.text.font.k
import androidx.compose.ui.text.m
import org.galvivio.nowdex.R

/**
 * Only three weights are bundled. A style that asks for any other weight has no exact file in this
 * family.
 */
val GoogleSansFlex = d.a(
    g.a(R.font.google_sans_flex_regular, k.j.c()),
    g.a(R.font.google_sans_flex_medium, k.j.b()),
    g.a(R.font.google_sans_flex_semibold, k.j.d()),
)


private val base = n1()

/**
 * Display and headline styles force the k.j.b() weight, which maps to the medium file. The
 * remaining styles keep the weight they have in base.
 */
val Typography = n1(
    displayLarge  = base.d().sans(k.j.b()),
    displayMedium = base.e().sans(k.j.b()),
    displaySmall  = base.f().sans(k.j.b()),

    headlineLarge  = base.g().sans(k.j.b()),
    headlineMedium = base.h().sans(k.j.b()),
    headlineSmall  = base.i().sans(k.j.b()),

    titleLarge  = base.m().sans(),
    titleMedium = base.n().sans(),
    titleSmall  = base.o().sans(),

    bodyLarge   = base.a().sans(),
    bodyMedium  = base.b().sans(),
    bodySmall   = base.c().sans(),

    labelLarge  = base.j().sans(),
    labelMedium = base.k().sans(),
    labelSmall  = base.l().sans(),
)

/**
 * A null weight keeps the receiver's own fontWeight. In every case the family is replaced with
 * GoogleSansFlex.
 */
private fun m.sans(
    weight: k? = null
): m = copy(
    fontWeight = weight ?: fontWeight,
    fontFamily = GoogleSansFlex
)
