package app.api.video;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stock media ids the app must not offer (withdrawn by the stock site). None is known on this
 * build, so every id is allowed until one is added.
 */
public final class BlockedIds {

    public static final Set<String> ids = Collections.synchronizedSet(new HashSet<>());

    private BlockedIds() {
    }
}
