package norterex;

/**
 * Unwinds a computation (such as a JGit diff) that was canceled.
 */
class AbortSignal extends RuntimeException {
}
