import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextPanel
{
  /** the ordered list of all tokens separated either by
   * whitespace or markup tags.

   * <P> the tokens list is the data model
   * for the text layout manager (wrapped text lines) and the renderer
   * (HTML markup is displayed as text styles and colors). */
  Vector tokens;

  /** the tokens broken up so that no word exceeds the maximum line width */
  Vector wrappedTokens;

  /** the line to token mappings in the formatted layout */
  Vector lineStarts;

  /** the alignment of the text panel:
   * <ol>
   * <li>0 justifies
   * all lines but the last one.
   * <li>1
   * aligns the text left.
   * <li>2
   * aligns the text centered.
   * </ol>
   */
  public int alignment = 0;

  /** the horizontal offset of this panel in the main screen */
  public int originX;

  /** the vertical offset of this panel in the main screen */
  public int originY;

  /** the maximum width to wrap lines at */
  private int maxWidth = 0;

  /** the height of the panel, used for text scrolling */
  public int viewHeight;

  /** the initial line displayed (scroll bar)
   *  @see	#scrollDown()
   *  @see	#scrollUp()
   *  @see	#scrollToTop()
   */
  private int scrollOffset = 0;

  /** the font used to display the text panel */
  public Font font;

  /** the font used internally to carry (most of) the current attributes */
  private Font currentFont;

  public TextPanel(int boxWidth, int boxHeight)
  {
    tokens = new Vector();
    lineStarts = new Vector();

    originX = 1;
    originY = 1;

    // leave room for the frame while laying text
    viewHeight = boxHeight - 2;

    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    setMaxWidth (boxWidth - 2);
  }

  public TextPanel(String name, int boxWidth, int boxHeight)
  {
    tokens = new Vector();
    lineStarts = new Vector();

    originX = 1;
    originY = 1;

    // leave room for the frame while laying text
    viewHeight = boxHeight - 2;

    /* first create a predefined monospaced font of small size. */
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    try {
      DataInputStream dataIn =
			new DataInputStream (getClass().getResourceAsStream (name));
      String s = "";
      byte c;
      while (dataIn.available () > 0) {
        c = dataIn.readByte ();
        // Each byte is widened to a char on its own, so multi-byte encodings are not decoded. CR
        // and LF both end a line.
        if ((c != 13) && (c != 10)) s = s + (char) c;
        else {
          if (s != "") tokenizeText (s);
          s = "";
        }
      }
      if (s != "") tokenizeText (s);
      dataIn.close ();
    } catch (IOException e) {}

    // Wrapping happens after tokenizing, so the first layout sees the file's words.
    setMaxWidth (boxWidth - 2);
  }

  /**
   * Multiple uses of this class will require a method to set the width
   * based on the maximum line width.
   */
  public final void setMaxWidth (int width)
  {
      // Widths of 10 or less are ignored. An unchanged width skips rewrap, so tokens added later
      // need an explicit rewrap().
      if ((width != maxWidth) && (width > 10)) {
    // remember the new value
    maxWidth = width;
    rewrap ();
      }
  }

  /** set up the wrapped token list and line start offsets  */
  public final void rewrap ()
  {
    wrappedTokens = wrapTokens ();
    lineStarts = wrapLines (wrappedTokens);
  }

  /** scroll all the way to the top  */
  public final void scrollToTop()
  {
    scrollOffset = 0;
  }

  /** scroll up one line */
  public final void scrollUp()
  {
    scrollOffset--;
    if (scrollOffset < 0) scrollOffset = 0;
  }

  /** scroll down one line */
  public final void scrollDown()
  {
    scrollOffset++;
    // The offset is clamped so the last page stays full. A 60-pixel view with a 12-pixel font
    // shows 5 lines, so 8 lines allow offsets 0 to 3.
    int lineNum = viewHeight / font.getHeight ();
    if (scrollOffset > lineStarts.size () - lineNum) {
      scrollOffset = lineStarts.size () - lineNum;
      if (scrollOffset < 0) scrollOffset = 0;
    }
  }

  /** parse style tags */
  final boolean applyStyleTag (String tok)
  {
    boolean styled = false;

    if (tok.compareTo ("<u>") == 0) {
      if (!currentFont.isUnderlined ())
        currentFont =
          Font.getFont(
            currentFont.getFace (),
            currentFont.getStyle () | Font.STYLE_UNDERLINED,
            currentFont.getSize () );
      styled = true;
    } else if (tok.compareTo ("</u>") == 0) {
      // The bit is known to be set here, so XOR clears it. A redundant tag is still consumed as
      // styled.
      if (currentFont.isUnderlined ())
        currentFont =
          Font.getFont(
            currentFont.getFace (),
            currentFont.getStyle ()
            ^ Font.STYLE_UNDERLINED,
            currentFont.getSize () );
      styled = true;
    } else if (tok.compareTo ("<i>") == 0) {
      if (!currentFont.isItalic ())
        currentFont =
          Font.getFont(
            currentFont.getFace (),
            currentFont.getStyle () | Font.STYLE_ITALIC,
            currentFont.getSize () );
      styled = true;
    } else if (tok.compareTo ("</i>") == 0) {
      if (currentFont.isItalic ())
        currentFont =
          Font.getFont(
            currentFont.getFace (),
            currentFont.getStyle ()
            ^ Font.STYLE_ITALIC,
            currentFont.getSize () );
      styled = true;
    } else if (tok.compareTo ("</b>") == 0) {
      if (currentFont.isBold ())
        currentFont =
          Font.getFont(
            currentFont.getFace (),
            currentFont.getStyle ()
            ^ Font.STYLE_BOLD,
            currentFont.getSize () );
      styled = true;
    } else if (tok.compareTo ("<b>") == 0) {
      if (!currentFont.isBold ())
        currentFont =
          Font.getFont(
            currentFont.getFace (),
            currentFont.getStyle () | Font.STYLE_BOLD,
            currentFont.getSize () );
      styled = true;
    }

    return styled;
  }

  /** wrap a list of tokens from the input vector;
    * break the list of words in lines not exceeding a predefined width */
  final Vector wrapLines (Vector sourceTokens)
  {
    Vector starts = new Vector ();
    String tok;
    int tokIndex = 0;
    int lineWid = 0;
    int spaceWid = font.charWidth (' ');

    if (sourceTokens.size () > 0) {
      currentFont = Font.getFont(
              font.getFace (), font.getStyle (), font.getSize () );

      // always add the first line
      starts.addElement (new Integer (0));

      // wrap the lines
      while (tokIndex < sourceTokens.size ()) {
        tok = (String) sourceTokens.elementAt (tokIndex);

        // Style tags change the font used for later widths; tags take no width themselves.
        if (!applyStyleTag (tok) && !tok.startsWith ("<c:")) {

    				/* wrap line by line if it matches the forced line break
	     		 * tag; do not request a wrap for the first line entry. */
    				if (tok.compareTo ("<br>") == 0) {
	           // The <br> tag stays on the line it ends; the next line begins after it.
	           starts.addElement (new Integer (tokIndex + 1));
	           lineWid = 0;
	         }

	    			// otherwise wrap the line respecting the max line length
				else {
	           int wordWid = currentFont.stringWidth (tok);
	           if (lineWid + wordWid > maxWidth) {
	             starts.addElement (new Integer (tokIndex));
	             lineWid = 0;
	           }
	           // Each word reserves a trailing space, so the next test already includes the gap
	           // before it.
	           lineWid += wordWid + spaceWid;
	         }
       }
       tokIndex++;
      }
    }

    // return the array of line starts
    return starts;
  }

  /** break up the token while respecting the maximum line size */
  final Vector wrapTokens ()
  {
  	Vector v = new Vector (tokens.size ());
    String tok;
	String itemString;
    int tokIndex = 0;
    int startIndex = 0;

    // apply color and style changes
    currentFont = Font.getFont(
      font.getFace (), font.getStyle (), font.getSize () );

    // break lines
    tokIndex = 0;
    while (tokIndex < tokens.size ()) {
      tok = (String) tokens.elementAt (tokIndex);
      if (!applyStyleTag (tok) && !tok.startsWith ("<c:")) {

		  // An over-wide word is replaced by chunks no wider than maxWidth. Later indices
		  // therefore refer to this split list, not to tokens.
		  if (currentFont.stringWidth (tok) > maxWidth) {
              // The first character is always kept, even when it alone is wider than maxWidth.
              itemString = "" + tok.charAt (0);
              startIndex = 1;
              int wid = currentFont.stringWidth (itemString);
              while (startIndex < tok.length ()) {
      				  while (startIndex < tok.length ()
      				         && ((wid + currentFont.charWidth (tok.charAt (startIndex)) <= maxWidth)))
      				  {
      				      itemString = itemString + tok.charAt (startIndex);
      				      wid = currentFont.stringWidth (itemString);
      				      startIndex++;
      				  }
      				  v.addElement (itemString);
      				  itemString = "";
      				  wid = 0; // reset the pixel width

	           }
       }

       else v.addElement (tok);

      }

      else v.addElement (tok);

      tokIndex++;
    }

    return v;
  }

  /*
   * Break a word into text and markup tag tokens
   */
  final void tokenizeMarkup(String input)
  {
    String tok;
    int tokIndex = 0;

    while (tokIndex < input.length ()) {
      // Splits a word without spaces into text runs and tags, so "a<b>c" gives "a", "<b>", "c".
      tok = "" + input.charAt (tokIndex);
      tokIndex++;

      // aggregatate a whole tag
      if (tok.charAt (0) == '<') {
	// A tag runs to the next '>'. If there is none, it takes the rest of the word.
	while (tokIndex < input.length () && input.charAt (tokIndex) != '>') {
	  tok += input.charAt (tokIndex);
	  tokIndex++;
	}
	if (tokIndex < input.length ()) {
	  // pick up the ">" at the end of the tag
	  tok += input.charAt (tokIndex);
	  tokIndex++;
	}
	tokens.addElement (tok);
      }

      else {
	while (tokIndex < input.length () && input.charAt (tokIndex) != '<') {
	  tok += input.charAt (tokIndex);
	  tokIndex++;
	}

	tokens.addElement (tok);
      }
    }
  }

  /*
   * Break the text string read from the file into tokens
   */
  final void tokenizeText(String input)
  {
    String tok;
    int tokIndex = 0;

    while (tokIndex < input.length ()) {
      // skip blank characters
      while (tokIndex < input.length ()
	     && (input.charAt (tokIndex) == ' ' || input.charAt (tokIndex) == '\n'))
	tokIndex++;

      if (tokIndex < input.length ()) {
	tok = "" + input.charAt (tokIndex);
	tokIndex++;

	// aggregatate a whole word
	while (tokIndex < input.length ()
	       && (input.charAt (tokIndex) != ' ' && input.charAt (tokIndex) != '\n'))
	  {
	    tok += input.charAt (tokIndex);
	    tokIndex++;
	  }

	// the word is formalized to extract the markup
	tokenizeMarkup (tok);
      }
    }
  }

  /* paint the lines while respecting alignment and clipping */
  final void paintLines(Graphics g)
  {
    int startIndex = scrollOffset;
    int endIndex = 0;
    if (startIndex < lineStarts.size ()) {
      String tok;
      endIndex = ((Integer) lineStarts.elementAt (startIndex)).intValue ();
      int lineTop = originY;

      // scan beginning tokens to apply the style tags before drawing
      int tIndex = 0;
      // Replays every style and color tag before the first visible line, so a scrolled view keeps
      // the styles already opened above it.
      while (tIndex < endIndex) {
    	tok = (String) wrappedTokens.elementAt (tIndex);
    	if (applyStyleTag (tok))
    	    g.setFont (currentFont);
    	else applyColorTag (tok, g);
        tIndex++;
      }

      startIndex++;
      int lineHeight = font.getHeight ();

      // draw wrapped text
      while (startIndex < lineStarts.size ()
	     && lineTop - lineHeight < viewHeight)
	{
	  // A line spans from its start index to the token just before the next line start, inclusive.
	  int tempEnd = ((Integer) lineStarts.elementAt (startIndex)).intValue ();

	  // end index is inclusive: assume last token is not a
	  // "display with full width" command
	  tok = (String) wrappedTokens.elementAt (tempEnd - 1);
	  switch (alignment) {
	  // A line ended by <br> closes a paragraph, so it is left-aligned rather than stretched.
	  case 0
	       :if (tok.compareTo ("<br>") == 0) drawLine (g, endIndex, tempEnd - 1, originX, lineTop, wrappedTokens);
	    else drawLineJustified (g, endIndex, tempEnd - 1, originX, lineTop, wrappedTokens);
	    break;
	  case 1
	       :drawLine (g, endIndex, tempEnd - 1, originX, lineTop, wrappedTokens);
	    break;
	  case 2
	       :drawLineCentered (g, endIndex, tempEnd - 1, originX, lineTop, wrappedTokens);
	    break;
	  }

	  lineTop += lineHeight;
	  endIndex = tempEnd;
	  startIndex++;
	}

      // if the last line hasn't been displayed or justified
      // (only the last line is reset to its default width),
      // display it
      if (lineTop - lineHeight < viewHeight) {
	switch (alignment) {
	case 0
	     :
	case 1
	     :drawLine (g, endIndex, wrappedTokens.size () - 1, originX, lineTop, wrappedTokens); // draw the last line
	    break;
	  case 2
	       :drawLineCentered (g, endIndex, wrappedTokens.size () - 1, originX, lineTop, wrappedTokens); // draw the last line
	    break;
	}
      }
    }
  }

  final boolean applyColorTag (String tok, Graphics g)
  {
    boolean colored = false;

    if (tok.startsWith ("<c:")) {
	  // the color tag format: <c:xxxxxx>
	  // always extract the color
	    String colorString = "";
      int k = 3;
      while (k < tok.length () && tok.charAt (k) != '>') {
        colorString += tok.charAt (k);
        k++;
      }

      // apply the color to graphics if non-null
      if (g != null) {
        // The text after "<c:" is read as hex, so "<c:ff0000>" sets 0xFF0000. A null Graphics only
        // identifies the tag.
        g.setColor (Integer.parseInt (colorString, 16));
      }

      colored = true;
    }

    return colored;
  }

  /**
  * Draw a line of text starting at a given offset.
  */
  final void drawLine (Graphics g, int startIndex, int endIndex, int lineLeft, int lineTop, Vector tokenVector)
  {
    String tok;
    int tokleft = lineLeft;
    int wordSpacing = font.charWidth (' ');

    // draw all but the last token, which may be a line break tag
    int i = startIndex;
    while (i < endIndex) {
      tok = (String) tokenVector.elementAt (i);

      // parse style tags
      if (applyStyleTag (tok))
    g.setFont (currentFont);
      else if (!applyColorTag (tok, g)) {
    g.drawString(tok, tokleft, lineTop, 0);
    // Words advance by their width in the current style, but gaps always use the base font's
    // space.
    tokleft += currentFont.stringWidth (tok) + wordSpacing;
      }
      i++;
    }

    tok = (String) tokenVector.elementAt (endIndex);
    if (applyStyleTag (tok))
      g.setFont (currentFont);
    else if (!applyColorTag (tok, g)
	  && tok.compareTo ("<br>") != 0)
      g.drawString(tok, tokleft, lineTop, 0);
  }

  // measure the width of a line of tokens with uniform spaces
  private int measureLineWidth(int startIndex, int endIndex)

  {
    String tok;
    int lineWid = 0;

    int spaceWidth = font.charWidth (' ');
    // Starting at minus one space makes n words count n - 1 gaps. Words of 20 and 30 with a
    // 5-pixel space give -5 + 25 + 35 = 55.
    lineWid = -spaceWidth;

    // backup the currentFont parameter
    Font oldFont = Font.getFont(
            currentFont.getFace (), currentFont.getStyle (), currentFont.getSize () );

    for (int i = startIndex; i < endIndex; i++)
      {
	    tok = (String) wrappedTokens.elementAt (i);

	// parse style tags
	if (!applyStyleTag (tok) && !applyColorTag (tok, null)) {
	  lineWid += spaceWidth + currentFont.stringWidth (tok);
	}
      }

    // do not account a line break tag as the last token
    tok = (String) wrappedTokens.elementAt (endIndex);
    if (!applyStyleTag (tok) && !applyColorTag (tok, null)
	&& tok.compareTo ("<br>") != 0) {
      lineWid += spaceWidth + currentFont.stringWidth (tok);
    }

    // restore font immediately
    currentFont = oldFont;

    if (lineWid < 0) lineWid = 0;

    return lineWid;
  }

  /**
  * Draw a line of text centered within the panel width.
  */
  final void drawLineCentered (Graphics g, int startIndex, int endIndex, int lineLeft, int lineTop, Vector tokenVector)

  {
    String tok;
    int tokleft = lineLeft;
    int wordSpacing = font.charWidth (' ');
    int currentWidth = measureLineWidth (startIndex, endIndex);

    // Half the slack goes on the left. A 60-pixel line in a 100-pixel panel starts 20 pixels in.
    tokleft += ((maxWidth - currentWidth) >> 1);

    for (int i = startIndex; i < endIndex; i++)
      {
	tok = (String) tokenVector.elementAt (i);

	// parse style tags
	if (applyStyleTag (tok))
    g.setFont (currentFont);
	else if (!applyColorTag (tok, g)) {
    g.drawString(tok, tokleft, lineTop, 0);
	  tokleft += wordSpacing + currentFont.stringWidth (tok);
      }
      }

    // do not draw a line break tag as the last token
    tok = (String) tokenVector.elementAt (endIndex);
    if (applyStyleTag (tok))
	g.setFont (currentFont);
    else if (!applyColorTag (tok, g)
	    && tok.compareTo ("<br>") != 0) {
    g.drawString(tok, tokleft, lineTop, 0);
    }
  }

  // count the visible tokens of a line
  private int countVisibleTokens (int startIndex, int endIndex)

  {
    String tok;
    int tokenNumber = 0;

    // backup the currentFont parameter
    Font oldFont = Font.getFont(
            currentFont.getFace (), currentFont.getStyle (), currentFont.getSize () );

    for (int i = startIndex; i < endIndex; i++)
      {
	    tok = (String) wrappedTokens.elementAt (i);

	    // parse style tags
	    if (!applyStyleTag (tok) && !applyColorTag (tok, null))
	  tokenNumber++;
      }

    // do not count a line break tag as the last token
    tok = (String) wrappedTokens.elementAt (endIndex);
    if (!applyStyleTag (tok) && !applyColorTag (tok, null)
	&& tok.compareTo ("<br>") != 0)
      tokenNumber++;

    // restore font immediately
    currentFont = oldFont;

    return tokenNumber;
  }

  /**
   * Draw a line of text so that its left and right borders
   * are aligned.
   */
  final void drawLineJustified (Graphics g, int startIndex, int endIndex, int lineLeft, int lineTop, Vector tokenVector)

  {
    String tok;
    int spaceWidth = font.charWidth (' ');
    // The last token is drawn right-aligned at maxWidth + 1, so the slack is measured against that
    // edge.
    int delta = (maxWidth + 1) - measureLineWidth (startIndex, endIndex);
    int tokleft = lineLeft;

    // compute the uniform word spacing and the excess space
        int numTokens = countVisibleTokens (startIndex, endIndex) - 1;
	int totalSpace = delta + spaceWidth * numTokens;
    int wordSpacing = 0;
    if (numTokens > 0) wordSpacing = totalSpace / numTokens;

    // stay with the minimum word spacing (1 character wide)
    if (wordSpacing < spaceWidth) wordSpacing = spaceWidth;

    // extract the remaining fraction
    int extraWidth = 0;
    int tokenCount = 0;
    int excess = 0;

    for (int i = startIndex; i < endIndex; i++)
      {
	tok = (String) tokenVector.elementAt (i);

	// parse style tags
	if (applyStyleTag (tok))
    g.setFont (currentFont);
	else if (!applyColorTag (tok, g)) {
    g.drawString(tok, tokleft, lineTop, 0);
	  tokleft += currentFont.stringWidth (tok) + wordSpacing;
	  extraWidth += wordSpacing;
	  tokenCount++;

	  // Adds one pixel to a gap whenever the space used so far lags behind its even share. For
	  // example, 20 pixels over 3 gaps gives 7, 7, and 6 left before the right-aligned last word.
	  if (extraWidth * numTokens - totalSpace * tokenCount < 0) {
	    // seed the excess spaces evenly amongst the line
	    tokleft++;
	    extraWidth++;
	  }
	}
      }

    // do not draw a line break tag as the last token
    tok = (String) tokenVector.elementAt (endIndex);
    if (applyStyleTag (tok))
	g.setFont (currentFont);
    else if (!applyColorTag (tok, g)
	    && tok.compareTo ("<br>") != 0) {
      // display the last token aligned with the right border margin
    g.drawString(tok, lineLeft + maxWidth + 1, lineTop, Graphics.RIGHT | Graphics.TOP);
    }
  }

  /**
   * Paint the visible lines of the panel within its clipping region.
   */
  final void paint(Graphics g)
  {
    // reset the current style font
    currentFont = Font.getFont(
              font.getFace (), font.getStyle (), font.getSize () );

    g.setClip (originX, originY, maxWidth, viewHeight);
    g.setFont (font);
    paintLines(g);
  }

}
