/*
 * Kinds of transcript entries, from prompts and reasoning to tool runs and streams.
 */
package norterex;

enum EntryKind {
    PROMPT,
    ASSISTANT_OUTPUT,
    REASONING,
    PLAN_UPDATE,
    TOOL_USE,
    BASH,
    LAUNCHER,
    LAUNCH_PARAMETERS,
    WEB_SEARCH,
    MCP_TOOL,
    FILE_CHANGE,
    STDERR,
    TERMINAL,
    OTHER
}
