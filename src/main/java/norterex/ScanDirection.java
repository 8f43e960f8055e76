/*
 * Scan direction; allows tells whether a rule keeps lines when scanning this way.
 */
package norterex;

enum ScanDirection {
    BACKWARD;

    boolean allows(OutputRule rule) {
        return rule.directions().contains(this);
    }
}
