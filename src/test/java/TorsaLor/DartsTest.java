/*
 * Drives one live game through the static members of DartsGame2 and the fields of the running
 * Darts, so every test starts from the state the one before it left. The play tests press keys or
 * send hide and show to the canvas, then poll with waitFor until the loop thread has caught up.
 * The rule tests call the timing and math helpers with chosen clock values and check the fields
 * those helpers set. Pixels are compared as 24-bit RGB.
 */
package TorsaLor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator with no display. The tests run in name order: play
 * on the running game, shutdown last of it, then the rules, once the loop has stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DartsTest
{
    /**
     * Set once in start and shared by every test, so scores and turn carry over from one test to
     * the next.
     */
    static Darts darts;

    @BeforeClass
    public static void start()
    {
        Headless.main(new String[] {"--usesystemclassloader", "TorsaLor.Darts"});
        // The cast holds because the emulator was told to start TorsaLor.Darts.
        darts = (Darts) MIDletBridge.getCurrentMIDlet();
    }

    /** Waits up to 5 s for the condition, polling every 5 ms. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            Thread.sleep(5);
        }
        // The condition is checked once more after the deadline, so one that turns true during the
        // last sleep still passes; a false result takes at least 5 s.
        return condition.getAsBoolean();
    }

    @Test
    public void play1StartShowsBothSplashesThenTheGameScreen() throws Exception
    {
        assertEquals(0, DartsGame2.state);
        assertTrue(DartsGame2.inputLocked);
        // Input is still locked here, so this press must not score, which the zero score sum below
        // confirms.
        DartsGame2.canvas.keyPressed(-6);
        assertTrue(waitFor(() -> DartsGame2.state == 1 && DartsGame2.images[0] != null));
        assertEquals(0, darts.scores[0] + darts.scores[1]);
        assertTrue(waitFor(() -> DartsGame2.state == 2));
        assertTrue(waitFor(() -> !DartsGame2.inputLocked));
        assertFalse(DartsGame2.keyBusy);
        assertTrue(DartsGame2.wipeIn);
        // onStateChange has started the banner by now; 199 is the resting x that the banner rule
        // test also reaches.
        assertEquals(2, DartsGame2.bannerState);
        assertEquals(199, DartsGame2.bannerX);
    }

    @Test
    public void play2LeftSoftKeyThrowsAMaximumAndPassesTheTurn() throws Exception
    {
        // Cloned so the checks hold whatever scores the earlier tests left.
        int[] scores = darts.scores.clone();
        int player = darts.turn;
        DartsGame2.canvas.keyPressed(-6);
        assertEquals(scores[player] + 180, darts.scores[player]);
        assertEquals(1 - player, darts.turn);
        assertTrue(DartsGame2.ledReady);
        assertTrue(DartsGame2.wipeIn);
        // Released first so the next press is a fresh one; the test expects key -8 to score for
        // the other player the same way.
        DartsGame2.canvas.keyReleased(-6);
        DartsGame2.canvas.keyPressed(-8);
        assertEquals(scores[1 - player] + 180, darts.scores[1 - player]);
        assertEquals(player, darts.turn);
        // Stage 3 is the last LED stage, as the LED rule test traces.
        assertTrue(waitFor(() -> darts.ledDone && darts.ledStage == 3));
    }

    @Test
    public void play3HideSavesAndPausesTheLoopShowResumesIt() throws Exception
    {
        DartsGame2.canvas.hideNotify();
        assertTrue(waitFor(() -> DartsGame2.gameThread.getState() == Thread.State.WAITING));
        int[] saved = darts.scores.clone();
        // scores[0] is spoiled so that only the load can restore it, which proves hideNotify
        // saved.
        darts.scores[0] = -1;
        assertTrue(darts.loadRecord(0));
        assertArrayEquals(saved, darts.scores);

        DartsGame2.startWipeIn();
        Thread.sleep(300);
        // While hidden the loop does not advance the wipe, so after 300 ms it is still on frame 0.
        assertTrue(DartsGame2.wipeIn);
        assertEquals(0, DartsGame2.wipeFrame);
        DartsGame2.canvas.showNotify();
        assertTrue(waitFor(() -> !DartsGame2.wipeIn));

        // Shown again while the loop is between its paused check and its wait: it must go on.
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long loop = DartsGame2.gameThread.getId();
        int lock = System.identityHashCode(DartsGame2.stateLock);
        // Holding stateLock makes the loop block on it; the wait checks that the loop is blocked
        // on this very monitor before showNotify runs, so hide and show both happen before the
        // loop checks again. The wipe finishing afterwards shows the loop did not stay paused.
        synchronized (DartsGame2.stateLock)
        {
            DartsGame2.canvas.hideNotify();
            assertTrue(waitFor(() -> threads.getThreadInfo(loop).getLockInfo() != null
                && threads.getThreadInfo(loop).getLockInfo().getIdentityHashCode() == lock));
            DartsGame2.canvas.showNotify();
        }
        DartsGame2.startWipeIn();
        assertTrue(waitFor(() -> !DartsGame2.wipeIn));
    }

    @Test
    public void play4ScoreBarDrawsBothScores() throws Exception
    {
        Image screen = Image.createImage(240, 320);
        // The flag and the 300 ms sleep keep the loop from drawing while screenGraphics points at
        // the test image; both are put back afterwards.
        DartsGame2.repaintBlocked = true;
        Thread.sleep(300);
        DartsGame2.screenGraphics = screen.getGraphics();
        darts.drawScores(180, 3600);
        DartsGame2.screenGraphics = null;
        DartsGame2.repaintBlocked = false;
        // "180" is 39 px wide from x 3, "3600" is 52 px wide ending 3 px from the right edge.
        int bar = pixel(screen, 2, 310);
        // 41 = 3 + 39 - 1 is the last column of "180", and "3600" covers 185 to 236, since 240 - 3
        // - 52 = 185.
        int font = pixel(screen, 3, 310);
        assertNotEquals(bar, font);
        assertEquals(font, pixel(screen, 41, 310));
        assertEquals(bar, pixel(screen, 42, 310));
        assertEquals(bar, pixel(screen, 184, 310));
        assertEquals(font, pixel(screen, 185, 310));
        assertEquals(font, pixel(screen, 236, 310));
        assertEquals(bar, pixel(screen, 237, 310));
    }

    static int pixel(Image image, int x, int y)
    {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        // Masks off alpha so colors compare as RGB.
        return argb[0] & 0xFFFFFF;
    }

    @Test
    public void play5RightSoftKeyShutsDownAndSaves() throws Exception
    {
        int[] scores = darts.scores.clone();
        int player = darts.turn;
        Thread loop = DartsGame2.gameThread;
        DartsGame2.canvas.keyPressed(-7);
        // running is already false when keyPressed returns; the loop thread then ends.
        assertFalse(DartsGame2.running);
        assertTrue(waitFor(() -> !loop.isAlive()));

        // All three fields are spoiled so the load must restore each of them; slot 9 was never
        // saved, so its load returns false.
        darts.scores[0] = darts.scores[1] = darts.turn = -1;
        assertTrue(darts.loadRecord(0));
        assertArrayEquals(scores, darts.scores);
        assertEquals(player, darts.turn);
        assertFalse(darts.loadRecord(9));
    }

    @Test
    public void ruleStepTowardsMovesAtMostOneStepAndNeverPassesTheTarget()
    {
        // The first argument is the target, the second the current value: 0 towards 100 by 20
        // gives 20, 0 towards 10 stops at 10, 150 towards 100 gives 130, and 110 towards 100 stops
        // at 100.
        assertEquals(20, DartsGame2.stepTowards(100, 0, 20));
        assertEquals(10, DartsGame2.stepTowards(10, 0, 20));
        assertEquals(130, DartsGame2.stepTowards(100, 150, 20));
        assertEquals(100, DartsGame2.stepTowards(100, 110, 20));
        assertEquals(5, DartsGame2.stepTowards(5, 5, 20));
    }

    @Test
    public void ruleBannerSlidesOutInAndHoldsEachOfTheEightPortraits()
    {
        long now = 0;
        DartsGame2.startBanner(now);
        int[] xs = new int[7];
        for (int portrait = 1; portrait <= 8; portrait++)
        {
            // Each portrait holds through 1999 ms; from 2000 the next updates, one per ms, give x
            // 199, 179, 240, 240, 220, 200, 199.
            DartsGame2.updateBanner(now + 1999);
            assertEquals(2, DartsGame2.bannerState);
            now += 2000;
            for (int i = 0; i < xs.length; i++)
            {
                DartsGame2.updateBanner(now + i);
                xs[i] = DartsGame2.bannerX;
            }
            // Keeps now at the last update time so the next hold counts from there.
            now += xs.length - 1;
            assertArrayEquals(new int[] {199, 179, 240, 240, 220, 200, 199}, xs);
            assertEquals(2, DartsGame2.bannerState);
            // After the eighth portrait bannerFrame is back to 0.
            assertEquals(portrait % 8, DartsGame2.bannerFrame);
        }
    }

    @Test
    public void ruleLedDartsArriveThenStagesAdvanceUpToTheLastCaption()
    {
        darts.startLed(0);
        for (long now = 10; now <= 70; now += 10)
        {
            darts.updateLed(now);
        }
        assertFalse(darts.ledDone);
        // At 70 ms the first two darts are at 162 and 158 and the third is still at 140; it
        // reaches 160 at 80 ms, which sets ledDone.
        assertArrayEquals(new int[] {162, 158, 140}, darts.ledCurrentX);
        darts.updateLed(80);
        assertTrue(darts.ledDone);
        assertArrayEquals(new int[] {162, 158, 160}, darts.ledCurrentX);
        // Stage 1 starts at 180 ms, stage 2 at 280 and stage 3 at 780, and it is still 3 at 5000.
        long[] times = {179, 180, 280, 779, 780, 880, 5000};
        int[] stages = {0, 1, 2, 2, 3, 3, 3};
        for (int i = 0; i < times.length; i++)
        {
            darts.updateLed(times[i]);
            assertEquals(stages[i], darts.ledStage);
        }
    }

    @Test
    public void ruleWipeRunsItsFramesThenClearsAndAWipeOutWaitsForTheWipeIn()
    {
        DartsGame2.startWipeIn();
        DartsGame2.startWipeOut();
        // A wipe-out asked for while a wipe-in runs is not started.
        assertFalse(DartsGame2.wipeOut);
        long now = DartsGame2.wipeEndTime;
        DartsGame2.updateWipe(now - 1);
        assertEquals(0, DartsGame2.wipeFrame);
        // Frame 0 lasts until wipeEndTime, then each 50 ms step adds a frame; the update after
        // frame 4 clears wipeIn.
        for (int frame = 1; frame < 5; frame++, now += 50)
        {
            DartsGame2.updateWipe(now);
            assertEquals(frame, DartsGame2.wipeFrame);
        }
        assertTrue(DartsGame2.wipeIn);
        DartsGame2.updateWipe(now);
        assertFalse(DartsGame2.wipeIn);

        DartsGame2.startWipeOut();
        assertTrue(DartsGame2.wipeOut);
        // A wipe-out and then a wipe-in, run for five frames, leave both flags clear.
        DartsGame2.startWipeIn();
        now = DartsGame2.wipeEndTime;
        for (int frame = 0; frame < 5; frame++, now += 50)
        {
            DartsGame2.updateWipe(now);
        }
        assertFalse(DartsGame2.wipeIn);
        assertFalse(DartsGame2.wipeOut);
    }

    @Test
    public void ruleFixedPointHelpers()
    {
        // isqrt rounds to the nearest whole number, 10 to 3 and 13 to 4, and gives 1 for 0.
        assertEquals(1, DartsGame2.isqrt(0));
        assertEquals(3, DartsGame2.isqrt(10));
        assertEquals(4, DartsGame2.isqrt(13));
        assertEquals(100, DartsGame2.isqrt(10000));

        int[] angles = {0, 30, -30, 120, 200, 300, 90, -45};
        // Results are scaled so 1.0 is 128: cos 30 gives 110, where 0.866 × 128 is about 110.8.
        int[] cosines = {128, 110, 110, -63, -120, 63, 0, 90};
        int[] sines = {0, 63, -63, 110, -43, -110, 128, -90};
        for (int i = 0; i < angles.length; i++)
        {
            assertEquals(cosines[i], DartsGame2.cosDeg(angles[i]));
            assertEquals(sines[i], DartsGame2.sinDeg(angles[i]));
        }
        int[] tangentAngles = {45, 90, -90, 135, 225, 270, 315};
        // 45 gives 127, 90 and 270 give 7333, and -90 gives -7333.
        int[] tangents = {127, 7333, -7333, -127, 127, 7333, -127};
        for (int i = 0; i < tangentAngles.length; i++)
        {
            assertEquals(tangents[i], DartsGame2.tanDeg(tangentAngles[i]));
        }

        Coord c1 = new Coord();
        Coord c2 = new Coord();
        Coord c3 = new Coord();
        c1.x = 131;
        c1.y = 132;
        // Reads c1 and writes its two results into c2 and c3: for 10 and (131, 132) they are (134,
        // 136) and (122, 120).
        darts.solveQuadratic(10, c1, c2, c3);
        assertArrayEquals(new int[] {134, 136, 122, 120}, new int[] {c2.x, c2.y, c3.x, c3.y});
    }
}
