package norterex;

/**
 * An Agent program the runner can start; implementations live with the runner.
 */
public interface AgentBackend {

    String id();
}
