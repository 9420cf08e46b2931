/*
 * Marker type for dispatch targets; it adds nothing to ResultSinkBase, through which
 * ResultDispatcher reaches onSuccess and onFailure.
 */
package dispatch;

import sink.ResultSinkBase;

public interface ResultTarget extends ResultSinkBase {
}
