/*
 * IOException with no message, for content that is over a size limit.
 */
package norterex;

import java.io.IOException;

class FileTooLargeException extends IOException {
}
