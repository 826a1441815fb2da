package com.lorvanix.update.utils;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlTestUtilTest {

    @Test
    public void noTestUrlWithoutTestJson() {
        assertNull(UrlTestUtil.getTestUrl(RuntimeEnvironment.getApplication()));
    }
}
