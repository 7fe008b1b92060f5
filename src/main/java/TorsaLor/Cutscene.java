package TorsaLor;

/**
 * The panel that the LED animation is shown on.
 */
public class Cutscene
{
}
