package v;

/** An object that frees what it holds when destroyed. */
public interface Destoryable {
	/**
	 * VThread calls this on a VThreadLocal value when its thread ends.
	 */
	void destory();
}
