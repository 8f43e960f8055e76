package norterex;

/**
 * The diff of a file related to the loaded one.
 */
record RelatedFile(StoreFileName left, StoreFileName right, DiffResult diff) {
}
