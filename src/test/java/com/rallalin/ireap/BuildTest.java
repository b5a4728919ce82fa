package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void resourcesAreLinked() {
        assertEquals("iReap POS", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
