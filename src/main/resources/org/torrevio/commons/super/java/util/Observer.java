package java.util;

/**
 * Client (GWT) version of java.util.Observer, which GWT does not emulate; the JVM uses the JDK's.
 */
public interface Observer {
	void update(Observable observable, Object arg);
}
