package backend;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that starts the backend stand-in once, on a free local port, and points the
 * app at it. The backend package is shared between the runner and the sandbox, so tests read what
 * the same server received.
 */
public class StandInRunner extends RobolectricTestRunner {
    public static final BackendServer BACKEND = BackendServer.start(0);

    static {
        String url = "http://127.0.0.1:" + BACKEND.getPort() + "/";
        System.setProperty("pbso.baseUrl", url);
        System.setProperty("pbso.newsUrl", url);
    }

    public StandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend.")
                .build();
    }
}
