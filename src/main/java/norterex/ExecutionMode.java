/*
 * Execution modes for GitEnvironment.execute; DEFAULT is the only constant.
 */
package norterex;

enum ExecutionMode {
    DEFAULT
}
