/*
 * Abstract base implementing DBTypeMapping; its static helper returns an immutable empty list.
 */
package app.crash;

import java.util.Collections;
import java.util.List;

public abstract class CrashStatsDaoBase implements DBTypeMapping {
    public static List emptyList() {
        return Collections.emptyList();
    }
}
