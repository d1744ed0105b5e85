package com.evrevio;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the app's tests: each test is a new start of the app's process, ended with the test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    @After
    public void newProcess() {
        AppHost.newProcess();
    }
}
