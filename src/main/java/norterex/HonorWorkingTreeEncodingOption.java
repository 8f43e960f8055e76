package norterex;

import com.syntevo.q.core.prop.BooleanPropertyDesc;
import com.syntevo.q.core.prop.QPropDescB;

/**
 * Option definition for honoring the configured working tree encoding on staging of hunks in the Changes view.
 */
class HonorWorkingTreeEncodingOption extends @QPropDescB(
	key = "changes.honorWorkingTreeEncodingOnStage",
	desc = "This option specifies if the configured working tree encoding (usually from .gitattributes) should be used when staging hunks in the Changes view.",
	needsRestart = false,
	def = true) BooleanPropertyDesc {

}
