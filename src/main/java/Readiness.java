/**
 * Single-method contract for asking whether an object is ready.
 */
public interface Readiness {

    boolean isReady();

}
