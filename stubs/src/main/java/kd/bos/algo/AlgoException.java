// Stand-in for the host platform: error of the data set engine.
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    public AlgoException(String message) {
        super(message);
    }

    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }
}
