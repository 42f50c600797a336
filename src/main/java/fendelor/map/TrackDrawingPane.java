package fendelor.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fendelor.gui.GraphicsEx;
import fendelor.gui.GuiMaster;
import fendelor.gui.Path;
import fendelor.location.Compass;
import fendelor.track.Track;
import fendelor.track.TrackClipping;
import fendelor.track.TrackPoint;
import fendelor.util.Icons;
import fendelor.util.MathUtil;
import fendelor.util.PropertyManagerMe;
import fendelor.util.VectorNS;

public class TrackDrawingPane extends MapComponentAdapter {

	// -------------------------------------------------------------------------------
	// Data
	// -------------------------------------------------------------------------------

	/**
	 * The Track
	 */
	public Track mTrack;

	/**
	 * The inner and outer indexes
	 */
	protected int mCurIdx, mNextIdx;
	
	/**
	 * Selects the pointer tint in drawPosition when mColorSwitch is set: 0xF00000 if true, 0xF000
	 * otherwise.
	 */
	protected boolean mInvDirection;

	/**
	 * Cached drawing path of the track.
	 */
	private Path mPath;
	/**
	 * List of all the trackpoints that fall into map/view area.
	 */
	protected VectorNS mViewPoints;

	/**
	 * The Utility Object for track point clipping.
	 */
	protected TrackClipping mTrackClipping;

	protected int mStartPosX, mStartPosY;

	protected int mCurrentNaviPointIdx;

	/**
	 * Maximum visible range.
	 */
	protected int[] mRange;

	/**
	 * The number of points within the map/view area.
	 */
	private int mTrackPointCount;

	/**
	 * Buffer for transformed coordinates.
	 */
	protected int[] mXY;

	/**
	 * Current Pointer Position and Rotation.
	 */
	protected int[] mPosXY;

	/**
	 * Whether a pointer location is available.
	 */
	protected boolean mHasPointerLocation;

	/**
	 * The current Color.
	 */
	protected int[] mTrackColor;

	protected boolean mSelectable, mEditable, mExpandMode;

	protected boolean mMaxDistReached;

	/**
	 * invert navigation angle
	 */
	protected boolean mInvAngle;
	
	/**
	 * WPT regions
	 */	
	protected int mStartPathIdx, mEndPathIdx;


	// select by map trackdirection reference
	protected TrackPoint mTrackDirectionPoint;

	// select by map trackdirection angle
	protected int mTrackDirectionAngle;

	// perspective view state of the last drawing
	protected boolean mLastPerspectiveView;
	
	/**
	 * When true, a change in the track's current recording point forces the cached path to be
	 * rebuilt.
	 */
	protected boolean mBuildNew;
	
	protected Map mMap;

	public boolean mHideReticle;

	// -------------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------------

	private static final int DRAW_LINES_THRESHOLD = 8;
	
	public TrackDrawingPane(Map map, int[] track_color_reference) {
		this(map, track_color_reference, false);
	}

	/**
	 * Constructor.
	 * 
	 * @param map
	 * @param track_color_reference
	 * @param buildNew
	 */
	public TrackDrawingPane(Map map, int[] track_color_reference, boolean buildNew) {
		mRange = new int[2];

		mMap = map;
		
		// Viewpoints vector.
		mViewPoints = new VectorNS();

		// Track point count, not known yet.
		mTrackPointCount = -1;

		// No current navigation point.
		mCurrentNaviPointIdx = -1;

		// XY as buffer.
		mXY = new int[2];

		// PosXY as buffer.
		mPosXY = new int[] { -1, -1, -1 };

		// The color of the displayed track.
		mTrackColor = null;

		// The track clipping utility object.
		mTrackClipping = new TrackClipping();		
	
		mTrackColor = track_color_reference;
		
		mBuildNew = buildNew;

		// Hide the reticle when track navigation is disabled.
		try {
			// If the property cannot be read, mHideReticle stays false.
			mHideReticle = (PropertyManagerMe.getInstance().getPropertyInt("trk.navigation") == 0);
		} catch (Exception e) {}
	}
	
	
	
	
	
