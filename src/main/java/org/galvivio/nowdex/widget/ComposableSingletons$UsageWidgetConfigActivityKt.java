/*
 * Keeps three composable lambdas in static fields, each wrapped once through b.b with the number
 * in its name as the class loads, and hands them out through the getters. The -466140702 lambda
 * shows the widget_name string, and the 1746190622 lambda passes it to material3 c.b. The
 * -2085278631 lambda takes a $this$Button receiver and shows the done string. Each body renders
 * only when composer.i accepts a bit test of its changed flags, and otherwise calls composer.f().
 */
package org.galvivio.nowdex.widget;

import androidx.compose.foundation.layout.q0;
import androidx.compose.material3.i1;
import androidx.compose.runtime.g;
import androidx.compose.runtime.h;
import androidx.compose.runtime.internal.b;

import kotlin.f;
import kotlin.jvm.functions.c;
import kotlin.jvm.functions.d;
import kotlin.jvm.internal.e;
import kotlin.o;

import org.galvivio.nowdex.R;

/**
 * Cached composable lambdas used by the widget configuration screen.
 */
@f(k = 3, mv = {2, 2, 0}, xi = 48)
public final class ComposableSingletons$UsageWidgetConfigActivityKt {
    public static final ComposableSingletons$UsageWidgetConfigActivityKt INSTANCE = new ComposableSingletons$UsageWidgetConfigActivityKt();
    // Declared before lambda$1746190622, whose body reads this field each time it runs and hands
    // it to material3 c.b.
    private static c<g, Integer, o> _lambda$_466140702 = (c) b.b(-466140702, false,
            (c<g, Integer, o>) ComposableSingletons$UsageWidgetConfigActivityKt::lambda__466140702$lambda$0);
    private static c<g, Integer, o> lambda$1746190622 = (c) b.b(1746190622, false,
            (c<g, Integer, o>) ComposableSingletons$UsageWidgetConfigActivityKt::lambda_1746190622$lambda$1);
    private static d<q0, g, Integer, o> _lambda$_2085278631 = (d) b.b(-2085278631, false,
            (d<q0, g, Integer, o>) ComposableSingletons$UsageWidgetConfigActivityKt::lambda__2085278631$lambda$2);

    static final o lambda_1746190622$lambda$1(g composer, int changed) {
        h.d(composer, "C77@3697L65:UsageWidgetConfigActivity.kt#3dyj7");
        // The first argument is (changed & 3) != 2, so changed = 2 gives false and only
        // composer.f() runs, while 0, 1 or 3 give true.
        if (composer.i((changed & 3) != 2, 1 & changed)) {
            if (h.c()) {
                h.h(1746190622, changed, -1,
                        "org.galvivio.nowdex.widget.ComposableSingletons$UsageWidgetConfigActivityKt.lambda$1746190622.<anonymous> (UsageWidgetConfigActivity.kt:77)");
            }
            // Only the first argument carries content; the others are null, 0.0F or 0 apart from
            // the trailing 6 and 510.
            androidx.compose.material3.c.b(_lambda$_466140702, null, null, null, 0.0F, null, null, null, null, composer, 6,
                    510);
            if (h.c()) {
                h.g();
            }
        } else {
            composer.f();
        }
        return o.a;
    }

    static final o lambda__466140702$lambda$0(g composer, int changed) {
        h.d(composer, "C77@3722L36,77@3717L42:UsageWidgetConfigActivity.kt#3dyj7");
        // Same test as the outer lambda: only changed & 3 equal to 2 skips the text.
        if (composer.i((changed & 3) != 2, 1 & changed)) {
            if (h.c()) {
                h.h(-466140702, changed, -1,
                        "org.galvivio.nowdex.widget.ComposableSingletons$UsageWidgetConfigActivityKt.lambda$-466140702.<anonymous> (UsageWidgetConfigActivity.kt:77)");
            }
            i1.b(androidx.compose.ui.res.b.b(R.string.widget_name, composer, 0), null, 0L, null, 0L, null, null, null, 0L,
                    null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142);
            if (h.c()) {
                h.g();
            }
        } else {
            composer.f();
        }
        return o.a;
    }

    static final o lambda__2085278631$lambda$2(q0 $this$Button, g composer, int changed) {
        e.f($this$Button, "$this$Button");
        h.d(composer, "C123@7046L29,123@7041L35:UsageWidgetConfigActivity.kt#3dyj7");
        // Masks 0x11 instead of 3, so changed = 0x10 leaves 16, the test fails and composer.f()
        // runs, while 0 or 0x11 pass.
        if (composer.i((changed & 0x11) != 16, 1 & changed)) {
            if (h.c()) {
                h.h(-2085278631, changed, -1,
                        "org.galvivio.nowdex.widget.ComposableSingletons$UsageWidgetConfigActivityKt.lambda$-2085278631.<anonymous> (UsageWidgetConfigActivity.kt:123)");
            }
            // Resolves R.string.done through the composer before passing it as the first argument
            // of i1.b.
            i1.b(androidx.compose.ui.res.b.b(R.string.done, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null,
                    null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142);
            if (h.c()) {
                h.g();
            }
        } else {
            composer.f();
        }
        return o.a;
    }

    // The fields are private and set only at class load here, so each getter call returns the same
    // instance.
    public final d<q0, g, Integer, o> getLambda$_2085278631$app() {
        return _lambda$_2085278631;
    }

    public final c<g, Integer, o> getLambda$_466140702$app() {
        return _lambda$_466140702;
    }

    public final c<g, Integer, o> getLambda$1746190622$app() {
        return lambda$1746190622;
    }
}
