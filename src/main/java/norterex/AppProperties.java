package norterex;

final class AppProperties {

    /**
     * The system property of the key when it is set and within [min, max], otherwise def.
     */
    static int getInt(String key, int min, int max, int def) {
        Integer value = Integer.getInteger(key);
        return value != null && value >= min && value <= max ? value : def;
    }
}
