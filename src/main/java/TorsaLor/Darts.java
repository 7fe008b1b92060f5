package TorsaLor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The MIDlet the phone starts: two players take turns, and the left soft key throws a 180.
 */
public class Darts extends DartsGame2 implements Controller
{
    /**
     * Indexed by turn, which 1 - turn keeps at 0 or 1 as long as the loaded value was.
     */
    protected int[] scores = new int[2];
    protected int turn;

    /**
     * Brings back what was saved, then asks for the game screen, which the loop shows after the
     * splash screens.
     */
    public Darts()
    {
        // Set first so that later state changes reach onStateChange.
        controller = this;
        loadRecord(0);
        requestState(2);
    }

    protected void renderFrame()
    {
        repaintCanvas();
    }

    protected void onTick()
    {
        long now = System.currentTimeMillis();
        updateWipe(now);
        updateBanner(now);
        updateLed(now);
    }

    /**
     * States 0 and 1 show the splash in slot 0 once it is loaded. State 2 is the game screen.
     */
    protected void drawScreen()
    {
        fillScreen(rgb(0, 0, 0));
        if (state < 2)
        {
            if (images[0] != null)
            {
                drawImageCentered(0);
            }
            return;
        }
        drawBanner(screenGraphics);
        drawFontTextAligned(turn == 0 ? "PLAYER 1" : "PLAYER 2", 0, 152, 2);
        // drawLed redraws the score bar from slot 20 without loading it, so the scores come after.
        if (ledReady)
        {
            ensureImage(20, imageNames[20]);
            drawLed(screenGraphics);
        }
        drawScores(scores[0], scores[1]);
    }

    protected void onHide()
    {
        saveRecord(0);
    }

    /**
     * Left soft key: the player whose turn it is scores 180 and the turn passes. Right soft key:
     * the game ends.
     */
    protected void onKey(boolean pressed, int key)
    {
        // Releases are ignored, so only presses act.
        if (!pressed)
        {
            return;
        }
        if (isLeftKey(key))
        {
            scores[turn] += 180;
            // drawScreen draws the LED only once ledReady is set, so the LED is started before the
            // flag.
            startLed(System.currentTimeMillis());
            ledReady = true;
            // The turn passes after the score is added, so the player who threw gets the 180.
            turn = 1 - turn;
            startWipeIn();
        }
        else if (isRightKey(key))
        {
            shutdown();
        }
    }

    /**
     * State -1 is the shutdown, which saves. Any other state wipes the text in and starts the
     * banner.
     */
    public void onStateChange(int newState)
    {
        if (newState == -1)
        {
            saveRecord(0);
        }
        else
        {
            startWipeIn();
            startBanner(System.currentTimeMillis());
        }
    }

    /**
     * Writes or reads the two scores and the turn, in that order. An I/O error is passed on to
     * saveRecord or loadRecord, which print it.
     */
    protected void serializeState(int id, DataInputStream reader, DataOutputStream writer)
    {
        try
        {
            // A non-null writer means save. The read order must match the write order, or the
            // fields get swapped.
            if (writer != null)
            {
                writer.writeInt(scores[0]);
                writer.writeInt(scores[1]);
                writer.writeInt(turn);
            }
            else
            {
                scores[0] = reader.readInt();
                scores[1] = reader.readInt();
                turn = reader.readInt();
            }
        }
        catch (IOException ex)
        {
            // Wrapped as unchecked because the method declares no exception.
            throw new RuntimeException(ex.toString());
        }
    }

    protected String loadScoreText(int score)
    {
        return Integer.toString(score);
    }
}
