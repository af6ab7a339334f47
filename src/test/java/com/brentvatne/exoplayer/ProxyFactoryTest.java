/*
 * Checks under Robolectric that two ProxyFactory.getProxy calls with the same application context
 * return the identical object, so callers share one proxy.
 */
package com.brentvatne.exoplayer;

import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyFactoryTest {

    @Test
    public void oneProxyServesTheProcess() {
        Context context = RuntimeEnvironment.getApplication();
        assertSame(ProxyFactory.getProxy(context), ProxyFactory.getProxy(context));
    }
}
