package norterex;

/**
 * A key into ThemeColors.
 */
record ThemeKey(String key) {
}
