@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.view.View
import android.view.textclassifier.TextClassifier
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

/**
 * Several two-argument suspend lambdas sharing one class; [variant] selects the body that [invokeSuspend] runs.
 */
class SwitchedSuspendLambda : SuspendLambda, Function2<Any?, Any?, Any?> {
    @JvmField
    val variant: Byte
    @JvmField
    var target: Any?
    @JvmField
    val argument: Any?
    // Set once the body has made its suspending call; a resumed call continues after that call.
    @JvmField
    var started: Boolean = false

    /**
     * Variant 13 has its own constructor so that create can rebuild it with typed MutationHost and
     * SuspendBlock arguments.
     */
    constructor(host: MutationHost, block: SuspendBlock, completion: Continuation<Any?>?) : super(2, completion) {
        variant = 13
        target = host
        argument = block
    }

    constructor(arg0: Any?, arg1: Any?, completion: Continuation<Any?>?, variant: Byte) : super(2, completion) {
        this.variant = variant
        target = arg0
        argument = arg1
    }

    /**
     * Leaves target null. For the receiver-taking variants, create fills target with the first
     * argument to invoke after construction.
     */
    constructor(arg1: Any?, completion: Continuation<Any?>?, variant: Byte) : super(2, completion) {
        this.variant = variant
        target = null
        argument = arg1
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        when (variant.toInt()) {
            // These variants treat the first invoke argument as their receiver. It replaces
            // target, and only argument is carried over from this instance.
            2, 3, 6, 8, 9, 21, 27 -> {
                val copy = SwitchedSuspendLambda(argument, continuation, variant)
                copy.target = value
                return copy
            }
            13 -> return SwitchedSuspendLambda(target as MutationHost, argument as SuspendBlock, continuation)
            // Variant 26 reads only argument, so the incoming value and the old target are
            // dropped.
            26 -> return SwitchedSuspendLambda(argument, continuation, variant)
            // These variants ignore the invoke value and copy both captured fields unchanged.
            0, 1, 4, 5, 7, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25 ->
                return SwitchedSuspendLambda(target, argument, continuation, variant)
            else -> return SwitchedSuspendLambda(target, argument, continuation, 28)
        }
    }

