package com.ixtatec.ms3;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;

public class MetalSlug3 extends MIDlet {
	 public static GameCanvas engine;
	 
     public static Display display;
    
     public static boolean ready = false;
     
     public MetalSlug3()
     {
       ready = false;
     }
     
     public void startApp()
     {
       
       // startApp also runs again on resume after pauseApp, so the display and engine are built
       // only once and then reused.
       if (this.engine == null)
       {
          this.display = javax.microedition. lcdui.Display.getDisplay(this);
          
          this.engine = new GameCanvas(MetalSlug3.this);
          this.engine.initialize();
        }
        byte[] arrayOfByte = GameScreen.data;
        this.engine.startGame();
     }
     
     public void pauseApp()
     {
       GameCanvas.pauseGame();
       GameCanvas.stopRequested = true;
     }
     
     public void destroyApp(boolean isForce)
     {
       GameScreen.releaseScreen();
       if (this.engine != null)
       {
         GameCanvas.releaseResources();
         // Cleared so a later startApp would build a fresh engine instead of reusing the released
         // one.
         this.engine = null;
       }
       this.notifyDestroyed();
     }
}
