package norterex;

/**
 * Which graph a step starts from: the primary files, or the related files, each set against the primary files.
 */
enum RelationType {
    PRIMARY_PRIMARY,
    RELATED_PRIMARY
}
