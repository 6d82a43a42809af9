/*
 * Runs a small 128×128 canvas game as a state machine keyed by the integer screen. A thread in run
 * ticks about every frameDelay milliseconds, consumes the key flags that keyPressed and
 * keyReleased set, advances the logic of the current screen and then repaints synchronously, while
 * paint and drawState branch on the same id to draw it. Screens lead from the splash (108, 112,
 * 115) through image loading (116, 117) to the main menu (1), level list (110), play (2), pause
 * (119), dialog (120), the end message (121), name entry (201) and the score table (202). Starting
 * a level loads images by a running file index, reads the tile grid and UTF dialog text, then
 * builds the collision grid and the object list that game objects share through hitObjectsAt,
 * isBlocked, clearTileAt and addScore. setScreen carries side effects that the direct assignments
 * to screen inside run bypass.
 */
package unnamed;

import Container.GameMIDlet;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 2D game screen with world map, characters and dialog
public final class GameScreen extends Canvas implements Runnable, GameListener
{
   // created before the other fields are set up
   {
      // Instance initializer blocks run in textual order with field initializers, after the Canvas
      // constructor, so every field below still holds its default value when this object is
      // created.
      new Initializer();
   }

   private GameMIDlet midlet = null;                         // main application
   public ScoreStore scoreStore;                        // score recorder
   public Thread thread = null;                                 // main thread
   /**
    * Set by stop; the run loop checks it together with thread, and start clears it before
    * launching a new thread.
    */
   private boolean stopped = false;                              
   /**
    * When true, keyPressed discards the next FIRE press and releases the lock, so exactly one
    * press is swallowed.
    */
   public boolean fireLocked = false;                            
   /**
    * Polled on every pass of the run loop, not only on ticks: level 0 continues with level 4,
    * level 4 with level 6, and any other level returns to the main menu; setScreen(1) also clears
    * it.
    */
   public boolean resetRequested = false;                        
   public int screen;                                    // current screen id
   /**
    * Index 0 to 7 of the level in play; it selects the /levels/N.lvl and /levels/N.utf resources
    * and which optional image groups loadLevelAssets fetches.
    */
   public int level = 0;                                
   /**
    * Set to 1 by startLevel for level 4 and above; it is handed to the Player and makes
    * hitObjectsAt emit particles on every hit.
    */
   public int hardMode = 0;                                
   /**
    * Used by every randomInt call; the constructor reseeds it from the clock again.
    */
   public static Random random = new Random(System.currentTimeMillis());      
   public int blink = 0;                                // lives blink counter
   /**
    * Point passed to hitObjectsAt, where drawWorld centres the impact image while effectTimer is
    * positive.
    */
   public int effectX = 0;                                  
   public int effectY = 0;   
   public int effectTimer = 0;                            // effect lifetime                          
   public final TextRenderer fontRenderer = new TextRenderer();
   /**
    * -1 means disarmed; otherwise run opens the level's last dialog (dialogCount) on the first
    * play tick after this time and disarms it again.
    */
   public long timerDeadline = 0;                          // time of a delayed dialog
   public boolean paused = false;
   /**
    * Indexed [column][row]: 120 columns by 20 rows of 20-pixel cells, so the world is 2400 by 400
    * pixels; each cell holds a character code or raw byte naming what is drawn or spawned there.
    */
   public byte[][] tiles;                                  // map tile ids                                 
   /**
    * Same indexing as tiles: 1 blocks movement in isBlocked, 3 marks an idle spike, and values
    * above 3 step the spike wobble in drawWorld until it falls back to 3.
    */
   public byte[][] collision;                             // collision types
   /**
    * Current speaker's text wrapped to 110 pixels, one entry per line; more than 5 lines makes the
    * dialog scrollable.
    */
   public byte[][] wrappedLines;                                                                         
   public int cameraX = 0;                                
   public int cameraY = 0;                                
   /**
    * Camera x before this tick's update; updateObjects uses the difference to move the background
    * strip.
    */
   public int lastCameraX = 0;                                
   public int pendingDialog = -1;                        // 1 opens dialog 10 on next update
   public Vector menuItems = new Vector();
   /**
    * Target milliseconds between logic ticks; run sleeps whatever remains of it after each pass.
    */
   public long frameDelay = 62;                              
   /**
    * Clock sampled at the start of each pass; the power-up timestamps and the dialog deadline
    * compare against it.
    */
   public long now = 0;   
   public long sleepTime = 0;  
   public long nextFrame = 0;
   /**
    * Key flags written by keyPressed and keyReleased and read by run; handlers that must act once
    * per press clear the flag themselves, while left and right stay set until release to give
    * continuous movement.
    */
   public boolean leftHeld = false; 
   public boolean upHeld = false;                      
   public boolean downHeld = false; 
   public boolean rightHeld = false; 
   public boolean fireHeld = false; 
   /**
    * One-shot flags set by the soft keys or star and pound; keyReleased never clears them, so
    * whatever screen run is on consumes them.
    */
   public boolean confirmPressed = false;
   public boolean backPressed = false;                                   
   /**
    * Index into menuItems of the highlighted entry; run wraps it at both ends.
    */
   public int menuCursor = 0;   
   public long frameCount = 0;                             
   /**
    * UI strings read in order from res/menuStr.utf; entry 0 doubles as the name alphabet, laid out
    * and indexed in rows of 8, and the other entries are referenced by fixed index throughout.
    */
   public String[] strings = new String[32];                 
   public Image background;                                 // menu background                              
   public Image[] buttonImages = new Image[2];  
   public Image helpButton, menuButton;                    // UI buttons                     
   public Image selectionMark;                              // list cursor icon
   public Image arrowIcon;                                  // list arrow icon
   public Image[] keyImages = new Image[4];
   public Image energyIcon, smallEnergyIcon, attackBoostIcon, pointsIcon;
   public Image doubleScoreIcon;                                  // double score tile
   public Image protectionIcon;                                      // protection tile
   public Image flickerTile;                               // animated tile
   public Image splashLogo, splashFade;                    // splash art
   public Image turretShotImage, soldierShotImage;
   public Image[] reverseImages = new Image[2];
   public Image groundTile, pillarLeft, pillarRight;            // level tiles
   public Image scrollBackground;                          // scrolling background strip
   public Image effectImage;                              // impact effect
   public Image[][] animFrames = new Image[4][2];        // animation frames
   public Image fallImage;
   public Image[] mushroomImages = new Image[2];
   public Image[] bushImages = new Image[2];             // bush parallax
   public Image[] bridgeImages = new Image[3];             // bridge pieces
   public Image[][] turretImages = new Image[3][2];
   public Image[][] soldierImages = new Image[3][2];
   public Image[][] beeImages = new Image[2][2];
   public Image[] cloudImages = new Image[4];               // cloud layers
   public Image rabbitPortrait, wolfPortrait, foxPortrait, bearPortrait;
   public Image wallTile, letterTile;                     // wall, glyph tiles
   public Image spikeImage;
   public Image heartIcon;                                 // lives icon
   public Image[] snailImages = new Image[4];
   /**
    * Number of the next image resource; both loaders append it to the path and advance it even on
    * failure, so every load or skip must follow the file numbering exactly.
    */
   public int imageIndex = 0;
   public int fadeAlpha = 0;                                // fade overlay
   public int fadeTimer = 0;                                // fade timer
   public int loadPercent = 0;                            // load progress
   /**
    * Flags 1 to 5 gate the mushroom, turret, soldier, bee and snail image groups in
    * loadLevelAssets; a group that is not flagged is skipped by its file count.
    */
   public byte[] unlockFlags = new byte[6];              // optional image groups of a level
   /**
    * Index in levelLines of the speaker header now shown; its text sits at the next index and the
    * next speaker two entries on.
    */
   public int dialogStart = 0;                              // line start
   public Image portrait = null;              // active portrait image
   public String currentLine = "";                            // current text
   /**
    * Number of the open dialog block, counted from 0 over the "// -" headers; matching dialogCount
    * means it is the level's last block.
    */
   public int currentDialog = -1;   
   /**
    * Counts paints of the current line up to 5; its low bit shifts the portrait by one pixel so it
    * bobs as a new line starts.
    */
   public int portraitTick = 0;   
   /**
    * Scroller position in lines and its step in hundredths of a pixel per line; drawDialog places
    * the marker at scrollTick * scrollRange / 100, and drawScrollList reuses both for the rules
    * and about lists.
    */
   public int scrollTick = 0;   
   public int scrollRange = 0;   
   /**
    * Alternating entries filled by loadDialogs: the text gathered since the previous comment line,
    * then the comment line itself; headers starting with "// -" separate dialog blocks.
    */
   public Vector levelLines = new Vector();    // raw level text lines
   /**
    * Index of the level's last "// - DIALOG" block; starting from -1 makes the first block count
    * as 0.
    */
   public int dialogCount = 0;
   /**
    * Objects update and paint in vector order; buildLevel moves the player to the end so it moves
    * after the others and is drawn on top.
    */
   public Vector gameObjects = new Vector();         // live entities
   public Player player = null; 
   /**
    * 54 values of 0 or 1 drawn in buildLevel for each level.
    */
   public byte[] randomFlags;                                 // ambient flags   
   /**
    * Two arrays of 652 values from 0 to 19, refilled by buildLevel for each level.
    */
   public byte[][] noiseTable = new byte[2][];     // noise offsets
   /**
    * Per decor slot, 54 of them: [0] cloud image index or 100 for none, [1] vertical offset, [2]
    * horizontal offset from -20 to 19; drawWorld indexes them by cloud column.
    */
   public byte[][] decorTable = new byte[3][];      // decor spawns
   /**
    * Spike frame per wobble step, indexed by the collision value minus 3; a spike pushed above 3
    * walks steps 1 to 8, so it animates for eight paints rising to frame 4 and back.
    */
   public int[] wobbleOffsets = {0, 0, 1, 2, 3 ,4 , 3 ,  2  ,  1};
   /**
    * Side outputs of the last isBlocked call: the raw tile value and the cell coordinates it
    * probed.
    */
   public int  tileValue = 0;   
   public int tileX;   
   public int tileY;   
   /**
    * Lives shown as hearts; startLevel sets 3.
    */
   public int heartCount = 0;   
   /**
    * Displayed score, which run raises by one per play tick until it reaches score; name entry
    * snaps it to score before saving.
    */
   public int shownScore = 0;   
   public int score = 0;   
   public int keysCollected = 0;   
   public boolean gameOver = false;   
   /**
    * Times until which addScore doubles points and hits deal a third more damage; each effect is
    * active while its value is greater than now.
    */
   public long doubleScoreUntil = 0;   
   public long attackBoostUntil = 0;   
   public long spawnTime = 0;   
   /**
    * First tile column and row drawn, one cell before the camera edge so partly visible tiles at
    * the left and top are still drawn.
    */
   public int firstColumn  = 0;   
   public int firstRow  = 0;   
   /**
    * Scroll of the 64-pixel background strip, moved opposite to the camera each tick and folded
    * back into -64..0 by drawWorld.
    */
   public int backgroundScroll  = 0;   
   public int decorOffsetX  = 0;   
   public int decorColumn  = 0;   
   public int parallaxX  = 0;   
   public int parallaxColumn  = 0;   
   public int cloudOffsetX  = 0;   
   public int cloudColumn  = 0;   
   public int bushOffsetX  = 0;   
   public int bushColumn  = 0;   
   public int bridgeFrame  = 0;   
   /**
    * Advances 50 per play tick and wraps at 400, so animClock / 100 runs 0 to 3 and changes every
    * two ticks.
    */
   public int animClock  = 0;   
   public int dialogScroll  = 0;   
   /**
    * Name being entered, at most 10 characters chosen from the alphabet grid.
    */
   public String typedName  = "";   
   /**
    * Highlighted row of the level list, 0 to 7 with wrap-around; only rows up to maxLevel can be
    * started.
    */
   public int selectedLevel  = 0;   
   /**
    * 0 draws the portrait at the left, 1 at the right.
    */
   public int portraitSide  = 0;   
   /**
    * Cursor in the alphabet grid: column 0 to 7 and a row below strings[0].length() / 8.
    */
   public int letterCol  = 0;   
   public int letterRow  = 0;   
   public int portraitWidth  = 0;   
   public int portraitHeight  = 0;   
   public Graphics paintGraphics;   
   /**
    * Slot 0 holds the rules text and slot 2 the about text, each built by loadStrings with one
    * line per resource entry.
    */
   public String[] helpTexts  = new String[20];   
   /**
    * Per menu item slide state: x offset for sliding in from the left, plus y offset and speed of
    * the drop after a selection.
    */
   public int[] menuX  = new int[5];   
   public int[] menuY = new int[5];   
   public int[] menuSpeed  = new int[5];   
   /**
    * 1 while the menu drops away after a selection; added to every item's speed each paint, and
    * cursor moves and new selections are ignored while it is set.
    */
   public int slideActive  = 0;   
   /**
    * Stepped by 50 on each drawState call and wrapped when it reaches 300.
    */
   public int animPhase = 0;   
   /**
    * First visible line of the rules or about list.
    */
   public int scrollOffset = 0;   
   public int visibleRows = 0;   
   /**
    * Set by drawScrollList on each paint and used by run to allow the next scroll step.
    */
   public boolean canScrollDown;   
   public boolean canScrollUp;   
   /**
    * Highest unlocked level; kept in scoreStore.bytes[2] and reloaded whenever the level list
    * opens.
    */
   public int maxLevel;   
   public byte[][] wrappedText;  
   /**
    * 0 lays out the rules list, 1 the about list at a different text position.
    */
   public int storyMode = 0; 
   /**
    * Fixed pool of 100 particles in parallel arrays; a slot is live while particleActive is set
    * and its life counts down by one per play tick.
    */
   public int[] particleX  = new int[100];   
   public int[] particleY = new int[100];   
   public int[] particleVx  = new int[100];   
   public int[] particleVy = new int[100];   
   public boolean[] particleActive  = new boolean[100];   
   public int[] particleColor  = new int[100];   
   public int[] particleLife  = new int[100];   
   public int[] particleSize  = new int[100];   
   /**
    * Next slot spawnParticles writes; it wraps from 99 to 0, so new bursts overwrite the oldest
    * slots.
    */
   public int particleIndex = 0;   
   /**
    * Random drift redrawn per slot in updateParticles: x from -2 to 2 and y from -1 to 3, so
    * particles tend to sink.
    */
   public int particleJitterY = 10;   
   public int particleJitterX = 5;   
   /**
    * Motion scale: a particle moves velocity * 15 / 100 pixels per tick, so a velocity of 40 moves
    * it 6 pixels.
    */
   public int particleDampingDen = 100;   
   public int particleDampingNum = 15;   

  
   /**
    * Loads the score store before anything else, then the font and the UI strings; the menu labels
    * are taken from fixed indices of strings, so loadStrings must finish before the items are
    * built.
    */
   public GameScreen(GameMIDlet gameMidlet)    // create screen and load data
   {
      midlet = gameMidlet;    
      random.setSeed(System.currentTimeMillis());     
      scoreStore = new ScoreStore();
      scoreStore.load();
      
      try
      {     
         fontRenderer.loadFont("font"); 
         loadStrings();
          
         // The third argument is the action id activateMenuItem switches on: 0 opens the level
         // list, 1 the rules, 7 the high scores and 4 the about text.
         menuItems.addElement
            (new MenuItem(this, strings[2], 0));   // level list
         menuItems.addElement
            (new MenuItem(this, strings[3], 1));   // rules
         menuItems.addElement
            (new MenuItem(this, strings[21], 7));  // high scores
         menuItems.addElement
            (new MenuItem(this, strings[6], 4));   // about
             
         // Screen 108 makes the first tick of run load the splash images.
         setScreen(108);
      }     
      catch (Exception exception)
      {
         System.out.println("" + exception);
         // Screen 109 has no case in run and drawState returns without drawing for it, so a failed
         // start leaves a blank screen.
         setScreen(109);
      }                 
      GameMIDlet.getInstance().setDisplayable(this);    
   }  
   
