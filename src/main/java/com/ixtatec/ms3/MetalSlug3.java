/*
 * MIDlet lifecycle entry point that keeps one shared GameCanvas in a static field: it is built on
 * first start and started on every start, paused on pause, and released along with the screen on
 * destroy.
 */
package com.ixtatec.ms3;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;

public class MetalSlug3 extends MIDlet {
	 public static GameCanvas engine;
	 
     public static Display display;
    
     public static boolean exitRequested = false;
     
     public MetalSlug3()
     {
       exitRequested = false;
     }
     
     public void startApp()
     {
       
       // Only the first start builds the canvas; later starts, such as after pauseApp, reuse it.
       if (engine == null)
       {
          display = Display.getDisplay(this);
          
          engine = new GameCanvas(this);
          engine.initialize();
        }
        engine.startGame();
     }
     
     public void pauseApp()
     {
       GameCanvas.pauseGame();
       GameCanvas.stopRequested = true;
     }
     
     public void destroyApp(boolean isForce)
     {
       GameScreen.releaseScreen();
       if (engine != null)
       {
         GameCanvas.releaseResources();
         engine = null;
       }
       notifyDestroyed();
     }
}
