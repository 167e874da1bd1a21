package com.quarinia;

import com.quarinia.util.ChatDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A phone with the stand-ins (Phone.setUp) for each test, and the app's database. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    ChatDatabase db;

    @Before
    public void startPhone() throws Exception {
        Phone.setUp("in");
        db = new ChatDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopPhone() throws InterruptedException {
        Phone.tearDown();
    }
}
