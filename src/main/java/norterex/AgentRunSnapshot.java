/*
 * A conversation together with the records of its runs.
 */
package norterex;

import java.util.List;

record AgentRunSnapshot(AgentConversation conversation, List<AgentRunRecord> runs) {
}
