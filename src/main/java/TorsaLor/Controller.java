package TorsaLor;

/**
 * Told of each state change of the game; -1 means the game has stopped.
 */
public interface Controller
{
    /**
     * Darts saves its record on -1 and restarts the wipe and banner on any other state.
     */
    void onStateChange(int newState);
}
