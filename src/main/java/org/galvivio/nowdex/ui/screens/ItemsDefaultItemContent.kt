/*
 * Builds the content for one entry of a lazy list of options. Given a scope and an index, it takes
 * items[index], compares it with selected, and emits a row that can be selected; clicking the row
 * calls onSelect with that item. It first fills the changed-flag slots for scope and index. Only
 * when the check under the existing comment passes does it build the row, whose content gets the
 * selection result and the string returned by label; otherwise it calls composer.f(). The value
 * dirty, passed in at construction, is used only to derive the flags handed to label.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.k0
import androidx.compose.foundation.layout.o0
import androidx.compose.foundation.layout.r0
import androidx.compose.foundation.layout.t0
import androidx.compose.foundation.selection.c
import androidx.compose.material3.i0
import androidx.compose.material3.i1
import androidx.compose.material3.u0
import androidx.compose.material3.w
import androidx.compose.runtime.c0
import androidx.compose.runtime.g
import androidx.compose.runtime.h
import androidx.compose.ui.graphics.b0
import androidx.compose.foundation.lazy.b

import org.galvivio.nowdex.ui.theme.TokensKt

/**
 * items, selected, onSelect and label are fixed for the lifetime of this object, so a row reflects
 * the selection value it was built with.
 */
internal class ItemsDefaultItemContent(
    private val items: List<Any?>,
    private val selected: Any?,
    private val onSelect: (Any?) -> Unit,
    private val label: (Any?, g, Int) -> String,
    private val dirty: Int,
) : (b, Int, g, Int) -> Unit {
    override fun invoke(
        scope: b,
        index: Int,
        composer: g,
        changedFlags: Int,
    ) {
        var changed = changedFlags
        h.d(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // When the scope slot (mask 0x6) is empty, it is set to 0x4 if composer.R(scope) returns
        // true and to 0x2 otherwise. The index slot (mask 0x30) is filled the same way with 0x20
        // or 0x10.
        if ((changed and 0x0006 == 0)) {
            changed = changed or if (composer.R(scope)) 0x0004 else 0x0002
        }
        if ((changed and 0x0030 == 0)) {
            changed = changed or if (composer.m(index)) 0x0020 else 0x0010
        }
        // Skips the row when the scope and index are unchanged
        if (composer.i(changed and 0x0093 != 0x0092, changed and 0x0001)) {
            if (h.c()) {
                h.h(802480018, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // index must lie inside items; otherwise items[index] throws
            // IndexOutOfBoundsException.
            val item = items[index]
            composer.S(280656095)
            h.d(composer, "CN(option)*429@19124L6,430@19234L20,431@19317L7,433@19485L7,426@18983L785:SettingsScreen.kt#9bwnkm")
            val optionRowModifier = androidx.compose.ui.draw.b.a(
                t0.f(androidx.compose.ui.g.e_2, 0f, 1, null),
                i0.a.c(composer, i0.b).c() as b0,
            )
            // This uses equals, not identity, so an equal but distinct value still marks the row
            // selected, and a null selected matches a null item.
            val selectedState = item == selected
            val selectableRole = androidx.compose.ui.semantics.b.a(androidx.compose.ui.semantics.b.b.b())

            h.f(composer, 1810176007, "CC(remember):SettingsScreen.kt#9igjgp")
            // Boolean or evaluates both calls every time, unlike ||, so both checks always run.
            val remembered = composer.R(onSelect) or composer.p(item)
            var rememberedClick = composer.j()
            // A new click lambda is stored when either check is true or when the stored value
            // equals g.a_3.a(); otherwise the lambda stored earlier is reused. The lambda captures
            // this row's item, so each row reports its own item to onSelect.
            if (remembered || rememberedClick == g.a_3.a()) {
                val value = { -> onSelect(item) }
                rememberedClick = value
                composer.F(value)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = rememberedClick as () -> Unit
            h.e(composer)
            // The modifier chain runs optionRowModifier to selectableModifier to
            // rowHeightModifier, which reaches the node through optionContentModifier.
            val selectableModifier = c.b(
                optionRowModifier,
                selectedState,
                false,
                selectableRole,
                null,
                onClick,
                10,
                null,
            )
            // The size value comes from the theme's Xs spacing token. The row spacing below uses
            // the S token.
            val rowHeightModifier = k0.j(
                selectableModifier,
                0f,
                TokensKt.getSpacing(i0.a, composer, i0.b).getXs_D9Ej5fM(),
                1,
                null,
            )
            val rowVertical = androidx.compose.ui.b.a_3.h()
            val rowHorizontal = androidx.compose.foundation.layout.g.a.h(
                TokensKt.getSpacing(i0.a, composer, i0.b).getS_D9Ej5fM(),
            )
            h.f(
                composer,
                844473419,
                "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo",
            )
            // The policy is built from rowHorizontal and rowVertical and is handed to the node at
            // 125.
            val measureVertical = o0.a(
                rowHorizontal,
                rowVertical,
                composer,
                48,
            )
            h.f(composer, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh")
            val compositeKeyHash = androidx.compose.runtime.e.a(composer, 0).hashCode()
            val localMap = composer.u()
            val optionContentModifier = androidx.compose.ui.f.c(composer, rowHeightModifier)
            val nodeFactory = androidx.compose.ui.node.a.f.b()
            h.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp")
            if (composer.Q() !is androidx.compose.runtime.a) {
                androidx.compose.runtime.e.b()
            }
            composer.G()
            // composer.s() picks between creating a node with nodeFactory and calling
            // composer.x().
            if (composer.s()) {
                composer.U(nodeFactory)
            } else {
                composer.x()
            }
            val optionContentUpdater = c0.a(composer)
            // The values are paired with setters from androidx.compose.ui.node.a.f in this order:
            // measure policy, local map, key hash, the a.f.a() call, then the modifier.
            c0.c(optionContentUpdater, measureVertical, androidx.compose.ui.node.a.f.d())
            c0.c(optionContentUpdater, localMap, androidx.compose.ui.node.a.f.f())
            c0.c(optionContentUpdater, compositeKeyHash, androidx.compose.ui.node.a.f.c())
            c0.b(optionContentUpdater, androidx.compose.ui.node.a.f.a())
            c0.c(optionContentUpdater, optionContentModifier, androidx.compose.ui.node.a.f.e())
            h.f(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
            val row = r0.a
            h.f(composer, -1441456637, "C435@19545L113,436@19688L13,436@19725L10,436@19683L63:SettingsScreen.kt#9bwnkm")
            // The first argument repeats the comparison from selectedState rather than reusing it.
            u0.a(
                item == selected,
                null,
                w.a(androidx.compose.ui.g.e_2),
                false,
                null,
                null,
                composer,
                432,
                56,
            )

            // Only bit 0x200 of dirty survives: dirty 0x200 gives 8 after shr 6 and and 8, while
            // dirty 0x1C0 gives 7 and 8, which is 0.
            val promptLabel = label(item, composer, (dirty shr 6) and 8)
            i1.b(
                promptLabel,
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                i0.a.d(composer, i0.b).a(),
                composer,
                0,
                0,
                131070,
            )

            // These calls mirror, in reverse order, the calls at 132, 130, 118, 114, 109, 98 and
            // 57. Adding or removing one of those needs a matching change here.
            h.e(composer)
            h.e(composer)
            composer.N()
            h.e(composer)
            h.e(composer)
            h.e(composer)
            composer.D()
            if (h.c()) {
                h.g()
            }
        } else {
            // This branch runs instead of the row body whenever the check at 52 fails.
            composer.f()
        }
    }
}
