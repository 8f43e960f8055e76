package norterex;

final class Logs {

    private Logs() {
    }

    static LogChannel getLogger(String name) {
        return new LogChannel(System.getLogger(name));
    }
}
