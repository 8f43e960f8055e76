/*
 * A prompt for the backend with the given id, with its model options.
 */
package norterex;

public record AgentRequest(String prompt, String backendId, AgentModelOptions modelOptions) {
}
