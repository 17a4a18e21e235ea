package com.bradanix;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the tests and the start run the app. android-all holds a partial copy of the platform's
 * org.apache.http (its TLS socket factory among them) that clashes with httpclient's, so those classes come
 * whole from httpclient on the class path, and the app's HttpHelper reaches the passport over https.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes under org.apache.http stay out of the sandbox and load from the test class path,
        // so httpclient's versions replace the partial copies in android-all.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
