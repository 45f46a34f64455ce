/*
 * Extends the Robolectric runner so that its tests load org.apache.http from the test classpath
 * instead of instrumenting it, which lets DefaultHttpClient calls such as SoftUpgrade's make real
 * requests.
 */
package com.cn.vellarex.recordh264;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric, running Apache HttpClient's own org.apache.http classes, not the few that android-all holds. */
public class HttpClientTestRunner extends RobolectricTestRunner {

	public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration for the method and adds only the package
		// exclusion.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
