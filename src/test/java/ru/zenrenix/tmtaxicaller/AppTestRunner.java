package ru.zenrenix.tmtaxicaller;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads httpclient 4.5 and the stand-in server outside Robolectric's sandbox: android-all holds older
 * org.apache.http copies, and one server serves every test class; org.json too, so that a test
 * can change the server's live data.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes in these packages are loaded once, outside the per-test sandbox, so the server's
        // static state and its org.json settings are the same objects the app code sees.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquirePackage("stubserver")
                .doNotAcquirePackage("org.json")
                .build();
    }
}