	/**
	 * 
	 * @param mapdesc
	 */
	public synchronized void updateMapDescriptor(MapDescriptor mapdesc) {
		if (mapdesc != null && mTrack != null){
			mTrack.setMapDescriptor(mapdesc);
			// setTrack clears indexes, clipping state and the cached path; initAnchor then
			// re-clips with the new descriptor.
			setTrack(mTrack);
			initAnchor();
		}
	}

	
	
	
	/**
	 * 
	 * @param track
	 */
	public synchronized boolean setTrack(Track track) {
		// The indexes point into the old point list, so they are reset before the track changes.
		mCurIdx = -1;
		mNextIdx = -1;
		mCurrentNaviPointIdx = -1;
		mTrackDirectionPoint = null;
		if (track != null) {
			mTrack = track;
		} else {
			super.setEnabled(false);
			mTrack = null;
		}
		// In path mode mViewPoints is the track's own smart point vector (see initAnchor), so
		// clearing it here would empty the track's list.
		if (!GraphicsEx.hasPathMode()) {
			mViewPoints.removeAllElements();
		}
		mTrackClipping.Reset();

		mStartPosX = 0;
		mStartPosY = 0;
		if (mPath != null) {
			mPath.clean();
		}

		mMap.setAirway(0, 0);
		
		return false;
	}

	/*
	 * @param scale
	 */
	public void setScale(int scale) {
		// Clearing the path makes the next draw rebuild it at the new scale.
		super.setScale(scale);
		if (mPath != null) {
			mPath.clean();
		}
	}

	/*
	 * @param en
	 */
	public void setEnabled(boolean en){
		super.setEnabled(en);

		if (!en) {
			mMap.setAirway(0, 0);
		}
	}
	
	/**
	 * 
	 * @param idx
	 */
	public synchronized void setCurrentIdx(int idx) {
		mCurIdx = idx;
	}

	public synchronized int getCurrentIdx() {
		return mCurIdx;
	}

	public synchronized TrackPoint getCurrentPoint() {
		if (mTrack != null && mCurIdx != -1) {
			VectorNS p = mTrack.getSmartTrackPoints();
			if (p.size() > mCurIdx) {
				return ((TrackPoint) p.elementAt(mCurIdx));
			}
		}
		return null;
	}

