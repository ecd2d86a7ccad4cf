package ui.dialogs;

/**
 * Gets the first chance at a back key press; returning true marks the press as handled.
 */
public interface BackPressListener {

    /**
     * Returning false leaves the press unhandled, for the next handler to take.
     */
    boolean onBackPressed();
}
