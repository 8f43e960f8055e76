/*
 * Wraps a content stream so that every read first marks the owning ChangeItem as edited and then
 * hands the read to the delegate unchanged.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class ChangeContentWrapper implements ContentStream {

	final ContentStream delegate;
	final ChangeItem item;

	ChangeContentWrapper(ChangeItem item, ContentStream delegate) {
		this.item = item;
		this.delegate = delegate;
	}

	@Override
	public Object read (@NotNull StreamConsumer consumer) throws IOException {
		item.edited = true;

		return delegate.read(consumer);
	}

}