   /**
    * serviceRepaints blocks until paint has run, so loaders show each progress step mid-load and
    * run draws every frame before it sleeps.
    */
   private void repaintNow()  { 
      repaint();
      serviceRepaints();
   }  
   public final void start() 
   { 
      // A fresh thread on every call; an older loop stops once the thread field no longer refers
      // to it.
      thread = new Thread(this);
      stopped = false;
      thread.start();
   }
   /**
    * Clearing thread ends the run loop after its current pass; screen 100 has no case in run or
    * drawState.
    */
   private void stop() { stopped = true; thread = null; setScreen(100); } 
   private void loadSplash()
   {      
     // Splash images come from /res/i0.png and /res/i1.png.
     imageIndex = 0;
     splashLogo = loadImageI();
     splashFade = loadImageI();
     fadeAlpha = 0;       
     setScreen(112);    
   }  
   private void loadGameImages()
   {          
      try
      {
         // The index restarts at 0 and skipImages(2) steps over the two splash files, so the menu
         // images load from i2 onward; the splash references are dropped first so their memory can
         // be reclaimed.
         imageIndex = 0;
         splashLogo = null;
         splashFade = null;
         System.gc();
         setScreen(117); 
         skipImages(2);
         repaintNow();
         background = loadImageI();
         loadPercent = 35; 
         repaintNow();          
         // Loads this file only to advance the index; the image is not kept.
         loadImageI();
         loadPercent = 40; 
         repaintNow();   
         helpButton = loadImageI();
         loadPercent = 50;
         repaintNow();    
         menuButton = loadImageI();
         loadPercent = 90;
         repaintNow();             
         selectionMark = loadImageI();
         loadPercent = 95;
         repaintNow();             
         arrowIcon = loadImageI();
         loadPercent = 100;
         repaintNow(); 
      }
      catch (Exception e) {} 
      // Every path, including an exception, ends on the main menu.
      setScreen(1); 
   }
   private void skipImages(final int count) {imageIndex += count;} 
   /**
    * Loads "/res/iN.png" for the current index; on failure it prints the error and returns null,
    * and the index still advances so later files keep their numbers.
    */
   private Image loadImageI() 
   {
        Image img = null; 
        try
        {
            img = Image.createImage("/res/i" + imageIndex +".png");
        }
        catch (Exception ex)
        {
            System.out.println("load filed = " + ex);   
        }  
        imageIndex++;  
        return img;
   } 
   /**
    * Same as loadImageI but reads "/res/N.png", the numbering used by level graphics.
    */
   private Image loadImage() 
   {
        Image img = null; 
        try
        {
            img = Image.createImage("/res/" + imageIndex +".png");
        }
        catch (Exception ex)
        {
            System.out.println("load filed = " + ex);   
        }  
        imageIndex++;  
        return img;
   } 
   /**
    * Repaints at once so the loading screen shows the new percentage before the next blocking
    * load.
    */
   private void setProgress(final int p) {loadPercent = p; repaintNow();}
   private void loadLevelAssets()
   {     
      // Level image files restart at 0, and the table below picks the optional groups: level 0
      // loads only mushrooms, levels 1 and 2 add snails and the turret, levels 3 to 5 add
      // soldiers, and levels 6 and 7 add bees as well.
      imageIndex = 0;
      unlockFlags = new byte[6];

      // select assets for level 
      switch (level)
      {
         case 0:
            unlockFlags[1] = 1;
            break;
         case 1:
         case 2:
            unlockFlags[1] = 1;                     
            unlockFlags[5] = 1;
            unlockFlags[2] = 1;
            break;
            case 3:
            case 4:
            case 5:
                unlockFlags[1] = 1;
                unlockFlags[5] = 1;
                unlockFlags[2] = 1;
                unlockFlags[3] = 1;
                break;
            case 6:
                unlockFlags[1] = 1;
                unlockFlags[5] = 1;
                unlockFlags[3] = 1;
                unlockFlags[4] = 1;
                unlockFlags[2] = 1;
                break;
            case 7:
                unlockFlags[1] = 1;
                unlockFlags[5] = 1;
                unlockFlags[2] = 1;
                unlockFlags[3] = 1;
                unlockFlags[4] = 1;
                break;
      }
      gameObjects = new Vector();// clear level objects
      // Screen 117 shows loadPercent, which each setProgress updates.
      setScreen(117);
      setProgress(0);
      scrollBackground = loadImage();
      groundTile = loadImage();
      pillarLeft = loadImage();
      pillarRight = loadImage();
      setProgress(5);
      bushImages[0] = loadImage();
      cloudImages[0] = loadImage();   
      cloudImages[1] = loadImage();  
      setProgress(22);   
      bridgeImages[0] = loadImage();    
      bridgeImages[1] = loadImage();
      bridgeImages[2] = loadImage();   
      setProgress(30); 
      wallTile = loadImage();
      animFrames[0][0] = loadImage();
      animFrames[0][1] = loadImage();   
      animFrames[1][0] = loadImage();
      animFrames[1][1] = loadImage(); 
      animFrames[2][0] = loadImage();
      animFrames[2][1] = loadImage();   
      animFrames[3][0] = loadImage();
      animFrames[3][1] = loadImage(); 
      setProgress(35); 
      wolfPortrait = loadImage();
      bearPortrait = loadImage();
      rabbitPortrait = loadImage();
      foxPortrait = loadImage();
      setProgress(40); 
      heartIcon = loadImage();
      letterTile = loadImage();   
      setProgress(42); 
      fallImage = loadImage();
      spikeImage = loadImage();      
      setProgress(50);  
      // A skipped group still advances the index by its file count (2, 4, 1, 2 and 4 for
      // mushrooms, snails, turret, soldiers and bees), so the always-loaded images after it keep
      // their numbers.
      if(unlockFlags[1] == 1)
      {
         mushroomImages[0] = loadImage(); 
         mushroomImages[1] = loadImage(); 
      }
      else skipImages(2); 
      setProgress(60); 
      if(unlockFlags[5] == 1)
      {
         snailImages[0] = loadImage();
         snailImages[1] = loadImage();   
         snailImages[2] = loadImage();
         snailImages[3] = loadImage();   
         setProgress(65);
      }
      else skipImages(4);   
      effectImage = loadImage();     
      if(unlockFlags[2] == 1) turretImages[0][1] = loadImage();
      else skipImages(1); 
      setProgress(75); 
      if(unlockFlags[3] == 1)   
      {
         soldierImages[0][0] = loadImage();      
         soldierImages[0][1] = loadImage();
      }
      else skipImages(2);                  
      turretShotImage = loadImage();    
      soldierShotImage = loadImage();            
      reverseImages[0] = loadImage();
      reverseImages[1] = loadImage();
      setProgress(80); 
      if(unlockFlags[4] == 1)  
      {
         beeImages[0][0] = loadImage();
         beeImages[0][1] = loadImage();   
         beeImages[1][0] = loadImage();
         beeImages[1][1] = loadImage();   
      }
      else skipImages(4);   
      keyImages[0] = loadImage();   
      keyImages[1] = loadImage();     
      keyImages[2] = loadImage();    
      keyImages[3] = loadImage();          
      energyIcon = loadImage();   
      smallEnergyIcon = loadImage();    
      attackBoostIcon = loadImage();   
      pointsIcon = loadImage();
      doubleScoreIcon = loadImage();    
      protectionIcon = loadImage();
      flickerTile = loadImage();        
      buttonImages[0] = loadImage();
      buttonImages[1] = loadImage();  
      setProgress(85);             
      try
      {
         // The file holds 20 rows of 120 bytes, each followed by two extra bytes; rows are stored
         // one after another but the grid is [column][row], hence tiles[j][i]. On a read error the
         // unread cells keep 0, which draws nothing and blocks nothing.
         tiles = new byte[120][20];
         String str = "/levels/" + level + ".lvl";
         DataInputStream ini = new DataInputStream
         (getClass().getResourceAsStream(str));
         for (int i = 0; i < 20; i++)
         {
             // read tile rows
            
               for (int j = 0; j < 120; j++)
               {
                  byte c = ini.readByte();
                  tiles[j][i] = c;
               }
            
                // skip two bytes after each row
                ini.readByte();
                ini.readByte(); 
           
         }
         ini.close();
      }
      catch (Exception e)
      {
         System.out.println("LoadLevel: " + e);
      } 
      
      // Dialogs load first, then buildLevel, which needs the finished tile grid to mark collision
      // and spawn objects.
      loadDialogs();
      buildLevel();
      setProgress(90);   
      setProgress(100); 
   }
   /**
    * Switches to the dialog screen and finds block number lineNum by counting "// -" headers in
    * levelLines; dialogStart becomes that header's index plus 2, skipping the header and the text
    * gathered before the first speaker line, so it lands on the first speaker header.
    */
   public final void openDialog(final int lineNum)
   {
      // Pending input is cleared so a key still held from play does not page or close the dialog
      // on its first tick.
      upHeld = false; 
      downHeld = false; 
      confirmPressed = false; 
      backPressed = false; 
      
      currentDialog = lineNum; 
      setScreen(120);
      dialogScroll = 0;
      // This local counter shadows the field set above and only counts headers during the search.
      int currentDialog = 0;
      for (int i = 0; i < levelLines.size(); i++)
      {
         String curLine = (String) levelLines.elementAt(i);
         if(curLine.startsWith("// -"))
         {        
            if(lineNum == currentDialog)
            {
               dialogStart = i + 2;
               break; 
            } 
            currentDialog++; 
         }
      } 
      // Direction 0 shows the speaker at dialogStart without moving.
      advanceDialogLine(0);        
   } 
   /**
    * Hits every live enemy whose area contains (x, y). Type 0 and type 12 objects are skipped, as
    * are dead ones. With an active attack boost the damage grows by a third; for example 9
    * becomes 12.
    */
   public final void hitObjectsAt
      (final int x, final int y, final int damage)      
   {
      for (int i = 0; i < gameObjects.size(); i++)
      {
          // loop through objects
         GameObject obj = (GameObject) gameObjects.elementAt(i);
         // Every matching object in the list takes damage, not only the first one found.
         if((obj.type != 0) && 
         (obj.type != 12) && 
         (obj.health > 0) && 
         (obj.hit(x, y)))
         {
          // enemy was hit
            // show effect at the hit point 
            effectX = x; effectY = y; 
            // Any hit ends the player's attack and shows the impact image for one paint at the hit
            // point.
            effectTimer = 1; player.attacking = false; 
            // hard mode = particles
            if(hardMode == 1) 
               spawnParticles(x, y, 1, 1, 2, 10);
            obj.takeHit
               (attackBoostUntil > now ? 
                damage + damage / 3 : damage);
         }
      }
   }
   /**
    * Moves dialogStart by dir speakers (two list entries each) and shows that line; returns false
    * when the entry reached is a "// -" header, which ends the block, leaving dialogStart on that
    * header and the shown text unchanged.
    */
   private boolean advanceDialogLine(final int dir)   
   { 
      portraitTick = 0;                                // reset anim
      // move pointer            
      dialogStart += dir * 2;
      String curLine = (String) levelLines
         .elementAt(dialogStart);
      // end of dialog is reached
      if(curLine.startsWith("// -")) return false;
      currentLine = (String) levelLines
         .elementAt(dialogStart + 1); 
      // wrap text to width
      wrappedLines = fontRenderer.wrapText(currentLine, 110);     
      // Example: 9 wrapped lines leave 4 hidden, so scrollRange becomes 100 * 50 / 4 = 1250 and
      // four steps move the marker 50 pixels; 5 lines or fewer give 0, which hides the scroller.
      scrollRange = wrappedLines.length - 5;
      scrollTick = 0; 
      // scroller step per scrolled line
      scrollRange = scrollRange > 0 ? 100 * 50 / scrollRange : 0; 
      // read portrait dialog info
      currentLine = (String) levelLines.elementAt(dialogStart);
      if(currentLine.startsWith("// RABBIT"))
      {
         portraitSide = 0;
         portrait = rabbitPortrait; 
      } 
      if(currentLine.startsWith("// BEAR"))
      {
         portraitSide = 0;
         portrait = bearPortrait; 
      } 
      if(currentLine.startsWith("// FOX"))
      {
         portraitSide = 1;
         portrait = foxPortrait; 
      } 
      if(currentLine.startsWith("// WOLF"))
      {
         portraitSide = 1;
         portrait = wolfPortrait; 
      } 
      return true;
   }
   /**
    * Reads UTF strings until the stream throws at its end; plain lines are joined with newlines,
    * and each line starting with "//" stores the joined text and then itself in levelLines, so
    * text always precedes the comment line that follows it.
    */
   private void loadDialogs()
   {                  
      dialogCount = -1;//not count first dialog   
      levelLines.removeAllElements();  // clear dialog and comments      
      String str = "/levels/" + level + ".utf";
       
      DataInputStream ini = new DataInputStream(getClass().getResourceAsStream(str)); 
       
      try
      {
         String text = "";                                         
          
         String line;               
         for(;;) 
         {
            String history = text;          
            line = ini.readUTF(); 
            // Counted before the general "//" branch, so every block header raises dialogCount.
            if(line.startsWith("// - DIALOG"))
               dialogCount++;
            if (line.startsWith("//")) 
            { 
               levelLines.addElement(history);
               levelLines.addElement(line);  
               text = "";
               continue;
            }
            if (history.length() > 0) 
               history = history + '\n';
            text = history + line;    
         }                    
      }
      catch (Exception err) 
      {
         System.out.println("Dialogs " + err);
      }   
      try { ini.close(); } catch (Exception err) { }
   }   
   /**
    * Marks solid cells and spawns objects from tile codes; each object starts at the horizontal
    * centre and bottom edge of its cell, so column 3, row 5 gives (70, 120). '^' marks a spike
    * with collision 3, and '+' creates the player with one life.
    */
   private void buildLevel()
   {
      collision = new byte[120][20];
      for (int i = 0; i < 20; i++)
         for (int j = 0; j < 120; j++)
         {
            switch(tiles[j][i])
            {
                case -114: collision[j][i] = 1; break;
                case -82: collision[j][i] = 1; break;
                case '/': collision[j][i] = 1; break;
                case -113: collision[j][i] = 1; break;
                case '#': gameObjects.addElement
                    (new Mushroom(10 + j * 20, i * 20 + 20, this)); break;
                case '$': gameObjects.addElement
                    (new Turret(10 + j * 20, i * 20 + 20, this)); break;
                case '&': gameObjects.addElement
                    (new Soldier(10 + j * 20, i * 20 + 20, this)); break;
                case '+':player = new Player(10 + j * 20, i * 20 + 20, hardMode, this);
                 player.lives = 1;
                 gameObjects.addElement(player);
                 break; 
                case '-': collision[j][i] = 1; break;
                case '=': collision[j][i] = 1; break;
                case '@': gameObjects.addElement
                    (new Snail(10 + j * 20, i * 20 + 20, this)); break;
                case '^': collision[j][i] = 3; break;
                case '}': gameObjects.addElement
                    (new Bee(10 + j * 20, i * 20 + 20, this)); break;
            }
         }
      
      // player is drawn and updated last
      gameObjects.removeElement(player);
      // Together with the removal just before, this moves the player to the end of the list.
      gameObjects.addElement(player);      
      // Decor, noise and flag tables are regenerated for every level from the shared generator.
      randomFlags = new byte[6 * 9];  
      decorTable[0] = new byte[6 * 9];
      decorTable[1] = new byte[6 * 9];      
      noiseTable[0] = new byte[652];
      noiseTable[1] = new byte[652];
      for (int i = 0; i < noiseTable[0].length; i++)
      {
         noiseTable[0][i] = (byte) randomInt(20);
         noiseTable[1][i] = (byte) randomInt(20);
      }
      decorTable[2] =  new byte[6 * 9];
      byte type;
      // Each slot starts with no cloud (100): rolls 0 to 5 of 10 choose image 1, roll 6 chooses
      // image 0 and rolls 7 to 9 leave it empty; image 0 gets a vertical offset below 25 and the
      // others below 50.
      for(int i = 0; i < decorTable[0].length; i++)
      { 
         decorTable[0][i] = 100;
         decorTable[2][i] = (byte) (randomInt(40) - 20);
         type = (byte) randomInt(10);
         if(type < 6) decorTable[0][i] = 1;
         if(type == 6) decorTable[0][i] = 0;
         decorTable[1][i] = (byte) randomInt(decorTable[0][i] == 0 ? 25 : 50);
      }      
      for (int i = 0; i < randomFlags.length; i++)
         randomFlags[i] = (byte) randomInt(2);
   }
   /**
    * Converts pixels to a cell and empties its tile; the collision grid is left unchanged.
    */
   public final void clearTileAt(final int x, final int y)
      { tiles[x / 20][y / 20] = 0; } 
   /**
    * Returns 1 for a solid cell or any point outside the world, 0 otherwise; spike cells
    * (collision 3 and up) report 0. tileX and tileY are set before the range check, and an index
    * past the grid, such as x 2400, which passes the check but maps to column 120, is caught and
    * also reported as blocked.
    */
   public final int isBlocked(final int x, final int y)
   {
      try
      {
         tileX = x / 20;
         tileY = y / 20; 
         if(x < 0 || y < 0 || x > 24 * 100 || y > 20 * 20) return 1;                   
         tileValue = tiles[tileX][tileY];      
         return (collision[tileX][tileY] == 1) ? 1 : 0; 
      }
      catch (Exception e) { return 1; }     
   }
   /**
    * Score, keys, lives and the dialog deadline restart with each level, and hard mode covers
    * levels 4 to 7. Level 0 centres the camera and opens dialog 16 before play and also queues
    * dialog 10 for its first play tick; other levels go straight to play.
    */
   private void startLevel(final int levelNum)
   {
      gameOver = false;
      keysCollected = 0;
      timerDeadline = -1;
      shownScore = 0;
      score = 0;
      heartCount = 3;
      level = levelNum;
      hardMode = 1;
      if(level < 4) hardMode = 0;
      loadLevelAssets();
      if(level == 0)
      {
         updateCamera();
         openDialog(16);
      }
      else setScreen(2);
      // Reaching a new level raises maxLevel and writes it into the score store, which is saved
      // when the player quits from the main menu.
      if(levelNum > maxLevel)
      {
         maxLevel = levelNum;
         scoreStore.bytes[2] = (byte) maxLevel;
      }
      pendingDialog = -1;
      if(level == 0) pendingDialog = 1;
   }
   private MenuItem getMenuItem(final int index)
   {
      return (MenuItem) menuItems.elementAt(index);
   }
   public final void run()
   {
      // The loop belongs to this thread only while the thread field still points to it; start
      // replaces the field and stop clears it.
      Thread current = Thread.currentThread();
      while(current == thread && !stopped)
      {
         now = System.currentTimeMillis();
         if(now >= nextFrame)
         {
            // The next tick is scheduled from the current time, so a late tick shifts later ticks
            // instead of being made up.
            nextFrame = now + frameDelay;
            frameCount++;
            // delayed dialog
            if(screen == 2 && timerDeadline >= 0 && timerDeadline < now)
            {
               // Fires only during play; while a dialog or pause screen is up the deadline waits.
               openDialog(dialogCount);
               timerDeadline = -1;
            }
            switch(screen)
            {
               case 1:
                  if(backPressed)
                  {
                     backPressed = false;
                     scoreStore.save();
                     stop();
                     midlet.quit();
                  }
                  if(downHeld)
                  {
                     downHeld = false;
                     // While the menu is sliding away the cursor stays put, but the flag is still
                     // consumed.
                     if(slideActive == 0) menuCursor++;
                     if(menuCursor == menuItems.size()) menuCursor = 0;
                  }
                  if(upHeld)
                  {
                     upHeld = false;
                     if(slideActive == 0) menuCursor--;
                     if(menuCursor < 0) menuCursor = menuItems.size() - 1;
                  }
                  if(fireHeld)
                  {
                     if(slideActive == 0) startMenuSlide();
                     fireHeld = false;
                  }
               break;
               case 2:
                  // Heading is rebuilt from the held keys on every tick, and right wins when both
                  // are held; jump and attack clear their flags so each press acts once, and
                  // neither works while player.state is 4.
                  player.heading = 0;
                  if(leftHeld) player.heading = -1;
                  if(rightHeld) player.heading = 1;
                  if(player.state != 4)
                  {
                     if(upHeld)
                     {
                        player.jump(-9);
                        upHeld = false;
                     }
                     if(fireHeld)
                     {
                        player.startAttack();
                        fireHeld = false;
                     }
                  }
                  updateObjects();
                  updateParticles();
                  // count shown score up
                  if(score > shownScore) shownScore++;
                  // Pause is entered by assigning screen directly, so setScreen's side effects do
                  // not run; confirm is discarded during play.
                  if(backPressed && screen != 119)
                  {
                     screen = 119;
                     backPressed = false;
                  }
                  if(confirmPressed) confirmPressed = false;
                  if(pendingDialog == 1)
                  {
                     pendingDialog = -1;
                     openDialog(10);
                  }
               break;
               case 103:
               case 104:
                  // Up and down are not cleared here, so holding them scrolls one line per tick;
                  // canScrollUp and canScrollDown come from the previous paint of drawScrollList.
                  if(upHeld && canScrollUp) scrollOffset--;
                  if(downHeld && canScrollDown)
                  {
                     scrollOffset++;
                     if(scrollOffset + visibleRows > wrappedText.length + 1)
                        scrollOffset = wrappedText.length - visibleRows - 1;
                  }
                  if(backPressed)
                  {
                     setScreen(1);
                     backPressed = false;
                  }
               break;
               // loadSplash already ends on screen 112; calling setScreen again restarts fadeTimer
               // at 0.
               case 108:
                  loadSplash();
                  setScreen(112);
               break;
               case 110:
                  if(backPressed)
                  {
                     backPressed = false;
                     setScreen(1);
                     resetMenu();
                  }
                  if(confirmPressed || fireHeld)
                  {
                     confirmPressed = false;
                     fireHeld = false;
                     // Locked rows ignore confirm; the selection wraps between 0 and 7.
                     if(selectedLevel <= maxLevel) startLevel(selectedLevel);
                  }
                  if(downHeld)
                  {
                     downHeld = false;
                     selectedLevel++;
                  }
                  if(upHeld)
                  {
                     upHeld = false;
                     selectedLevel--;
                  }
                  if(selectedLevel == 8) selectedLevel = 0;
                  if(selectedLevel == -1) selectedLevel = 7;
               break;
               // Reached from the second splash screen; loading runs inside this tick and ends on
               // the main menu.
               case 116:
                  loadGameImages();
               break;
               case 118:
                  repaintNow();
               break;
               // Back resumes play without reloading; confirm moves to screen 203, where back
               // returns to the menu and confirm resumes play.
               case 119:
                  if(backPressed)
                  {
                     screen = 2;
                     backPressed = false;
                  }
                  if(confirmPressed)
                  {
                     confirmPressed = false;
                     setScreen(203);
                  }
               break;
               case 120:
               {
                  // Each step moves the text by one line height, clamped between 0 and minus the
                  // height of the lines beyond the first 5; scrollTick follows each actual move so
                  // the scroller marker stays in step.
                  int lastScroll = dialogScroll;
                  if(upHeld)
                  {
                     dialogScroll += fontRenderer.lineHeight;
                     if(dialogScroll >= 0) dialogScroll = 0;
                     upHeld = false;
                  }
                  if(downHeld)
                  {
                     if(wrappedLines.length > 5)
                     {
                        dialogScroll -= fontRenderer.lineHeight;
                        if(dialogScroll <= -((wrappedLines.length - 5) * fontRenderer.lineHeight))
                           dialogScroll = -(wrappedLines.length - 5) * fontRenderer.lineHeight;
                     }
                     downHeld = false;
                  }
                  if(lastScroll > dialogScroll) scrollTick++;
                  if(lastScroll < dialogScroll) scrollTick--;
                  if(backPressed)
                  {
                     backPressed = false;
                     // Closing the last dialog moves on to the next level. After level 7 the game
                     // ends on screen 121, and game over sends it there as well.
                     if(currentDialog == dialogCount && level < 7) startLevel(level + 1);
                     else if(currentDialog == dialogCount && level == 7) setScreen(121);
                     else
                     {
                        // Returning to play also arms the level 0 follow-up dialog through
                        // armDeadline.
                        setScreen(2);
                        armDeadline();
                     }
                     if(gameOver) setScreen(121);
                  }
                  if(confirmPressed)
                  {
                     // Confirm shows the next speaker; only when the block is exhausted does it
                     // leave the dialog, following the same rules as back.
                     if(!advanceDialogLine(1))
                     {
                        if(currentDialog == dialogCount && level < 7) startLevel(level + 1);
                        else if(currentDialog == dialogCount && level == 7) setScreen(121);
                        else
                        {
                           setScreen(2);
                           armDeadline();
                        }
                     }
                     dialogScroll = 0;
                     confirmPressed = false;
                     if(gameOver) setScreen(121);
                  }
               }
               break;
               case 121:
                  if(confirmPressed)
                  {
                     // enter a name only for a score in the table
                     setScreen(score >= scoreStore.scores[4] ? 201 : 202);
                     confirmPressed = false;
                  }
               break;
               case 201:
               {
                  // Moves are tried on a copy and applied only if the cell stays inside the
                  // 8-column grid, so the cursor stops at the edges instead of wrapping; a
                  // 32-character alphabet gives 4 rows.
                  int col = letterCol;
                  int row = letterRow;
                  if(upHeld)
                  {
                     row--;
                     upHeld = false;
                  }
                  if(downHeld)
                  {
                     row++;
                     downHeld = false;
                  }
                  if(leftHeld)
                  {
                     col--;
                     leftHeld = false;
                  }
                  if(rightHeld)
                  {
                     col++;
                     rightHeld = false;
                  }
                  if(col >= 0 && col < 8 && row >= 0 && row < strings[0].length() / 8)
                  {
                     letterCol = col;
                     letterRow = row;
                  }
                  if(fireHeld)
                  {
                     appendLetter();
                     fireHeld = false;
                  }
                  if(backPressed)
                  {
                     backPressed = false;
                     if(typedName.length() > 0)
                        typedName = typedName.substring(0, typedName.length() - 1);
                  }
                  if(confirmPressed)
                  {
                     confirmPressed = false;
                     // The full score is saved even if the count-up had not finished, and an empty
                     // name is stored as a single space.
                     if(score > shownScore) shownScore = score;
                     if(typedName.length() == 0) typedName = " ";
                     scoreStore.insertScore(shownScore, encodeText(typedName));
                     setScreen(202);
                  }
               }
               break;
               case 202:
                  if(backPressed)
                  {
                     backPressed = false;
                     resetMenu();
                     setScreen(1);
                  }
               break;
               case 203:
                  if(backPressed)
                  {
                     // Leaving through setScreen(1) releases the level images; confirm returns to
                     // play.
                     setScreen(1);
                     backPressed = false;
                     resetMenu();
                  }
                  if(confirmPressed) screen = 2;
               break;
            }
            // Each tick ends with a blocking repaint unless stop ran during it.
            if(!stopped) repaintNow();
         }
         // Checked on every pass of the loop, including passes where no tick was due.
         if(resetRequested)
         {
            resetRequested = false;
            if(level == 0) startLevel(4);
            else if(level == 4) startLevel(6);
            else setScreen(1);
         }
         // Sleeps until the next tick is due, but always at least 1 ms.
         now = System.currentTimeMillis();
         sleepTime = nextFrame - now;
         if(sleepTime < 1) sleepTime = 1;
         try
         {
            Thread.sleep(sleepTime);
         }
         catch (Exception e)
         {
            System.out.println("Run timing" + e);
         }
      }
   }
   /**
    * Only closing dialog 17 of level 0 arms the timer; 3000 ms later run opens the level's last
    * dialog.
    */
   private void armDeadline()
   {
      if(level == 0 && currentDialog == 17) 
         timerDeadline = now + 3000;
   }
   /**
    * While double score is active the amount is added twice; for example 50 points become 100.
    */
   public final void addScore(final int num)
   {
      score += num;
      if(doubleScoreUntil > now) score += num; // double
   }
   /**
    * Places the player 64 pixels from the top-left of the 128-pixel view, clamped to the world:
    * 2272 is 2400 minus 128 and 272 is 400 minus 128. A player at x 2350 gives 2286, clamped to
    * 2272.
    */
   public final void updateCamera()
   {
      cameraX = player.posX - 64;// align to player
      cameraY = player.posY - 64; 
      if(cameraX < 0) cameraX = 0; // left
      if(cameraX > 2272) 
         cameraX = 2272; 
      if(cameraY < 0) cameraY = 0; // top
      if(cameraY > 272) 
         cameraY = 272; 
   }
   private void updateObjects()
   {
      lastCameraX = cameraX;// for background scroll
      
           // Removing a finished object steps i back so the element that slides into its place is
           // not skipped.
           for (int i = 0; i < gameObjects.size(); i++)
           {
                GameObject  obj = (GameObject) gameObjects.elementAt(i);
                obj.update();
                 // remove finished objects
              if (obj.finished)
               {
                  gameObjects.removeElementAt(i);
                  i--;
               }
           }     
      animClock += 50;
      if(animClock == 100 * 4) animClock = 0;
      updateCamera(); // follow the player
      // The strip moves by the camera's change, in the opposite direction.
      backgroundScroll -= (cameraX - lastCameraX); 
   }
   private void drawScore
      (final Graphics gra, final int score, final int x, final int y)
   {
      fontRenderer.drawText
         ("" + score, x, y - 2, Graphics.RIGHT | Graphics.TOP);
   } 
   /**
    * Draws back layers, then tiles, objects, particles, the impact image and the HUD, and advances
    * animations as it draws: spike wobble, effectTimer and the heart blink change on each call.
    */
   private void drawWorld(final Graphics gra)
   {        
      gra.setClip(0, 0, 128, 128);
      fillBlack(gra);  
  
      
      // update horizontal offsets based on camera
      {
         // Each layer splits the camera into a column and a negated pixel offset; bushes scroll at
         // full speed and clouds at two thirds. With cameraX 100, bushes use column 2 and offset
         // -4, clouds column 1 and offset -18.
         decorColumn = cameraX / 48;
         decorOffsetX = cameraX - decorColumn * 48;
          
         decorOffsetX = -decorOffsetX;      
         
         cloudColumn = cameraX / 3 * 2 / 48;
         cloudOffsetX = cameraX / 3 * 2 - cloudColumn * 48;
         cloudOffsetX = -cloudOffsetX;
         
         while(backgroundScroll > 0) backgroundScroll -= 64;
         while(backgroundScroll < -64) backgroundScroll += 64;
         
         parallaxColumn = cameraX / 74;
         parallaxX = cameraX - parallaxColumn * 74;
            
         parallaxX = -parallaxX; 
   
         bushColumn = cameraX / 3 / 48;
         bushOffsetX = cameraX / 3 - bushColumn * 48;
          
         bushOffsetX = -bushOffsetX;        
      }  
      

      int index = 0;    
     
      // Back layers appear only once the camera is low enough: clouds below y 92, bushes below 214
      // and the strip below 252, each anchored to the world's bottom edge at 400.
      if(cameraY > 46 * 2 )
         for (int i = -1; i < 4; i++)
         {
            // Five cloud slots, starting one column left of the view, each shifted by its random
            // offsets.
            index = decorTable[0][cloudColumn + 1 + i];
            if(index != 100)
            {      
               gra.drawImage(cloudImages[index],
                    cloudOffsetX + i * 48 
                     + decorTable[2][cloudColumn + 1 + i],
                  400 - cameraY - 40 + decorTable[1][cloudColumn + 1 + i],
                  Graphics.BOTTOM | Graphics.LEFT);
            }
         }
      if(cameraY > 126 * 2 )
         for (int i = 0; i < 6; i++)
         {   
            gra.drawImage
               (scrollBackground, backgroundScroll + i * 64, 400 - cameraY - 20, 0);   
         }            
      if(cameraY > 107 * 2 )
         for (int i = 0; i < 4; i++)
         {                     
            gra.drawImage(bushImages[0],
              decorOffsetX + i * 48,
              400 - cameraY - 20, 
            Graphics.BOTTOM | Graphics.LEFT);               
         }           
      // Ten columns and ten rows starting one cell before the camera cover the 128-pixel view with
      // margin; cells are visited from bottom-right to top-left, so tiles up and to the left are
      // drawn over their neighbours. With cameraX 100 the columns run 4 to 13.
      firstColumn = (cameraX / 20) - 1;
       
         firstRow = (cameraY / 20) - 1;
          
         for (int i = (firstRow + 7 + 2); i >= firstRow; i--)
            for (int j = (firstColumn + 7 + 2); j >= firstColumn; j--)
               if ((j >= 0) && (j < tiles.length)
                   && (i >= 0) && (i < tiles[0].length))
               {     
               switch(tiles[j][i])
               {
                  case -114:
                  case '/':// wall
                      gra.setClip(0, 0, 128, 128);
                      gra.drawImage
                         (wallTile, 20 * j - cameraX, 20 * i - cameraY, 0);
                  break;
                  case -113:
                      gra.setClip(0, 0, 128, 128);
                      gra.drawImage
                         (wallTile, 20 * j - cameraX, 20 * i - cameraY - 3, 0);
                  break;
                  case -82:// half shifted wall
                      gra.setClip(0, 0, 128, 128);
                      gra.drawImage
                         (wallTile, 20 * j - cameraX - 10, 20 * i - cameraY, 0);
                      // The last cell of a shifted run draws a second piece so the row closes
                      // after the 10-pixel shift.
                      if(tiles[j + 1][i] != -82)
                         gra.drawImage
                            (wallTile, 20 * (j + 1) - cameraX - 10, 20 * i - cameraY, 0);
                  break;
                  case '-':// bridge
               gra.setClip(0, 0, 128, 128);
               // Bridge ends are picked from the neighbours; a lone bridge cell gets the right
               // end, since that check comes last.
               bridgeFrame = 1; // middle
               if(tiles[j - 1][i] != '-') bridgeFrame = 0; 
               if(tiles[j + 1][i] != '-') bridgeFrame = 2; 
               gra.drawImage(bridgeImages[bridgeFrame],
                  20 * j - cameraX, 20 * i - cameraY, 0); 
               
               break;
                  case '0':// protection   
                  gra.setClip(0, 0, 128, 128);
                  gra.drawImage                 
                     (protectionIcon, 20 * j - cameraX, 20 * i - cameraY - 7, 0); 
                     
                  break;
                  case '1':// key   
                  gra.setClip(0, 0, 128, 128);
                      gra.drawImage
                     (keyImages[0], 20 * j - cameraX, 20 * i - cameraY - 7, 0); 
                  break;
                  case '2':// key   
                  gra.setClip(0, 0, 128, 128);
                      gra.drawImage
                     (keyImages[1], 20 * j - cameraX, 20 * i - cameraY - 7, 0);  
                  break;
                  case '3':// key   
                  gra.setClip(0, 0, 128, 128);
                      gra.drawImage
                     (keyImages[2], 20 * j - cameraX, 20 * i - cameraY - 7, 0); 
                  break;
                  case '4':// key   
                  gra.setClip(0, 0, 128, 128);
                      gra.drawImage
                     (keyImages[3], 20 * j - cameraX, 20 * i - cameraY - 7, 0); 
                  break;
                              
                  case '5':// heart 
                      gra.drawImage
                     (heartIcon, 20 * j - cameraX,
                     20 * i - cameraY - 3, 0); 
                  break;
                   
                  case '6':// energy   
                  gra.setClip(0, 0, 128, 128);
                  gra.drawImage
                     (energyIcon, 20 * j - cameraX, 20 * i - cameraY - 7, 0);   
                  
                  break;
                  case '7':  
                  gra.setClip(0, 0, 128, 128);
                  gra.drawImage
                     (smallEnergyIcon, 20 * j - cameraX, 20 * i - cameraY - 7, 0);                  
                  break;
                  case '8': 
                  gra.setClip(0, 0, 128, 128);
                  gra.drawImage
                     (attackBoostIcon, 20 * j - cameraX, 20 * i - cameraY - 7, 0);   
                  
                  break;
                  case '9': 
                  gra.setClip(0, 0, 128, 128);
                  gra.drawImage
                     (pointsIcon, 20 * j - cameraX, 20 * i - cameraY - 7, 0);    
                  break; 
                  case '?': 
                  gra.setClip(0, 0, 128, 128);
                  gra.drawImage
                     (doubleScoreIcon, 20 * j - cameraX, 20 * i - cameraY - 7, 0);    
                  break;                     
                  case '^':// animated spike block  
                      // Clips to one 26-pixel frame and shifts the strip so frame
                      // wobbleOffsets[collision - 3] shows; a spike at 3 stays on frame 0, and one
                      // pushed above 3 advances every paint and returns to 3 after the last step.
                      gra.setClip(j * 20 - cameraX - 3, i * 20 - cameraY - 7, 20 + 6, 20 + 10);
                      gra.drawImage(spikeImage,
                                                      20 * j - cameraX - 26 * wobbleOffsets[collision[j][i] - 3] - 3,
                                                      20 * i - cameraY - 7, 0);
                      if(collision[j][i] - 3 > 0)
                      {
                         collision[j][i]++;      
                         if(collision[j][i] - 3 >= wobbleOffsets.length)                                                                                                       
                            collision[j][i] =  3;
                      }
                  break;
                  case '_':// ground
                      gra.setClip(0, 0, 128, 128);
                      // Ground beside a '=' cell draws the matching pillar edge instead of plain
                      // ground.
                      if(tiles[j - 1][i] == '=')
                         gra.drawImage(pillarLeft, 
                                                                20 * j - cameraX, 20 * i - cameraY, 0);     
                      else if(tiles[j + 1][i] == '=')
                         gra.drawImage(pillarRight, 
                                                                20 * j - cameraX, 20 * i - cameraY, 0);                                                                             
                      else gra.drawImage
                                             (groundTile, 20 * j - cameraX, 20 * i - cameraY, 0);    
                  break;
                  case '~':// animated tile 
                          gra.setClip
                     (20 * j - cameraX, 
                      20 * i - cameraY + 20 - 13 + 3, 
                      21, 
                      13);   
                     
                     // Two 21-pixel frames in one image, switched by bit 0 of animClock / 100,
                     // that is every two ticks.
                     gra.drawImage
                        (flickerTile, 20 * j - cameraX - 21 
                        * ((animClock / 100) & 0x01), 
                        20 * i - cameraY + 20 
                        - 13 + 3, 0); 
                                    
                  break;         
                  default:// no tile
                  break;
               }       
                 
               // Letter tiles are drawn on top of whatever the switch drew.
               if(tiles[j][i] >= 'A' && tiles[j][i] <= 'Z')// Letters
               {
                  gra.drawImage
                     (letterTile, 20 * j - cameraX, 20 * i - cameraY - 15, 0); 
               } 
               }           
          
      // draw chars and effects                       
      gra.setClip(0, 0, 128, 128);
      for (int i = 0; i < gameObjects.size(); i++)
      {
         GameObject obj = (GameObject) gameObjects.elementAt(i);
         // Type 12 objects are neither drawn here nor hit in hitObjectsAt.
         if(obj.type != 12)       
            obj.paint(gra);
      }
      drawParticles(gra);         
      // visible
      if(effectTimer > 0) 
      {
         // The impact image lasts as many paints as effectTimer holds; hitObjectsAt sets 1.
         effectTimer--;
         gra.drawImage
            (effectImage, effectX, effectY, 
             Graphics.HCENTER | Graphics.VCENTER);
      }                
      drawHud(gra);
      drawMenuIcon(gra); 
   }
   /**
    * Removes every '/' cell from both grids, so those walls stop drawing and stop blocking.
    */
   public final void clearMapMarkers()
   {
      for(int i = 0; i < 120; i++)
         for(int j = 0; j < 20; j++)
            if(tiles[i][j] == '/')
            {
               tiles[i][j] = 0;
               collision[i][j] = 0;                     
            }
   }
   private void drawHud(final Graphics gra)
   {  
      gra.setColor(255, 124, 28);
      gra.fillRect(48, 5, 32, 6); 
      gra.setColor(254, 201, 49);
      // The bar is 30 pixels wide at 100 health and scales with it; 50 health fills 15.
      gra.fillRect(49, 6, 30 * player.health / 100, 4); 
      drawScore(gra, shownScore, 112, 5);     
      byte size = 7;
      // An odd blink hides the last heart, so a positive blink makes it flash while the counter
      // runs down by one per paint.
      for (int i = 0; i < heartCount 
          - (blink &    0x01); i++)
         gra.drawImage(heartIcon, 2 + i * size, 0, 0);
      if(blink > 0) blink--;
      if(attackBoostUntil > now) 
      {
         gra.setClip(0, 0, 128, 128);
         gra.drawImage(attackBoostIcon, 106, 24, 0); 
      }
      // From level 2 on, the count of collected keys out of 4 is shown.
      if(level >= 2) 
      {
         // show collected keys
         fontRenderer.drawText
            (strings[8] + ":" + keysCollected + "/4",
            64, 16, Graphics.HCENTER | Graphics.TOP);
      }   
   } 
   private static void fillBlack(final Graphics gra)
   {
      gra.setColor(0x000000);
      gra.fillRect(0, 0, 128, 128);
   }
   // update name selector 
   private void appendLetter()
   {
      // Names stop at 10 characters; the letter comes from strings[0] at row * 8 + column.
      if(typedName.length() == 10) return;
      typedName += 
         strings[0].substring
         (letterRow * 8 + letterCol, 
          letterRow * 8 + letterCol + 1);                   
   }
   /**
    * Stores each character as its index in the alphabet strings[0]; decodeText maps the indices
    * back for the score table.
    */
   private byte[] encodeText(final String name)
   {
      byte[] text = new byte[name.length()];
      for (int i = 0; i < text.length; i++)
      {
         text[i] = (byte) strings[0].indexOf(name.substring(i, i + 1));
      }         
      return text;
   }
   private String decodeText(final byte[] name)
   {
      String text = "";
      for (int i = 0; i < name.length; i++)
         text += strings[0].substring(name[i], name[i] + 1);                        
      return text;
   }      
   /**
    * Five rows 14 pixels apart, names at x 15 and scores right-aligned at x 113, under the title
    * strings[21].
    */
   private void drawHighScores(final Graphics gra)
   {
      // show background
      gra.drawImage(background, 0, 0, 0);
      gra.setColor(0x000000);
      gra.fillRect(103, 103, 25, 25); 
      gra.setColor(83, 27, 34);
      gra.fillRect(0, 0, 128, 128);
      gra.setColor(255, 192, 102);
      gra.drawRect(2, 2, 123, 123);   
      for (int i = 0; i < 5; i++)
      {
         fontRenderer.drawText            // draw to left pos
            (decodeText(scoreStore.names[i]),
             15,
             26 + i * 14,
             0);       
         fontRenderer.drawText            // draw to right pos
            ("" + scoreStore.scores[i],
             113,
             26 + i * 14,
             Graphics.RIGHT | Graphics.TOP);         
      }    
      fontRenderer.drawText               // draw high scores
         (strings[21], 64, 6,
             Graphics.HCENTER | Graphics.TOP);      
      drawHelpButton(gra);  
   }
   /**
    * Locked levels show "---"; the frame tracks selectedLevel at 10 pixels per row, and the start
    * label strings[2] appears only for an unlocked level.
    */
   private void drawLevelMenu(final Graphics gra)
   {
      // show background
      gra.drawImage(background, 0, 0, 0);
      gra.setColor(0x000000);
      gra.fillRect(103, 103, 25, 25); 
      gra.setColor(83, 27, 34);
      gra.fillRect(0, 0, 128, 128);
      gra.setColor(255, 192, 102);
      gra.drawRect(2, 2, 123, 123);   
      for (int i = 0; i < 8; i++)
      {
         String levels = "---";
         if (i <= maxLevel)
            levels = strings[24 + i];
         fontRenderer.drawText(levels,
                64, 21 + i * 10,
                Graphics.HCENTER | Graphics.TOP);
      }
      // draw a frame around selected item
      gra.setColor(232, 138, 3);
      gra.drawRect(5, 19 + 10 * selectedLevel, 118, 12);      
      fontRenderer.drawText
        (strings[23], 64, 6,
                Graphics.HCENTER | Graphics.TOP);        
         // draw help button
      drawHelpButton(gra);   
      if(selectedLevel <= maxLevel)
         fontRenderer.drawText
            (strings[2],
             1,
             128 - fontRenderer.lineHeight - 3,
             Graphics.LEFT | Graphics.TOP);        
   }
   // select player name view 
   private void drawNameEntry(final Graphics gra)
   {       
      // show background
      gra.drawImage(background, 0, 0, 0);
      gra.setColor(0x000000);
      gra.fillRect(103, 103, 25, 25); 
      gra.setColor(83, 27, 34);
      gra.fillRect(0, 0, 128, 128);
      gra.setColor(255, 192, 102);
      gra.drawRect(2, 2, 123, 123);
      // draw alphabet         
      int dy = 0;
      // The alphabet is laid out 8 per row in 11-pixel cells; the frame drawn below uses the same
      // spacing around letterCol and letterRow.
      for (int i = 0; i < strings[0].length(); i++)
      {
         dy = i / 8;
         fontRenderer.drawText(strings[0].substring(i, i + 1),
           20 + (i - dy * 8) * 11,
           26 + dy * 11,
           0);
      }
      // draw info     
      fontRenderer.drawText
         (strings[20], 64, 6,
                  Graphics.HCENTER | Graphics.TOP);   
      fontRenderer.drawText(typedName, 64, 106, 
                           Graphics.HCENTER | Graphics.TOP);       
      fontRenderer.drawText  // select name
      (strings[1],
       1, 
       128 - fontRenderer.lineHeight - 3,
       Graphics.LEFT | Graphics.TOP);                                   
      fontRenderer.drawText
      ("<<",
       127, 
       128 - fontRenderer.lineHeight - 3,
       Graphics.RIGHT | Graphics.TOP);                       
      // draw current selected letter frame       
      gra.setColor(232, 138, 3);
      gra.drawRect
          (20 + letterCol * 11 - 3,
           26 + letterRow * 11 - 3,
           15,
           15);                
   }      
   /**
    * Text starts below the portrait, 5 lines tall and offset by dialogScroll; portrait width and
    * height are read first because the text position and the right-hand layout need them.
    */
   private void drawDialog(final Graphics gra)
   {
      portraitWidth = portrait.getWidth();
      portraitHeight = portrait.getHeight();
      gra.setColor(83, 27, 34);
      gra.fillRect(0, 0, 128, 128);
      gra.setColor(255, 192, 102);
      gra.drawRect(2, 2, 123, 123);  
      // draw dialog text   
      fontRenderer.drawWrapped
         (wrappedLines, 7, 20 + portraitHeight, 50, dialogScroll, 20, true);
      if(scrollRange > 0)
      {         
         // draw scroller
         gra.setColor(232, 138, 3);
         // The track spans the text area, and the '*' marker moves scrollTick * scrollRange / 100
         // pixels down it.
         gra.drawLine
            (123, 15 + portraitHeight, 
             123, 18 + portraitHeight + 5 * fontRenderer.lineHeight);
         fontRenderer.drawText
            ("*", 122, 
             15 + portraitHeight - 3 + scrollTick * scrollRange / 100,      
             Graphics.HCENTER | Graphics.VCENTER);     
      }  
      // portrait outline
      gra.setColor(0xe88a03);        
      // draw portraits
      if(portraitSide == 0)
      {
         gra.drawImage(portrait, 10, 10 + (portraitTick & 0x01), 0); 
         gra.drawRect(9, 9, portrait.getWidth() + 1, portrait.getHeight() + 1);
      }            
      else
      {
         gra.drawImage(portrait, 118, 10 + (portraitTick & 0x01), Graphics.TOP | Graphics.RIGHT); 
         gra.drawRect(119 - portraitWidth, 9, 
                      portrait.getWidth() + 1, 
                      portrait.getHeight() + 1);
      }
      // portraitTick stops at 5, so the bob ends after a few paints of each line.
      if(portraitTick < 5) portraitTick++;
      drawHelpButton(gra); 
      gra.setClip(0, 0, 128, 128);
   }
   public final void paint(final Graphics graphics)     
   { 
      paintGraphics = graphics;            
      // The text renderer draws through this Graphics, so it is bound before any drawing.
      TextRenderer.bind(paintGraphics);
   
      switch(screen)
      {         
         case 2:
            drawWorld(graphics);
         return;
         case 119:
         case 120:
            drawWorld(graphics);
            graphics.setClip(0, 0, 128, 128);
            // Screen 119 draws the pause question with strings[1] at the right and strings[7] at
            // the left; screen 120 draws the dialog instead.
            if(screen != 120)
            {
               // pause question
               drawDialogBox(graphics);
               fontRenderer.drawText
                  (strings[12], 64, 59, Graphics.HCENTER | Graphics.VCENTER);
               fontRenderer.drawText
                  (strings[1], 127,
                   128 - fontRenderer.lineHeight - 3,
                   Graphics.RIGHT | Graphics.TOP);
               fontRenderer.drawText
                  (strings[7], 1,
                   128 - fontRenderer.lineHeight - 3,
                   Graphics.LEFT | Graphics.TOP);
               return;
            }
            drawDialog(graphics);
            fontRenderer.drawText
               ("<<", 1,
                128 - fontRenderer.lineHeight - 3,
                Graphics.LEFT | Graphics.TOP);
         return;
         case 121:                     
            drawDialogBox(graphics);
            fontRenderer.drawText
               (strings[18], 64, 59, 
                Graphics.HCENTER | Graphics.VCENTER);   
            fontRenderer.drawText  
               (strings[1],                      // SELECT          
              1, 
              128 - fontRenderer.lineHeight - 3,
                Graphics.LEFT | Graphics.TOP);   
         return;  
         case 203:                        
            drawWorld(graphics);
            graphics.setClip(0, 0, 128, 128);
            drawDialogBox(graphics);
            fontRenderer.drawText
                (strings[22], 64, 59,
                 Graphics.HCENTER | Graphics.VCENTER);    
            fontRenderer.drawText
                (strings[10],
                 127,
                 128 - fontRenderer.lineHeight - 3,
                 Graphics.RIGHT | Graphics.TOP); 
            fontRenderer.drawText  
                (strings[11],
                 1, 
                 128 - fontRenderer.lineHeight - 3,
                 Graphics.LEFT | Graphics.TOP);    
         return;  
         default:
            // Every other screen is drawn by drawState.
            drawState(paintGraphics); 
      }   
   }
   /**
    * Draws the world and a 120-by-30 box across the middle of the screen for one-line messages.
    */
   private void drawDialogBox(final Graphics gra)
   {
      drawWorld(gra);
      gra.setClip(0, 0, 128, 128);
      gra.setColor(83, 27, 34);
      gra.fillRect(4, 49, 120, 30);
      gra.setColor(232, 138, 3);
      gra.drawRect(5, 50, 117, 27);    
   } 
   // load UI, rules and about texts
   private void loadStrings()
   {                    
      // Reads exactly 32 UI strings, 9 rules lines and 19 about lines in that order; a read
      // failure stops loading at that point and leaves the rest as they were.
      try
      {           
         DataInputStream ini = TextRenderer.
         wrapStream(getClass().getResourceAsStream("res/menuStr.utf")); 
         for (int i = 0; i < strings.length; i++) 
         {
            // load UI strings from resources
            strings[i] = ini.readUTF();
         }
         ini.close();
         // get game strings (rules & info)
         ini = TextRenderer.
         wrapStream(getClass().getResourceAsStream("res/rulesStr.utf")); 
         for (int i = 0; i < 9; i++) 
         {
            String curLine = ini.readUTF();
            helpTexts[0] = helpTexts[0] + curLine + '\n';
         }      
         ini.close();
         // drop the "null" the empty entry was joined with
         helpTexts[0] = helpTexts[0].substring(4);     
         // get info text
         ini = TextRenderer.
         wrapStream(getClass().getResourceAsStream("res/aboutStr.utf")); 
         for (int i = 0; i < 19; i++) 
         {
            String curLine = ini.readUTF();
            helpTexts[2] = helpTexts[2] + curLine + '\n';
         }    
         ini.close();
         // drop the "null" the empty entry was joined with
         helpTexts[2] = helpTexts[2].substring(4);         
      }
      catch(Exception e)
      {
         System.out.println("" + e);
      }                                
   } 
   /**
    * Staggered speeds make the items leave one after another: each paint adds 1 to every speed,
    * and an item moves only once its speed reaches -3, so item 3 moves from the first paint and
    * item 0 waits nine, each rising briefly while its speed is negative before dropping. When item
    * 0 passes 130 the chosen entry is activated.
    */
   private void startMenuSlide()
   {
      menuSpeed[0] = -12;
      menuSpeed[1] = -9;
      menuSpeed[2] = -6;
      menuSpeed[3] = -3;
      menuSpeed[4] = 0;
      slideActive = 1;
   }         
   /**
    * Drops the level graphics so their memory can be reclaimed on return to the menu; the menu
    * images loaded by loadGameImages stay.
    */
   private void releaseImages()
   {
      buttonImages = new Image[2];
      keyImages = new Image[4];
      energyIcon= null;
      smallEnergyIcon = null;
      attackBoostIcon= null;
      pointsIcon = null;
      doubleScoreIcon = null;
      protectionIcon = null;
      flickerTile = null;
      turretShotImage = null;
      soldierShotImage = null;
      reverseImages = new Image[2];
      groundTile = null;
      pillarLeft = null;
      pillarRight = null;
      scrollBackground = null;
      effectImage = null;
      animFrames = new Image[4][2];
      fallImage = null;
      mushroomImages = new Image[2];
      bushImages = new Image[2];
      bridgeImages = new Image[3];
      turretImages = new Image[3][2];
      soldierImages = new Image[3][2];
      beeImages = new Image[2][2];
      cloudImages = new Image[4]; 
      rabbitPortrait = null;
      wolfPortrait = null;
      foxPortrait = null;
      bearPortrait = null;
      wallTile = null;
      letterTile = null;
      spikeImage = null;
      heartIcon = null;
      snailImages = new Image[4];
      System.gc();
   }
   /**
    * Places each item off-screen to the left, 10 pixels further per item (-90 to -130), so
    * drawState slides them in at 10 pixels per paint and item 0 arrives first.
    */
   private void resetMenu()
   {     
     // remove slide animation from items
      slideActive = 0;
      menuX[0] = -10 - 80; 
      menuX[1] = -20 - 80; 
      menuX[2] = -30 - 80;
      menuX[3] = -40 - 80; 
      menuX[4] = -50 - 80; 
      menuY[0] = 0;
      menuY[1] = 0;
      menuY[2] = 0;
      menuY[3] = 0;
      menuY[4] = 0;
      menuSpeed[0] = 0;
      menuSpeed[1] = 0;
      menuSpeed[2] = 0;
      menuSpeed[3] = 0; 
      menuSpeed[4] = 0; 
   }
   private void drawState(final Graphics gra)
   {
      gra.setClip(0, 0, 128, 128);      
      // animPhase runs 0 to 250 in steps of 50.
      animPhase += 50;
      if (animPhase / 100 == 3)
         animPhase = 0;
      switch(screen)
      {
         case 1:/* MAIN MENU RUNNING */     
            {
               gra.setClip(0, 0, 128, 128);
               gra.drawImage(background, 0, 0, 0);
               int ydif = 0;
               // Items are drawn from last to first, 19 pixels apart from the bottom up, so item 0
               // sits at the top; odd items are 4 pixels wider.
               for (int i = menuItems.size() - 1; i >= 0; i--)
               {                  
                  MenuItem item = (MenuItem) menuItems.elementAt(i);
                  menuSpeed[i] += slideActive;
                  if(menuSpeed[i] >= -3)
                     menuY[i] += menuSpeed[i];   

                  gra.setColor(232, 138, 3);
                  gra.fillRect
                     (menuX[i], 108 - 19 * ydif + menuY[i],
                      80 + 4 * (i & 1), 14);
                  gra.setColor(255, 192, 102);
                  gra.drawLine
                     (menuX[i], 107 - 19 * ydif + menuY[i],
                      80 + menuX[i] + 4 * (i & 1), 
                      107 - 19 * ydif + menuY[i]);
                  gra.setColor(187, 110, 0);
                  gra.drawLine
                     (menuX[i], 122 - 19 * ydif + menuY[i],
                      80 + menuX[i] + 4 * (i & 1), 
                      122 - 19 * ydif + menuY[i]);               
                  gra.drawImage
                     (arrowIcon, menuX[i] + 70 + 4 * (i & 1),
                     107 - 19 * ydif + menuY[i], 0); 
                  // draw selection mark        
                  if(i == menuCursor) 
                     gra.drawImage
                        (selectionMark, menuX[i] + 70 + 4 * (i & 1),
                        107 - 19 * ydif + menuY[i], 0);
                  // slide items in menu
                  if(menuX[i] < 0) menuX[i] += 10;                                      
                  item.drawLabel
                     (gra, 35 + menuX[i],
                      110 - 19 * ydif + menuY[i], "");                       
                  ydif++;   
                  
                  // items slid out of the screen
                  if(menuY[0] > 130) 
                  {
                     // Fires once item 0 has dropped below 130 pixels.
                     activateMenuItem();
                  } 
               }
            }    
         return;
         case 103:
         case 104:
            drawScrollList(gra, wrappedText);
            drawHelpButton(gra);
         return;
         case 109:
         return;
         case 110:
            drawLevelMenu(gra);
         return;
         case 112:{
            gra.setColor(0);
            gra.fillRect(0, 0, 128, 128);
            gra.drawImage
               (splashLogo, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
            // fadeTimer climbs 8 per paint; fadeAlpha falls from 255 to 0 over the first 256 and
            // rises again from 556. The switch to 115 happens once it clamps back to 255: at 808
            // it is 252, clamped to 255, about 101 paints in.
            fadeTimer += 8;
            if (fadeTimer >= 0 && fadeTimer < 0x100)
               fadeAlpha = 0xFF - fadeTimer;
            if (fadeTimer >= 556 && fadeTimer < 850)
               fadeAlpha = fadeTimer - 556;
            if (fadeAlpha < 8)
               fadeAlpha = 0;
            if (fadeAlpha >= 245)
               fadeAlpha = 0xFF;
                     
            // show game logo and check states 
            if(fadeTimer >= 300 && fadeTimer < 850 && fadeAlpha >= 255) 
               setScreen(115);
         }
         return;               
         case 115:{
            gra.setColor(0);
            gra.fillRect(0, 0, 128, 128);
            gra.drawImage
               (splashFade, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
            // After a fast climb of 8 per paint to 272, the timer creeps by 1 until 345, then
            // screen 116 starts loading the game images.
            if (fadeTimer >= 265)
            {
               fadeTimer++;
               if(fadeTimer >= 345)
                  setScreen(116);
            }
            else 
               fadeTimer += 8;
            if (fadeTimer >= 0 && fadeTimer < 0x100)
               fadeAlpha = 0xFF - fadeTimer;
         }                
         return;
          
         case 117:           
            gra.setColor(0);
            gra.setClip(0, 0, 128, 128);
            gra.fillRect(0, 0, 128, 128);
            fontRenderer.drawText // load info
               (strings[17] + " " + loadPercent + "%",
                64, 64,
                Graphics.HCENTER | Graphics.TOP);          
         return;
         
         case 201: 
            drawNameEntry(gra);
         return;
         
         case 202: 
            drawHighScores(gra);
         return;
         
         default:
         return;
      }
   }
   private void drawHelpButton(final Graphics gra)
   {
      // The clip keeps only the 15-pixel square at the bottom-right, so just the part of
      // helpButton that falls inside it from x 108 is visible.
      gra.setClip(108, 111, 15, 15);
      // draw help button
      gra.drawImage(helpButton, 93, 111, 0); 
   }    
   private void drawMenuIcon(final Graphics gra)     // can exit
   {
      // The menu icon appears only during play.
      if(screen != 2)  return;
      gra.setClip(0, 0, 128, 128);
      gra.drawImage(menuButton, 108, 111, 0); 
   }   
   private void drawScrollList
         (final Graphics gra, final byte[][] strings)
   {
      // show background
      gra.drawImage(background, 0, 0, 0);
      gra.setColor(0x000000);
      gra.fillRect(103, 103, 25, 25); 
      gra.setColor(83, 27, 34);
      gra.fillRect(0, 0, 128, 128);
      gra.setColor(255, 192, 102);
      gra.drawRect(2, 2, 123, 123);
      // visibleRows is how many lines fit in 80 pixels; a line height of 10 gives 8.
      visibleRows = 80 / fontRenderer.lineHeight;
      if(storyMode == 0)
      {
         fontRenderer.drawWrapped(strings,          // draw rules
                                 7, 
                                 25, 
                                 80,
                                 -scrollOffset * fontRenderer.lineHeight,            
                                 68,                     
                                 true);     
      }
      else
         fontRenderer.drawWrapped(strings,             // draw about text
                                 62, 
                                 25, 
                                 80,
                                 -scrollOffset * fontRenderer.lineHeight,            
                                 1,                     
                                 true);     
      // check scroller 
      canScrollUp = false;
      if(scrollOffset > 0) canScrollUp = true;
      canScrollDown = false;
      if(scrollOffset + visibleRows < strings.length) 
         canScrollDown = true;
      if(strings.length > visibleRows)
      {
         // The marker travels 103 pixels along the track from y 10 to 113: for 20 lines with 8
         // visible, scrollRange is 858 and offset 12 puts it at 5 + 102 = 107.
         scrollRange = 10300 / (strings.length - visibleRows);
         scrollTick = scrollOffset;                  
         gra.setClip(0, 0, 128, 128);
         gra.setColor(232, 138, 3);
         gra.drawLine(121, 10, 121, 113);
         fontRenderer.drawText               // scrollbar
            ("*", 120, 5 + scrollTick * scrollRange / 100, 
             Graphics.HCENTER | Graphics.BASELINE);     
      }                   
   }                      
    
   /**
    * Any key on the first splash skips to the second and on the second starts loading; codes -6
    * and -7 and star and pound map to confirm and back, and keys 1 and 3 set a direction together
    * with up.
    */
   public final void keyPressed(int c)
   {       
      // any key skips the splash screens
      switch(screen)
      {
      case 112:
         setScreen(115);
         break;
      case 115:
         setScreen(116);
         break;
      }
          
      if(c == -6) // soft key
         confirmPressed = true; 
      if(c == -7) // soft key
         backPressed = true;      
      if(c == KEY_STAR) 
         confirmPressed = true; 
      if(c == KEY_POUND) 
         backPressed = true;
      if(c == KEY_NUM1) 
      {
         leftHeld = true;
         upHeld = true;
      }      
      if(c == KEY_NUM3) 
      {
         rightHeld = true;
         upHeld = true;
      }
      if(getGameAction(c) == Canvas.LEFT)
         leftHeld = true;
      if(getGameAction(c) == Canvas.RIGHT)
         rightHeld = true;
      if(getGameAction(c) == Canvas.UP)
         upHeld = true;         
      if(getGameAction(c) == Canvas.DOWN)
         downHeld = true;         
      if(getGameAction(c) == Canvas.FIRE) 
      {
         fireHeld = true;
         if(fireLocked)
         {  
            // swallow this fire press
            fireHeld = false;
            fireLocked = false;
         }
      }
   }
   /**
    * Releases clear only the direction and fire flags; confirm and back stay set until a screen
    * consumes them.
    */
   public final void keyReleased(int c)
   {       
      if(getGameAction(c) == Canvas.LEFT)
         leftHeld = false;
      if(getGameAction(c) == Canvas.RIGHT)
         rightHeld = false;
      if(getGameAction(c) == Canvas.UP) 
         upHeld = false;        
      if(getGameAction(c) == Canvas.DOWN) 
         downHeld = false;         
      if(getGameAction(c) == Canvas.FIRE) 
         fireHeld = false;                  
       
      if(c == KEY_NUM1) 
      {
         leftHeld = false;
         upHeld = false;
      }      
      if(c == KEY_NUM3) 
      {
         rightHeld = false;
         upHeld = false;
      }         
   }   
   /**
    * Action ids: 0 level list, 1 rules, 4 about, 5 save and quit, 6 play, 7 high scores, 8 screen
    * 114; the rules and about texts are wrapped at 114 pixels and shown from the top.
    */
   private void activateMenuItem()
   {
      MenuItem curItem = getMenuItem(menuCursor);        
      switch (curItem.actionId)
      {
         case 0:
            setScreen(110);
            return;
         case 1:
            setScreen(103);
            scrollOffset = 0;
            wrappedText = fontRenderer.wrapText(helpTexts[0], 114);
            storyMode = 0;
            return;
         case 4:
            setScreen(104);
            scrollOffset = 0;
            wrappedText = fontRenderer.wrapText(helpTexts[2], 114);
            storyMode = 1;
            return;
         case 5:              
            scoreStore.save(); 
            stop();
            midlet.quit();   
            break;                
         case 6:
            setScreen(2);
            return;
         case 7:
            setScreen(202);
            return;
         case 8:
            setScreen(114);
            return;
      }        
   }
   /**
    * Jitter is drawn for every slot, live or not, so the generator advances 200 times per tick;
    * live particles move, drift and lose one life.
    */
   private void updateParticles()
   {
      for(int i = 0; i < 100; i++)
      {
         particleJitterX = randomInt(5) - 2;
         particleJitterY = randomInt(5) - 1;
         if(particleActive[i])
         {
            particleX[i] += particleVx[i] 
               * particleDampingNum / particleDampingDen;
            particleY[i] += particleVy[i] 
               * particleDampingNum / particleDampingDen;
            particleVx[i] += particleJitterX;
            particleVy[i] += particleJitterY; 
            particleLife[i]--;
            if(particleLife[i] <= 0) particleActive[i] = false;
         }
      }   
   }
   private void drawParticles(final Graphics gra)
   {
      gra.setClip(0, 0, 128, 128);
      for(int i = 0; i < 100; i++)
      {
         if(particleActive[i])
         { 
            // Colour 1 fades from yellow toward red as life runs down (green channel 255 * life /
            // 8, so 127 at life 4); colour 2 fades from near white toward green the same way.
            switch(particleColor[i])     
            {
               case 0:
                  gra.setColor(30, 255, 0);
               break;
               case 1:
                  gra.setColor(255, 255 * particleLife[i] / 8, 0); 
               break;
               case 2:
                  gra.setColor
                     (255 * particleLife[i] / 8, 255, 
                      255 * particleLife[i] / 8); 
               break;
            }
            gra.fillRect
               (particleX[i], particleY[i], particleSize[i], particleSize[i]);     
         }   
      }
   }
   /**
    * Type 1 spreads magnitude particles within 20 pixels, x velocity -40 to 39 and y -20 to 19,
    * living 5 to 7 ticks; any other type stays within 10 pixels, velocities -15 to 14, life 3 to
    * 7. Sizes run from 1 to size pixels.
    */
   public final void spawnParticles
      (final int x,
       final int y,
       final int type,
       final int color,
       final int size,
       final int magnitude)
   {
      if(type == 1)// wide spread 
      {
         for (int i = 0; i < magnitude; i++)            
         {
            particleX[particleIndex] = 
                   x + randomInt(40) - 20;
            particleY[particleIndex] = 
                   y + randomInt(40) - 20;
            particleSize[particleIndex] = 
                   randomInt(size) + 1;
            particleVx[particleIndex] = 
                   randomInt(80) - 40;
            particleVy[particleIndex] = 
                   randomInt(40) - 20;

            particleLife[particleIndex] = randomInt(3) + 5;
            particleActive[particleIndex] = true;
            particleColor[particleIndex] = color;
            particleIndex++;
            if(particleIndex >= 100) 
               particleIndex = 0; 
         }
         return;
      }
      for (int i = 0; i < magnitude; i++)            
      {
         particleX[particleIndex] = x + randomInt(20) - 10;
         particleY[particleIndex] = y + randomInt(20) - 10;
         particleSize[particleIndex] = randomInt(size) + 1;
         particleVx[particleIndex] = randomInt(30) - 15;
         particleVy[particleIndex] = randomInt(30) - 15;
         particleLife[particleIndex] = randomInt(5) + 3;
         particleActive[particleIndex] = true;
         particleColor[particleIndex] = color;
         particleIndex++;
         if(particleIndex >= 100) 
            particleIndex = 0; 
      }
   }   
   /**
    * Returns 0 to a - 1: the remainder of nextInt lies between -(a - 1) and a - 1 and abs folds it
    * onto the positive side; a must be positive, since a zero divisor throws ArithmeticException.
    */
   public static int randomInt(final int a)
   {
      return Math.abs(random.nextInt() % a);
   }   
   /**
    * 110 reloads maxLevel and starts the cursor at the top; 1 releases level images, resets the
    * menu slide and drops a pending reset; 112 and 115 restart the fade timer. Assigning screen
    * directly skips all of this.
    */
   public final void setScreen(final int state)
   {
      screen = state;
      if(screen == 110)
      {       
         maxLevel = scoreStore.bytes[2];
         selectedLevel = 0;
      } 
      if(state == 1)
      {
         releaseImages();
         resetMenu();
         resetRequested  = false;
      }
      if(screen == 115 ||
         screen == 112)  
         fadeTimer = 0; 
   }    
   /**
    * Hiding the canvas during play returns to the main menu, which releases the level images, so
    * the level in progress is abandoned.
    */
   public final void hideNotify()
   {
      if(screen == 2) 
      {
         setScreen(1);
         menuCursor = 0;
      }
   }
}
