/*
 * Shows a modal panel: a translucent rounded background, an optional title, a close button in the
 * top right corner and a list of Buttons. Touches go through handleTouch, which tests the close
 * button first, then each item in list order; the first Button whose hit area holds the point
 * calls its Listener and plays the press or refused sound. When scrollable, addItem grows
 * maxScroll, scroll keeps scrollOffset between 0 and maxScroll, and drawContent shifts items up by
 * that offset and draws only those fully inside the list area. Touch points on items are shifted
 * back by the same offset.
 */
package com.CyreLin.render;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.sound.SoundManager;
import com.CyreLin.util.Rect2;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

public class Popup
{
  public interface Listener
  {
    public void onPress(Button pButton);
    public void onUnusablePress(Button pButton);
  }

  /**
   * Each Button needs layout, run by setListener, before its hit area matches its label and size;
   * changing label, size or position later needs another layout call.
   */
  public class Button
  {
    public Color tint;
    public String label;
    public float labelSize;  // Size of the label text
    public TextFont.Alignment alignment;
    public FrameAnimation icon;
    public FrameAnimation backgroundNode;
    public Vector2D position;
    public float size;
    public float labelWidth;
    public boolean usable;
    public boolean visible;
    Rect2 hitBox;  // Used instead of size if it is not null
    private Listener listener;
    boolean labelAtOwnSize;

    protected Button(String pLabel, FrameAnimation pIcon, Vector2D pPosition, float pSize)
    {
      label = pLabel;
      labelSize = 0.0f;
      alignment = TextFont.Alignment.Center;
      icon = pIcon;
      backgroundNode = null;
      position = pPosition;
      size = pSize;
      labelWidth = 0.0f;
      usable = true;
      hitBox = null;
      listener = null;
      labelAtOwnSize = false;
      visible = true;
    }

    /**
     * Sets hitBox and labelWidth. With no label the hit box is a square of side size centred on
     * position. With a label it is labelWidth wide and twice the label size tall: a width ratio of
     * 3 and a label size of 20 give a 60 by 40 box and labelWidth 60.
     */
    public void layout()
    {
      if(label == null || label.length() == 0)
      {
        hitBox = new Rect2(position.x - size / 2.0f, position.y - size / 2.0f, position.x + size / 2.0f, position.y + size / 2.0f);
        // The background is fitted to the square box unless it is the repository's shared
        // roundedRectangle node.
        if(backgroundNode != null && backgroundNode.currentNode() != bitmapRepository.roundedRectangle && backgroundNode.currentNode() instanceof NineTileSprite)
          ((NineTileSprite)backgroundNode.currentNode()).layout(hitBox.width(), hitBox.height(), hitBox.width() * 0.2f);
        labelWidth = size;
        return;
      }

      float labelSizeToUse = size;
      if(labelSize > 0.0f)
        labelSizeToUse = labelSize;

      TextFont fontToUse;
      // The large font is picked when the label size reaches the midpoint of the two font sizes;
      // with fonts of 20 and 40 the midpoint is 30, so a label size of 32 uses the large font.
      if(labelSizeToUse >= (bitmapRepository.smallFont.getFontSize() + bitmapRepository.largeFont.getFontSize()) / 2.0f)
        fontToUse = bitmapRepository.largeFont;
      else
        fontToUse = bitmapRepository.smallFont;

      float labelWidthRatio = bitmapRepository.measureWidth(fontToUse, label);
      // The ratio never drops below 1, so short labels still get a hit box at least as wide as the
      // label size.
      if(labelWidthRatio < 1.0f)
        labelWidthRatio = 1.0f;

      if(backgroundNode != null && backgroundNode.currentNode() instanceof NineTileSprite)
      {
        ((NineTileSprite)backgroundNode.currentNode()).layout((1.0f + labelWidthRatio) * fontToUse.getFontSize(), fontToUse.getFontSize() * 1.2f, fontToUse.getFontSize() * 0.2f);
      }

      // Hit box is specific for text menu items
      hitBox = new Rect2(position.x - labelWidthRatio * labelSizeToUse / 2.0f, position.y - labelSizeToUse, position.x + labelWidthRatio * labelSizeToUse / 2.0f, position.y + labelSizeToUse);

      labelWidth = labelWidthRatio * labelSizeToUse;
    }

