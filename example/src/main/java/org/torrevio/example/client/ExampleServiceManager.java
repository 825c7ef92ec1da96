package org.torrevio.example.client;

import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYMapping;
import org.torrevio.commons.impl.gwt.integration.client.service.japtsy.JAPTSYServiceManager;
import org.torrevio.example.server.ExampleServlet;
import org.torrevio.example.server.GreetServer;

/** Created with GWT.create: the generated manager sends the calls to {@link ExampleServlet}. */
@JAPTSYMapping(servlet = ExampleServlet.class, services = @JAPTSYMapping.Service(service = GreetService.class, serverSide = GreetServer.class))
public abstract class ExampleServiceManager extends JAPTSYServiceManager<ExampleServices> {
}
