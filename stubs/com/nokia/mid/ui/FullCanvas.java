/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. It is a plain MIDP 2.0
 * Canvas that asks for full-screen mode when it is made, and nothing more. It is packed into the
 * MIDlet JAR, because MicroEmulator has no Nokia UI classes of its own.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here does not throw IllegalStateException.
 */
public abstract class FullCanvas extends Canvas
{

   protected FullCanvas()
   {
      setFullScreenMode(true);
   }
}
