/*
 * Collects the project's GWT test classes into one suite, run in the order listed. A new
 * GWTTestCase joins this suite only through an addTestSuite call here.
 */
package org.torrevio.commons.client;

import com.google.gwt.junit.tools.GWTTestSuite;

import junit.framework.Test;

/**
 * Every GWTTestCase, run as one suite so that the test module compiles once.
 */
public class CommonsGwtTestSuite extends GWTTestSuite {

	/**
	 * JUnit 3 runners find a suite through a public static method with this name and signature.
	 */
	public static Test suite() {
		GWTTestSuite suite = new GWTTestSuite("GWT tests of org.torrevio.commons");
		suite.addTestSuite(GwtGlobalFlowControllerTest.class);
		suite.addTestSuite(PlacesTest.class);
		suite.addTestSuite(TaskControllerTest.class);
		suite.addTestSuite(BrowserStorageTest.class);
		suite.addTestSuite(ViewsAndWrappersTest.class);
		suite.addTestSuite(ListsDataAndFormatsTest.class);
		suite.addTestSuite(RpcAndMockServicesTest.class);
		suite.addTestSuite(JaptsyServicesTest.class);
		suite.addTestSuite(RequestFactoryServicesTest.class);
		suite.addTestSuite(RequestFactoryDaosTest.class);
		suite.addTestSuite(EntityFormTest.class);
		return suite;
	}
}
