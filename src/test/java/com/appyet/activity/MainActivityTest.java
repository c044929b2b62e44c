package com.appyet.activity;

import static org.junit.Assert.assertEquals;

import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void loadsTheSettingsData() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        assertEquals("World", app.moduleManager.getModule(1).getName());
    }
}
