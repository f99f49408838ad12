/*
 * Callback for connection events, each delivered as a coded exception.
 */
package unnamed;

import javax.wireless.messaging.MessageConnection;

/**
 * Handles connection events.
 *
 */
public interface ConnectionListener
{
    void onEvent(
        final MessageConnection connection,
        final AppException error );
}
