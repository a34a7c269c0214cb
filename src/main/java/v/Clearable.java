package v;

/** A container whose contents can be cleared. */
public interface Clearable {
	/**
	 * Drops everything the container holds, leaving it empty.
	 */
	void clear();
}
