/*
 * Builds and holds the static drawing resources of the map view: point images, an up-arrow image,
 * the direction and navigation pointers, an orientation cross and its rotation animation. These
 * resources are sized for one of three display modes. init(mode) registers the GUI properties with
 * a lazily created listener instance, creates the shared AffineTransform, and then builds every
 * symbol for the chosen mode. Later property changes update pen size, colors and pointer scale,
 * and a pointer-size change rebuilds the symbols. The pointer and cross draw methods all reuse the
 * one static transform, so init(mode) must run before anything is drawn; initStatic releases the
 * images and resets that state.
 */
package fendelor.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.apps.common.PhoneInfo;
import fendelor.gui.Animation;
import fendelor.gui.GraphicsEx;
import fendelor.gui.GraphicsImage;
import fendelor.gui.GuiMaster;
import fendelor.lang.StringTable;
import fendelor.location.Compass;
import fendelor.util.AffineTransform;
import fendelor.util.IPropertyListener;
import fendelor.util.Log;
import fendelor.util.MathUtil;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.PropertyValidatorChoice;

public class MapSymbols implements IPropertyListener {
  public static Image POINT_BLUE, POINT_RED, UP_ARROW;

  public static OrientationCross CROSS;

  /**
   * Mask codes for the byte arrays at the end of the class: O leaves a pixel transparent, X takes
   * the first color and Y the second color in createImageFromMaskEx.
   */
  private static final byte O = (byte) (0);
  private static final byte X = (byte) (1);

  private static final int UP_ARROW_WIDTH_MIDDLE = 11;

  private static final int UP_ARROW_HEIGHT_MIDDLE = 6;

  private static final int UP_ARROW_WIDTH_LARGE = 13;

  private static final int UP_ARROW_HEIGHT_LARGE = 7;

  private static final byte Y = (byte) (2);

  public static final int COLOR_RED = 0x70F020F0;

  /**
   * Blue with alpha 0xa0 over the menu color; used to fill the blue points, as the border of the
   * red point, and for the cross bars.
   */
  public static int COLOR_BLUE = 0xa0000000 | GuiMaster.MENU_COLOR;

  public static final int COLOR_ARROW = 0xFFFD7B1C;

  /**
   * One-element array, so propertyChanged can write element 0 in place and any holder of this
   * array reference reads the new track color.
   */
  public static int[] TRACK_COLOR_REFERENCE = new int[]{0xa0f020f0};

  public static int[] TRACE_COLOR_REFERENCE = new int[]{0xa0f020f0};

  /**
   * Line width for pointers and crosses; each mode builder sets it to 3, 5 or 7.
   */
  public static int PEN = 3;

  public static final int POINT_SIZE_MIDDLE = 15;

  public static final int POINT_SIZE_LARGE = 23;

  /**
   * Set by the mode builders to 30 or 46; init(mode) squares it into POINT_CLICK_AREA_SQUARE
   * afterwards, so both stay in step for the current mode.
   */
  public static int POINT_CLICK_AREA = 0;

  public static int POINT_CLICK_AREA_SQUARE = 0;

  /**
   * Actual track width, picked by propertyChanged from the three width constants below using the
   * stored property index 0, 1 or 2.
   */
  public static int TRACK_PEN_SIZE = 3;

  public static int TRACK_PEN_SIZE_NORMAL = 3;

  public static int TRACK_PEN_SIZE_DICK = 5;

  public static int TRACK_PEN_SIZE_SEHR_DICK = 7;

  public static int POINT_WIDTH;

  /**
   * Shared by every pointer and cross draw. It stays null until init(mode) creates it, and init()
   * builds nothing while it is null.
   */
  private static AffineTransform trans = null;

  /**
   * Half the width of the point images, computed in init(mode) and used to center point images on
   * a vertex (8 for the 16-pixel points of mode 0).
   */
  public static int RP = 1;

  /**
   * Radii of the two concentric circles drawn by drawKringel, set per mode.
   */
  private static int KringelRadius1 = 10;

  private static int KringelRadius2 = 12;

  private static int BLUE_CROSS_SIZE = 11;

  /**
   * 0 = middle, 1 = large, 2 = very large; any other value makes init() build nothing.
   */
  public static int MODE = 0;

  public static DirectionPointer POINTER;

  public static RotAnimation ROT_CROSS;

  public static NavigationPointer POINTER_NAV;

  public static int POINTER_COLOR = 0xFFA040;

