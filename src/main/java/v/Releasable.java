package v;

/** An object that gives back what it holds when released. */
public interface Releasable {
	/**
	 * VThread calls this on a VThreadLocal value when its thread ends.
	 */
	void release();
}
