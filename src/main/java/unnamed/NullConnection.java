package unnamed;

import javax.microedition.io.Connection;

/**
 * The connection ServerLink hands out for "sms" addresses: it holds nothing to close.
 */
public final class NullConnection implements Connection {
	public final void close() {
	}
}
