/*
 * Holds a mutable completer for settling a CallbackToFutureAdapter future later.
 */
package futures;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public class ChainedFuture {
    public CallbackToFutureAdapter.Completer completer;
}
