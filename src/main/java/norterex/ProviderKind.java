/*
 * Wraps a provider kind string; parse stores the value unchanged without any validation.
 */
package norterex;

public record ProviderKind(String asString) {

    static ProviderKind parse(String value) {
        return new ProviderKind(value);
    }
}
