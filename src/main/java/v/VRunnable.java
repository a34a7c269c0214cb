package v;

/** A Runnable of this library. */
public interface VRunnable extends Runnable {
}
