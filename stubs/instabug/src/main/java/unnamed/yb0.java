package unnamed;

/**
 * Stand-in for the bug-reporting SDK's core: the handle of an event subscription (its name was lost);
 * dispose() ends the subscription.
 */
public interface yb0 {
    void dispose();
}