  /**
   * Scale factor for pointer vertices and pointer line width, mapped from the property index to
   * 1.0, 1.5 or 2.0.
   */
  public static float POINTER_SIZE = 1.0f;

  /**
   * Resets all symbol state. The three images and the navigation pointer's circle image are
   * released before their fields are nulled. Clearing trans and mInstance makes the next
   * init(mode) start fresh, including property registration.
   */
  public static void initStatic() {
    trans = null;

    if (POINT_BLUE != null) {
      POINT_BLUE.recycle();
    }

    if (POINT_RED != null) {
      POINT_RED.recycle();
    }

    if (UP_ARROW != null) {
      UP_ARROW.recycle();
    }

    if (POINTER_NAV != null) {
      POINTER_NAV.mPoint.recycle();
    }
    POINT_BLUE = null;
    POINT_RED = null;
    UP_ARROW = null;
    POINTER = null;
    POINTER_NAV = null;
    CROSS = null;
    ROT_CROSS = null;
    mInstance = null;
  }

  private static MapSymbols mInstance = null;

  /**
   * Lazily created instance; it is the listener passed to each PropertyTypeInfo, so property
   * changes arrive at propertyChanged.
   */
  private static MapSymbols getInstance() {
    if (mInstance == null) {
      mInstance = new MapSymbols();
    }
    return mInstance;
  }

