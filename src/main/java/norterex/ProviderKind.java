package norterex;

/**
 * Where an Agent run executes, stored by its name.
 */
public record ProviderKind(String asString) {

    static ProviderKind parse(String value) {
        return new ProviderKind(value);
    }
}
