package norterex;

import java.util.List;

/**
 * The retained end of a run's output; {@code outputOmitted} tells that older lines were not read.
 */
record HistoricOutput(List<OutputLine> lines, boolean outputOmitted) {
}
