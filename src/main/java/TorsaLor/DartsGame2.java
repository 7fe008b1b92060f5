/*
 * Provides the base for a darts game on a 240×320 screen: a full-screen canvas, a game thread,
 * save and load through the record store, an image cache, bitmap-font text, fixed-point
 * trigonometry, and three small animations (a letter wipe, a sliding portrait banner and an LED
 * dart strip). startApp shows the canvas, and the canvas's first showNotify starts the thread. run
 * shows two splash images, prepares the animations, then loops: it applies a pending state change,
 * toggles the blink flag, calls onTick every tickPeriod ms and repaints. A subclass fills in the
 * abstract hooks. Static fields are shared by the game thread, the canvas event callbacks and the
 * drawing helpers. requestState only records the next state and locks input until the loop applies
 * it.
 */
package TorsaLor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Many fields are static, so the static drawing and timing helpers can reach them without an
 * instance.
 */
public abstract class DartsGame2 extends MIDlet implements Runnable{        
    /**
     * shutdown calls this object's onStateChange with -1.
     */
    Controller controller;
    /**
     * -1 until the constructor runs resetTimers, which sets 0. run sets 1 after the splash
     * screens, and later values come from nextState.
     */
    static protected int state = -1;
    /**
     * -1 means no state change is pending. Any other value is applied by the next pass of the main
     * loop.
     */
    static protected int nextState = -1;
    /**
     * Milliseconds between toggles of blinkOn.
     */
    static protected int blinkPeriod = 300;
    /**
     * Milliseconds between onTick calls. The constructor's resetTimers replaces this 20 with 100
     * before the thread starts.
     */
    static protected int tickPeriod = 20;
    /**
     * Starts at -1, so the first comparison with the current time is already due.
     */
    static protected long nextTickTime = -1;
    static protected long nextBlinkTime = -1;
    /**
     * While true, the main loop waits on stateLock instead of running.
     */
    static protected boolean paused = true;
    /**
     * While true, key events are dropped and the loop neither ticks nor repaints. Only the loop
     * clears it, when it applies a state change.
     */
    static protected boolean inputLocked = true;
    /**
     * Guards the key handlers against overlapping calls. It stays true until run finishes the
     * splash screens.
     */
    static protected boolean keyBusy = true;
    static protected boolean running = true;
    static protected boolean blinkOn = true;
    /**
     * paint sets this font on the screen Graphics before each frame, so drawTextLine uses it.
     */
    static protected Font defaultFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Monitor used to park the game thread while paused. showNotify notifies it to wake the loop.
     */
    static protected Object stateLock = null;
    /**
     * Held around serviceRepaints in renderFrame.
     */
    static protected Object paintLock = null;
    /**
     * Null until the canvas constructor creates and seeds it, so randomInt fails before that.
     */
    static protected Random random = null;
    /**
     * Set only during paint, so the static drawing helpers work only inside drawScreen.
     */
    static protected Graphics screenGraphics = null;
    /**
     * When true, renderFrame on the canvas returns without repainting.
     */
    public static boolean repaintBlocked = false;
    
    /**
     * Maps -8 to -6, so that code is treated the same as -6, which isLeftKey accepts. Other codes
     * pass through unchanged.
     */
    static protected final int normalizeKey(int key)
    {
        if (key == -8)
        {
            return -6;
        }
        return key;
    }
        
    protected Graphics graphics;
    static protected GameCanvas canvas = null;
    static protected Thread gameThread = null;
    
    // Full-screen canvas that forwards system and key events to the game.
    protected class GameCanvas extends Canvas
    {
        /**
         * The enclosing game, which receives the callbacks.
         */
        private final DartsGame2 game;
        
        /**
         * Creates paintLock and random here. The outer constructor builds this canvas, so both
         * exist before the first repaint or randomInt call.
         */
        GameCanvas()
        {
            game = DartsGame2.this;
            paintLock = new Object();
            random = new Random();
            random.setSeed(System.currentTimeMillis());
        }
        
        /**
         * Pausing here makes the main loop wait until showNotify runs. Then onHide lets the
         * subclass react.
         */
        public final void hideNotify()
        {
            paused = true;
            game.onHide();
            super.hideNotify();
        }
        
        /**
         * The first time the canvas is shown, the game thread is started instead of resumed. Later
         * calls clear paused and wake the loop. If shutdown has set stateLock to null, the
         * synchronized block throws and the catch discards the exception.
         */
        public final void showNotify()
        {
            if (gameThread == null)
            {
                game.startGameThread();
                return;
            }
            paused = false;
            try
            {
                synchronized (stateLock)
                {
                    stateLock.notifyAll();
                }
            }
            catch (Exception ex)
            {
            }
        }
        
        /**
         * Key events that arrive while a handler runs or while input is locked are dropped, not
         * queued.
         */
        public final void keyPressed(int key)
        {
            if (!keyBusy && !inputLocked)
            {
                // Set before calling onKey, so a nested or concurrent key event is ignored until
                // it is cleared.
                keyBusy = true;
                synchronized (this)
                {
                    try
                    {
                        // Exceptions from onKey are swallowed, so the step after this one always
                        // clears keyBusy.
                        game.onKey(true, normalizeKey(key));
                    }
                    catch (Exception ex)
                    {
                    }
                }
                keyBusy = false;
            }
        }
        
        public final void keyReleased(int key)
        {
            if (!keyBusy && !inputLocked)
            {
                keyBusy = true;
                synchronized (this)
                {
                    try
                    {
                        // As on press, exceptions are swallowed so keyBusy is always cleared.
                        game.onKey(false, normalizeKey(key));
                    }
                    catch (Exception ex)
                    {
                    }
                }
                keyBusy = false;
            }
        }
        
        /**
         * Repeat events are ignored, so holding a key produces one press and one release.
         */
        public final void keyRepeated(int key)
        {
        }
        
        /**
         * repaint only queues a paint. serviceRepaints then blocks until paint has run, so the
         * caller continues only after the frame has been drawn.
         */
        protected final void renderFrame()
        {
            if (repaintBlocked)
            {
                return;
            }
            repaint();
            synchronized (paintLock)
            {
                serviceRepaints();
            }
        }
        
        /**
         * screenGraphics points at g only while drawScreen runs. Afterwards it is null, so the
         * drawing helpers must not be called outside drawScreen.
         */
        public final void paint(Graphics g)
        {
            screenGraphics = g;
            screenGraphics.setFont(defaultFont);
            game.drawScreen();
            screenGraphics = null;
        }
    }
    