  /**
   * Registers five GUI properties with their defaults. Each registration is followed at once by
   * propertyChanged, so the stored value takes effect immediately.
   */
  private void initProperties() throws Exception {
    PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_TRACK_PEN_SIZE,
        PhoneInfo.getPhone().mDefaultTrackPenSize,
        new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI, PropertyTypeInfo.TYPE_INTEGER,
            PropertyTypeInfo.FLAG_NO_DELETE, "Track-Liniendicke",
            new PropertyValidatorChoice(
                StringTable.mPropTrackPenSizeOptions),
            "Track-Liniendicke", this));
    propertyChanged(PROPERTY_TRACK_PEN_SIZE);
    PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_POINTER_SIZE,
        "0",
        new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI | PropertyTypeInfo.GRP_TRACK, PropertyTypeInfo.TYPE_INTEGER,
            PropertyTypeInfo.FLAG_NO_DELETE, "Zeigergr\u00f6sse",
            new PropertyValidatorChoice(new String[]{"Normal",
                "Gro\u00df", "Sehr Gro\u00df"}),
            "Zeigergr\u00f6sse", this));
    // Applying the pointer size calls init(); on a fresh start trans is still null at this point,
    // so no symbols are built yet.
    propertyChanged(PROPERTY_POINTER_SIZE);
    PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_TRACK_COLOR,
        "0", new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI | PropertyTypeInfo.GRP_TRACK, PropertyTypeInfo.TYPE_COLOR,
            PropertyTypeInfo.FLAG_NO_DELETE, "Trackfarbe", null,
            "Trackfarbe", this));
    propertyChanged(PROPERTY_TRACK_COLOR);
    PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_SPUR_COLOR,
        "3", new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI | PropertyTypeInfo.GRP_TRACK, PropertyTypeInfo.TYPE_COLOR,
            PropertyTypeInfo.FLAG_NO_DELETE, "Spurfarbe", null,
            "Spurfarbe", this));
    propertyChanged(PROPERTY_SPUR_COLOR);
    PropertyManagerMe.getInstance().setPropertyTypeInfo(PROPERTY_POINTER_COLOR,
        "5", new PropertyTypeInfo(PropertyTypeInfo.GRP_GUI,
            PropertyTypeInfo.TYPE_COLOR, PropertyTypeInfo.FLAG_NO_DELETE,
            "Zeigerfarbe", null, "Zeigerfarbe", this));
    propertyChanged(PROPERTY_POINTER_COLOR);
  }

  /**
   * Order matters: properties first, so POINTER_SIZE and the colors are set; then the transform;
   * then the symbols for the mode; then the derived click-area and RP values, which need the new
   * images.
   */
  public static void init(int mode) throws Exception {
    getInstance().initProperties();
    if (trans == null) {
      trans = new AffineTransform();
    }
    MODE = mode;
    init();
    // verylarge() sets larger pen sizes, so the stored pen size is applied again.
    getInstance().propertyChanged(PROPERTY_TRACK_PEN_SIZE);
    // Taken after init() because the mode builder has only just set POINT_CLICK_AREA (for example
    // 30 * 30 = 900 in mode 0).
    POINT_CLICK_AREA_SQUARE = POINT_CLICK_AREA * POINT_CLICK_AREA;
    RP = POINT_BLUE.getWidth() / 2;
  }

  /**
   * Dispatches on MODE to the builder that creates every symbol. Only the very-large builder also
   * changes the track-width constants.
   */
  private static void init() throws Exception {
    if (trans != null) {
      switch (MODE) {
        case 0:
          middle();
          break;
        case 1:
          large();
          break;
        case 2:
          verylarge();
          break;
      }
    }
  }

  /**
   * Mode 0 gives 15 and every other mode gives 23.
   */
  public static int getPointSize() {
    return (MODE == 0) ? POINT_SIZE_MIDDLE : POINT_SIZE_LARGE;
  }

  /**
   * Turns a mask into ARGB pixels: cells equal to X get color, and every other cell stays 0, which
   * is fully transparent because alpha processing is on. The mask length must equal width *
   * height.
   */
  private static Image createImageFromMask(byte[] mask, int color, int width,
      int height) {
    int[] im1 = new int[mask.length];
    for (int i = 0; i < im1.length; i++) {
      if (mask[i] == X) {
        im1[i] = color;
      }
    }
    return Image.createRGBImage(im1, width, height, true);
  }

  /**
   * Same as createImageFromMask, but mask value v (non-zero) takes colors[v - 1], so X picks
   * colors[0] and Y picks colors[1]. A mask value beyond colors.length would overflow the array.
   */
  private static Image createImageFromMaskEx(byte[] mask, int colors[],
      int width, int height) {
    int[] im1 = new int[mask.length];
    for (int i = 0; i < im1.length; i++) {
      if (mask[i] != O) {
        im1[i] = colors[mask[i] - 1];
      }
    }
    return Image.createRGBImage(im1, width, height, true);
  }

  /**
   * Creates a filled circle image of diameter d with a border.
   *
   * @param d diameter
   * @param argbColor fill color
   * @param borderColor border color
   * @return the circle image
   */
  private static Image createPoint(int d, int argbColor, int borderColor) {
    GraphicsImage g = new GraphicsImage(d, d);
    g.initAlpha();
    g.setAlphaColor(argbColor);
    g.fillArc(0, 0, d - 1, d - 1, 0, 360);
    // When fill and border are equal, both rings use the border's RGB through setColor. Otherwise
    // only the outer ring is drawn that way, and the inner ring keeps the border's alpha through
    // setAlphaColor.
    if (argbColor == borderColor) {
      g.setColor(0xffffff & borderColor);
      g.drawArc(0, 0, d - 1, d - 1, 0, 360);
      g.drawArc(1, 1, d - 3, d - 3, 0, 360);
    } else {
      g.setColor(0xffffff & borderColor);
      g.drawArc(0, 0, d - 1, d - 1, 0, 360);
      g.setAlphaColor(borderColor);
      g.drawArc(1, 1, d - 3, d - 3, 0, 360);
    }
    return g.createImage();
  }

  /**
   * Mode 0 builder: 16-pixel points, the 11x6 arrow, and pointers at scale 1 times POINTER_SIZE.
   */
  private static void middle() {
    POINT_RED = createPoint(16, GuiMaster.TRACK_COLOR_REFERENCE[0],
        COLOR_BLUE);
    POINT_BLUE = createPoint(16, COLOR_BLUE, COLOR_BLUE);
    UP_ARROW = createImageFromMaskEx(up_arrow_middle, new int[]{COLOR_ARROW,
          0xffffffff}, UP_ARROW_WIDTH_MIDDLE, UP_ARROW_HEIGHT_MIDDLE);
    // Three points as x,y pairs: a tip at (30,0) and two back corners at (-12,26) and (-12,-26);
    // DirectionPointer joins each corner to the tip.
    POINTER = new DirectionPointer(new int[]{(int) (30 * POINTER_SIZE),
          (int) (0 * POINTER_SIZE), (int) (-12 * POINTER_SIZE),
          (int) (26 * POINTER_SIZE), (int) (-12 * POINTER_SIZE),
          (int) (-26 * POINTER_SIZE)});
    try {
      // The navigation pointer exists only for navigation values 0 or 1. If reading the property
      // throws, the exception is swallowed and POINTER_NAV keeps its previous value.
      int nav = PropertyManagerMe.getInstance().getPropertyInt(
          "trk.navigation");
      if ((nav == 0) || (nav == 1)) {
        // Five points: tip A (12,0), notch B (-3,0), wings C and D at (-7,±10), and circle center
        // E at the anchor (0,0); the last argument is the circle radius.
        POINTER_NAV = new NavigationPointer(new int[]{
              (int) (12 * POINTER_SIZE), (int) (0 * POINTER_SIZE),
              (int) (-3 * POINTER_SIZE), 0, (int) (-7 *
                  POINTER_SIZE), (int) (10 * POINTER_SIZE),
              (int) (-7 * POINTER_SIZE), (int) (-10 * POINTER_SIZE),
              0, 0}, (int) (15 * POINTER_SIZE));
      } else {
        POINTER_NAV = null;
      }
    } catch (Exception e) {
      // nop
    }
    // Widths, cross size, circle radii and click area for this mode. A new cross and a new
    // 144-pixel, delay-25 rotation animation are made each time.
    PEN = 3;
    BLUE_CROSS_SIZE = 7;
    CROSS = new OrientationCross();
    ROT_CROSS = new RotAnimation(144, 25);
    KringelRadius1 = 10;
    KringelRadius2 = 12;
    POINT_CLICK_AREA = 30;
  }

  /**
   * Mode 1 builder: the same shapes as mode 0, with 24-pixel points and the 13x7 arrow.
   */
  private static void large() {
    POINT_RED = createPoint(24, GuiMaster.TRACK_COLOR_REFERENCE[0],
        COLOR_BLUE);
    POINT_BLUE = createPoint(24, COLOR_BLUE, COLOR_BLUE);
    UP_ARROW = createImageFromMaskEx(up_arrow_large, new int[]{COLOR_ARROW,
          0xffffffff}, UP_ARROW_WIDTH_LARGE, UP_ARROW_HEIGHT_LARGE);
    POINTER = new DirectionPointer(new int[]{(int) (36 * POINTER_SIZE), 0,
          (int) (-12 * POINTER_SIZE), (int) (33 * POINTER_SIZE),
          (int) (-12 * POINTER_SIZE), (int) (-33 * POINTER_SIZE)});
    try {
      int nav = PropertyManagerMe.getInstance().getPropertyInt(
          "trk.navigation");
      if ((nav == 0) || (nav == 1)) {
        POINTER_NAV = new NavigationPointer(new int[]{
              (int) (16 * POINTER_SIZE), 0,
              (int) (-5 * POINTER_SIZE), 0,
              (int) (-10 * POINTER_SIZE), (int) (15 *
                  POINTER_SIZE), (int) (-10 * POINTER_SIZE),
              (int) (-15 * POINTER_SIZE), 0, 0}, (int) (22 *
            POINTER_SIZE));
      } else {
        POINTER_NAV = null;
      }
    } catch (Exception e) {
      // nop
    }
    PEN = 5;
    BLUE_CROSS_SIZE = 11;
    CROSS = new OrientationCross();
    ROT_CROSS = new RotAnimation(144, 25);
    KringelRadius1 = 14;
    KringelRadius2 = 16;
    POINT_CLICK_AREA = 46;
  }

  /**
   * Mode 2 builder: 32-pixel points, the 13x7 arrow, and about 1.5 times the mode 1 pointer
   * coordinates.
   */
  private static void verylarge() {
    POINT_RED = createPoint(32, GuiMaster.TRACK_COLOR_REFERENCE[0],
        COLOR_BLUE);
    POINT_BLUE = createPoint(32, COLOR_BLUE, COLOR_BLUE);
    UP_ARROW = createImageFromMaskEx(up_arrow_large, new int[]{COLOR_ARROW,
          0xffffffff}, UP_ARROW_WIDTH_LARGE, UP_ARROW_HEIGHT_LARGE);
    POINTER = new DirectionPointer(new int[]{(int) (54 * POINTER_SIZE), 0,
          (int) (-18 * POINTER_SIZE), (int) (50 * POINTER_SIZE),
          (int) (-18 * POINTER_SIZE), (int) (-50 * POINTER_SIZE)});
    try {
      int nav = PropertyManagerMe.getInstance().getPropertyInt(
          "trk.navigation");
      if ((nav == 0) || (nav == 1)) {
        POINTER_NAV = new NavigationPointer(new int[]{
              (int) (24 * POINTER_SIZE), 0,
              (int) (-8 * POINTER_SIZE), 0,
              (int) (-15 * POINTER_SIZE), (int) (22 *
                  POINTER_SIZE), (int) (-15 * POINTER_SIZE),
              (int) (-22 * POINTER_SIZE), 0, 0}, (int) (33 *
            POINTER_SIZE));
      } else {
        POINTER_NAV = null;
      }
    } catch (Exception e) {
      // nop
    }
    PEN = 7;
    BLUE_CROSS_SIZE = 15;
    CROSS = new OrientationCross();
    ROT_CROSS = new RotAnimation(144, 25);
    // Only this builder changes the three track-width choices. The middle and large builders leave
    // whatever values are current, and init(mode) then re-applies the stored width index.
    TRACK_PEN_SIZE_NORMAL = 5;
    TRACK_PEN_SIZE_DICK = 9;
    TRACK_PEN_SIZE_SEHR_DICK = 13;
    KringelRadius1 = 18;
    KringelRadius2 = 21;
    POINT_CLICK_AREA = 46;
  }

  /**
   * Draws with the current mode's PEN width.
   */
  public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
    drawLine(g, x1, y1, x2, y2, PEN);
  }

  public static void drawLine(Graphics g, int x1, int y1, int x2, int y2,
      int penSize) {
    GraphicsEx.drawLine(g, x1, y1, x2, y2, penSize);
  }

  /**
   * Draws two concentric circles around (x,y); each bounding box is centered by offsetting one
   * radius and spans twice the radius.
   */
  public static void drawKringel(Graphics g, int x, int y) {
    g.drawArc(x - KringelRadius1, y - KringelRadius1, KringelRadius1 * 2,
        KringelRadius1 * 2, 0, 360);
    g.drawArc(x - KringelRadius2, y - KringelRadius2, KringelRadius2 * 2,
        KringelRadius2 * 2, 0, 360);
  }

  /**
   * Draws a plus of two COLOR_BLUE bars, each cross_size * 2 + 1 long so they meet in a center
   * pixel, then overdraws one arm in COLOR_ARROW. Key 1 highlights the top arm, 6 the bottom, 2
   * the left and 5 the right; any other key highlights nothing.
   */
  private static void drawCrossInternal(Graphics g, int x, int y,
      int cross_size, int thickness, int key) {
    g.setColor(COLOR_BLUE);
    int thickness_half = thickness / 2;
    g.fillRect(x - cross_size, y - thickness_half, cross_size * 2 + 1,
        thickness);
    g.fillRect(x - thickness_half, y - cross_size, thickness, cross_size * 2 +
        1);
    g.setColor(COLOR_ARROW);
    // highlight the arm in the direction of the key
    switch (key) {
      case 1:
        // Example with cross_size 7 and thickness 3: half is 1, so the top arm covers y-7 to y-2
        // and stops just above the horizontal bar at y-1..y+1.
        g.fillRect(x - thickness_half, y - cross_size, thickness, cross_size -
            thickness_half);
        break;
      case 6:
        g.fillRect(x - thickness_half, y + thickness_half + 1, thickness,
            cross_size - thickness_half);
        break;
      case 2:
        g.fillRect(x - cross_size, y - thickness_half, cross_size -
            thickness_half, thickness);
        break;
      case 5:
        g.fillRect(x + thickness_half + 1, y - thickness_half, cross_size -
            thickness_half, thickness);
        break;
    }
  }

  /**
   * Uses the mode's cross size (7, 11 or 15) with PEN as bar thickness.
   */
  public static void drawCross(Graphics g, int x, int y, int key) {
    drawCrossInternal(g, x, y, BLUE_CROSS_SIZE, PEN, key);
  }

  private static final String PROPERTY_TRACK_PEN_SIZE = "trk.pen.size";

  private static final String PROPERTY_TRACK_COLOR = "trk.color";

  private static final String PROPERTY_POINTER_SIZE = "pointer.size";

  private static final String PROPERTY_SPUR_COLOR = "spur.color";

  private static final String PROPERTY_POINTER_COLOR = "pointer.color";

  /**
   * Applies one stored property to the static fields. Width and size indices other than 0 to 2
   * leave the current value unchanged.
   */
  @Override
  public void propertyChanged(String name) throws Exception {
    if (name.equals(PROPERTY_TRACK_PEN_SIZE)) {
      int track_pen_idx = PropertyManagerMe.getInstance().getPropertyInt(name);
      switch (track_pen_idx) {
        case 0:
          TRACK_PEN_SIZE = TRACK_PEN_SIZE_NORMAL;
          break;
        case 1:
          TRACK_PEN_SIZE = TRACK_PEN_SIZE_DICK;
          break;
        case 2:
          TRACK_PEN_SIZE = TRACK_PEN_SIZE_SEHR_DICK;
          break;
      }
    } else if (name.equals(PROPERTY_TRACK_COLOR)) {
      TRACK_COLOR_REFERENCE[0] = PropertyManagerMe.getInstance()
          .getPropertyColor(name);
    } else if (name.equals(PROPERTY_SPUR_COLOR)) {
      TRACE_COLOR_REFERENCE[0] = PropertyManagerMe.getInstance()
          .getPropertyColor(name);
    } else if (name.equals(PROPERTY_POINTER_COLOR)) {
      // Alpha is removed, so the pointer draws in the opaque RGB of the stored color.
      POINTER_COLOR = 0xffffff & PropertyManagerMe.getInstance()
          .getPropertyColor(name);
    } else if (name.equals(PROPERTY_POINTER_SIZE)) {
      int idx = PropertyManagerMe.getInstance().getPropertyInt(name);
      switch (idx) {
        case 0:
          POINTER_SIZE = 1.0f;
          break;
        case 1:
          POINTER_SIZE = 1.5f;
          break;
        case 2:
          POINTER_SIZE = 2f;
          break;
      }
      // Rebuilds all symbols so the pointer vertices pick up the new scale. This does nothing
      // while trans is null.
      init();
    }
  }

  /**
   * Arrowhead drawn from vertex triples: tip, then two back corners.
   */
  public static class DirectionPointer {
    public int[] mVertex;

    DirectionPointer(int[] vertex) {
      mVertex = vertex;
    }

    /**
     * Offsets the vertices by the anchor, rotates them about the anchor by (270 + theta) mod 360
     * degrees (theta 100 gives 10), and draws two thick lines from the back corners to the tip in
     * POINTER_COLOR. The caller's color is restored afterwards.
     */
    public void draw(Graphics g, int xAnchor, int yAnchor, double theta) {
      // oben = 270,
      double degrees = (270 + theta) % 360.0;
      float[] s = new float[mVertex.length];
      float[] t = new float[mVertex.length];
      int i = 0;
      int c = g.getColor();
      for (i = 0; i < mVertex.length; i += 2) {
        s[i] = (mVertex[i] + xAnchor);
        s[i + 1] = (mVertex[i + 1] + yAnchor);
      }
      trans.setToRotation((float) Math.toRadians(degrees), xAnchor, yAnchor);
      trans.transform(s, 0, t, 0, mVertex.length / 2);
      g.setColor(POINTER_COLOR);
      // Steps by 6, one triangle of three x,y pairs per pass, so the vertex array length must be a
      // multiple of 6.
      for (i = 0; i < mVertex.length; i += 6) {
        int l0 = MathUtil.toInt(t[i + 0]);
        int l1 = MathUtil.toInt(t[i + 1]);
        int l2 = MathUtil.toInt(t[i + 2]);
        int l3 = MathUtil.toInt(t[i + 3]);
        int l4 = MathUtil.toInt(t[i + 4]);
        int l5 = MathUtil.toInt(t[i + 5]);
        // Line width follows the pointer scale: PEN 5 at size 1.5 gives 7 after truncation.
        int p = (int) (PEN * POINTER_SIZE);
        GraphicsEx.drawLine(g, l2, l3, l0, l1, p);
        GraphicsEx.drawLine(g, l4, l5, l0, l1, p);
      }
      g.setColor(c);
    }
  }

  /**
   * Navigation arrow made of five points (tip, notch, two wings and a circle center), with an
   * optional translucent white disc under the center.
   */
  public static class NavigationPointer {
    private int[] mVertex;

    public Image mPoint;

    private int mR;

    NavigationPointer(int[] vertex, int r) {
      mVertex = vertex;
      // The disc image has a diameter of 2r, so drawing it at center minus mR centers it on the
      // fifth point.
      mPoint = createPoint(r * 2, 0xA0FFFFFF, 0xDDDDDD);
      mR = r;
    }

    /**
     * Unlike DirectionPointer, theta is used directly with no 270-degree offset. The arrow is
     * drawn only when there are exactly 10 coordinates, and the caller's color is always restored.
     */
    public void draw(Graphics g, int xAnchor, int yAnchor, double theta,
        boolean border, int color) {
      float[] s = new float[mVertex.length];
      float[] t = new float[mVertex.length];
      int i = 0;
      int c = g.getColor();
      for (i = 0; i < mVertex.length; i += 2) {
        s[i] = (mVertex[i] + xAnchor);
        s[i + 1] = (mVertex[i + 1] + yAnchor);
      }
      trans.setToRotation((float) Math.toRadians(theta), xAnchor, yAnchor);
      trans.transform(s, 0, t, 0, mVertex.length / 2);
      if (mVertex.length == 10) {
        int l0 = MathUtil.toInt(t[0]); // Ecke A
        int l1 = MathUtil.toInt(t[1]);
        int l2 = MathUtil.toInt(t[2]);
        int l3 = MathUtil.toInt(t[3]);
        int l4 = MathUtil.toInt(t[4]);
        int l5 = MathUtil.toInt(t[5]);
        int l6 = MathUtil.toInt(t[6]);
        int l7 = MathUtil.toInt(t[7]);
        int l8 = MathUtil.toInt(t[8]); // Kringel
        int l9 = MathUtil.toInt(t[9]);
        if (border) {
          g.drawImage(mPoint, l8 - mR, l9 - mR, Graphics.LEFT | Graphics.TOP);
        }
        // The grey outline lines go first, and the colored tip halves are filled over them. The
        // grey triangles from the circle center to the notch and wings then form the tail.
        g.setColor(0xa0a0a0);
        g.drawLine(l0, l1, l4, l5);
        g.drawLine(l0, l1, l6, l7);
        g.setColor(color);
        g.fillTriangle(l0, l1, l2, l3, l4, l5);
        g.fillTriangle(l0, l1, l2, l3, l6, l7);
        g.setColor(0xa0a0a0);
        g.fillTriangle(l8, l9, l2, l3, l4, l5);
        g.fillTriangle(l8, l9, l2, l3, l6, l7);
      }
      g.setColor(c);
    }
  }

  /**
   * Four-arm cross whose arms end in point images: red on the first arm, blue on the other three.
   */
  public static class OrientationCross {
    /**
     * Arm ends at ±30 on each axis before scaling.
     */
    private int[] mVertex = new int[]{30, 0, -30, 0, 0, 30, 0, -30};

    /**
     *
     * @param g Graphics
     * @param xAnchor place cross in xAnchor
     * @param yAnchor place cross in yAnchor
     * @param size size of cross
     * @param theta rotation degrees clockwise
     */
    public void draw(Graphics g, int xAnchor, int yAnchor, int size,
        int theta) {
      // size 10 gives factor 1.0 and 30-pixel arms; size 1, the animation's start value, gives
      // 3-pixel arms.
      int degrees = (270 + theta) % 360;
      float[] s = new float[mVertex.length];
      float[] t = new float[mVertex.length];

      for (int i = 0; i < mVertex.length; i += 2) {
        s[i] = mVertex[i];
        s[i + 1] = mVertex[i + 1];
      }

      int c = g.getColor();
      float factor = ((float) size) * 0.1f;

      // Scale, then rotate about the origin, then translate. The arrays s and t swap roles each
      // step so that no extra buffer is needed, and the final coordinates end up in t.
      trans.setToScale(factor, factor);
      trans.transform(s, 0, t, 0, mVertex.length / 2);

      trans.setToRotation((float) Math.toRadians(degrees), 0, 0);
      trans.transform(t, 0, s, 0, mVertex.length / 2);

      trans.setToTranslation(xAnchor, yAnchor);
      trans.transform(s, 0, t, 0, mVertex.length / 2);

      g.setColor(COLOR_BLUE);
      int l0 = MathUtil.toInt(t[0]);
      int l1 = MathUtil.toInt(t[1]);
      int l2 = MathUtil.toInt(t[2]);
      int l3 = MathUtil.toInt(t[3]);
      int l4 = MathUtil.toInt(t[4]);
      int l5 = MathUtil.toInt(t[5]);
      int l6 = MathUtil.toInt(t[6]);
      int l7 = MathUtil.toInt(t[7]);

      GraphicsEx.drawLine(g, l0, l1, l2, l3, PEN);
      GraphicsEx.drawLine(g, l4, l5, l6, l7, PEN);

      // Images are offset by RP so each point image is centered on its arm end.
      g.drawImage(MapSymbols.POINT_RED, l0 - MapSymbols.RP, l1 - MapSymbols.RP,
          Graphics.LEFT | Graphics.TOP);
      g.drawImage(MapSymbols.POINT_BLUE, l2 - MapSymbols.RP, l3 - MapSymbols.RP,
          Graphics.LEFT | Graphics.TOP);

      g.drawImage(MapSymbols.POINT_BLUE, l4 - MapSymbols.RP, l5 - MapSymbols.RP,
          Graphics.LEFT | Graphics.TOP);
      g.drawImage(MapSymbols.POINT_BLUE, l6 - MapSymbols.RP, l7 - MapSymbols.RP,
          Graphics.LEFT | Graphics.TOP);
      g.setColor(c);
    }
  }

  /**
   * Animation that grows the cross, turns it from a source to a target orientation in 10-degree
   * steps, and shrinks it again. When released, it commits the target orientation and re-anchors
   * the map.
   */
  public static class RotAnimation extends Animation {
    int size = 0;

    int angle = 0;

    int angleStep = 0;

    int sizeStep = 0;

    boolean smallAngle;

    MapComponentAdapter comp;

    int targetOrientation;

    public RotAnimation(int size, int delay) {
      super(0, 0, size, size, delay);
      // A 144x144 box with no foreground; all drawing is done by draw through CROSS.
      mHasFg = false;
    }

    /**
     *
     * @param source source orientation
     * @param target target orientation
     * @param comp map component to re-anchor when done
     */
    public void init(int source, int target,MapComponentAdapter comp) {
      // Centers the animation box on the map center; sizeStep is 144 / 46 = 3 with integer
      // division.
      this.comp = comp;
      this.mX = MapComponentAdapter.mXCenter - this.mWidth / 2;
      this.mY = MapComponentAdapter.mYCenter - this.mHeight / 2;

      this.sizeStep = this.mWidth / 46;

      targetOrientation = target;
      // position of cross
      angle = Compass.getOrientationOffset(source);
      int rotAngle = Compass.minRotAngle(angle, Compass.getOrientationOffset(
          target));

      // Turns of less than 180 degrees either way get the shorter duration. The sign of the turn
      // picks the 10-degree step direction.
      smallAngle = rotAngle < 180 && rotAngle > -180;
      if (rotAngle < 0) {
        angleStep = -10;
      } else {
        angleStep = 10;
      }
      // 23 and 32 leave room for the growth and shrink phases around 9 or 18 rotation steps, which
      // is 90 or 180 degrees at 10 degrees each.
      if (smallAngle) {
        setDuration(23, 1);
      } else {
        setDuration(32, 1);
      }
      // The cross starts at size 1, which is arm length 3.
      size = 1;
    }

    @Override
    public void draw(Graphics g) throws Exception {
      super.draw(g);
      CROSS.draw(g, MapComponentAdapter.mXCenter, MapComponentAdapter.mYCenter,
          size, angle % 360);
      // Phases by remaining count: above 16 (above 25 for large turns) the cross grows by
      // sizeStep; from 8 up to that bound it rotates by angleStep; at 7 and below it shrinks.
      int n = getRemainingDuration();
      if (n > 7
          && (n <= 16
              || (n <= 25) && !smallAngle)) {
        angle += angleStep;
      } else if (n > 7) {
        size += sizeStep;
      } else {
        size -= sizeStep;
      }
    }

    @Override
    public Runnable release() {
      // The orientation is set and the map re-anchored after the base release. An error from
      // initAnchor is logged rather than thrown, so the base runnable is still returned.
      Runnable r = super.release();
      Compass.setOrientation(targetOrientation);
      try {
        comp.initAnchor();
      } catch (Exception e) {
        Log.logError("Set MapAnchor Error", e);
      }
      return r;
    }

  }

  /**
   * 11 x 6 = 66 cells: X for the arrow body and Y for a surrounding border, colored with the
   * second color passed in.
   */
  public static final byte[] up_arrow_middle = new byte[]{
    O, O, O, O, Y, Y, Y, O, O, O, O,
    O, O, O, Y, Y, X, Y, Y, O, O, O,
    O, O, Y, Y, X, X, X, Y, Y, O, O,
    O, Y, Y, X, X, X, X, X, Y, Y, O,
    Y, Y, X, X, X, X, X, X, X, Y, Y,
    Y, X, X, X, X, X, X, X, X, X, Y};

  /**
   * 13 x 7 = 91 cells using only O and X, so only the first color passed in is used.
   */
  public static final byte[] up_arrow_large = new byte[]{
    O, O, O, O, O, O, X, O, O, O, O, O, O,
    O, O, O, O, O, X, X, X, O, O, O, O, O,
    O, O, O, O, X, X, X, X, X, O, O, O, O,
    O, O, O, X, X, X, X, X, X, X, O, O, O,
    O, O, X, X, X, X, X, X, X, X, X, O, O,
    O, X, X, X, X, X, X, X, X, X, X, X, O,
    X, X, X, X, X, X, X, X, X, X, X, X, X};
}
