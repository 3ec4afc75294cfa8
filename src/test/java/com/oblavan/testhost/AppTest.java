package com.oblavan.testhost;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test through the app under Robolectric; after it, the singletons are renewed for the next app start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@After
	public void renewSingletons() throws Exception {
		Host.reset();
	}
}
