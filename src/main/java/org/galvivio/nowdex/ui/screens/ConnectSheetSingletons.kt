package org.galvivio.nowdex.ui.screens

import androidx.compose.foundation.layout.k0
import androidx.compose.foundation.layout.q0
import androidx.compose.foundation.layout.t0
import androidx.compose.material3.i1
import androidx.compose.material3.v
import androidx.compose.runtime.g
import androidx.compose.runtime.h
import androidx.compose.runtime.internal.b
import androidx.compose.ui.res.a

import org.galvivio.nowdex.R

// Composable lambdas of the connect sheet, held once as singletons.
@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$ConnectSheetKt` {
    /**
     * Paste icon: the same key, 1772053486, goes to b.b here and to h.h below, and the two must
     * stay equal.
     */
    internal val `lambda$1772053486`: (g, Int) -> Unit = b.b(1772053486, false, { composer: g, changed: Int ->
        h.d(composer, "C233@11680L44,233@11747L30,233@11675L103:ConnectSheet.kt#9bwnkm")
        // Only the low two bits of changed decide the first argument: changed = 2 gives false,
        // while 0, 1 or 3 give true. Bit 0 is passed separately as changed and 1.
        if (composer.i((changed and 3) != 2, changed and 1)) {
            if (h.c()) {
                h.h(1772053486, changed, -1, "org.galvivio.nowdex.ui.screens.ComposableSingletons\$ConnectSheetKt.lambda\$1772053486.<anonymous> (ConnectSheet.kt:233)")
            }
            // Unlike the feedback icon, this call passes the paste string as its second argument
            // and null as its third, with flags f_2 and a final 12.
            v.b(
                a.a(R.drawable.ic_content_paste, composer, 0),
                androidx.compose.ui.res.b.b(R.string.paste, composer, 0),
                null,
                0L,
                composer,
                androidx.compose.ui.graphics.painter.a.f_2,
                12
            )
            if (h.c()) h.g()
        } else {
            // Runs only when composer.i returns false, and then no resources are read or drawn.
            composer.f()
        }
    }) as (g, Int) -> Unit

    internal val `lambda$1399062148`: (g, Int) -> Unit = b.b(1399062148, false, { composer: g, changed: Int ->
        h.d(composer, "C198@9862L32,198@9857L38:ConnectSheet.kt#9bwnkm")
        if (composer.i((changed and 3) != 2, changed and 1)) {
            if (h.c()) {
                h.h(1399062148, changed, -1, "org.galvivio.nowdex.ui.screens.ComposableSingletons\$ConnectSheetKt.lambda\$1399062148.<anonymous> (ConnectSheet.kt:198)")
            }
            // User id label: only the text comes from R.string.user_id; all other arguments are
            // null or zero, with the same trailing 262142 as the other plain labels.
            i1.b(
                androidx.compose.ui.res.b.b(R.string.user_id, composer, 0),
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 0, 0, 262142
            )
            if (h.c()) h.g()
        } else {
            composer.f()
        }
    }) as (g, Int) -> Unit

    internal val `lambda$_1362868671`: (g, Int) -> Unit = b.b(-1362868671, false, { composer: g, changed: Int ->
        h.d(composer, "C150@7623L33,150@7618L39:ConnectSheet.kt#9bwnkm")
        if (composer.i((changed and 3) != 2, changed and 1)) {
            if (h.c()) {
                h.h(-1362868671, changed, -1, "org.galvivio.nowdex.ui.screens.ComposableSingletons\$ConnectSheetKt.lambda\$-1362868671.<anonymous> (ConnectSheet.kt:150)")
            }
            // Base URL label, built the same way as the user id label but from R.string.base_url.
            i1.b(
                androidx.compose.ui.res.b.b(R.string.base_url, composer, 0),
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 0, 0, 262142
            )
            if (h.c()) h.g()
        } else {
            composer.f()
        }
    }) as (g, Int) -> Unit

    internal val `lambda$1120531424`: (g, Int) -> Unit = b.b(1120531424, false, { composer: g, changed: Int ->
        h.d(composer, "C151@7697L16:ConnectSheet.kt#9bwnkm")
        if (composer.i((changed and 3) != 2, changed and 1)) {
            if (h.c()) {
                h.h(1120531424, changed, -1, "org.galvivio.nowdex.ui.screens.ComposableSingletons\$ConnectSheetKt.lambda\$1120531424.<anonymous> (ConnectSheet.kt:151)")
            }
            // This is the only label given a literal string instead of a resource lookup, and the
            // only one whose first trailing integer is 6 rather than 0.
            i1.b(
                "https://",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142
            )
            if (h.c()) h.g()
        } else {
            composer.f()
        }
    }) as (g, Int) -> Unit

    internal val `lambda$1091735758`: (g, Int) -> Unit = b.b(1091735758, false, { composer: g, changed: Int ->
        h.d(composer, "C155@7995L38,155@7990L44:ConnectSheet.kt#9bwnkm")
        if (composer.i((changed and 3) != 2, changed and 1)) {
            if (h.c()) {
                h.h(1091735758, changed, -1, "org.galvivio.nowdex.ui.screens.ComposableSingletons\$ConnectSheetKt.lambda\$1091735758.<anonymous> (ConnectSheet.kt:155)")
            }
            // Hint text for the base URL, read from R.string.base_url_hint.
            i1.b(
                androidx.compose.ui.res.b.b(R.string.base_url_hint, composer, 0),
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 0, 0, 262142
            )
            if (h.c()) h.g()
        } else {
            composer.f()
        }
    }) as (g, Int) -> Unit

    /**
     * The q0 argument is unused. The changed test masks 0x11 instead of 3.
     */
    internal val `lambda$806791620`: (q0, g, Int) -> Unit = b.b(806791620, false, { _: q0, composer: g, changed: Int ->
        h.d(composer, "C257@13212L39,257@13207L123,258@13356L40,258@13351L111:ConnectSheet.kt#9bwnkm")
        // For example, changed = 16 gives (16 and 0x11) = 16, so the first argument is false,
        // while changed = 17 gives 17, so it is true.
        if (composer.i((changed and 0x11) != 16, changed and 1)) {
            if (h.c()) {
                h.h(806791620, changed, -1, "org.galvivio.nowdex.ui.screens.ComposableSingletons\$ConnectSheetKt.lambda\$806791620.<anonymous> (ConnectSheet.kt:257)")
            }
            // The icon gets null as its second argument and a t0.m modifier sized by f.a.f(). Its
            // flags are f_2 or 0x30 with a final 8, where the paste icon uses f_2 and 12.
            v.b(
                a.a(R.drawable.ic_feedback, composer, 0),
                null,
                t0.m(androidx.compose.ui.g.e_2, androidx.compose.material3.f.a.f()),
                0L,
                composer,
                androidx.compose.ui.graphics.painter.a.f_2 or 0x30,
                8
            )
            // This call passes a k0.l modifier built from f.a.g() as its second argument. It is
            // the only i1.b call here with a non-null second argument, and the only one ending in
            // 262140 instead of 262142.
            i1.b(
                androidx.compose.ui.res.b.b(R.string.feedback_report, composer, 0),
                k0.l(androidx.compose.ui.g.e_2, androidx.compose.material3.f.a.g(), 0f, 0f, 0f, 14, null),
                0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 0, 0, 262140
            )
            if (h.c()) h.g()
        } else {
            composer.f()
        }
    }) as (q0, g, Int) -> Unit

    /**
     * Credentials link text: the q0 argument is ignored, and the body uses the same 0x11 check as
     * the feedback entry.
     */
    internal val `lambda$_1887782904`: (q0, g, Int) -> Unit = b.b(-1887782904, false, { _: q0, composer: g, changed: Int ->
        h.d(composer, "C300@15600L41,300@15595L47:ConnectSheet.kt#9bwnkm")
        if (composer.i((changed and 0x11) != 16, changed and 1)) {
            if (h.c()) {
                h.h(-1887782904, changed, -1, "org.galvivio.nowdex.ui.screens.ComposableSingletons\$ConnectSheetKt.lambda\$-1887782904.<anonymous> (ConnectSheet.kt:300)")
            }
            i1.b(
                androidx.compose.ui.res.b.b(R.string.credentials_link, composer, 0),
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 0, 0, 262142
            )
            if (h.c()) h.g()
        } else {
            composer.f()
        }
    }) as (q0, g, Int) -> Unit
}