    /**
     * stateLock is created before the canvas, because the canvas's showNotify synchronizes on it.
     * resetTimers then sets state 0, tickPeriod 100 and locks input and keys.
     */
    public DartsGame2()    
    {
        stateLock = new Object();
        canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
        resetTimers();
    }
    
    /**
     * Making the canvas current leads to its showNotify, which starts the game thread on the first
     * show.
     */
    public final void startApp()
    {
        Display.getDisplay(this).setCurrent(this.canvas);
        paused = false;
    }
    
    public final void pauseApp()
    {
        // The loop waits on stateLock until startApp or showNotify clears this flag again.
        paused = true;
    }
    
    public final void destroyApp(boolean unconditional)
    {
        shutdown();
    }
    
    /**
     * Runs its body only while running is true, so a second call after a completed shutdown does
     * nothing. If any step throws, running is set back to true and shutdown is called again, so
     * the steps start over.
     */
    protected final void shutdown()
    {
        try
        {
            if (running)
            {
                // Work and input are stopped before the subclass gets its final state change.
                paused = true;
                inputLocked = true;
                
                // -1 tells the subclass that the game is ending.
                controller.onStateChange(-1);
                
                // The loop in run sees this on its next condition check and exits.
                running = false;     

                // free screen images 
                if (images != null)
                {
                    for ( int i = 0; i < images.length; i++ )
                    {
                        images[ i ] = null;
                    }
                }

                paintLock = null;
                stateLock = null;        
                random = null;
                // Clearing gameThread also makes the loop condition thisThread == gameThread
                // false.
                gameThread = null;        
                notifyDestroyed();            
            }
        }
        catch (Exception ex)
        {
            running = true;
            shutdown();
        }
    }
    
    protected static final void repaintCanvas()
    {
        canvas.renderFrame();
    }
    
    /**
     * Sets the loop back to state 0 with no pending change and timers due at once. Input and keys
     * stay locked until run and the first applied state change release them.
     */
    protected static final void resetTimers()
    {
        state = 0;
        nextState = -1;
        blinkPeriod = 300;
        tickPeriod = 100;
        nextTickTime = -1;
        nextBlinkTime = -1;
        inputLocked = true;
        blinkOn = true;
        keyBusy=true;
    }
    
    /**
     * running and paused are set before start(), so the new thread does not go straight into the
     * pause wait.
     */
    protected final void startGameThread()
    {
        gameThread = new Thread(this);
        running = true;
        paused = false;
        gameThread.start();
    }    
    
