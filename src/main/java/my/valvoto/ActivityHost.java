package my.valvoto;

import android.content.Context;

/**
 * Implemented by a host screen to supply a context and report whether it is active.
 */
public interface ActivityHost {
	/**
	 * Return the context associated with this interface.
	 */
	Context getContext();

	/**
	 * Return if the host is active.
	 */
	boolean isActive();
}
