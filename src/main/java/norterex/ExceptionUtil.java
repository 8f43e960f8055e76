package norterex;

final class ExceptionUtil {

    /**
     * The last cause in the chain, or the throwable itself when it has none.
     */
    static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        return root;
    }
}
