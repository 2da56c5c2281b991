/*
 * Builds the credentials guide bottom sheet from two lambdas that are each created once in this
 * object. The sheet body stacks a header above a surface: the header holds an icon box, a heading
 * title and a subtitle. The surface body lists each entry of facts, with a divider between
 * neighbours. The two are linked because the sheet body passes the field lambda$_1580018943 to
 * e1.a as the surface content. Every layout node here is built the same way: gather the measure
 * policy, key hash, locals and materialized modifier, then create or reuse the node, feed those
 * values to the updater, run the content, and close the groups in reverse order.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.k0
import androidx.compose.foundation.layout.p
import androidx.compose.foundation.layout.q
import androidx.compose.foundation.layout.r
import androidx.compose.foundation.layout.t
import androidx.compose.foundation.layout.t0
import androidx.compose.foundation.layout.u
import androidx.compose.foundation.n
import androidx.compose.material3.e1
import androidx.compose.material3.i0
import androidx.compose.material3.i1
import androidx.compose.material3.v
import androidx.compose.runtime.c0
import androidx.compose.runtime.g
import androidx.compose.runtime.h
import androidx.compose.runtime.internal.b
import androidx.compose.runtime.l
import androidx.compose.ui.text.m

import org.galvivio.nowdex.R
import org.galvivio.nowdex.ui.theme.getSpacing

@Suppress("ClassName")
object `ComposableSingletons$CredentialsGuideSheetKt` {
  // Surface content: the list of credential facts separated by dividers.
  internal val `lambda$_1580018943`: Function2<g, Int, Unit> =
      b.b(
          -1580018943,
          false,
          `ComposableSingletons$CredentialsGuideSheetKt`::`lambda__1580018943$lambda$2`) as Function2<g, Int, Unit>

  // Bottom sheet content: header with icon, title and subtitle, followed by the facts surface.
  internal val `lambda$_501288462`: Function3<t, g, Int, Unit> =
      b.b(
          -501288462,
          false,
          `ComposableSingletons$CredentialsGuideSheetKt`::`lambda__501288462$lambda$8`) as Function3<t, g, Int, Unit>

  /**
   * Sheet body: a column whose children are the header column and the facts surface. The icon box
   * is nested inside the header, so four groups of open and close calls nest three levels deep
   * before the surface call.
   */
  @JvmStatic
  fun `lambda__501288462$lambda$8`(sheetScope: t, composer: g, changed: Int) {
    h.d(
        composer,
        "C58@2814L21,59@2884L7,59@2915L7,59@2949L7,60@3032L7,56@2742L2131:CredentialsGuideSheet.kt#9bwnkm")
    // The body runs only when composer.i returns true, and composer.f() is the only call
    // otherwise. For example, changed = 16 gives 16 and 0x11 = 16, so the first argument is false.
    // With changed = 17 the result is 17, so it is true.
    if (composer.i((changed and 0x11) != 16, changed and 1)) {
      // h.h runs only when h.c() is true, and the h.g() at the end checks h.c() the same way. The
      // key -501288462 equals the one passed to b.b for the field that holds this method.
      if (h.c()) {
        h.h(
            -501288462,
            changed,
            -1,
            "org.galvivio.nowdex.ui.screens.ComposableSingletons\$CredentialsGuideSheetKt.lambda$-501288462.<anonymous> (CredentialsGuideSheet.kt:56)")
      }
      // The sheet modifier is built from n.b's result and getSpacing values in the order l, 0, l,
      // xxl. Every getSpacing call in this method passes the same i0.a and i0.b pair.
      val sheetModifier: androidx.compose.ui.g = k0.l(n.d(androidx.compose.ui.g.e_2, n.b(0, composer, 0, 1), false, null, false, 14, null), getSpacing(i0.a, composer, i0.b).l_D9Ej5fM, 0.0F, getSpacing(i0.a, composer, i0.b).l_D9Ej5fM, getSpacing(i0.a, composer, i0.b).xxl_D9Ej5fM, 2, null)
      val sheetArrangement: androidx.compose.foundation.layout.g.c = androidx.compose.foundation.layout.g.a.h(getSpacing(i0.a, composer, i0.b).xxl_D9Ej5fM)
      // The outer column's measure policy combines sheetArrangement, taken from the xxl spacing,
      // with the alignment from b.a_3.j(). 0 is passed where the header passes 48.
      h.f(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
      val sheetMeasurePolicy: androidx.compose.ui.layout.e = r.a(sheetArrangement, androidx.compose.ui.b.a_3.j(), composer, 0)
      h.f(composer, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh")
      // The key hash, the locals from composer.u() and the materialized modifier are read before
      // the node is started, because the updater below writes all three into it.
      val sheetKeyHash: Int = androidx.compose.runtime.e.a(composer, 0).hashCode()
      val sheetLocals: l = composer.u()
      val sheetMaterialized: androidx.compose.ui.g = androidx.compose.ui.f.c(composer, sheetModifier)
      val sheetFactory: Function0<androidx.compose.ui.node.a> = androidx.compose.ui.node.a.f.b()
      h.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp")
      // When composer.Q() is not a runtime.a, runtime.e.b() is called before the node is started.
      // The header, icon box and facts column repeat this check.
      if (composer.Q() !is androidx.compose.runtime.a<*>) {
        androidx.compose.runtime.e.b()
      }
      composer.G()
      // composer.s() chooses between creating the node from sheetFactory and calling composer.x()
      // on the one already present.
      if (composer.s()) {
        composer.U(sheetFactory)
      } else {
        composer.x()
      }
      val sheetUpdater: g = c0.a(composer)
      // The updater receives values in a fixed order: measure policy, locals, key hash,
      // node.a.f.a() through c0.b, and then the materialized modifier. All four nodes in this file
      // keep that order.
      c0.c(sheetUpdater, sheetMeasurePolicy, androidx.compose.ui.node.a.f.d())
      c0.c(sheetUpdater, sheetLocals, androidx.compose.ui.node.a.f.f())
      c0.c(sheetUpdater, sheetKeyHash, androidx.compose.ui.node.a.f.c())
      c0.b(sheetUpdater, androidx.compose.ui.node.a.f.a())
      c0.c(sheetUpdater, sheetMaterialized, androidx.compose.ui.node.a.f.e())
      h.f(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
      val sheetColumnScope: t = u.a
      h.f(composer, -484441434, "C65@3271L7,62@3070L1363,92@4477L6,92@4513L11,92@4447L416:CredentialsGuideSheet.kt#9bwnkm")
      // The header column has its own modifier from t0.f, headerAlignment, and an arrangement
      // taken from the m spacing value.
      val headerModifier: androidx.compose.ui.g = t0.f(androidx.compose.ui.g.e_2, 0.0F, 1, null)
      val headerAlignment: androidx.compose.ui.b.b_2 = androidx.compose.ui.b.a_3.f()
      val headerArrangement: androidx.compose.foundation.layout.g.c = androidx.compose.foundation.layout.g.a.h(getSpacing(i0.a, composer, i0.b).m_D9Ej5fM)
      h.f(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
      val headerMeasurePolicy: androidx.compose.ui.layout.e = r.a(headerArrangement, headerAlignment, composer, 48)
      h.f(composer, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh")
      val headerKeyHash: Int = androidx.compose.runtime.e.a(composer, 0).hashCode()
      val headerLocals: l = composer.u()
      val headerMaterialized: androidx.compose.ui.g = androidx.compose.ui.f.c(composer, headerModifier)
      val headerFactory: Function0<androidx.compose.ui.node.a> = androidx.compose.ui.node.a.f.b()
      h.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp")
      if (composer.Q() !is androidx.compose.runtime.a<*>) {
        androidx.compose.runtime.e.b()
      }
      composer.G()
      if (composer.s()) {
        composer.U(headerFactory)
      } else {
        composer.x()
      }
      val headerUpdater: g = c0.a(composer)
      c0.c(headerUpdater, headerMeasurePolicy, androidx.compose.ui.node.a.f.d())
      c0.c(headerUpdater, headerLocals, androidx.compose.ui.node.a.f.f())
      c0.c(headerUpdater, headerKeyHash, androidx.compose.ui.node.a.f.c())
      c0.b(headerUpdater, androidx.compose.ui.node.a.f.a())
      c0.c(headerUpdater, headerMaterialized, androidx.compose.ui.node.a.f.e())
      h.f(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
      val headerColumnScope: t = u.a
      h.f(composer, 1876038189, "C68@3397L11,67@3315L523,79@3881L42,80@3967L10,82@4093L13,78@3855L270,85@4168L45,86@4257L10,87@4322L11,84@4142L277:CredentialsGuideSheet.kt#9bwnkm")
      // The icon box modifier combines a 64 value given to t0.m, the p() colour from i0.a.a, and
      // the shape from shape.c.b(). The box content is aligned with b.a_3.d().
      val iconBoxModifier: androidx.compose.ui.g = androidx.compose.foundation.b.b(t0.m(androidx.compose.ui.g.e_2, androidx.compose.ui.unit.b.b(64.0F)), i0.a.a(composer, i0.b).p(), androidx.compose.foundation.shape.c.b())
      val iconBoxAlignment: androidx.compose.ui.b = androidx.compose.ui.b.a_3.d()
      h.f(composer, 1042775818, "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo")
      val iconBoxMeasurePolicy: androidx.compose.ui.layout.e = androidx.compose.foundation.layout.o.c(iconBoxAlignment, false)
      h.f(composer, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh")
      val iconBoxKeyHash: Int = androidx.compose.runtime.e.a(composer, 0).hashCode()
      val iconBoxLocals: l = composer.u()
      val iconBoxMaterialized: androidx.compose.ui.g = androidx.compose.ui.f.c(composer, iconBoxModifier)
      val iconBoxFactory: Function0<androidx.compose.ui.node.a> = androidx.compose.ui.node.a.f.b()
      h.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp")
      if (composer.Q() !is androidx.compose.runtime.a<*>) {
        androidx.compose.runtime.e.b()
      }
      composer.G()
      if (composer.s()) {
        composer.U(iconBoxFactory)
      } else {
        composer.x()
      }
      val iconBoxUpdater: g = c0.a(composer)
      c0.c(iconBoxUpdater, iconBoxMeasurePolicy, androidx.compose.ui.node.a.f.d())
      c0.c(iconBoxUpdater, iconBoxLocals, androidx.compose.ui.node.a.f.f())
      c0.c(iconBoxUpdater, iconBoxKeyHash, androidx.compose.ui.node.a.f.c())
      c0.b(iconBoxUpdater, androidx.compose.ui.node.a.f.a())
      c0.c(iconBoxUpdater, iconBoxMaterialized, androidx.compose.ui.node.a.f.e())
      h.f(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
      val boxScope: p = q.a
      h.f(composer, -1446371799, "C72@3568L44,74@3710L11,71@3538L282:CredentialsGuideSheet.kt#9bwnkm")
      // The ic_verified_user painter is drawn with a null content description, a 28 value given to
      // t0.m, and the g() colour from the same colour set as tint.
      val iconPainter: androidx.compose.ui.graphics.painter.a = androidx.compose.ui.res.a.a(R.drawable.ic_verified_user, composer, 0)
      val iconTint: Long = i0.a.a(composer, i0.b).g()
      v.b(iconPainter, null, t0.m(androidx.compose.ui.g.e_2, androidx.compose.ui.unit.b.b(28.0F)), iconTint, composer, androidx.compose.ui.graphics.painter.a.f_2 or 0x1b0, 0)
      // These h.e calls and composer.N() close the icon box in reverse of its opening. The two
      // content groups close first, then the node, then the ReusableComposeNode, Layout and Box
      // groups.
      h.e(composer)
      h.e(composer)
      composer.N()
      h.e(composer)
      h.e(composer)
      h.e(composer)
      val stringResource: String = androidx.compose.ui.res.b.b(R.string.credentials_title, composer, 0)
      val titleStyle: m = i0.a.d(composer, i0.b).i()
      val titleAlign: Int = androidx.compose.ui.text.style.c.b.a()
      val titleModifier: androidx.compose.ui.g = androidx.compose.ui.g.e_2
      // The h.f here is closed by the single h.e after the cast below, and it wraps only the
      // remembered value.
      h.f(composer, 1307467155, "CC(remember):CredentialsGuideSheet.kt#9igjgp")
      // Remembered semantics block that marks the title as a heading.
      var headingSemantics: Any? = composer.j()
      // The function reference is stored through composer.F only when the value read back equals
      // g.a_3.a(). On later passes the value read back is cast and reused as it is.
      if (headingSemantics === g.a_3.a()) {
        headingSemantics = `ComposableSingletons$CredentialsGuideSheetKt`::`lambda__501288462$lambda$8$lambda$7$lambda$6$lambda$5$lambda$4`
        composer.F(headingSemantics)
      }
      val headingSemanticsBlock = headingSemantics as Function1<androidx.compose.ui.semantics.e, Unit>
      h.e(composer)
      // The title receives the heading semantics modifier, the alignment from titleAlign and
      // titleStyle. Every other argument is null, zero or false.
      i1.b(
          stringResource,
          androidx.compose.ui.semantics.c.c(titleModifier, false, headingSemanticsBlock, 1, null),
          0L,
          null,
          0L,
          null,
          null,
          null,
          0L,
          null,
          androidx.compose.ui.text.style.c.a(titleAlign),
          0L,
          0,
          false,
          0,
          0,
          null,
          titleStyle,
          composer,
          0,
          0,
          130044)
      // Unlike the title, the subtitle has no modifier and an explicit j() colour. Its alignment
      // comes from the same source as the title's.
      val stringResource2: String = androidx.compose.ui.res.b.b(R.string.credentials_subtitle, composer, 0)
      val subtitleStyle: m = i0.a.d(composer, i0.b).b()
      val colorOnSurfaceVariant: Long = i0.a.a(composer, i0.b).j()
      val subtitleAlign = androidx.compose.ui.text.style.c.a(androidx.compose.ui.text.style.c.b.a())
      i1.b(
          stringResource2,
          null,
          colorOnSurfaceVariant,
          null,
          0L,
          null,
          null,
          null,
          0L,
          null,
          subtitleAlign,
          0L,
          0,
          false,
          0,
          0,
          null,
          subtitleStyle,
          composer,
          0,
          0,
          130042)
      // These close the header column in the same reverse order as the icon box. After this, the
      // next child of the sheet column is the surface.
      h.e(composer)
      h.e(composer)
      composer.N()
      h.e(composer)
      h.e(composer)
      h.e(composer)
      // The surface gets its shape from c() and its colour from u(), and lambda$_1580018943 is its
      // content. After the surface, the remaining calls close the outer sheet column.
      e1.a(
          null,
          i0.a.c(composer, i0.b).c(),
          i0.a.a(composer, i0.b).u(),
          0L,
          0.0F,
          0.0F,
          null,
          `lambda$_1580018943`,
          composer,
          12582912,
          121)
      h.e(composer)
      h.e(composer)
      composer.N()
      h.e(composer)
      h.e(composer)
      h.e(composer)
      if (h.c()) {
        h.g()
      }
    } else {
      composer.f()
    }
  }

  /**
   * This is referenced only from the remembered semantics block of the sheet title.
   */
  @JvmStatic
  fun `lambda__501288462$lambda$8$lambda$7$lambda$6$lambda$5$lambda$4`(semanticsReceiver: androidx.compose.ui.semantics.e) {
    androidx.compose.ui.semantics.d.b(semanticsReceiver)
  }

  /**
   * Surface body: a single column whose children alternate between Fact entries and dividers.
   */
  @JvmStatic
  fun `lambda__1580018943$lambda$2`(composer: g, changed: Int) {
    h.d(composer, "C93@4568L281:CredentialsGuideSheet.kt#9bwnkm")
    // Here changed and 3 is tested against 2: changed = 2 makes the first argument false, and
    // changed = 3 makes it true.
    if (composer.i((changed and 3) != 2, changed and 1)) {
      if (h.c()) {
        h.h(
            -1580018943,
            changed,
            -1,
            "org.galvivio.nowdex.ui.screens.ComposableSingletons\$CredentialsGuideSheetKt.lambda$-1580018943.<anonymous> (CredentialsGuideSheet.kt:93)")
      }
      h.f(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
      val factsModifier: androidx.compose.ui.g = androidx.compose.ui.g.e_2
      // The facts column uses the default modifier, g.a.c() as arrangement, and the same j()
      // alignment as the sheet column.
      val factsMeasurePolicy: androidx.compose.ui.layout.e = r.a(androidx.compose.foundation.layout.g.a.c(), androidx.compose.ui.b.a_3.j(), composer, 0)
      h.f(composer, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh")
      val factsKeyHash: Int = androidx.compose.runtime.e.a(composer, 0).hashCode()
      val factsLocals: l = composer.u()
      val factsMaterialized: androidx.compose.ui.g = androidx.compose.ui.f.c(composer, factsModifier)
      val factsFactory: Function0<androidx.compose.ui.node.a> = androidx.compose.ui.node.a.f.b()
      h.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp")
      if (composer.Q() !is androidx.compose.runtime.a<*>) {
        androidx.compose.runtime.e.b()
      }
      composer.G()
      if (composer.s()) {
        composer.U(factsFactory)
      } else {
        composer.x()
      }
      val factsUpdater: g = c0.a(composer)
      c0.c(factsUpdater, factsMeasurePolicy, androidx.compose.ui.node.a.f.d())
      c0.c(factsUpdater, factsLocals, androidx.compose.ui.node.a.f.f())
      c0.c(factsUpdater, factsKeyHash, androidx.compose.ui.node.a.f.c())
      c0.b(factsUpdater, androidx.compose.ui.node.a.f.a())
      c0.c(factsUpdater, factsMaterialized, androidx.compose.ui.node.a.f.e())
      h.f(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
      val factsColumnScope: t = u.a
      h.f(composer, -1320764350, "C:CredentialsGuideSheet.kt#9bwnkm")
      // The composer.S call with -1428078437 and the composer.D() after the loop wrap all
      // iterations in one group.
      composer.S(-1428078437)
      h.d(composer, "*96@4799L10")
      // Facts are composed in list order. Three facts give Fact, divider, Fact, divider, Fact, so
      // n facts get n - 1 dividers, and an empty list draws nothing inside the column.
      facts.forEachIndexed { index, fact ->
        // Every fact after the first is preceded by an indented divider.
        if (index > 0) {
          // Both branches call composer.S with different keys, and the single composer.D() after
          // them closes whichever branch ran.
          composer.S(-1059933201)
          h.d(composer, "95@4747L11,95@4674L100")
          // The divider passes a 52 value as the first spacing argument of k0.l and the n() colour
          // from i0.a.a.
          androidx.compose.material3.r.a(
              k0.l(androidx.compose.ui.g.e_2, androidx.compose.ui.unit.b.b(52.0F), 0.0F, 0.0F, 0.0F, 14, null),
              0.0F,
              i0.a.a(composer, i0.b).n(),
              composer,
              6,
              2)
        } else {
          composer.S(1497168439)
        }
        composer.D()
        Fact(fact, composer, 0)
      }
      composer.D()
      h.e(composer)
      h.e(composer)
      composer.N()
      h.e(composer)
      h.e(composer)
      h.e(composer)
      if (h.c()) {
        h.g()
      }
    } else {
      composer.f()
    }
  }
}
