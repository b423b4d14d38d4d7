package com.welvedor.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;

/**
 * AWT provides static helper methods related to AWT. Includes methods to center components,
 * dialogs, frames, get the parent frame, etc...
 *
 */
public class AWT {

  //*********************************************************************
  // getParentFrame

  /**
   * Gets the application parent frame of the specified component.
   *
   * @param component	the component.
   * @return				the parent frame or <CODE>null</CODE> if a frame is not found.
   * @exception		IllegalArgumentException if the component is <CODE>null</CODE>.
   *
   */
public static Frame getParentFrame(Component component) {
    // Check the component
    if (component == null) {
      String message = "Cannot get the parent frame of a null component.";
      throw new IllegalArgumentException(message);
    } // end if

    // The walk starts at the parent, so a Frame passed in is not returned itself; only an
    // enclosing Frame is, else null at the top of the chain.
    Container parent = component.getParent();

    // Walk up the parent chain until we find a frame
    if (parent == null) return null;
    if (parent instanceof Frame) return (Frame)parent;
    return getParentFrame(parent);
  }


// Centers the specified Component;
/**
 * Centers the specified component to the center of the screen.
 *
 */
public static void center(Component component) {
    Dimension screenSize   = component.getToolkit().getScreenSize();
    Dimension componentSize  = component.getSize();
    // A component larger than the screen gets a negative origin, e.g. 1200 wide on a 1024 screen
    // gives x = -88.
    int        x	=  (screenSize.width  - componentSize.width)/2;
    int        y	=  (screenSize.height - componentSize.height)/2;
    
    component.setLocation(x, y);
  }


  //*********************************************************************
  // center

  // Centers the specified Component to the specified Frame.
  /**
   * Centers the specified component to the specified frame.
   *
   */
  public static void center(Component component, Frame parent) {
    Point parentPos    = parent.getLocation();
    Dimension parentSize = parent.getSize();
    Dimension componentSize  = component.getSize();
    // Example: a parent at (100,50) sized 400x300 and a 200x100 component give (200,150).
    int  x		=  parentPos.x + (parentSize.width  - componentSize.width)/2;
    int  y 		=  parentPos.y + (parentSize.height - componentSize.height)/2;
    
    // Center the window, or center it on the screen if it would go off-screen
    if ((x < 0) || (y < 0)) {
      center(component);
      return;
    } // end if
    
    component.setLocation(x, y);
  }


  //*********************************************************************
  // convertPointToScreen
  
  /**
   * Converts the point coordinates relative to its origin (component) into the coordinates
   * relative to the origin of the screen. The component must be visible.
   *
   */
public static void convertPointToScreen(Point point, Component component) {
    // getLocationOnScreen throws IllegalComponentStateException unless the component is showing.
    // The caller's point is changed in place.
    Point origin = component.getLocationOnScreen();
    point.translate(origin.x, origin.y);
  }
}
