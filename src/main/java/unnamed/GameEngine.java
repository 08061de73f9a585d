/*
 * A singleton that owns the canvas and drives the game with a fixed-rate loop on its own thread.
 * start disposes any earlier state, builds a fresh GameState2 through reset, shows the canvas,
 * initialises the state and then starts the thread. Each frame either waits on the splash for a
 * key or updates and resets the current scene while active, then repaints synchronously and sleeps
 * out the rest of frameInterval. Key input is shared through the static GameCanvas.keyState, which
 * hasKeyFlag and testFlag read and clearFlags zeroes. stopLoop ends the loop, after which the
 * state is disposed and the midlet exits.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import main.Main;

public final class GameEngine implements Runnable {              //游戏的主类，引擎

  /**
   * Created on the first getInstance call and returned on every later one.
   */
  private static GameEngine instance;        
  
  /**
   * Volatile, so a stopLoop call from another thread is seen by the loop thread; the current frame
   * still finishes before the loop exits.
   */
  private volatile boolean running;
  
  private boolean debugMode;                                   // 调试模式
    
  public  int             frameInterval;                       // 帧间等待                               

  private Main            midlet;                              // 主Midlet        
 
  public int              frameCount;                          // 已运行的帧数        
  
  public boolean      paused;                              // 游戏已暂停标志      
 
  public boolean      active;                              // 已激活标志          

  public boolean              exiting;                             // 程序退出标志        
  
  private GameCanvas screen;                               // 程序画布            

  private SoundPlayer     sound = SoundPlayer.getInstance();   // 声音播放器          
  
  public GameState2        state;                               // 游戏逻辑状态        
  
  public boolean          loading;
  
  private int                 fps;                                 // 即时帧率            
  
  public boolean showSplash;                             // 显示启动界面
  
  public static GameEngine getInstance() {
    if (instance == null) {
      instance = new GameEngine();
    }
    return instance;
  }
  
  private GameEngine() {
    // 50 ms per frame targets at most 20 frames per second.
    frameInterval = 50;
   
    screen = new GameCanvas(this);    

  }

  public final void start(Main midlet) {                
    // On a restart the previous state is disposed before reset replaces it.
    if (state != null) {
      state.dispose();
    }
    reset();
    this.midlet = midlet;
    Display.getDisplay(this.midlet).setCurrent(screen);
    // Must follow reset, which is what creates the state being initialised.
    state.init();
    // The loop runs on its own thread, so start returns to the caller at once.
    new Thread(this).start();
  }

  private void reset() {
    debugMode        = false;
    frameCount       = 0;
    state = new GameState2();
  }

  private void releaseState() {

    state.dispose();
  }

  public final void run() {
    running = true;
    while (running) {
      frameCount++;
      long startTime = System.currentTimeMillis();

      if (showSplash) {
        // hasKeyFlag is false while paused, so a splash entered through enterSplash cannot be left
        // here until exitSplash clears paused.
        if (hasKeyFlag()) {
          showSplash = false;
          if (GameState.getInstance().musicSupported 
            && GameState.getInstance().musicOn) {
            playSound(GameState.getInstance().musicPath, 
                         GameState.getInstance().musicLoops);
          }
          // Clearing the key bits keeps the key that closed the splash from reaching the first
          // scene.
          clearFlags();
        }
      } else {
        if (state != null && state.getCurrentScene() != null && active) {
          // Scenes advance only while active and not on the splash; update is always followed by
          // reset in the same frame.
          state.getCurrentScene().update();
          state.getCurrentScene().reset();
        }
      }

      screen.repaint();
      // serviceRepaints blocks until the pending repaint is handled, so drawing time counts in
      // awakeInterval below.
      screen.serviceRepaints();

      if (exiting) {
        try {
          // On exit the loop thread shows the last frame for 3 seconds before asking Main to exit.
          Thread.sleep(3000);
          Main.getInstance().exit();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      
      long awakeInterval = System.currentTimeMillis() - startTime;
      
      long sleepTime;
      // With frameInterval 50 and 12 ms of work it sleeps 38 ms; with 60 ms of work it does not
      // sleep.
      if ((sleepTime = frameInterval - awakeInterval) > 0) {
        try {
          Thread.sleep(sleepTime);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      if (debugMode) {
        // A frame within budget reports 1000/50 = 20; a slower 80 ms frame reports 1000/80 = 12.
        if (frameInterval > awakeInterval) {
          fps = 1000 / frameInterval;
        } else {
          fps = (int) (1000 / awakeInterval);
        }
      }
    }
    releaseState();
    midlet.exit();
  }

  private void drawDebugInfo(Graphics graphics) {
    // Sizes are shown in KiB using integer division, so fractions are dropped.
    final long M = 1024;
    long total = Runtime.getRuntime().totalMemory() / M;
    long free = Runtime.getRuntime().freeMemory() / M;
    long used = total - free;

    graphics.setColor(0xFF0000);
    graphics.setFont(GameFonts.defaultFont);

    graphics.drawString("总内存：" + total + "k", 0, 0, 
                           0);
    graphics
        .drawString("剩余内存：" + free + "k", 0, graphics.getFont().getHeight(), 
                       0);
    graphics.drawString("已用内存：" + used + "k", 0, 
                           graphics.getFont().getHeight() * 2, 
                           0);

    final String fpsStr = "FPS：" + fps;
    // Right-aligned with a 5 px margin from the fixed 240 px width.
    graphics.drawString(fpsStr, getScreenWidth() 
                          - graphics.getFont().stringWidth(fpsStr) - 5, 0,
                           0);
  }

  public static int getScreenWidth() {
    return 240;
  }

  public static int getScreenHeight() {
    return 320;
  }

  public final boolean hasKeyFlag() {
    // A pause hides all input, whatever bits keyState holds.
    if (paused) {
      return false;
    } else {
      if (GameCanvas.keyState != 0) {
        return true;
      } else {
        return false;
      }
    }
  }

  public final boolean testFlag(int keyFlag) {
    if (paused) {
      return false;
    } else {
      // keyFlag is a bit mask; true if any of its bits are set in keyState.
      if ((GameCanvas.keyState & keyFlag) != 0) {
        return true;
      } else {
        return false;
      }
    }
  }

  public static void clearFlags() {
    GameCanvas.keyState = 0;
  }

  public final void stopLoop() {
    running = false;
  }
  
  public final void paint(Graphics graphics) {
    if (showSplash) {
      //启动界面的绘制  
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(0xffff);
      graphics.drawString("wap.publisher.example", 
                             120, 
                             160, 
                             Graphics.TOP | Graphics.HCENTER);
      // Returning early keeps debug info off the splash screen.
      return;
    } else if (state != null && state.getCurrentScene() != null && active) {
      graphics.setFont(GameFonts.defaultFont);
      state.getCurrentScene().paint(graphics);
      
    }

    if (debugMode) {
      drawDebugInfo(graphics);
    }
  }

  public final void log(String message) {
    if (debugMode) {
      System.out.println(message);
    }
  }

  public static void clearScreen(Graphics graphics, int color) {
    graphics.setColor(color);
    graphics.setClip(0, 0, 240, 320);
    graphics.fillRect(0, 0, 240, 320);
  }

  public final void playSound(String soundName, int soundLoopCount) {
    // 0 becomes 1, any negative becomes -1 and positive counts pass through; -5 is sent as -1.
    if (soundLoopCount == 0) {
      soundLoopCount = 1;
    } else if (soundLoopCount < 0) {
      soundLoopCount = -1;
    }
    sound.play(soundName, soundLoopCount);
  }

  public final void stopSound() {
    sound.stop();
  }

  public final void enterSplash() {
    showSplash = true;
    clearFlags();
    // Pausing also makes hasKeyFlag and testFlag return false until exitSplash.
    paused = true;
    stopSound();
  }
  
  public final void exitSplash() {
    paused = false;
    // paused is always cleared, but the splash is hidden and music restarted only when both of
    // these are set; otherwise the splash stays until a key press in run.
    if (GameState.getInstance().soundEnabled 
           && GameState.getInstance().bossDefeated) {
      showSplash = false;
      if (GameState.getInstance().musicSupported 
            && GameState.getInstance().musicOn) {
        playSound(GameState.getInstance().musicPath, 
                     GameState.getInstance().musicLoops);
      }
    }
  }
}
