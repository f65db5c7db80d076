/*
 * Callback for components that receive ColumnEvent objects.
 */
package quadazo.transfer.util;

import java.util.EventListener;

public interface ColumnListener extends EventListener {

	public abstract void onColumnEvent(ColumnEvent event);
}
