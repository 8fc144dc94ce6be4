/*
 * Exercises helpers directly under Robolectric. It calls kotlinx flow internals from Java through
 * a hand-made Continuation that records every resume, wraps a target in a dynamic proxy with
 * ProxyUtils and checks its feature lists, and runs the speed-test subnet, Wi-Fi channel and MD5
 * helpers.
 */
package kotlinx.coroutines.flow.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.reflect.ProxyUtils;
import app.speedtest.NetUtils;
import app.speedtest.SubnetUtils;
import app.speedtest.WifiChannel;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The kotlinx pieces, ProxyUtils and the speed-test helpers, through the classes themselves. */
@RunWith(RobolectricTestRunner.class)
public class HelperClassesTest {
    private final List<Object> resumed = new ArrayList<>();
    /**
     * caller stands in for a suspended caller. It has the empty context, and each result passed to
     * resumeWith (a value, or Kotlin's failure wrapper) is appended to resumed, which shows
     * whether, and with what, a suspension was resumed.
     */
    private final Continuation<Object> caller = new Continuation<Object>() {
        @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
        @Override public void resumeWith(Object result) { resumed.add(result); }
    };

    @Test
    public void kotlinxPieces() throws Exception {
        A counter = new A(5);
        assertTrue(counter.increment(3));
        assertEquals(Integer.valueOf(8), counter.getValue());
        assertEquals(Collections.singletonList(8), counter.getReplayCache());

        // y: a free buffer slot completes the emit at once; a full one passes the suspension back
        Channel<Object> channel = ChannelKt.Channel(1, BufferOverflow.SUSPEND, null);
        y forward = new y(channel);
        assertSame(Unit.INSTANCE, forward.emit("a", caller));
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), forward.emit("b", caller));
        // Receiving "a" frees the slot, so by the time receive returns the waiting send of "b" has
        // been resumed through caller with Unit, and "b" sits in the buffer.
        assertEquals("a", channel.receive(caller));
        assertEquals(Collections.singletonList(Unit.INSTANCE), resumed);
        assertEquals("b", channel.receive(caller));

        // o: only ChildCancelledException is ignored; any other child cancellation cancels the scope
        o scope = new o(EmptyCoroutineContext.INSTANCE, caller);
        assertTrue(scope.childCancelled(new ChildCancelledException()));
        assertTrue(scope.isActive());
        assertTrue(scope.childCancelled(new CancellationException("child")));
        assertTrue(scope.isCancelled());

        assertEquals(7, q_2.checkIndexOverflow(7));
        // Integer.MAX_VALUE + 1 wraps to Integer.MIN_VALUE before the call, so the check sees a
        // negative index.
        assertThrows(ArithmeticException.class, () -> q_2.checkIndexOverflow(Integer.MAX_VALUE + 1));
        AbortFlowException abort = new AbortFlowException(forward);
        q_2.checkOwnership(abort, forward);
        // When the owner does not match, the very same exception instance comes back out.
        assertSame(abort, assertThrows(AbortFlowException.class, () -> q_2.checkOwnership(abort, t.INSTANCE)));
    }

    @Test
    public void proxyUtils() throws Exception {
        Callable<Object> target = () -> "done";
        // wrapHandler wraps the target and createProxy builds a Callable whose call runs the
        // target; unwrapHandler gives the original target back from the proxy's handler.
        Callable<?> proxy = (Callable<?>) ProxyUtils.createProxy(Callable.class, ProxyUtils.wrapHandler(target));
        assertEquals("done", proxy.call());
        assertSame(target, ProxyUtils.unwrapHandler(Proxy.getInvocationHandler(proxy)));
        // A null target yields no proxy at all.
        assertNull(ProxyUtils.createProxy(Callable.class, ProxyUtils.wrapHandler(null)));
        IOException failure = new IOException("from target");
        Callable<?> failing = (Callable<?>) ProxyUtils.createProxy(Callable.class,
                ProxyUtils.wrapHandler((Callable<Object>) () -> { throw failure; }));
        // The target's failure reaches the caller as the same IOException instance, unwrapped.
        assertSame(failure, assertThrows(IOException.class, failing::call));

        List<String> features = Arrays.asList("A", "B:dev");
        assertTrue(ProxyUtils.containsFeature(features, "A"));
        assertFalse(ProxyUtils.containsFeature(features, "B"));
        // "B:dev" counts as "B" only once Build.TYPE is "userdebug", set here through ShadowBuild;
        // the plain "A" matches as it is.
        ShadowBuild.setType("userdebug");
        assertTrue(ProxyUtils.containsFeature(features, "B"));
    }

    @Test
    public void speedTestHelpers() throws Exception {
        SubnetUtils subnet = new SubnetUtils("127.1.2.77/22");
        assertEquals("127.1.0.0", subnet.getBaseIp());
        assertEquals(1024, subnet.getAddressCount());
        WifiChannel channel = new WifiChannel("net", "bssid", "[WPA2-PSK-CCMP]", -60, 5200, 2, 5210, 0);
        // 40 is what the 5 GHz formula (5200 − 5000) / 5 gives for a 5200 MHz primary frequency.
        assertEquals(40, channel.getChannelIndex());
        assertEquals(5, channel.getBand());
        assertEquals(3, channel.securityLevel);
        // The digest is 32 lowercase hex digits, with zero padding kept.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", NetUtils.md5("abc"));
    }
}