	public synchronized void initAnchor() {
		if (mTrack != null) {
			if (GraphicsEx.hasPathMode()) {
				mViewPoints = mTrack.getSmartTrackPoints();
			} else {
				mTrackPointCount = mTrack.getTrackPointCount();
				if (mTrackPointCount > 0) {
					int ax = getXAnchor();
					int ay = getYAnchor(); 
					if (Compass.mOrientation == 0 || Compass.mOrientation == 3) {
						// This clip window is the plain view rectangle.
						mTrackClipping.clipTrack(mTrack, ax, ax + mWidth, ay, ay + mHeight, mViewPoints, mRange);																
						
					} else {
						// In other orientations the view is turned by a quarter, so x spans
						// mHeight and y spans mWidth. For example, mWidth 240 and mHeight 320 give
						// i = 40, so x spans ax-40..ax+280 and y spans ay+40..ay+280; a wider
						// screen gives a negative i.
						int i = (mHeight - mWidth) / 2;
						mTrackClipping.clipTrack(mTrack, ax - i, ax + mWidth + i, ay + i, ay + mHeight - i, mViewPoints, mRange);
		
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * @param g
	 */
	public boolean draw(Graphics g) {
		return draw(g, false, -1, -1);
	}
	
	private TrackPoint mLastCurrentTrackPoint = null;

	/**
	 * Only used in build-new mode. It is true when the recording point differs from the one last
	 * appended to the path at the end of draw.
	 */
	private boolean trackHasChanged() {
		if (mBuildNew) {
			TrackPoint newCurrentTrackPoint = mTrack.getCurrentRecTrackPoint();
			if (mBuildNew && 
					newCurrentTrackPoint != null && 
					mLastCurrentTrackPoint != newCurrentTrackPoint) {		
				return true;
			}
		}
		return false;
	}
	
	public synchronized boolean draw(Graphics g, boolean forceInitAnchor, int ax, int ay) {
		if (!mEnabled) {
			return false;
		}

		if (mTrack != null) {
			int pointCount = mTrack.getTrackPointCount();

			if (pointCount != 0) {

				if (mMap != null) {
					// The point count changes while a track is recorded, so the view points are
					// clipped again.
					if (forceInitAnchor || mTrackPointCount != pointCount) {
						initAnchor();
						mTrackPointCount = pointCount;
					}
				}
				VectorNS pointsVec = mViewPoints;
				final int limit = pointsVec.size();
				final Object[] points = pointsVec.getAllElements();

				// This returns before pen size, anti-aliasing or color change, so nothing needs
				// restoring.
				if (limit == 0) {
					return false;
				}

				TrackPoint ctp = null;
				if (mCurIdx >= 0) {
					// mCurIdx, mCurrentNaviPointIdx and mNextIdx index mViewPoints and must be
					// below limit.
					ctp = (TrackPoint) points[mCurIdx];
				}
				TrackPoint currentNaviPoint = null;
				if (mCurrentNaviPointIdx >= 0) {
					currentNaviPoint = (TrackPoint) points[mCurrentNaviPointIdx];
				}
				TrackPoint ntp = null;
				if (mNextIdx >= 0) {
					ntp = (TrackPoint) points[mNextIdx];
				}
				TrackPoint ptp = null;
				TrackPoint tp;
				TrackPoint tp1;

				// Half the symbol size centers the point images on their coordinate.
				final int ps = MapSymbols.getPointSize() / 2; // bild verschieben

				boolean hasMetainfo, markPos = false;
				int pointIdx, x, y, px = 0, py = 0;
				int maxX = mWidth - 4;
				int maxY = mHeight - 4;

				// Draw circle as line
				int pen_size = MapSymbols.TRACK_PEN_SIZE;
				int pen_size_half = pen_size / 2;

				int track_color = mTrackColor[0];

				// set drawing parameters
				int penSize = GraphicsEx.setPenSize(g, pen_size);
				GraphicsEx.setAntiAlias(g, true);

				boolean drawLines, pathMode = GraphicsEx.hasPathMode();
				boolean first = true;

				if (ax == -1) {
					ax = getXAnchor();
				}
				if (ay == -1) {
					ay = getYAnchor();
				}

				int color = g.getColor();
				g.setColor(track_color);

				tp = (TrackPoint) points[0]; // erster Punkt ist der Anker
				mXY[0] = tp.mPixelPosX - ax;
				mXY[1] = tp.mPixelPosY - ay;

				// The cached path is dropped whenever a condition means its coordinates may no
				// longer match the screen.
				if (GuiMaster.PERSPECTIVE_VIEW || mLastPerspectiveView || transform(mXY) || mEditable || trackHasChanged()) {
					if (mPath != null) {
						mPath.clean();
					}
					// This is remembered so that one more rebuild happens on the draw after
					// perspective view is switched off.
					mLastPerspectiveView = GuiMaster.PERSPECTIVE_VIEW;
				}
				
				x = mXY[0];
				y = mXY[1];

				// A non-clean cached path is redrawn at the first point's position instead of
				// walking all the points again.
				if (pathMode && mPath != null && !mPath.isClean()) {
					g.setColor(track_color);
					mPath.draw(g, x, y);

					if (ctp != null) {
						markPos = true;
					}
				} else {
					for (pointIdx = 0; pointIdx < limit; pointIdx++) {
						tp1 = (TrackPoint) points[pointIdx];

						if (tp1 != null) {

							// check if point has metainfo and prev is seperator -> reset line
							hasMetainfo = tp1.mMetaInfo != null;
							if (hasMetainfo && tp1.isNewSegmentSeparator()) {
								// A separator whose X is 0 or less is skipped. ptp is cleared so
								// no line joins it to the previous point.
								if (tp1.mPixelPosX > 0) {
									mXY[0] = tp1.mPixelPosX - ax;
									mXY[1] = tp1.mPixelPosY - ay;
									
									transform(mXY);
									px = mXY[0];
									py = mXY[1];
									// On the first point, initTo sets the path start, so the move
									// is only needed later.
									if (pathMode && !first) {
										// start a new line after the seperator
										mPath.moveTo(px, py);
									}
								} else {
									// if startposX is missing, then the first point is missing and
									// now its' clear that putting this point "0"(actually the anchor)
									// into the path would show false results.
									ptp = null;
									continue;
								}
							}

							mXY[0] = tp1.mPixelPosX - ax;
							mXY[1] = tp1.mPixelPosY - ay;

							transform(mXY);

							x = mXY[0];
							y = mXY[1];

							if (first) {
								first = false;
								mStartPosX = x;
								mStartPosY = y;
								if (pathMode) {
									if (mPath == null) {
										mPath = new Path();
									} else {
										mPath.clean();
									}
									mPath.initTo(x, y); // setting start points for this path
								}
							}

							// After a gap or at the start, the next point begins a new run without
							// a connecting line.
							if (ptp == null) {
								px = x;
								py = y;
								if (pathMode) {
									mPath.moveTo(px, py);
								}
							}

							// Points closer than the threshold to the previous point are not
							// joined. Outside path mode they are drawn as dots instead.
							drawLines = MathUtil.calcDis(x, y, px, py) > DRAW_LINES_THRESHOLD;

							if (drawLines && ptp != null) {
								// Without perspective view the path takes every segment. Otherwise
								// only segments with at least one end inside the view are kept.
								if (!GuiMaster.PERSPECTIVE_VIEW && pathMode) {
									mPath.lineTo(x, y);

								} else if (contains(ptp, ax, ay)) {

									if (pathMode) {
										mPath.lineTo(x, y);
									} else {
										GraphicsEx.drawLine(g, px, py, x, y);
									}

								} else if (contains(tp1, ax, ay)) {

									if (pathMode) {
										// The previous point lay outside and was not added, so the
										// path moves to it first.
										mPath.moveTo(px, py);
										mPath.lineTo(x, y);
									} else {
										GraphicsEx.drawLine(g, px, py, x, y);
									}
								}
							}

							// speichern ob mit currentIdx Punkte gezeichnet werden müssen
							if (!markPos && ctp != null) {
								// When not selectable, the marker is shown if the current, next or
								// previous point is reached. When selectable, only the current
								// point counts.
								if ((!mSelectable && (ctp == tp1 || ntp == tp1 || ptp == tp1)) || (mSelectable && ctp == tp1)) {
									markPos = true;
								}
							}

							if (!GuiMaster.PERSPECTIVE_VIEW){
								if (hasMetainfo && (pointIdx == 0 || pointIdx == limit - 1)) {
									// draw Points at start and end of track
									g.drawImage(MapSymbols.POINT_RED, x - ps, y - ps, Graphics.LEFT | Graphics.TOP);

								} else if (mEditable) {
									g.setColor(0x0000ff);
									g.fillRect(x - 2, y - 2, 6, 6);
									g.setColor(track_color);
								} else if (!drawLines && !pathMode) {
									g.fillArc(x - pen_size_half, y - pen_size_half, pen_size, pen_size, 0, 360);
								}
							}

							px = x;
							py = y;

							ptp = tp1;
						}
					}
					
					// In path mode the live recording point is appended. It is remembered so
					// trackHasChanged reports only newer points.
					if (pathMode) {
						TrackPoint current_track_point = mTrack.getCurrentRecTrackPoint();
						if (current_track_point != null && contains(current_track_point, ax, ay)) {
							mXY[0] = current_track_point.mPixelPosX - ax;
							mXY[1] = current_track_point.mPixelPosY - ay;
							transform(mXY);
							mPath.lineTo(mXY[0], mXY[1]);
							mLastCurrentTrackPoint = current_track_point;
						}
						
						// A single point gives no line to draw.
						if (limit > 1) {
							g.setColor(track_color);
							mPath.draw(g);
						}
					}

				}

				// restore graphics properties
				GraphicsEx.setPenSize(g, penSize);

				
				// draw current navi point
				if (currentNaviPoint != null && contains(currentNaviPoint, ax, ay)) {

					mXY[0] = currentNaviPoint.mPixelPosX - ax;
					mXY[1] = currentNaviPoint.mPixelPosY - ay;

					transform(mXY);

					g.drawImage(MapSymbols.POINT_BLUE, mXY[0] - ps, mXY[1] - ps, Graphics.LEFT | Graphics.TOP);
				}

				// draw trackDirectionPoint for section selection
				if (mTrackDirectionPoint != null && contains(mTrackDirectionPoint, ax, ay)) {

					mXY[0] = mTrackDirectionPoint.mPixelPosX - ax;
					mXY[1] = mTrackDirectionPoint.mPixelPosY - ay;

					transform(mXY);

					int d = pen_size * 2;
					g.setColor(MapSymbols.COLOR_BLUE | 0xff000000);
					g.fillArc(mXY[0] - pen_size, mXY[1] - pen_size, d, d, 0, 360);
				}

				// draw marker at current position
				if (markPos) {

					// -- take last GPS coorinates as mark position if possible
					if (mHasPointerLocation && mPosXY[0] != -1) {
						
						// Draws the region between mStartPathIdx and mEndPathIdx, starting at the
						// pointer position.
						if (!mEditable && mEndPathIdx > 0 && mEndPathIdx >= mStartPathIdx) {

							mXY[0] = mPosXY[0];
							mXY[1] = mPosXY[1];
							transform(mXY);

							px = mXY[0];
							py = mXY[1];

							// hightlight chosen points for wpt
							g.setColor(0xff00f000);

							pointsVec = mTrack.getSmartTrackPoints();
							final int size = pointsVec.size();

							GraphicsEx.setPenSize(g, pen_size-2);

							// The run stops at the list size, and at the first missing point,
							// point with meta info, or separator.
							for (int idx = mStartPathIdx; idx <= mEndPathIdx && idx < size; idx++) {

								tp1 = (TrackPoint) pointsVec.elementAt(idx);

								// missing point, metainfo or seperator -> break the chain
								if (tp1 == null || tp1.mMetaInfo != null || tp1.isNewSegmentSeparator()) {
									break;
								}

								mXY[0] = tp1.mPixelPosX - ax;
								mXY[1] = tp1.mPixelPosY - ay;

								transform(mXY);

								x = mXY[0];
								y = mXY[1];

								GraphicsEx.drawLine(g, px, py, x, y);
								px = x;
								py = y;
							}

							// reset original penSize again after the loop
							GraphicsEx.setPenSize(g, penSize);

						}
						// Only in these cases is the marker drawn here at the pointer position.
						// Otherwise draw returns true and leaves the pointer undrawn.
						if (mMaxDistReached || mSelectable || mEditable || MapSymbols.POINTER_NAV == null) {

							mXY[0] = mPosXY[0];
							mXY[1] = mPosXY[1];

							transform(mXY);

						} else {
							// disable anti aliasing und reset color
							GraphicsEx.setAntiAlias(g, false);
							// Pen size was already restored above, so only anti-aliasing and color
							// are reset before the early return.
							g.setColor(color);
							return true;

						}

					} else {

						mXY[0] = ctp.mPixelPosX - ax;
						mXY[1] = ctp.mPixelPosY - ay;

						transform(mXY);
					}

					x = mXY[0];
					y = mXY[1];

					// Positions on the left or top edge (0) are excluded.
					if (x > 0 && x < mWidth && y > 0 && y < mHeight) {
						if (mExpandMode) {
							track_color = MapSymbols.COLOR_BLUE;
						}

						g.setColor(track_color);

						MapSymbols.drawKringel(g, x, y);
					}
				}

				// disable anti aliasing und reset color
				GraphicsEx.setAntiAlias(g, false);
				g.setColor(color);
			}

		}

		if (mEditable) {
			final Image penIcon = Icons.getIcon("pen.png");
			// This is drawn whenever the pane is enabled and editable, even with no track or no
			// visible points.
			g.drawImage(penIcon, mXCenter + MapSymbols.TRACK_PEN_SIZE, mYCenter - (penIcon.getHeight() + MapSymbols.TRACK_PEN_SIZE), 0);
		}

		return false;
	}

	public void drawPosition(Graphics g) {

		mXY[0] = mPosXY[0];
		mXY[1] = mPosXY[1];

		// draw the original position
		transform(mXY);

		// anti aliasing for rotation set default
		GraphicsEx.setAntiAlias(g, true);

		if (mColorSwitch) {
			if (mInvDirection) {
				MapSymbols.POINTER_NAV.draw(g, mXY[0], mXY[1], mPosXY[2], true, 0xF00000);
			} else {
				MapSymbols.POINTER_NAV.draw(g, mXY[0], mXY[1], mPosXY[2], true, 0xF000);
			}
		} else {
			MapSymbols.POINTER_NAV.draw(g, mXY[0], mXY[1], mPosXY[2], true, 0);
		}

		// disable anti aliasing
		GraphicsEx.setAntiAlias(g, false);

	}
	
	public void drawLastPosition(Graphics g, int ax, int ay) {
		draw(g, true, ax, ay);
		
		if (mTrack != null && mColorSwitch) {
			
			final TrackPoint tp = mTrack.getCurrentRecTrackPoint();
			
			if (tp != null) {
				mXY[0] = tp.mPixelPosX - ax;
				mXY[1] = tp.mPixelPosY - ay;
				
				transform(mXY);

				GraphicsEx.setAntiAlias(g, true);

				g.drawImage(MapSymbols.POINT_BLUE, mXY[0] - MapSymbols.RP, mXY[1] - MapSymbols.RP, Graphics.LEFT | Graphics.TOP);

				GraphicsEx.setAntiAlias(g, false);
			}
		}
	}

	/**
	 * 
	 * @param tp1
	 * @param tp2
	 * @return
	 */
	protected static int calcDis(TrackPoint tp1, TrackPoint tp2) {
		return calcDis(tp1.mPixelPosX, tp1.mPixelPosY, tp2.mPixelPosX, tp2.mPixelPosY);
	}

	/**
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return
	 */
	protected static int calcDis(int x1, int y1, int x2, int y2) {
		// squared distance, capped to stay within int range
		long xq = x1 - x2;
		long yq = y1 - y2;
		long ret = xq * xq + yq * yq;
		// For example, dx = 50000 and dy = 0 give 2.5e9, which is returned as 2000000000.
		return ret > 2000000000 ? 2000000000 : (int) ret;
	}

	/**
	 * Give me the outer points coordinates.
	 * 
	 * @param intp
	 * @param outtp
	 * @return
	 */
	protected int[] getOuterPoint(TrackPoint intp, TrackPoint outtp) {
		return new int[] { scaleX(outtp.mPixelPosX - getXAnchor()), scaleY(outtp.mPixelPosY - getYAnchor()) };
	}

	/**
	 * 
	 * @param tp
	 * @return
	 */
	protected boolean contains(TrackPoint tp) {
		return contains(tp, getXAnchor(),getYAnchor());
	}

	/**
	 * 
	 * @param tp
	 * @param ax
	 * @param ay
	 * @return
	 */
	protected boolean contains(TrackPoint tp, int ax, int ay) {
		boolean ret;
		
		if (Compass.mOrientation == 0 || Compass.mOrientation == 3) {
			ret = (tp == null || tp.mPixelPosX < ax || tp.mPixelPosX > ax + mWidth || tp.mPixelPosY < ay || tp.mPixelPosY > ay + mHeight) ? false
					: true;
		} else {
			// Rotated orientations use the same widen-x, shrink-y window as initAnchor, with
			// mOffset instead of i.
			ret = (tp == null || tp.mPixelPosX < ax - mOffset || tp.mPixelPosX > ax + mWidth + mOffset || tp.mPixelPosY < ay + mOffset || tp.mPixelPosY > ay + mHeight
					- mOffset) ? false : true;
		}
		return ret;
	}
	

	// --- -----------------------------------------------------------------------
	// --- Inheritanced Methods
	// --- -----------------------------------------------------------------------

	public String getTxt() {
		return "";
	}

	public int keyAction(int key, int key_code) {
		return 0;
	}

	public void finish() {
	}

	public Track getTrack() {
		return mTrack;
	}
	
	/* (non-Javadoc)
	 * @see fendelor.map.MapComponentAdapter#useMapAnchor()
	 */
	public boolean useMapAnchor() {
		return true;
	}
}
