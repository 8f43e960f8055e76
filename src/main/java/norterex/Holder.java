/*
 * Mutable one-value box; getRequired fails a state check while the value is still null.
 */
package norterex;

class Holder<T> {

    private T value;

    Holder() {
    }

    Holder(T value) {
        this.value = value;
    }

    T get() {
        return value;
    }

    void set(T value) {
        this.value = value;
    }

    T getRequired() {
        Preconditions.checkState(value != null);
        return value;
    }
}