    public final void run()
    {
        // The loop keeps running only while this thread is still the registered gameThread.
        Thread thisThread = Thread.currentThread();
        try
        {
            repaintCanvas();
            // Two splash images are loaded into slot 0 in turn, and each is shown for 1500 ms. The
            // second replaces the first.
            loadImageSlot(0, "z");
            repaintCanvas();
            sleep(1500);
            // The wipe, banner and LED images and settings are loaded here, before any game state
            // runs.
            initWipe();
            initBanner();
            initLed();            
            
            loadImageSlot(0, "s");
            state = 1;
            repaintCanvas();
            // This is the subclass's abstract renderFrame hook, not the canvas method of the same
            // name.
            renderFrame();
            sleep(1500);
                        
            // Keys are now accepted by the handlers, but inputLocked stays true until the loop
            // applies the first requested state.
            keyBusy = false;                        
            
            while ((running) && (thisThread == gameThread))
            {
                if (paused)
                {
                    synchronized (stateLock)
                    {
                        // Blocks until showNotify calls notifyAll after the app becomes visible
                        // again. paused is checked again under the lock, so a showNotify that
                        // came after the first check is not missed.
                        if (paused)
                        {
                            stateLock.wait();
                        }
                    }
                }
                else
                {
                    try
                    {                        
                        // The change is applied on the game thread. onStateChange sees the new
                        // value while state still holds the old one. Input is unlocked only after
                        // state is updated.
                        if (nextState != -1)
                        {
                            repaintCanvas();
                            onStateChange(nextState);
                            state = nextState;
                            nextState = -1;
                            inputLocked = false;
                        }
                        
                        // The blink flag keeps toggling even while input is locked.
                        if (nextBlinkTime < System.currentTimeMillis())
                        {
                            // The blink flag toggles once every blinkPeriod ms, which is 300 by
                            // default.
                            nextBlinkTime = System.currentTimeMillis() + blinkPeriod;
                            blinkOn = !blinkOn;
                        }
                        if (!inputLocked)
                        {
                            // The next deadline is set before onTick runs, so the time onTick
                            // takes counts toward the period. With tickPeriod 100 and a 30 ms
                            // tick, the next pass sleeps about 70 ms.
                            if (nextTickTime < System.currentTimeMillis())
                            {
                                nextTickTime = System.currentTimeMillis() + tickPeriod;
                                onTick();
                            }
                            else
                            {
                                try
                                {
                                    // If the deadline passes between the check and this call, the
                                    // argument is negative, Thread.sleep throws
                                    // IllegalArgumentException and sleep swallows it.
                                    sleep(nextTickTime - System.currentTimeMillis());
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                            // Runs on every unlocked pass, whether or not onTick ran.
                            repaintCanvas();
                        }                  
                    }
                    catch (Exception ex)
                    {
                        // An exception ends only the current pass. The loop continues with the
                        // next one.
                        System.out.println("main loop exception: " + ex.toString());
                    }

                }
            }        
     
        } 
        catch (Exception ex)
        { 
        }
        // Reached when the loop ends, and also when the splash and setup steps throw.
        shutdown();        
    }    
    
    /**
     * Interruptions and other exceptions are swallowed, so an interrupted sleep simply returns
     * early.
     */
    protected final void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (Exception ex)
        {
        }
    }    
    
    /**
     * The remainder of nextInt() by n lies in -(n-1)..n-1, so its absolute value lies in 0..n-1.
     * For example, nextInt() = -13 and n = 6 give -1, which becomes 1. n = 0 throws
     * ArithmeticException.
     */
    static protected final int randomInt(int n)
    {
        return Math.abs(random.nextInt() % n);
    }    
    
    /**
     * The change takes effect on the next loop pass. Input is locked until then. A second call
     * before that pass overwrites the first value.
     */
    static protected final void requestState(int state)
    {        
        inputLocked = true;
        nextState = state;
    }
    
    /**
     * Each id uses its own record store named "luna" + MIDlet-Name + id. The store is deleted and
     * recreated, so it always holds exactly one record. serializeState is called with a null
     * reader, which signals writing, before the old store is deleted, so a failed serialization
     * keeps the previous save. Input is locked during the save and then put back to its previous
     * value.
     */
    protected final void saveRecord(int id)
    {
        boolean wasLocked = inputLocked;
        inputLocked = true;
        try 
        {
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(bytestream);
                        
            serializeState(id, null, writer);
                        
            byte[] data = bytestream.toByteArray();
            
            try
            {
                // On the first save no store exists. The RecordStoreNotFoundException is ignored.
                RecordStore.deleteRecordStore("luna" + getAppProperty("MIDlet-Name") + id);
            }
            catch (RecordStoreNotFoundException ex2)
            {                                
            }            
            
            // true creates the store, which is empty after the delete above.
            RecordStore record = RecordStore.openRecordStore("luna" + getAppProperty("MIDlet-Name") + id, true);
            try
            {
                record.addRecord(data, 0, bytestream.size());
            }
            finally
            {
                record.closeRecordStore();
            }
            
            writer.close();
            bytestream.close();
        }
        catch (Exception er)
        {
            // A failure after the delete leaves no store for this id, so loadRecord then returns
            // false.
            System.out.println("Exception datasave: " + er.toString());
        }
        // This runs after the catch as well, so the previous lock state comes back even after a
        // failed save.
        inputLocked = wasLocked;        
    }    
    
    /**
     * Returns false only when the store cannot be opened, for example when it was never saved. An
     * empty store or a serializeState failure still returns true. serializeState gets a null
     * writer, which signals reading.
     */
    protected final boolean loadRecord(int id)
    {
        boolean result = true;
        boolean wasLocked = inputLocked;
        inputLocked = true;
        
        try 
        {
            // false means the store is not created. A missing store throws
            // RecordStoreNotFoundException, which sets result to false.
            RecordStore record = RecordStore.openRecordStore("luna" + getAppProperty("MIDlet-Name") + id, false);
            
            try
            {
                RecordEnumeration enumeration = record.enumerateRecords(null, null, false);                
                // Only the first record is read. saveRecord writes exactly one record per store.
                if (enumeration.hasNextElement())
                {
                    byte data[] = enumeration.nextRecord();
                    ByteArrayInputStream bytestream = new ByteArrayInputStream(data);
                    DataInputStream reader = new DataInputStream(bytestream);
                    serializeState(id, reader, null);                        
                    
                    reader.close();
                    bytestream.close();
                }
            }
            catch (Exception er)
            {
                // A read error is printed, and the store is still closed below.
                System.out.println("Exception dataload: " + er.toString());
            }
            record.closeRecordStore();
        }
        catch (Exception ex)
        {            
            result = false;            
        }
        inputLocked = wasLocked;
        return result;                                
    }    
      
    /**
     * Matches -6 and 6. Key -8 also lands here through normalizeKey.
     */
    static protected final boolean isLeftKey(int key)
    {
        return key==-6 || key==6; 
    }
    
    static protected final boolean isRightKey(int key)
    {
        return key==-7 || key==7; 
    }
    
    /**
     * Packs 8-bit components as 0xRRGGBB. For example, rgb(255,128,0) gives 0xFF8000. Components
     * above 255 spill into the next channel.
     */
    static protected final int rgb(int r, int g, int b)
    {
        return (r<<16) + (g<<8) + b;
    }    
    
    /**
     * Reloads the slot even when it is already filled, replacing the old image.
     */
    static protected final void loadImageSlot(int index, String imageName)
    {
        unloadImage(index);
        images[ index ] = loadImage(imageName);
    }
    
    /**
     * Loads only into an empty slot. A failed load leaves the slot null, so the next call tries
     * again.
     */
    static protected final void ensureImage(int index, String imageName)
    {
        if ( images[ index ] == null )
        {
            images[ index ] = loadImage(imageName);
        }
    }
    
    /**
     * Looks up "/name.png" from the application resources. Any failure returns null instead of
     * throwing.
     */
    static protected final Image loadImage(String imageName)
    {
        Image image;
        try
        {
            image = Image.createImage("/" + imageName + ".png");
        }
        catch (Exception ex)
        {
            image = null;
        }
        return image;        
    }

    static protected final void unloadImage(int index)
    {
        if (images[index] != null)
        {
            images[index] = null;
        }
    }
    
    /**
     * Clears only the slots whose name is not empty. Slot 0, which run fills with names given
     * directly, is kept.
     */
    static protected final void unloadAllImages()
    {        
        for (int i = 0; i < imageNames.length; i++)
        {
            if (imageNames[i].compareTo("") != 0)
            {
                unloadImage(i);            
            }
        }
    }    
    
    /**
     * Index i is the resource name for images[i]. An empty name means this class has no file name
     * for that slot.
     */
    static public String[] imageNames = 
    { 
        "", //0 splash
        "font", //1
        "", //2
        "", //3              
        "board", //4
        "menu_back", //5
        "", //6
        "dart1", //7
        "dart2", //8
        "b_large", //9
        "menu_top", //10
        "players", //11
        "", //12
        "", //13
        "menu_item", //14
        "menu_select", //15
        "font_high", //16
        "pl_select", //17
        "name_select", //18
        "stats_select", //19
        "menu_bar", //20
        "vs", //21
        "" , //22
        "frame", //23
        "hole", //24
        "", //25
        "score_top", //26
        "score_bar", //27
        "", //28
        "", //29
        "numbers", //30
        "", //31
        "", //32
        "crosshair", //33
        "cricket", //34
        "board_bottom", //35
    };    
    
    static protected boolean imagesReady = true;
    
    /**
     * One slot per imageNames entry, 36 in all. Slots stay null until loaded.
     */
    protected static Image[] images = new Image[ 36 ];
    
    /**
     * Unlike imageHeight, this reloads the slot from its resource on every call before reading the
     * width.
     */
    static protected final int imageWidth(int index)
    {
        loadImageSlot(index, imageNames[index]);
        return images[index].getWidth();
    }
    
    static protected final int imageHeight(int index)
    {
        ensureImage(index, imageNames[index]);
        return images[index].getHeight();
    }    
    
    /**
     * Loads the image on first use and draws it with its top-left corner at (x, y).
     */
    static protected final void drawImageAt(int x, int y, int index)
    {
        ensureImage(index, imageNames[index]);
        screenGraphics.drawImage(images[index], x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    static protected final void drawImageWithAnchor(int x, int y, int index, int anchor)
    {
        ensureImage(index, imageNames[index]);
        screenGraphics.drawImage(images[index], x, y, anchor);        
    }    
    
    static protected final void drawImageCentered(int index)
    {
        ensureImage(index, imageNames[index]);
        // At the centre of the 240x320 screen.
        screenGraphics.drawImage(images[index], 240/2, 320/2, Graphics.HCENTER | Graphics.VCENTER);    
    }    
    
    /**
     * Shows the w×h window that starts at (clipX, clipY) inside the image, placed at (x, y). For
     * example, glyph 2 of a 13-pixel font strip uses clipX 26. The clip is then reset to the full
     * 240×320 screen, so any earlier clip is lost.
     */
    static protected final void drawClippedImage(int x, int y, int clipX, int clipY, int w, int h, int index)
    {
        screenGraphics.setClip(x,y,w,h);
        drawImageAt(x - clipX, y - clipY, index);
        screenGraphics.setClip(0,0, 240, 320);
    }
    
    static protected final void drawLine(int x1, int y1, int x2, int y2)
    {
        screenGraphics.drawLine(x1, y1, x2, y2);        
    }
        
    static protected final void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle)
    {
        screenGraphics.drawArc(x, y, w, h, startAngle, arcAngle);        
    }   
    
    static protected final void fillRect(int x, int y, int w, int h)
    {
        screenGraphics.fillRect(x, y, w, h);        
    }   
    
    static protected final void setColor(int color)
    {
        screenGraphics.setColor(color);
    }
    
    /**
     * Fills the whole 240×320 screen and leaves the colour set.
     */
    static protected final void fillScreen(int color)
    {        
        setColor(color);
        fillRect(0, 0, 240, 320);
    }    
    
    /**
     * Draws a small black-and-white pixel pattern, about 6×4 pixels, with its top-left at (x, y).
     * raised selects one of two patterns.
     */
    static protected final void drawBevel(int x, int y, boolean raised)
    {
        if (raised)
        {
            setColor(rgb(0,0,0));
            drawLine(x+4,y+1,x+5,y+1);
            drawLine(x+3,y+2,x+4,y+2);
            drawLine(x+3,y+3,x+3,y+3);

            setColor(rgb(255,255,255));
            drawLine(x,y,x+4,y);
            drawLine(x+1,y+1,x+3,y+1);
            drawLine(x+2,y+2,x+2,y+2);
        }
        else
        {
            setColor(rgb(0,0,0));
            drawLine(x+1,y+3,x+5,y+3);

            setColor(rgb(255,255,255));
            drawLine(x+2,y,x+2,y);
            drawLine(x+1,y+1,x+3,y+1);
            drawLine(x,y+2,x+4,y+2);
        }
    }    
    
    /**
     * Draws with the system font that paint sets. The opaque argument does not affect the output.
     */
    static protected final void drawTextLine(String text, int x, int y, boolean opaque)
    {
        screenGraphics.drawString(text, x,y, Graphics.TOP | Graphics.LEFT);
   }
    
    /**
     * Highlighted font, with the wipe overlay.
     */
    static protected final void drawFontText(String text, int x, int y)
    {
        drawFontTextFull(text, x, y, 0, true, true);
    }
    
    static protected final void drawFontTextAligned(String text, int x, int y, int align)
    {
        drawFontTextFull(text, x, y, align, true, true);
    }    
    
    /**
     * Normal font. The wipe is drawn only during a wipe-in.
     */
    static protected final void drawFontTextLeft(String text, int x, int y)
    {
        drawFontTextFull(text, x, y, 0, false, true);
    }    
     
    /**
     * Normal font with no wipe overlay, at the given alignment.
     */
    static protected final void drawFontTextRaw(String text, int x, int y, int align)
    {
        drawFontTextFull(text, x, y, align, false, false);
    }    
        
    /**
     * Every character takes a fixed 13×15 cell, cut from a font strip: slot 16 when selected, slot
     * 1 otherwise. align 0 starts at x. align 1 treats x as the margin from the right edge. align
     * 2 or more centres the text and then shifts it by x. For example, "ABC" is 39 pixels wide, so
     * align 1 with x = 3 starts at 240-39-3 = 198, and align 2 with x = 0 starts at (240-39)/2 =
     * 100.
     */
    static protected final void drawFontTextFull(String text, int x, int y, int align,
            boolean selected, boolean wipe)
    {
        int length = text.length();
        int width = 13;
        // Each byte is treated as one character cell.
        byte[] array = text.getBytes();
        int realTextWidth = length * width;
        int pencilX = x;
        if (align > 0)
        {
            int alignmentOffset = (240 - realTextWidth)/2;
            if (align > 1)
            {
                pencilX += alignmentOffset;
            }
            else
            {
                pencilX = 240 - realTextWidth - pencilX;
            }
        }

        // Loads the chosen font strip on first use.
        ensureImage(selected ? 16 : 1, selected ? "font_high" : "font");

        for (int i = 0; i < length; i++)
        {
            int j = array[i];
            // A space draws no glyph but still advances the pen and still gets the wipe overlay.
            if (j != 32)
            {
                // Maps each character to its cell in the strip. Letters of either case go to
                // 0..25, digits '0'..'9' to 30..39, and the listed punctuation to fixed cells. Any
                // other byte keeps its own code as the index.
                if (j > 47 && j < 58)
                {                    
                    j = j - 18;
                }
                else if (j > 64 && j < 91)
                {                    
                    j = j - 65;
                }
                else if (j > 96 && j < 123)
                {                    
                    j = j - 97;
                }
                else if (j == 46)
                {                    
                    j = 26;
                }
                else if (j == 44)
                {
                    j = 27;
                }
                else if (j == 33)
                {
                    j = 28;
                }
                else if (j == 63)
                {
                    j = 29;
                }
                else if (j == 58)
                {
                    j = 42;
                }
                else if (j == 45)
                {                    
                    j = 45;
                }
                else if (j == 60)
                {                    
                    j = 40;
                }
                else if (j == 62)
                {
                    j = 41;
                }
                else if (j == 123)
                {
                    j = 43;
                }
                else if (j == 125)
                {
                    j = 44;
                }
                else if (j == 35)
                {
                    j = 46;
                }
                else if (j == 36)
                {
                    j = 47;
                }
                else if (j == 37)
                {
                    j = 48;
                }

                // The glyph's cell starts at pixel j*13 in the strip, for example 'C' (j = 2) at
                // 26.
                drawClippedImage(pencilX, y, j * width, 0, width, 15, selected ? 16 : 1);
            }

            // While a wipe-in is active, the overlay is drawn on every cell. A wipe-out shows only
            // on highlighted text.
            if (wipe && ( wipeIn || (selected && wipeOut)) )
            {
                drawWipe(screenGraphics, pencilX,y);
            }
            pencilX+=width;
        }
    }    
    
    /**
     * Draws the score bar (slot 20) at y = 302. score1 is left-aligned 3 pixels from the left
     * edge, and score2 is right-aligned 3 pixels from the right edge, both in the highlighted font
     * without the wipe.
     */
    protected final void drawScores(int score1, int score2)
    {
        final int x = 0;
        final int y = 302;
        drawImageAt(x, y, 20);
        drawFontTextFull(loadScoreText(score1), x+3, y+2,0, true, false);        
        drawFontTextFull(loadScoreText(score2), x+3, y+2,1, true, false);        
    }    
    
    /**
     * Called once by run, after the second splash image and before input is enabled.
     */
    protected abstract void renderFrame();
    
    /**
     * Called by the loop at most once every tickPeriod ms, and only while input is unlocked.
     */
    protected abstract void onTick();
    
    /**
     * Called from paint while screenGraphics is valid.
     */
    protected abstract void drawScreen();
    
    protected abstract void onHide();
    
    /**
     * Receives key codes after normalizeKey. pressed is false for releases.
     */
    protected abstract void onKey(boolean pressed, int key);
    
    /**
     * Called on the game thread before state takes the new value. Called with -1 on shutdown.
     */
    protected abstract void onStateChange(int newState);
    
    /**
     * Exactly one of reader and writer is non-null. The non-null stream tells whether to load or
     * to save.
     */
    protected abstract void serializeState(int id, DataInputStream reader, DataOutputStream writer);
    
    protected abstract String loadScoreText(int score);
    
    static protected final int square(int x)
    {
        return x*x;
    }
    
    /**
     * Rounds to the nearest integer root. Example: for n = 10, i climbs to 4, low = (16+9)>>1 =
     * 12, and 10 < 12 gives 3. For n = 13, 13 >= 12 gives 4. Because i starts at 2, inputs 0 and 1
     * both return 1.
     */
    static protected final int isqrt(int n)
    {
        int i = 2;
        while (i*i < n)
        {
            i++;
        }

        // low is the midpoint between i² and (i-1)². Values below it are closer to i-1.
        int low = (i*i + (i-1)*(i-1))>>1;
        if (n < low)
        {
            i--;
        }
        return i;
    }
    
    // Fixed-point trigonometric tables, one entry per degree, scaled by 128.
    final static protected int[] cosTable = {128, 127, 127, 127, 127, 127, 127,
    127, 126, 126, 126, 125, 125, 124, 124, 123, 123, 122, 121, 121, 120, 119,
    118, 117, 116, 116, 115, 114, 113, 111, 110, 109, 108, 107, 106, 104, 103,
    102, 100, 99, 98, 96, 95, 93, 92, 90, 88, 87, 85, 83, 82, 80, 78, 77, 75,
    73, 71, 69, 67, 65, 63, 62, 60, 58, 56, 54, 52, 50, 47, 45, 43, 41, 39, 37,
    35, 33, 30, 28, 26, 24, 22, 20, 17, 15, 13, 11, 8, 6, 4, 2, 0};

    /**
     * All three tables hold 91 entries, for 0..90 degrees, scaled by 128. cosTable starts at 128
     * and falls to 0. sinTable starts at 0 and rises to 128. tanTable ends at 7333 at 89 degrees.
     */
    final static protected int[] sinTable = {0, 2, 4, 6, 8, 11, 13, 15, 17, 20,
    22, 24, 26, 28, 30, 33, 35, 37, 39, 41, 43, 45, 47, 50, 52, 54, 56, 58, 60,
    62, 63, 65, 67, 69, 71, 73, 75, 77, 78, 80, 82, 83, 85, 87, 88, 90, 92, 93,
    95, 96, 98, 99, 100, 102, 103, 104, 106, 107, 108, 109, 110, 111, 113, 114,
    115, 116, 116, 117, 118, 119, 120, 121, 121, 122, 123, 123, 124, 124,
    125, 125, 126, 126, 126, 127, 127, 127, 127, 127, 127, 127, 128};

    final static protected int[] tanTable = {0, 2, 4, 6, 8, 11, 13, 15, 17, 20,
    22, 24, 27, 29, 31, 34, 36, 39, 41, 44, 46, 49, 51, 54, 56, 59, 62, 65, 68,
    70, 73, 76, 79, 83, 86, 89, 92, 96, 100, 103, 107, 111, 115, 119, 123, 127,
    132, 137, 142, 147, 152, 158, 163, 169, 176, 182, 189, 197, 204, 213, 221,
    230, 240, 251, 262, 274, 287, 301, 316, 333, 351, 371, 393, 418, 446, 477,
    513, 554, 602, 658, 725, 808, 910, 1042, 1217, 1463, 1830, 2442,
    3665, 7333};    
    
    /**
     * The sign of deg is dropped, so cosDeg(-x) == cosDeg(x). Valid input is -360..360. Outside
     * that range the table index goes out of bounds. Example: cosDeg(120) = -cosTable[60] = -63.
     */
    static protected final int cosDeg(int deg)
    {
        if (deg < 0)
        {
            deg = -deg;
        }

        if (deg < 91)
        {
            return cosTable[deg];
        }

        if (deg < 181)
        {
            return -cosTable[Math.abs(deg-180)];
        }

        // For 181..270 the same formula as the previous branch applies, so cosDeg(240) =
        // -cosTable[60] = -63.
        if (deg < 271)
        {
            return -cosTable[Math.abs(deg-180)];
        }
        else
        {
            // 271..360 mirrors around 360. For example, cosDeg(300) = cosTable[60] = 63.
            return cosTable[360-deg];
        }
    }

    /**
     * A negative deg flips the sign of the result. The range is -360..360, as in cosDeg.
     */
    static protected final int sinDeg(int deg)
    {
        int multiplier = 1;
        if (deg < 0)
        {
            multiplier = -1;
            deg = -deg;
        }

        if (deg < 91)
        {
            return multiplier*sinTable[deg];
        }

        if (deg < 181)
        {
            // Second quadrant: sinDeg(150) = sinTable[30] = 63.
            return multiplier*sinTable[Math.abs(deg-180)];
        }

        if (deg < 271)
        {
            // Third quadrant is negative: sinDeg(210) = -sinTable[30] = -63.
            return -multiplier*sinTable[Math.abs(deg-180)];
        }
        else
        {
            return -multiplier*sinTable[360-deg];
        }
    }    
 
   /**
    * Returns tan scaled by 128, with the same sign rule as sinDeg. 90 and 270 return ±tanTable[89]
    * = ±7333 instead of an infinite value. Example: tanDeg(135) = -tanTable[45] = -127. Inputs
    * beyond ±360 index out of bounds.
    */
   static protected final int tanDeg(int deg)
    {
        int multiplier = 1;
        if (deg < 0)
        {
            deg = -deg;
            multiplier = -1;
        }

        if (deg == 90 || deg == 270)
        {
            return multiplier*tanTable[89];
        }

        if (deg < 90)
        {
            return multiplier*tanTable[deg];
        }

        if (deg < 180)
        {
            return -multiplier*tanTable[180-deg];
        }

        if (deg < 270)
        {
            // Third quadrant is positive again: tanDeg(225) = tanTable[45] = 127.
            return multiplier*tanTable[deg-180];
        }
        else
        {
            return -multiplier*tanTable[360-deg];
        }
    }        
    
    /**
     * With vxa and vya fixed at 0, b is 0. c reduces to 4*16384 - 65536 - radius² = -radius², so
     * disc = 4*a*radius². c2 and c3 are then the two points at ±sqrt(disc)/(2a) along the line from
     * (128,128) through c1. c1 must not be (128,128), or a is 0 and the division throws.
     */
    final void solveQuadratic(
        final int radius, Coord c1, Coord c2, Coord c3)
    {
        int vx = c1.x;
        int vy = c1.y;
        
        int vxa = 0;
        int vya = 0;
                
        int center = 128;

        //Resolve quadratic equation
        int a = square(vx-center)
            +   square(vy-center);

        int b = 2*(
            (vx-center)*vxa
        +   (vy-center)*vya
        );

        // disc = 4·a·radius² is computed as an int, so it is correct only while that product stays
        // below 2^31. At the largest a = 32768 this allows radius up to 127.
        int c = square(center)
        + square(center)
        + square(center)
        + square(center)
        -   (2*(16384 + 16384))
        -   square(radius);

        int disc = square(b) - 4*a*c;

        // Example: c1 = (160,128) and radius 64 give a = 1024, disc = 16777216, isqrt = 4096 and
        // 2a = 2048. So c2 = (192,128) and c3 = (64,128), 64 pixels on each side of the centre.
        c2.x = (vx-center)*(-b+isqrt(disc))/(2*a) + center;
        c2.y = (vy-center)*(-b+isqrt(disc))/(2*a) + center;

        c3.x = (vx-center)*(-b-isqrt(disc))/(2*a) + center;
        c3.y = (vy-center)*(-b-isqrt(disc))/(2*a) + center;
    }    
    
    /**
     * The wipe animation is shared by all text drawn with wipe enabled. wipeFrame picks one 13×15
     * frame.
     */
    public static int wipeFrameCount;
    static public Image wipeImage;
    static public Image[] wipeImages;
    static public int wipeFrameWidth;
    static public int wipeFrameHeight;
    static public int wipeDuration;
    static public int wipeFrame;
    static public long wipeEndTime;
    static public boolean wipeIn;
    static public boolean wipeOut;
    static public boolean singleWipeImage;    
    
    /**
     * singleWipeImage is set true just before the test, so the single-strip branch runs. The strip
     * holds wipeFrameCount frames side by side. A failed load leaves wipeImage null.
     */
    public final static void initWipe()    
    {
        wipeFrameCount = 5;
        // Milliseconds each frame stays on screen. Five frames give about 250 ms per wipe.
        wipeDuration = 50; // very fast
        wipeFrameWidth = 13;
        wipeFrameHeight = 15;
        singleWipeImage = true;
        if (singleWipeImage)
        {
            try
            {
                wipeImage = Image.createImage("/menu_wipe.png");
            }
            catch (Exception ex)
            {}
        }
        else
        {
            wipeImages = new Image[wipeFrameCount];
            try
            {
                for (int i = 0; i < wipeImages.length; i++)
                {
                    wipeImages[i] = Image.createImage("/menu_wipe_" + i + ".png");
                }
            }
            catch (Exception ex)
            {}
        }    
    }
    
    static public final void startWipeIn()
    {
        wipeEndTime= System.currentTimeMillis() + wipeDuration;
        wipeFrame = 0;
        wipeIn = true;
    }
    
    /**
     * Ignored while a wipe-in is running, so a wipe-out cannot cut it short.
     */
    static public final void startWipeOut()
    {
        if (!wipeIn)
        {
            wipeEndTime= System.currentTimeMillis() + wipeDuration;
            wipeFrame = 0;
            wipeOut = true;
        }
    }    
    
    /**
     * Advances one frame each time wipeDuration ms have passed since the last step. After the last
     * frame, both wipe flags are cleared and text is drawn without the overlay. The caller
     * supplies the current time.
     */
    static public final void updateWipe(long now)
    {
        try
        {
            if (wipeIn || wipeOut)
            {
                if (now >= wipeEndTime)
                {
                    if (wipeFrame < wipeFrameCount-1)
                    {
                        wipeFrame++;
                        wipeEndTime=now+wipeDuration;
                    }
                    else
                    {
                        wipeIn = false;
                        wipeOut = false;
                    }                
                }
            }
        }
        catch (Exception er)
        {
        }
    } 
    
    /**
     * In strip mode the g argument is not used. The strip is shifted left by wipeFrame cells under
     * a 13×15 clip on screenGraphics, and the clip is then reset to the full screen.
     */
    static public final void drawWipe(Graphics g, int x, int y)
    {
        if (singleWipeImage)
        {
            screenGraphics.setClip(x,y,wipeFrameWidth,wipeFrameHeight);
            screenGraphics.drawImage(wipeImage,x - wipeFrame*wipeFrameWidth,y, Graphics.TOP | Graphics.LEFT);
            screenGraphics.setClip(0,0, 240, 320);
        }
        else
        {
            g.drawImage(wipeImages[wipeFrame],x,y, Graphics.TOP | Graphics.LEFT);   
        }
    }
    
    /**
     * 0 idle, 1 sliding in, 2 holding, 3 sliding out.
     */
    static public int bannerState;
    
    public Image bannerFade;
    public Image bannerBack;
    
    static public int bannerStepDelay;
    static public int bannerX;
    static public int bannerY;
    static public int bannerStartX;
    static public int bannerHomeX;
    static public int bannerShortDelay;
    static public int bannerSlideStep;
    static public int bannerWidth;
    static public int bannerHeight;
    static public int bannerFrame;
    static public int bannerHoldTime;
    static public long bannerNextTime;    
    
    /**
     * The portrait box is 40×48 with its left edge at 240-40-1 = 199. Slides move 20 pixels per
     * step with 1 ms between steps, and the hold lasts 2000 ms. A failed image load leaves the
     * images null.
     */
    public final void initBanner()
    {        
        bannerStepDelay = 1;
        bannerShortDelay = 1;
        bannerSlideStep = 20;
        bannerWidth = 40;
        bannerHeight = 48;
        bannerStartX = 240;
        bannerHomeX = 240 - bannerWidth - 1;
        bannerY = 1;
        bannerHoldTime = 2000;
        
        try
        {
            bannerFade = Image.createImage("/charbanner_fade.png");
            bannerBack = Image.createImage("/charbanner_back.png");
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Starts in the hold state with the portrait already in place, so the first slide-out begins
     * 2000 ms later.
     */
    public static final void startBanner(long now)
    {
        bannerX = bannerHomeX;
        bannerFrame = 0;        
        bannerNextTime = now + bannerHoldTime;
        bannerState = 2;
    }
    
    /**
     * One full cycle: hold 2000 ms; slide out 199 → 179 → 159; jump to x = 240 and pick the next
     * of 8 portrait frames; slide in 240 → 220 → 200 → 199; hold again. The 1 ms delays make each
     * step happen on roughly every call.
     */
    public static final void updateBanner(long now)
    {
        try
        {
            switch (bannerState)
            {
                case 0: // idle
                    if (now >= bannerNextTime)
                    {
                        bannerNextTime = now + bannerShortDelay;
                        bannerState = 1; // start sliding
                    }
                    break;    
                case 1: // sliding in
                    if (now >= bannerNextTime)
                    {                    
                        bannerX = stepTowards(bannerHomeX, bannerX, bannerSlideStep);
                        if (bannerX == bannerHomeX)
                        {
                            bannerNextTime = now + bannerHoldTime;
                            bannerState = 2;
                        }
                        else
                        {
                            bannerNextTime = now + bannerShortDelay;
                        }
                    }
                    break;      
                case 2: // hold
                    if (now >= bannerNextTime)
                    {
                        bannerNextTime = now + bannerShortDelay;
                        bannerState = 3;
                    }
                    break;
                case 3: // sliding out
                    if (now >= bannerNextTime)
                    {                    
                        bannerX = stepTowards(bannerHomeX - bannerWidth, bannerX, bannerSlideStep);
                        if (bannerX == bannerHomeX - bannerWidth)
                        {
                            // Portrait frames cycle through 0..7.
                            bannerFrame++;
                            if (bannerFrame >= 8)
                            {
                                bannerFrame = 0;
                            }
                            bannerState = 0;
                            bannerX = bannerStartX;
                            bannerNextTime = now + bannerStepDelay;
                        }
                        else
                        {
                            bannerNextTime = now + bannerShortDelay;
                        }
                    }
                    break;
            }
        }
        catch (Exception ex)
        {
            
        }
    }
    
    /**
     * The background is drawn in every state. The portrait strip (slot 11) is loaded on first use,
     * and each frame is 40 pixels wide in it.
     */
    public final void drawBanner(Graphics g)
    {
        g.drawImage(bannerBack, bannerHomeX-1,bannerY-1, Graphics.TOP | Graphics.LEFT);            
        ensureImage(11, "players");
        switch (bannerState)
        {
            case 0: // idle
                break;
            case 1: // sliding in
                // Clip from bannerX to pixel 239, the right edge of the box. At bannerX = 220 it
                // is 19 pixels wide, so only the part already inside the box shows.
                g.setClip(bannerX, bannerY, bannerWidth - (bannerX - bannerHomeX), bannerHeight);
                // The frame's column is frame*40 in the strip. The strip is drawn 5 pixels above
                // the box top.
                g.drawImage(images[11],   bannerX - bannerFrame*bannerWidth,             bannerY - 5, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bannerFade , bannerHomeX, bannerY, Graphics.TOP | Graphics.LEFT);            
                g.setClip(0,0, 240, 320);
                break;                  
            case 2: // hold
                g.setClip(bannerHomeX, bannerY,  bannerWidth, bannerHeight);
                g.drawImage(images[11],   bannerHomeX - bannerFrame*bannerWidth,             bannerY - 5, Graphics.TOP | Graphics.LEFT);
                g.setClip(0,0, 240, 320);
                break;                  
            case 3: // sliding out
                // Clip from the box's left edge to bannerX+40. At bannerX = 179 it is 20 pixels
                // wide, so the leaving part disappears past the box's left edge.
                g.setClip(bannerHomeX, bannerY,  bannerWidth - (bannerHomeX - bannerX), bannerHeight);
                g.drawImage(images[11],   bannerX - bannerFrame*bannerWidth,             bannerY - 5, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bannerFade , bannerHomeX, bannerY, Graphics.TOP | Graphics.LEFT);            
                g.setClip(0,0, 240, 320);
                break;
        }
    }
    
    /**
     * Moves value by step toward target without passing it. Example: stepTowards(199, 220, 20) =
     * 200, then stepTowards(199, 200, 20) clamps 180 to 199.
     */
    static public final int stepTowards(int target, int value, int step)
    {
        int result = value;
        if (value != target)
        {
            if (value < target)
            {
                result += step;
                if (result >= target)
                {
                    result = target;
                }
            }
            else
            {
                result -= step;
                if (result <= target)
                {
                    result = target;
                }
            }
        }
        return result;
    }
    
    static public int ledBoardX = -1;
    static public int ledPhase;
    public int ledX;
    public int ledY;
    public int ledDartCount;
    public int[] ledStartX;
    public int[] ledEndX;
    public int[] ledCurrentX;
    public int[] ledDartY;
    public int ledSlideStep;
    public int ledTickDelay;
    public long ledNextTick;
    public int ledCenterX;
    public int ledTextY;
    public int ledHoldDelay;
    public long ledNextHold;
    public int ledStageCount;
    public int ledStage;
    public int[] ledStageWidth;
    public int[] ledStageOffset;
    public boolean ledDone;
    static public int ledHeldFrame = -1;    
    static public boolean ledFlag = false;
    
    Cutscene ledPanel;    
    
    public Image ledBoardImage;
    public Image ledDartImage;
    public Image led180Image;    
    
    public static boolean ledReady;
    
    /**
     * The board sits at (0,264). The three darts start left of it at -70, 0 and -140 and end near
     * x = 160, moving 40 pixels every 10 ms. The caption image has three windows: widths 28, 28
     * and 56 at offsets 0, 28 and 56. A failed load sets all three images to null.
     */
    public final void initLed()
    {        
        try
        {
            ledBoardImage = Image.createImage("/LED_BOARD.png");
            ledDartImage = Image.createImage("/LED_DART.png");
            led180Image = Image.createImage("/LED_180.png");
        }
        catch (Exception ex)
        {
            ledBoardImage = null;
            ledDartImage = null;
            led180Image = null;
        }
        
        ledX = 0;
        
        ledY = 264;                
        
        ledDartCount = 3;
        ledStartX = new int[ledDartCount];
        ledEndX = new int[ledDartCount];
        ledCurrentX = new int[ledDartCount];
        ledDartY = new int[ledDartCount];        
        ledStartX[0] = -70;
        ledStartX[1] = 0;
        ledStartX[2] = -140;
        ledDartY[0] = 7;
        ledDartY[1] = 15;
        ledDartY[2] = 21;
        ledEndX[0] = 162;
        ledEndX[1] = 158;
        ledEndX[2] = 160;    
        
        ledSlideStep = 40;
        ledTickDelay = 10;       
        
        ledCenterX = 110;        
        
        ledTextY = 9;
        ledHoldDelay = 100;
        ledStageCount = 3;
        ledStageWidth = new int[ledStageCount];
        ledStageWidth[0] = 28;
        ledStageWidth[1] = 28;        
        ledStageWidth[2] = 56;
        ledStageOffset = new int[ledStageCount];
        ledStageOffset[0] = 0;
        ledStageOffset[1] = 28;        
        ledStageOffset[2] = 56;
    }
    
    /**
     * Each dart starts at its ledStartX value, relative to ledX.
     */
    public final void startLed(long now)
    {
        // Darts go back to their start positions. This needs initLed to have created the arrays
        // first.
        System.arraycopy(ledStartX, 0, ledCurrentX, 0, ledDartCount);        
        ledNextTick = now + ledTickDelay;  
        ledNextHold = now + ledHoldDelay;
        ledStage = 0;
        ledDone = false;
    }
    
    /**
     * First all darts step each tick. The dart from -140 needs 8 steps to reach 160. Once all
     * arrive, the caption advances one stage per hold: stage 0 and stage 1 for 100 ms each, then
     * stage 2 for 500 ms. After that ledStage stays clamped at 3.
     */
    public final void updateLed(long now)
    {        
        try
        {
            if (now >= ledNextTick)
            {
                if (!ledDone)
                {
                    int dartsDone = 0;
                    for (int i = 0; i < ledDartCount; i++)
                    {
                        // Each dart steps toward its ledEndX value. When every dart has
                        // arrived, the caption stages start.
                        ledCurrentX[i] = stepTowards(ledEndX[i], ledCurrentX[i], ledSlideStep);                        
                        if (ledCurrentX[i] == ledEndX[i])
                        {
                            dartsDone++;
                        }
                    }
                    // The hold timer starts only when the last dart arrives.
                    if (dartsDone == ledDartCount)
                    {
                        ledDone = true;
                        ledNextHold = now + ledHoldDelay;
                    }                    
                }
                ledNextTick = now + ledTickDelay;
            }
            if (now >= ledNextHold)
            {
                if (ledDone)
                {
                    ledStage++;
                    // The last real stage gets a longer 500 ms hold before the blinking phase.
                    if (ledStage == ledStageCount-1)
                    {
                        ledNextHold = now + 500;
                    }
                    else
                    {
                        ledNextHold = now + ledHoldDelay;
                    }
                    if (ledStage >= ledStageCount)
                    {
                        ledStage = ledStageCount;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            
        }
    }
    
    /**
     * images[20] is read directly, not through ensureImage, so slot 20 must already be loaded. The
     * 238×26 clip hides darts that are still outside the board.
     */
    public final void drawLed(Graphics g)
    {
        g.drawImage(ledBoardImage, ledX,ledY, Graphics.TOP | Graphics.LEFT);
        screenGraphics.drawImage(images[20], 0, 302, Graphics.TOP | Graphics.LEFT);
        g.setClip(ledX+1,ledY+1, 238, 26);
        for (int i = 0 ; i < ledDartCount; i++)
        {
            g.drawImage(ledDartImage, ledX+ledCurrentX[i], ledY+ledDartY[i], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0,0, 240, 320);            
        
        if (ledDone)            
        {
            int stageToDraw;
            // Stage 3 means the final caption stays up and blinks, drawn with stage 2's window.
            if (ledStage == ledStageCount)
            {
                stageToDraw = ledStage - 1;
            }
            else
            {
                stageToDraw = ledStage;
            }
            // The window is centred on x = 110. For stage 0 it is 110-14 = 96, and for stage 2 it
            // is 110-28 = 82.
            int textX = ledX + ledCenterX - ledStageWidth[stageToDraw]/2;
            g.setClip(textX, ledY + ledTextY,ledStageWidth[stageToDraw],20);
            // after the last stage the text blinks
            if (ledStage != ledStageCount || blinkOn)
            {
                // Shifting the image left by the stage offset shows only that stage's columns of
                // the caption image.
                g.drawImage(led180Image, textX-ledStageOffset[stageToDraw], ledY + ledTextY, Graphics.TOP | Graphics.LEFT); 
            }
            g.setClip(0,0, 240, 320);            
        }
    }   
    

}