    public void setIconNamed(String pIconName, Listener pListener)
    {
      // labelAtOwnSize makes draw() render the label at its own size rather than in the small font.
      // backgroundNode must be set before setListener, because layout reads it.
      labelAtOwnSize = true;
      alignment = TextFont.Alignment.Center;
      backgroundNode = new FrameAnimation(new NineTileSprite(bitmapRepository, pIconName, 0.0f, 0.0f, 0.2f));
      tint = Color.WHITE;
      backgroundNode.setColor(Color.DARKER_GRAY);
      setListener(pListener);
    }

    /**
     * Same as setIconNamed, but uses the shared roundedRectangle node as background and sets it
     * before setListener runs layout.
     */
    public void setDefaultIcon(Listener pListener)
    {
      labelAtOwnSize = true;
      alignment = TextFont.Alignment.Center;
      backgroundNode = new FrameAnimation(bitmapRepository.roundedRectangle);
      tint = Color.WHITE;
      backgroundNode.setColor(Color.DARKER_GRAY);
      setListener(pListener);
    }

    public void setListener(Listener pListener)
    {
      listener = pListener;
      layout();
    }

    public void draw(Renderer pRenderer)
    {
      if(!visible)
        return;

      if(backgroundNode != null)
      {
        pRenderer.pushMatrix();
        pRenderer.translate(position);
        // The detail size passed on is the larger of labelWidth and size, cut to an int.
        backgroundNode.render(pRenderer, (int)Math.max(labelWidth, size));
        pRenderer.popMatrix();
      }

      if(icon != null)
      {
        pRenderer.pushMatrix();

        // With a background the icon is shrunk to 0.8 of size so it sits inside it; a labelled
        // button without one stretches the icon to labelWidth by size; otherwise it is size
        // square.
        pRenderer.translate(position);
        if(backgroundNode != null)
          pRenderer.scale(size * 0.8f);
        else if(labelWidth != 0.0f)
          pRenderer.scale(labelWidth, size);
        else
          pRenderer.scale(size);

        switch(alignment)
        {
          case Left:
            // After the scale, half a unit moves the icon by half its drawn width.
            pRenderer.translate(0.5f, 0.0f);
            break;
          case Right:
            pRenderer.translate(-0.5f, 0.0f);
            break;
          default:
        }
        // A usable button draws normally and fires onPress with the press sound. Otherwise it
        // is dimmed and fires onUnusablePress with the refused sound.
        if(usable)
          pRenderer.setColor(Color.WHITE);
        else
        {
          // The blend mode goes back to SOLID after the icon so later drawing is not left
          // translucent.
          pRenderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
          pRenderer.setColor(Color.DARK_GRAY.withAlpha(0.5f));
        }

        icon.render(pRenderer, (int)Math.max(labelWidth, size));
        if(!usable)
          pRenderer.setBlendMode(Renderer.BlendMode.SOLID);
        pRenderer.popMatrix();
      }

      // Apply attributes
      if(label != null)
      {
        pRenderer.pushMatrix();

        if(usable)
        {
          if(tint != null)
            pRenderer.setColor(tint);
          else
            pRenderer.setColor(Color.WHITE);
        }
        else
          pRenderer.setColor(Color.GRAY);

        float labelSizeToUse = size;
        if(labelSize > 0.0f)
          labelSizeToUse = labelSize;

        // The label uses its own size when labelAtOwnSize is set or there is no icon; beside an
        // icon it is drawn in the small font.
        if(labelAtOwnSize || icon == null)
        {
          pRenderer.translate(position);
          pRenderer.scale(labelSizeToUse);
          bitmapRepository.drawText(pRenderer, labelSizeToUse, label, alignment);
        }
        else if(label != null)
        {
          pRenderer.translate(position);
          pRenderer.scale(bitmapRepository.smallFont.getFontSize());
          bitmapRepository.drawText(pRenderer, bitmapRepository.smallFont, label, alignment);
        }
        pRenderer.popMatrix();
      }
    }

    public void updateIcon(float pSeconds)
    {
      if(icon != null)
        icon.update(pSeconds);
    }

