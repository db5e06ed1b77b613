package com.syviza.bookfree;

import bookserver.BookServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the book-server stand-in up, and Apache HttpClient loaded as a plain library
 * (android-all holds a fragment of org.apache.http that would otherwise shadow it).
 */
public class BookRunner extends RobolectricTestRunner {

    public BookRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        BookServer.start();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquirePackage("bookserver")
                .build();
    }
}
