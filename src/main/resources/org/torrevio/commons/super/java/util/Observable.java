package java.util;

/**
 * Client (GWT) version of java.util.Observable, which GWT does not emulate; the JVM uses the JDK's.
 * Only the members that the library's client code uses.
 */
public class Observable {
	private final List<Observer> observers = new ArrayList<Observer>();
	private boolean changed;

	public void addObserver(Observer observer) {
		if (observer == null) {
			throw new NullPointerException();
		}
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	protected void setChanged() {
		changed = true;
	}

	protected void clearChanged() {
		changed = false;
	}

	public boolean hasChanged() {
		return changed;
	}

	/**
	 * When changed, clears the flag and calls every observer, the last added first.
	 */
	public void notifyObservers(Object arg) {
		if (!changed) {
			return;
		}
		clearChanged();
		List<Observer> copy = new ArrayList<Observer>(observers);
		for (int i = copy.size() - 1; i >= 0; i--) {
			copy.get(i).update(this, arg);
		}
	}
}