    /**
     * p2 must be the caller's Continuation. The fresh copy starts with a successful Unit result,
     * as a first run expects.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<*>) as SwitchedSuspendLambda).invokeSuspend(Result.success(Unit))

    // Starts a suspending call with this lambda as its continuation; returns COROUTINE_SUSPENDED if it suspended.
    private fun suspendCall(call: suspend () -> Any?): Any? = call.startCoroutineUninterceptedOrReturn(this)

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Result<Any?>): Any? {
        var outcome: Any? = null
        when (variant.toInt()) {
            0 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val source = target as MutableInteractionSource
                    val interaction = argument as StartInteraction
                    // started is set before the call, so a resume after suspension goes to the
                    // resume path and the setup is never repeated.
                    started = true
                    if (suspendCall { source.emit(interaction) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            1 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val source = target as MutableInteractionSource
                    val interaction = argument as StopInteraction
                    started = true
                    if (suspendCall { source.emit(interaction) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            2 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val sink = target as ProducerSink
                    val owner = argument as RegistrationOwner
                    target = sink
                    started = true
                    // Suspends on a cancellable handle that nothing here resumes. This branch is
                    // meant to end only through cancellation, which runs CancellationCallback to
                    // tear down the registration.
                    val cancellable = CancellableHandle(1, ContinuationTools.intercepted(this))
                    cancellable.initCancellability()
                    val slot = owner.registry
                    val token = slot.token
                    // The token is activated and published as the current subscription before the
                    // cancellation callback is attached, so cancellation always has a subscription
                    // to undo.
                    token.activate()
                    val subscription = ActiveSubscription(slot, token)
                    slot.current.set(subscription)
                    cancellable.invokeOnCancellation(CancellationCallback(sink, owner, 0))
                    val waited = cancellable.getResult()
                    if (waited === suspended) {
                        return suspended
                    }
                }
                // Reaching this point means the wait returned normally. That is treated as an
                // impossible outcome, not as completion.
                Failures.nothingReturned()
                return outcome
            }
            3 -> {
                val callerContext = context
                val suspended = COROUTINE_SUSPENDED
                val scope: CoroutineScope
                // When resumed after a frame, the branch first finishes that frame's position
                // check and then re-enters the loop.
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    scope = target as CoroutineScope
                    result.getOrThrow()
                    val popup = argument as AnchoredPopupView
                    // lastLocation keeps the previous screen position. getLocationOnScreen
                    // overwrites it in place, so x and y must be read first for the comparison.
                    // For example, a stored (100, 40) that becomes (100, 52) triggers
                    // updatePosition.
                    val location = popup.lastLocation
                    if (popup.isAttachedToWindow) {
                        val x = location[0]
                        val y = location[1]
                        popup.anchorView.getLocationOnScreen(location)
                        if (x != location[0] || y != location[1]) {
                            popup.updatePosition()
                        }
                    }
                } else {
                    result.getOrThrow()
                    scope = target as CoroutineScope
                }
                // Checks once per frame until the scope is cancelled, and then completes with
                // Unit.
                while (true) {
                    if (!scope.isActive) {
                        outcome = Unit
                        break
                    }
                    val frameCallback = FrameTimeCallback(13)
                    target = scope
                    started = true
                    // If the context carries the policy element, the loop stops after the guard
                    // call without awaiting a frame, and the branch returns null.
                    if (callerContext.get(ContextKeys.policyKey) != null) {
                        AnimationPolicyGuard.onPolicyPresent()
                        break
                    }
                    if (suspendCall { FrameClocks.clockOf(callerContext).awaitFrame(frameCallback) } === suspended) {
                        outcome = suspended
                        break
                    }
                    val popup = argument as AnchoredPopupView
                    val location = popup.lastLocation
                    if (popup.isAttachedToWindow) {
                        val x = location[0]
                        val y = location[1]
                        popup.anchorView.getLocationOnScreen(location)
                        // The popup is repositioned only when the anchor has actually moved. A
                        // detached popup is skipped but still polled on the next frame.
                        if (x == location[0] && y == location[1]) {
                            continue
                        }
                        popup.updatePosition()
                    }
                }
                return outcome
            }
            4 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val shapeTarget = target as ShapeTarget
                    val shape = argument as androidx.compose.foundation.shape.a
                    started = true
                    if (suspendCall { shapeTarget.update(shape) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            5 -> {
                // Unlike most branches, this one returns the loaded value itself, or
                // COROUTINE_SUSPENDED. A resumed run returns the value delivered in result.
                var returned: Any? = COROUTINE_SUSPENDED
                if (started) {
                    if (started) {
                        returned = result.getOrThrow()
                    } else {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        returned = null
                    }
                } else {
                    result.getOrThrow()
                    val resolver = (target as FontResolverOwner).resolver
                    val font = argument as androidx.compose.ui.text.font.b
                    started = true
                    val loaded = suspendCall { resolver.load(font) }
                    if (loaded !== returned) {
                        returned = loaded
                    }
                }
                return returned
            }
            6 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val producer = target as StateProducer
                    val watcher = argument as ConstraintWatcher
                    val listener = TrackerListener(watcher, producer)
                    val tracker = watcher.tracker
                    // Registration and the first-listener start happen under the tracker lock, so
                    // two concurrent first listeners cannot both start tracking.
                    synchronized(tracker.lock) {
                        // add returns false for a listener already present. In that case no state
                        // is sent and tracking is not restarted.
                        if (tracker.listeners.add(listener)) {
                            // Only the first listener reads the system state and starts tracking.
                            // Later listeners reuse currentState.
                            if (tracker.listeners.size == 1) {
                                tracker.currentState = tracker.readSystemState()
                                WorkLog.get().debug(
                                    StateTrackerTags.TAG,
                                    tracker.javaClass.simpleName + ": initial state = " + tracker.currentState
                                )
                                tracker.startTracking()
                            }
                            // Every newly added listener is sent the current state at once,
                            // without waiting for the next change.
                            val state: ConstraintState =
                                if (watcher.isConstrained(tracker.currentState)) ConstraintsUnmet(watcher.reasonCode()) else ConstraintsSatisfied
                            producer.trySend(state)
                        }
                    }
                    val unregister = RemoveListenerCallback(argument as ConstraintWatcher, listener, 0)
                    started = true
                    // Keeps the producer open until it is closed. The RemoveListenerCallback then
                    // unregisters the listener added above.
                    if (suspendCall { ProducerAwait.awaitClose(producer, unregister) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            7 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val layoutTarget = target as LayoutTarget
                    val request = argument as ContentRequest
                    started = true
                    if (suspendCall { ContentOperations.perform(layoutTarget, request) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            8 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val producer = target as StateProducer
                    val feeder = argument as ChannelFeeder
                    started = true
                    if (suspendCall { feeder.produceInto(producer) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            9 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val collector = target as FlowCollector<Any?>
                    val source = argument as ChannelFlowSource
                    started = true
                    if (suspendCall { source.collectTo(collector) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            10 -> {
                val controller = target as DismissController
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val offset = controller.offsetState
                    started = true
                    // Drags by the negative of the current offset so the result lands at zero. For
                    // example, a current offset of 35.5 drags by -35.5.
                    val dragged = suspendCall { offset.dragBy(0.0f - offset.current) }
                    if ((if (dragged !== COROUTINE_SUSPENDED) Unit else dragged) === suspended) {
                        return suspended
                    }
                }
                // Runs only after the drag has finished, whether it suspended or not. Hiding the
                // content and running the callback therefore follow the reset.
                controller.visibility.visible.value = false
                (argument as Runnable).run()
                outcome = Unit
                return outcome
            }
            11 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val controller = target as TextFieldSelectionController
                    val offsetTranslator = controller.offsetTranslator
                    val selection = controller.currentValue().selection
                    // The selection is a packed Long. Shifting right by 32 takes the high half as
                    // the start offset, which is then mapped into transformed text.
                    val transformed = offsetTranslator.originalToTransformed((selection shr 32).toInt())
                    var layoutProxy: LayoutResultProxy? = null
                    val layoutState = controller.layoutState
                    if (layoutState != null) {
                        layoutProxy = layoutState.layoutResult()
                    }
                    // Requires a layout. With no layoutState or no result, the non-null assertion
                    // throws before anything is revealed.
                    val layoutResult: TextLayoutResult = layoutProxy!!.value
                    val cursorRect: Rect =
                        layoutResult.getCursorRect(transformed.coerceIn(0, layoutResult.layoutInput.text.text.length))
                    val revealer = argument as RectRevealer
                    started = true
                    if (suspendCall { revealer.reveal(cursorRect) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            12 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val pointerScope = target as PointerInputScope
                    val controller = argument as TextFieldSelectionController
                    val tapHandler = SelectionTapHandler(controller, 1)
                    started = true
                    if (suspendCall { pointerScope.detectTapGestures(onTap = tapHandler) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            13 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val host = target as MutationHost
                    val mutex = host.mutex
                    val receiver = host.receiver
                    val priority = MutationPriority.UserInput
                    val block = argument as SuspendBlock
                    started = true
                    // Runs the block under the host's mutex at UserInput priority, inside a fresh
                    // coroutineScope, so any children it starts finish before this lambda
                    // completes.
                    val mutation = MutateWithLambda(priority, mutex, block, receiver, null) as suspend CoroutineScope.() -> Any?
                    if (suspendCall { coroutineScope(mutation) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            14 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val flow = target as Flow<Any?>
                    val collector = StateCollector(argument as androidx.compose.runtime.t, 1)
                    started = true
                    if (suspendCall { flow.collect(collector) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            15 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // A new list for each run, so interactions gathered by earlier runs never leak
                    // into this one.
                    val list = ArrayList<Any?>()
                    val interactions = (target as InteractionStream).interactions()
                    val collector = AccumulatingCollector(list, argument as androidx.compose.runtime.s, 2)
                    started = true
                    if (suspendCall { interactions.collect(collector) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            16 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val source = target as PointerScopeSource
                    val block = argument as SuspendBlock
                    started = true
                    if (suspendCall { PointerScopes.runBlock(source, block) } === suspended) {
                        return suspended
                    }
                }
                // runBlock is not expected to return normally. Reaching here is treated as an
                // impossible outcome.
                Failures.nothingReturned()
                return outcome
            }
            17 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val flow = target as Flow<Any?>
                    val collector = ForwardingCollector(argument as FlowValueSink, 4)
                    started = true
                    if (suspendCall { flow.collect(collector) } === suspended) {
                        return suspended
                    }
                }
                // The collection is expected never to complete. Reaching here is treated as an
                // impossible outcome.
                Failures.nothingReturned()
                return outcome
            }
            18 -> {
                // Read before both phases, so the resumed path logs the same timeout it waited on.
                val timeout = (target as NetworkConstraintConfig).timeoutMs
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    started = true
                    if (suspendCall { delay(timeout.toLong()) } === suspended) {
                        return suspended
                    }
                }
                // Runs only once the full timeout has passed without this coroutine being
                // cancelled. It reports the constraint as unmet with reason code 7.
                WorkLog.get().debug(
                    NetworkConstraintTags.TAG,
                    "NetworkRequestConstraintController didn't receive neither  onCapabilitiesChanged/onLost callback, sending `ConstraintsNotMet` after "
                        + timeout.toLong() + " ms"
                )
                (argument as StateProducer).trySend(ConstraintsUnmet(7))
                outcome = Unit
                return outcome
            }
            19 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val controller = (target as ScrollableHost).scrollController
                    val priority = MutationPriority.UserInput
                    val block = argument as Function2<Any?, Any?, Any?>
                    started = true
                    if (suspendCall { controller.scroll(priority, block) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            20 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (started) {
                        outcome = result.getOrThrow()
                    } else {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    result.getOrThrow()
                    // A null classifier skips the block entirely, and the branch returns null.
                    val classifier = target as TextClassifier?
                    if (classifier != null) {
                        val block = argument as Function2<Any?, Any?, Any?>
                        started = true
                        // The block runs with this lambda as its continuation, and its result, or
                        // its suspension, is returned directly.
                        outcome = block.invoke(classifier, this)
                        if (outcome === suspended) {
                            outcome = suspended
                        }
                    }
                }
                return outcome
            }
            21 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val scope = target as CoroutineScope
                    val task = argument as ScopedTask
                    started = true
                    if (task.invoke(scope, this) === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            22 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val animation = (target as AnimatedOffsetNode).offsetAnimation
                    // Animates the offset back to zero along the supplied curve.
                    val targetValue = 0.0f
                    val curve = argument as AnimationCurve
                    started = true
                    if (suspendCall { animation.animateTo(targetValue, curve) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            23 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val request = target as FlingRequest
                    // A reversed request flips the sign of the velocity before dispatch. A
                    // velocity of 800 dispatches as -800.
                    val direction = if (request.reversed) -1.0f else 1.0f
                    val controller = (argument as ScrollableElementNode).scrollController
                    val velocity = VelocityMath.scale(request.velocity, direction)
                    started = true
                    if (suspendCall { controller.dispatchFling(velocity, false) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            24 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val interactions = (target as MutableInteractionSource).interactions
                    val collector = ForwardingCollector(argument as InteractionTracker, 5)
                    started = true
                    if (suspendCall { interactions.collect(collector) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            25 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val clipboard = target as androidx.compose.ui.platform.c
                    val entry: androidx.compose.ui.platform.b =
                        ClipConversions.toClipEntry(argument as androidx.compose.ui.text.b)
                    started = true
                    if (suspendCall { clipboard.a(entry) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            26 -> {
                // Read before both phases because the collector and the interaction source both
                // come from the observer.
                val observer = argument as InteractionObserver
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // A fresh counter for each run, so counts never carry over between runs.
                    val count = MutableCount()
                    val interactions = observer.interactionSource.interactions
                    val collector = AccumulatingCollector(count, observer, 6)
                    started = true
                    if (suspendCall { interactions.collect(collector) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            27 -> {
                val suspended = COROUTINE_SUSPENDED
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // Emits the value that create stored in target, which is the first argument
                    // passed to invoke.
                    val value = target
                    val collector = argument as FlowCollector<Any?>
                    started = true
                    if (suspendCall { collector.emit(value) } === suspended) {
                        return suspended
                    }
                }
                outcome = Unit
                return outcome
            }
            else -> {
                val owner = target as ViewTagOwner
                val view = argument as View
                val suspended = COROUTINE_SUSPENDED
                // A failure from either the first run or the resumed run is captured here, so the
                // tag cleanup below still happens before it is rethrown.
                var failure: Throwable? = null
                if (started) {
                    if (!started) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    try {
                        result.getOrThrow()
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    result.getOrThrow()
                    try {
                        started = true
                        val collected = suspendCall { SourceCollectors.collectWith(owner.source, CollectBlock(2, null, 0)) }
                        if ((if (collected !== COROUTINE_SUSPENDED) Unit else collected) === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                // Clear the view's owner tag when the body finishes, normally or with an exception.
                if (ViewTags.ownerOf(view) === owner) {
                    view.setTag(2131165227, null)
                }
                // Rethrown after the cleanup, so the caller still sees the original exception.
                if (failure != null) {
                    throw failure
                }
                outcome = Unit
                return outcome
            }
        }
    }
}