    /**
     * Needs a listener and a visible button. A non-null hitBox is tested as a rectangle; without
     * one the test is a circle of radius size around position. It returns true for unusable
     * buttons too, so their touch is still consumed. Sounds play only when a SoundManager was
     * given and the sound id is not 0.
     */
    private boolean tryPress(Vector2D pPosition)
    {
      if(listener != null && visible)
      {
        if(hitBox != null && hitBox.contains(pPosition) || hitBox == null && position.distance(pPosition) < size)
        {
          if(usable)
          {
            listener.onPress(this);
            if(sounds != null && pressSoundId != 0)
              sounds.createHandle(pressSoundId);
          }
          else
          {
            listener.onUnusablePress(this);
            if(sounds != null && refusedSoundId != 0)
              sounds.createHandle(refusedSoundId);
          }
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Only marks the popup as closed; whoever owns the popup sees it through isClosed.
   */
  private class CloseOnTap implements Listener
  {
    @Override
    public void onPress(Button pButton)
    {
      close();
    }

    @Override
    public void onUnusablePress(Button pButton)
    {
    }
  }

  protected BitmapRepository bitmapRepository;
  protected String title;
  public boolean enabled;
  protected float height;
  protected float width;
  protected final SynchronizedLinkedList<Button> items;
  private NineTileSprite background;
  private boolean closed;
  protected Button closeButton;
  private TextureSet scrollUpIcon;
  private TextureSet scrollDownIcon;
  protected boolean scrollable;
  /**
   * Kept between 0 and maxScroll by scroll.
   */
  private float scrollOffset;
  /**
   * Grows only in addItem and goes back to 0 only in reset.
   */
  private float maxScroll;
  
  private SoundManager sounds;
  private int pressSoundId;
  private int refusedSoundId;

  public Popup(float pWidth, float pHeight, BitmapRepository pRenderHost, SoundManager pSounds, int pPressSound, int pRefusedSound)
  {
    height = pHeight;
    width = pWidth;
    bitmapRepository = pRenderHost;

    enabled = true;
    
    sounds = pSounds;
    pressSoundId = pPressSound;
    refusedSoundId = pRefusedSound;

    items = new SynchronizedLinkedList<>();

    // The corner size of the background is a tenth of the popup height.
    background = new NineTileSprite(bitmapRepository, "rounded_rectangle", pWidth, pHeight, pHeight * 0.1f);
    background.tintColor = new Color(0.3f, 0.3f, 0.3f, 0.5f);

    closed = false;
    float buttonSize = bitmapRepository.resources.getDimensionPixelSize(R.dimen.button_size);
    // The close button is not in items and has no label, so it gets a square hit box inset one
    // button size from the top right corner.
    closeButton = new Button(null, new FrameAnimation(bitmapRepository.getTexture("icon_cancel")), new Vector2D(width / 2.0f - buttonSize, height / 2.0f - buttonSize), buttonSize);
    closeButton.setListener(new CloseOnTap());

    scrollUpIcon = bitmapRepository.getTexture("icon_up");
    scrollDownIcon = bitmapRepository.getTexture("icon_down");
    scrollable = false;
    scrollOffset = 0.0f;
    maxScroll = 0.0f;
  }

  public void reset()
  {
    items.clear();
    maxScroll = 0.0f;
  }

  public void close()
  {
    closed = true;
  }

  public boolean hasCloseButton()
  {
    return closeButton != null;
  }

  public boolean isClosed()
  {
    return closed;
  }

  public Button addButton(String pLabel, FrameAnimation pIcon, Vector2D pPosition, float pSize)
  {
    Button result = new Button(pLabel, pIcon, pPosition, pSize);
    addItem(result);
    return result;
  }

  public void addItem(Button pButton)
  {
    items.add(pButton);
    
    if(scrollable)
    {
      // The bottom of the list area is 2 large-font sizes above the popup's lower edge; maxScroll
      // is how far the item's lower edge falls below it. Height 400, font 20 and an item at y -250
      // of size 30 give -160 + 250 + 30 = 120.
      float newMaxScroll = height * -0.5f + bitmapRepository.largeFont.getFontSize() * 2.0f - pButton.position.y + pButton.size;
      if(newMaxScroll > maxScroll)
        maxScroll = newMaxScroll;
    }
  }

  public void removeItem(Button pButton)
  {
    items.remove(pButton);
  }

  protected void drawBackground(Renderer pRenderer)
  {
    // The background uses the renderer height as its detail size.
    background.draw(pRenderer, pRenderer.getHeight());
  }

  protected void drawContent(Renderer pRenderer)
  {
    if(title != null)
    {
      pRenderer.pushMatrix();
      pRenderer.setColor(Color.WHITE);
      pRenderer.translate(0, height * 0.5f - bitmapRepository.largeFont.getFontSize());
      pRenderer.scale(bitmapRepository.largeFont.getFontSize());
      bitmapRepository.drawText(pRenderer, bitmapRepository.largeFont, title, TextFont.Alignment.Center);
      pRenderer.popMatrix();
    }

    if(closeButton != null)
      closeButton.draw(pRenderer);
    
    pRenderer.pushMatrix();

    if(scrollable)
    {
      // Up arrow display
      if(scrollOffset > 0)
      {
        pRenderer.pushMatrix();
        pRenderer.translate(0, height * 0.5f - bitmapRepository.largeFont.getFontSize() * 3.0f + bitmapRepository.buttonSize * 0.5f);
        pRenderer.scale(bitmapRepository.buttonSize);
        scrollUpIcon.drawForSize(pRenderer, (int)bitmapRepository.buttonSize);
        pRenderer.popMatrix();
      }
      
      // Down arrow display
      if(scrollOffset < maxScroll)
      {
        pRenderer.pushMatrix();
        pRenderer.translate(0, height * -0.5f + bitmapRepository.largeFont.getFontSize() * 2.0f - bitmapRepository.buttonSize * 0.5f);
        pRenderer.scale(bitmapRepository.buttonSize);
        scrollDownIcon.drawForSize(pRenderer, (int)bitmapRepository.buttonSize);
        pRenderer.popMatrix();
      }
      
      // Spans the list area from top to bottom, shifted by scrollOffset to match the
      // translate below.
      Rect2 visibleArea = new Rect2(width * -0.5f, height * 0.5f - bitmapRepository.largeFont.getFontSize() * 3.0f - scrollOffset, 
                                      width * 0.5f, height * -0.5f + bitmapRepository.largeFont.getFontSize() * 2.0f - scrollOffset);
      pRenderer.pushMatrix();
      pRenderer.translate(0, scrollOffset);
      synchronized(items)
      {
        for(Button item : items)
        {
          // An item is drawn only when both its top and bottom edges lie inside the visible band;
          // partly visible items are skipped.
          if(item.position.y + item.size * 0.5f < visibleArea.top && item.position.y - item.size * 0.5f > visibleArea.bottom)
            item.draw(pRenderer);
        }
      }
      pRenderer.popMatrix();
    }
    else
    {
      synchronized(items)
      {
        for(Button item : items)
          item.draw(pRenderer);
      }
    }
    
    pRenderer.popMatrix();
  }

  public void draw(Renderer pRenderer)
  {
    drawBackground(pRenderer);
    drawContent(pRenderer);
  }

  public void update(float pSeconds)
  {
    synchronized(items)
    {
      for(Button button : items)
        button.updateIcon(pSeconds);
    }
  }

  /**
   * The close button is tested at the raw point, while items are tested after removing
   * scrollOffset, since they are drawn shifted up by it.
   */
  public boolean handleTouch(Vector2D pPosition)
  {
    if(closeButton != null && closeButton.tryPress(pPosition))
      return true;
    
    Vector2D positionToUse = new Vector2D(pPosition);
    if(scrollable)
      positionToUse.y -= scrollOffset;
    
    synchronized(items)
    {
      for(Button button : items)
      {
        if(button.tryPress(positionToUse))
          return true;
      }
    }
    return false;
  }
  
  /**
   * Returns false and changes nothing when not scrollable. With maxScroll 120, offset 100 and
   * delta 50 the offset is clamped to 120.
   */
  public boolean scroll(Vector2D pDelta)
  {
    if(!scrollable)
      return false;
    
    scrollOffset += pDelta.y;
    if(scrollOffset < 0.0f)
      scrollOffset = 0.0f;
    if(scrollOffset > maxScroll)
      scrollOffset = maxScroll;
    
    return true;
  }
  
  public void onClose()
  {
  }
}
