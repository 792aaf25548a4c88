/*
 * Launches the example workbench with an advisor whose postStartup queues one runnable on the UI
 * thread. That runnable finds each class file named *Test in this bundle, runs those classes
 * through a JUnit Platform launcher limited to the Jupiter engine, stores the failure count in the
 * shared field and closes the workbench. start returns that field once ExampleApplication.run has
 * returned.
 */
package com.sap.rnd.ui.tests;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import com.sap.rnd.example.ExampleApplication;
import com.sap.rnd.example.ExampleWordCompletion;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.ClassSelector;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the example's workbench, runs every *Test class of this bundle on the UI thread once the
 * workbench is up, prints "N passed, N failed", closes the workbench and returns the number of
 * failures as the exit code.
 */
public class TestApplication implements IApplication {

	/**
	 * Stays -1 when runTests throws, so that exit code cannot be taken for a count of failures,
	 * which is a sum of counts and so never negative.
	 */
	private int failures = -1;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// no usage counts recorded by an earlier run
		InstanceScope.INSTANCE.getNode(ExampleWordCompletion.PREFERENCE_NODE).clear();
		ExampleApplication.run(new ExampleApplication.Advisor() {
			@Override
			public void postStartup() {
				// asyncExec runs the tests from the event loop after postStartup has returned, on
				// the same UI thread whose events the tests' waits keep dispatching.
				Display.getCurrent().asyncExec(() -> {
					try {
						failures = runTests();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Closing in finally lets the workbench, and with it start, end even when
						// the tests throw.
						PlatformUI.getWorkbench().close();
					}
				});
			}
		});
		return failures;
	}

	private int runTests() throws ClassNotFoundException {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		List<ClassSelector> selectors = new ArrayList<>();
		for (URL entry : Collections.list(bundle.findEntries("/", "*Test.class", true))) {
			// Turns a bundle entry path into a class name: dropping the leading slash and the
			// suffix and swapping slashes for dots turns /com/x/FooTest.class into com.x.FooTest.
			String name = entry.getPath().substring(1).replace(".class", "").replace('/', '.');
			selectors.add(selectClass(bundle.loadClass(name)));
		}
		// Lets code that loads classes through the thread's context class loader see this bundle's
		// classes.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		SummaryGeneratingListener summary = new SummaryGeneratingListener();
		TestExecutionListener progress = new TestExecutionListener() {
			@Override
			public void executionFinished(TestIdentifier test, TestExecutionResult result) {
				if (test.isTest()) {
					// Segment 1 of a Jupiter test's unique id is its class, so each line reads
					// status, class and display name.
					System.out.println(result.getStatus() + " " + test.getUniqueIdObject().getSegments().get(1).getValue()
							+ " " + test.getDisplayName());
				}
			}
		};
		LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
				.addTestEngines(new JupiterTestEngine()).build())
				.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), summary, progress);
		TestExecutionSummary result = summary.getSummary();
		result.printFailuresTo(new PrintWriter(System.out, true), 25);
		// Failed containers count too, so a class that fails as a whole still fails the run; one
		// failed test plus one failed class give 2.
		long failed = result.getTestsFailedCount() + result.getContainersFailedCount();
		System.out.println(result.getTestsSucceededCount() + " passed, " + failed + " failed");
		return (int) failed;
	}

	@Override
	public void stop() {
	}
}
