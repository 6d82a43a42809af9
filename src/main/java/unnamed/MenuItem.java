/*
 * Holds one main-menu entry: its label and the actionId that GameScreen.activateMenuItem switches
 * on. It draws the label centred with the owner's text renderer unless visible is false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Menu item
public final class MenuItem 
{
   public boolean visible;
   public String label;
   public int actionId;
   private final GameScreen owner;
   
   public MenuItem(final GameScreen uiOwns, 
                   final String strLabel, 
                   final int id)
   {      
      owner = uiOwns;
      visible = true;
      label = strLabel;
      actionId = id;
   }
   
   public final void drawLabel(final Graphics g, 
                               final int x,
                               final int y,
                               final String info)
   {
      if(!visible) return;
      owner.fontRenderer.drawText
         (label + info, x, y, 
          Graphics.HCENTER | Graphics.TOP);
   }
}
