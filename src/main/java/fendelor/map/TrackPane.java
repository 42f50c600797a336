/*
 * Shows a track as a map layer, lets the user step between points that carry meta info, follows a
 * pointer position along the track, and lets the user draw or edit points by hand. setAnchor is
 * the hub. It clips the track to the view, finds the nearest point and segment to the pointer and
 * projects onto that segment. It then sets the heading, raises an off-track alarm and marks a
 * stretch ahead for highlighting. keyAction and the touch handlers either step between waypoints
 * and recenter through run, or in edit mode call edit and then setAnchor again. The indices
 * mCurIdx, mNextIdx and mEditIdx and the projection in mPosXY are shared by all these paths, and
 * most entry points are synchronized on the pane.
 */
package fendelor.map;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;

import fendelor.gui.GraphicsEx;
import fendelor.gui.GuiMaster;
import fendelor.gui.ICanvasLayer;
import fendelor.gui.doc.Document;
import fendelor.location.Compass;
import fendelor.track.Track;
import fendelor.track.TrackPoint;
import fendelor.track.tour.TrackDB;
import fendelor.util.CallbackRunnable;
import fendelor.util.Executor;
import fendelor.util.IPropertyListener;
import fendelor.util.Log;
import fendelor.util.MathUtil;
import fendelor.util.PropertyManagerMe;
import fendelor.util.PropertyTypeInfo;
import fendelor.util.StringHelper;
import fendelor.util.VectorNS;

public abstract class TrackPane extends TrackDrawingPane implements
		CallbackRunnable, IPropertyListener {

	/**
	 * Registered in the constructor with default 100 and this pane as its listener.
	 */
	public static final String PROPERTY_TRACK_ERR_DISTANCE = "trk.error_distance";
	private boolean mSinglePoint;
	/**
	 * Point that edit, getTxt and the airway refer to; it follows mCurIdx during navigation and
	 * the nearest-point search.
	 */
	private int mEditIdx;
	/**
	 * Stays EDIT_START_POINT until the first FIRE adds a point, then becomes EDIT_NEXT_POINT.
	 */
	private int mEditState;
	/**
	 * Press position, compared in pointerReleased to tell a tap from a swipe.
	 */
	private int mPointerX;
	private int mPointerY;
	/**
	 * True while run recenters the map; keyAction ignores waypoint stepping meanwhile.
	 */
	private boolean mMapInProgress;
	/**
	 * Compared against squared pointer deltas (under 10 pixels per axis) and against scale-squared
	 * distances in edit and pointerDragged.
	 */
	static private int DIS = 100;

	private static final int EDIT_START_POINT = 0;
	private static final int EDIT_NEXT_POINT = 1; // 1-n

	/**
	 * Stored squared; 0 disables the off-track alarm.
	 */
	private int mErrDistance;
	/**
	 * Last projected position in map pixels, used to judge travel direction and where the
	 * highlighted path starts.
	 */
	private int mLastPosX;
	private int mLastPosY;
	
	/**
	 * Squared length of the stretch highlighted ahead of the position.
	 */
	private int mPathDistance;
	
	public TrackPane(Map map, int[] track_color_reference) throws Exception {
		super(map, track_color_reference);

		// 0 = Aus; 50..* in m = Fehlerdistanz
		PropertyManagerMe.getInstance().setPropertyTypeInfo(
				PROPERTY_TRACK_ERR_DISTANCE, "100",
				new PropertyTypeInfo(PropertyTypeInfo.GRP_TRACK, PropertyTypeInfo.TYPE_INTEGER, PropertyTypeInfo.FLAG_NO_DELETE,
						"max. Fehlerdistanz (Meter) 0-50m = Aus", null,
						"max. Fehlerdistanz (Meter) 0-50m = Aus", this));

		// Initialises mErrDistance before the first setAnchor; later changes arrive through the
		// listener.
		propertyChanged(PROPERTY_TRACK_ERR_DISTANCE);
		// For example, mHeight 320 gives 20, squared 400; compared with scaled distance sums in
		// setStartEndInfo and setAnchor.
		mPathDistance = mHeight / 16;
		mPathDistance *= mPathDistance;
	}

	/**
	 * Receives the editing hint texts; the body here discards them.
	 */
	public void setText(String string) {
	}

	@Override
	public void propertyChanged(String key) throws Exception {
		int val = PropertyManagerMe.getInstance().getPropertyInt(key);
		// Values 1..49 are raised to 50 and 0 stays 0; for example 30 becomes 50 and is stored as
		// 2500, while 100 is stored as 10000.
		if (val < 50 && val > 0) {
			val = 50;
		}
		mErrDistance = val * val;
	}

	public boolean hasErrDistance() {
		// 2500 is 50 squared, so only configured values above 50 count; the clamped minimum acts
		// as off, as the property label says.
		return mErrDistance > 2500;
	}

	public void setEditable(boolean editable) {
		if (editable && mTrack != null) {
			int n = mTrack.getTrackPointCount();
			// An existing track with two or more points is edited in place; otherwise drawing
			// starts fresh from an empty, hand-made track.
			if (n > 1) {
				mExpandMode = false;// Insert/Append Point
				mSelectable = false; // Highlight/Select TrackPoint
				mSinglePoint = false;// No LeftRightArrow
				mEditState = EDIT_NEXT_POINT;
				setText("Punkt editieren/löschen oder über MENU speichern");
			} else {
				// Draw the first point
				mExpandMode = true;
				mSelectable = true;
				mSinglePoint = true;
				mTrack.mHandMade = true;

				// Emptied so the first FIRE adds the start point at the map location.
				mTrack.getTrackPoints().clear();

				mEditState = EDIT_START_POINT; // Set start point
				setText("Ersten Punkt zeichnen");
			}
			mEditable = true;
			// Hides the airway until a point is targeted.
			mMap.setAirway(0, 0);
		} else {
			mEditable = false;
			mExpandMode = false;
			mSelectable = false;
		}
	}

	public boolean isEditable() {
		return mEditable;
	}

	@Override
	public synchronized boolean setTrack(Track track) {
		// Same track: only the direction info is refreshed, and not even that while editing.
		if (track == mTrack) {
			if (!mEditable)
				setStartEndInfo();
			return true;
		}
		super.setTrack(track);
		mCurIdx = 0;
		mNextIdx = 0;
		if (mTrack != null) {
			setStartEndInfo();
			mSinglePoint = mTrack.isSinglePoint();
			// A single-point track starts in expand mode so FIRE extends it at an end.
			mExpandMode = mSinglePoint;
		} else {
			if (!mEditable) {
				mExpandMode = false;
			}
			return false;
		}
		return true;
	}

	/**
	 * Walks from the first point, summing scaled segment distances until the sum passes
	 * mPathDistance, and takes that segment's direction and end point as the track direction
	 * marker. Only the first half is scanned, so tracks with fewer than four points never enter
	 * the loop. If the threshold is never passed, the previous marker values stay.
	 */
	protected void setStartEndInfo() {
		if (mTrack != null) {
			VectorNS points = mTrack.getTrackPoints();
			int count = points.size();
			Object[] ps = points.getAllElements();
			if (count > 1) {
				TrackPoint tp = (TrackPoint) ps[0];

				int d = 0;
				for (int i = 1, size = count / 2; i < size; i++) {
					TrackPoint ntp = (TrackPoint) ps[i];
					d += tp.calcDis(ntp) * mScale;
					if (d > mPathDistance) {
						mTrackDirectionAngle = Compass
								.getOrientationAngle(MapUtil.getAngle(
										tp.mPixelPosX, tp.mPixelPosY,
										ntp.mPixelPosX, ntp.mPixelPosY));
						mTrackDirectionPoint = ntp;
						return;
					}
					tp = ntp;
				}
			}
		}
	}

	@Override
	public void setScale(int scale) {
		super.setScale(scale);
		// The sums depend on mScale, so the marker must be recomputed.
		setStartEndInfo();
	}

	/**
	 * Clears the meta info of the first and last points; needs a non-null track.
	 */
	protected void resetStartEndInfo() {
		int count = mTrack.getTrackPointCount();
		if (count > 1) {
			TrackPoint tp = mTrack.getTrackPoint(0); // First
			tp.setMetaInfo(null);
			tp = mTrack.getTrackPoint(count - 1); // Last
			tp.setMetaInfo(null);
		}
	}

	@Override
	public void finish() {
		// Calls the superclass directly, skipping the mSinglePoint refresh in the override.
		super.setEnabled(true);
	}

	@Override
	public void setEnabled(boolean en) {
		if (mTrack != null && en) {
			super.setEnabled(en);
			// The point count may have changed while disabled.
			mSinglePoint = mTrack.isSinglePoint();
		} else {
			super.setEnabled(en);
		}
	}

	/** ************* CallbackRunnable implementation ************** */

	@Override
	public void run() {
		// Set MapLocation to Current VertexLocation
		mMapInProgress = true;
		// Centers the map and the pane on the current point; points without positive pixel
		// coordinates are skipped. The flag is cleared after logging a failure.
		try {
			TrackPoint tp = getCurrentPoint();
			if (tp != null && tp.mPixelPosX > 0 && tp.mPixelPosY > 0) {
				mMap.setLocation(tp.mPixelPosX, tp.mPixelPosY);
				setLocation(tp.mPixelPosX, tp.mPixelPosY, false);
			}
		} catch (Exception e) {
			Log.logError( "0072 set map Anchor failed!", e);
		}
		mMapInProgress = false;
	}

	@Override
	public int getTxtSlotNr() {
		return 1;
	}

	@Override
	public String getTxt() {
		String metaInfo = null;
		if (mTrack != null) {
			// Read-only selectable mode shows the meta text of mEditIdx, falling back to the map
			// text. Other modes with a track give null, and no track gives APE_MAP_STR.
			if (mSelectable && !mEditable) {
				metaInfo = mTrack.getTrackPoint(mEditIdx).getMetaInfoText();
				if (metaInfo != null && metaInfo.length() > 0)
					return metaInfo;
				return mMap.getTxt();
			}
		} else {
			metaInfo = GuiLayer.APE_MAP_STR;
		}
		return metaInfo;
	}

	public void setSelectable(boolean s) {
		mSelectable = s;
	}

	public boolean isSelectable() {
		return mSelectable;
	}

	public void setExpandMode(boolean s) {
		mExpandMode = s;
	}

	public boolean isExpandMode() {
		return mExpandMode;
	}
	
	@Override
	public boolean setAnchor(int ax, int ay) {
		// -1, -1 means no pointer, so only clipping and the airway are refreshed and the call
		// returns false.
		return setAnchor(ax, ay, -1, -1);
	}

	/**
	 * Recenters only when the current point lies outside the pane. With noBlocking, run is handed
	 * to Executor. Returns true once recentering is requested, and false when the point is visible
	 * or an error occurs.
	 */
	public synchronized boolean setCurrentLocation(boolean noBlocking){
		try {
			TrackPoint tp = getCurrentPoint();
			if ((tp != null) && !contains(tp)) {
				if( noBlocking )
					Executor.exec( this );
				else
					run();
				return true;
			}
		} catch (Exception e) {
			Log.logErrorNoUi( "TrackPane.setCurrentLocation() " + e );
		}
		return false;
	}
	
	@Override
	public void initAnchor(){
		// The map's own location acts as the pointer, so the projection follows the map cursor.
		setAnchor(getXAnchor(), getYAnchor(), mMap.getXLocation(), mMap.getYLocation());
	}

	/**
	 * Returns true once a projection was made and false when there is no track, the pane is
	 * disabled, the track is empty or the pointer can't be projected.
	 */
	private synchronized boolean setAnchor(int ax, int ay, int xl, int yl) {

		if (mTrack == null || !isEnabled())
			return false;

		{
			int minDis = Integer.MAX_VALUE;
			int minPos = -1;
			int minDis_1 = Integer.MAX_VALUE, minDis_2 = Integer.MAX_VALUE;
			int minPos_1 = -1, minPos_2 = -1;
			int minDisNaviPoint = Integer.MAX_VALUE;
			// A pointer counts only when both coordinates are given and the pane is not in
			// selectable mode.
			mHasPointerLocation = xl != -1 && yl != -1 && !mSelectable;
			mEditIdx = mCurIdx;
			if (mEditable) {
				// Editing changes points, so cached clipping is reset.
				mTrackClipping.Reset();
			}
			mTrack.mEditable = mEditable;
			VectorNS pointsVec = mTrack.getSmartTrackPoints();
			// Path mode views every point; otherwise the track is clipped to the view, a square of
			// side mHeight for orientations 0 and 3 and a rectangle widened by mOffset for the
			// others.
			if (GraphicsEx.hasPathMode()) {
				mViewPoints = pointsVec;
				mRange[0] = 0;
				mRange[1] = mViewPoints.size() - 1;
			} else {
				if (Compass.mOrientation != 0
						&& Compass.mOrientation != 3) {
					mTrackClipping.clipTrack(mTrack, ax - mOffset, mWidth + ax
							+ mOffset, ay, mHeight + ay - mOffset, mViewPoints,
							mRange);
				} else {
					mTrackClipping.clipTrack(mTrack, ax, ax + mHeight, ay, ay
							+ mHeight, mViewPoints, mRange);
				}
			}
			Object[] ps = pointsVec.getAllElements();

			int limit = pointsVec.size();
			if (limit == 0)
				return false;

			if (mHasPointerLocation) {
				// Every distance below, including the off-track check, uses these shifted
				// coordinates.
				xl++;
				yl++;
				int first_pt = mRange[0];
				int last_pt = mRange[1];

				int step_width = 1;
				// A long track with nothing visible is sampled at every 10th point; 500 points
				// give 50 checks.
				if (limit > 100 && mViewPoints.size() == 0) {
					step_width = 10;
				}
				// Splits the range into two halves, for example 40..60 at 50, falling back to
				// limit / 2 when the result is out of bounds.
				int middle_pt = ((last_pt - first_pt) / 2) + first_pt;
				if (middle_pt <= 0 || middle_pt >= limit) {
					middle_pt = limit / 2;
				}

				// find the nearest Point
				for (int i = first_pt; i <= last_pt && i < limit; i += step_width) {
					TrackPoint tp = (TrackPoint) ps[i];
					int d = MathUtil.calcDis(xl, yl, tp.mPixelPosX,
							tp.mPixelPosY);
					if (minDis > d) {
						// In ExpandMode select first or last point
						if (!mExpandMode || (i == 0) || (i == limit - 1)) {
							minDis = d;
							minPos = i;
							mEditIdx = minPos;
							mCurIdx = minPos;
						}
					}
					// A nearest point is kept per half so an out-and-back track with both legs
					// nearby can be told apart later.
					if (i < middle_pt) {
						if (minDis_1 > d) {
							minDis_1 = d;
							minPos_1 = i;
						}
					} else {
						if (minDis_2 > d) {
							minDis_2 = d;
							minPos_2 = i;
						}
					}
					if ((tp.mMetaInfo != null) && minDisNaviPoint > d) {
						minDisNaviPoint = d;
					}
				}
			}

			TrackPoint tp = (TrackPoint) pointsVec.elementAt(mEditIdx);
			TrackPoint ntp = tp;
			if (limit > mEditIdx + 1) {
				ntp = (TrackPoint) pointsVec.elementAt(mEditIdx + 1);
			}
			// A segment separator is a gap, not a line to project onto.
			if (tp.isNewSegmentSeparator() || ntp.isNewSegmentSeparator()) {
				mHasPointerLocation = false;
			}
			boolean singlePoint = mTrack.isSinglePoint();
			if ((tp != null && !isSelectable()) || (mEditState == EDIT_NEXT_POINT)) {
				mMap.setAirway(tp.mPixelPosX, tp.mPixelPosY, singlePoint);
			} else {
				mMap.setAirway(0, 0);
			}
			if (!mHasPointerLocation) {
				clearPointer();
				return false;
			}

			int p, n;
			// p is the previous point, or the point itself at the start. At the last point, a
			// first point closer than 50 makes the track closed, so n wraps to 1; otherwise n
			// stays on minPos.
			if (minPos == 0) {
				p = minPos;
			} else {
				p = minPos - 1;
			}
			if (minPos == limit - 1) {
				int d = ((TrackPoint) pointsVec.elementAt(minPos))
						.calcDis((TrackPoint) pointsVec.elementAt(0));
				if (50 > d) {
					n = 1;
				} else {
					n = minPos;
				}
			} else {
				n = minPos + 1;
			}
			// minDis stays MAX when no point qualified, for example expand-mode endpoints outside
			// the range; then minPos is -1 and p is -2.
			if (minDis != Integer.MAX_VALUE && p >= 0 && n < limit) {
				mCurIdx = minPos;
				TrackPoint tp_prev = (TrackPoint) pointsVec.elementAt(p);
				TrackPoint tp_cur = (TrackPoint) pointsVec.elementAt(minPos);
				TrackPoint tp_next = (TrackPoint) pointsVec.elementAt(n);

				int a = minDis;
				int b1 = MathUtil.calcDis(xl, yl, tp_prev.mPixelPosX,
						tp_prev.mPixelPosY);
				int b2 = MathUtil.calcDis(xl, yl, tp_next.mPixelPosX,
						tp_next.mPixelPosY);
				int c1 = 0;
				int c2 = 0;
				double gap = 0.0;
				double gan = 0.0;
				// A pointer exactly on a vertex would divide by zero in the angle formula.
				if (b1 == 0 || b2 == 0 || a == 0) {
					clearPointer();

					return false;
				}

				c1 = tp_prev.calcDis(tp_cur);
				c2 = tp_next.calcDis(tp_cur);

				// The law of cosines, treating calcDis values as squared lengths, gives the angle
				// at the pointer subtended by each neighbouring segment. It reaches 180° on the
				// segment and shrinks with distance. A zero-length segment makes the other side
				// win through the 1.0 fallback; if both are zero, c2 is tested first and the
				// previous segment wins.
				if (c1 != 0 && c2 != 0) {
					gap = MathUtil.acos((a + b1 - c1)
							/ (2 * Math.sqrt(a) * Math.sqrt(b1)));

					gan = MathUtil.acos((a + b2 - c2)
							/ (2 * Math.sqrt(a) * Math.sqrt(b2)));
				} else if (c2 == 0) {
					gap = 1.0;
				} else { // (c1 == 0)
					gan = 1.0;
				}

				int angle;
				int dmp, dmpl, dgpl, dcpl;
				// Previous segment: dmp is its length, dgpl and dmpl the last position's distances
				// to its end and start, dcpl the new projection's distance to its end.
				if (gap > gan) {
					mCurIdx = p;
					mNextIdx = minPos;
					MapUtil.getNearestPos(xl, yl, tp_cur, tp_prev, mPosXY);
					angle = Compass.getOrientationAngle(MapUtil.getAngle(
							tp_prev.mPixelPosX, tp_prev.mPixelPosY,
							tp_cur.mPixelPosX, tp_cur.mPixelPosY));
					dmp = MathUtil.calcDis(tp_prev.mPixelPosX,
							tp_prev.mPixelPosY, tp_cur.mPixelPosX,
							tp_cur.mPixelPosY);
					dgpl = MathUtil.calcDis(mLastPosX, mLastPosY,
							tp_cur.mPixelPosX, tp_cur.mPixelPosY);
					dmpl = MathUtil.calcDis(mLastPosX, mLastPosY,
							tp_prev.mPixelPosX, tp_prev.mPixelPosY);
					dcpl = MathUtil.calcDis(mPosXY[0], mPosXY[1],
							tp_cur.mPixelPosX, tp_cur.mPixelPosY);
				} else {
					mCurIdx = minPos;
					mNextIdx = n;
					MapUtil.getNearestPos(xl, yl, tp_cur, tp_next, mPosXY);
					angle = Compass.getOrientationAngle(MapUtil.getAngle(
							tp_cur.mPixelPosX, tp_cur.mPixelPosY,
							tp_next.mPixelPosX, tp_next.mPixelPosY));
					dmp = MathUtil.calcDis(tp_cur.mPixelPosX,
							tp_cur.mPixelPosY, tp_next.mPixelPosX,
							tp_next.mPixelPosY);
					dgpl = MathUtil.calcDis(mLastPosX, mLastPosY,
							tp_next.mPixelPosX, tp_next.mPixelPosY);
					dmpl = MathUtil.calcDis(mLastPosX, mLastPosY,
							tp_cur.mPixelPosX, tp_cur.mPixelPosY);
					dcpl = MathUtil.calcDis(mPosXY[0], mPosXY[1],
							tp_next.mPixelPosX, tp_next.mPixelPosY);
				}

				// Equal distances mean no movement, so the direction flag is kept. Otherwise the
				// position counts as backwards if it moved away from the segment end or lies
				// beyond the segment from its start.
				if (dgpl != dcpl) {
					this.mInvAngle = dcpl > dgpl || dmp < dmpl;
				}
				mLastPosX = mPosXY[0];
				mLastPosY = mPosXY[1];
				// A backwards heading is flipped; 30 becomes 210 and 270 becomes 90.
				mPosXY[2] = this.mInvAngle ? ((angle + 180) % 360) : angle;

				mTrack.setCurrentDisplIdx(mInvAngle, mCurIdx);
				// -1 marks no projection, as clearPointer sets it.
				if (mPosXY[0] != -1) {
					mPosXY[0] -= ax;
					mPosXY[1] -= ay;
					xl -= getXAnchor();
					yl -= getYAnchor();

					// Both points are made anchor-relative, and mDistProPx squared converts the
					// pixel distance into the squared units of mErrDistance.
					double dp = mDistProPx * mDistProPx;
					double d = calcDis(mPosXY[0], mPosXY[1], xl, yl) * dp;
					// Set and reset MaxDistReached bool
					if (!mMaxDistReached && mErrDistance > 0 && d > mErrDistance) {
						mMaxDistReached = true;
						if (d < 1000000 && Compass.hasCompass()) {
							GuiMaster.soundInfo(AlertType.ERROR, true);
						}
					} else if (mMaxDistReached && (mErrDistance == 0 || d < mErrDistance / 2)) {
						mMaxDistReached = false;
					}
				}
				{
					// Zero on both means nothing is highlighted unless computed below.
					mEndPathIdx = 0;
					mStartPathIdx = 0;
					if (!mMaxDistReached && mPosXY[0] != -1) {
						// Moving backwards with interior nearest points in both halves means the
						// track passes here twice. If the last position lies near the other leg,
						// that leg is taken so the highlight follows it.
						if (mInvAngle && minPos_1 > 0 && minPos_2 > 0
								&& minPos_1 < limit - 1
								&& minPos_2 < limit - 1) {
							// track have double path
							if (minPos == minPos_1) { // check the second
								tp_prev = (TrackPoint) ps[minPos_2 - 1];
								tp_cur = (TrackPoint) ps[minPos_2];
								tp_next = (TrackPoint) ps[minPos_2 + 1];
								// reduce noise here
								if (isPointNearLineSegment(mLastPosX,
										mLastPosY, tp_prev, tp_cur)
										|| isPointNearLineSegment(
												mLastPosX, mLastPosY, tp_cur,
												tp_next)) {
									minPos = minPos_2;
								}
							} else if (minPos == minPos_2) { // check the first
								tp_prev = (TrackPoint) ps[minPos_1 - 1];
								tp_cur = (TrackPoint) ps[minPos_1];
								tp_next = (TrackPoint) ps[minPos_1 + 1];
								// reduce noise here
								if (isPointNearLineSegment(mLastPosX,
										mLastPosY, tp_prev, tp_cur)
										|| isPointNearLineSegment(
												mLastPosX, mLastPosY, tp_cur,
												tp_next)) {
									minPos = minPos_1;
								}
							}
						}
						// Interior points only, so minPos + 1 exists.
						if (minPos > 0 && minPos < limit - 1) {
							tp_cur = (TrackPoint) ps[minPos];
							tp_next = (TrackPoint) ps[minPos + 1];
							if (mInvAngle) {
								angle = Compass.getOrientationAngle(MapUtil
										.getAngle(tp_cur.mPixelPosX,
												tp_cur.mPixelPosY,
												tp_next.mPixelPosX,
												tp_next.mPixelPosY));
								// A heading more than 120° off the forward segment marks reverse
								// travel and returns before any path is highlighted.
								if ((Compass.minAngle(mPosXY[2], angle)) > 120) {
									mInvDirection = true;
									return true;
								}
							}
							int d;
							// If the last position is already on the segment (buffer 16 / mScale),
							// the path starts at the next point. d begins as the scaled distance
							// to that start.
							if (isPointNearLineSegment(mLastPosX, mLastPosY,
									16 / mScale, tp_cur, tp_next)) {
								mStartPathIdx = minPos + 1; // Onpath
								tp_cur = (TrackPoint) ps[mStartPathIdx];
								d = MathUtil.calcDis(mLastPosX, mLastPosY,
										tp_cur.mPixelPosX,
										tp_cur.mPixelPosY)
										* mScale;
							} else {
								mStartPathIdx = minPos;
								tp_cur = (TrackPoint) ps[mStartPathIdx];
								d = MathUtil.calcDis(mLastPosX, mLastPosY,
										tp_cur.mPixelPosX,
										tp_cur.mPixelPosY)
										* mScale;
							}

							// Segments are added until the sum passes mPathDistance; mEndPathIdx
							// is the index reached just after that.
							for (int i = mStartPathIdx + 1; i < limit; i++) {
								if (d > mPathDistance) {
									mEndPathIdx = i;
									break;
								}
								tp_prev = tp_cur;
								tp_cur = (TrackPoint) ps[i];
								d += (MathUtil.calcDis(tp_prev.mPixelPosX,
										tp_prev.mPixelPosY, tp_cur.mPixelPosX,
										tp_cur.mPixelPosY)) * mScale;
							}
							// A remainder shorter than mPathDistance is highlighted to the end.
							if (mPathDistance > d) {
								mEndPathIdx = limit - 1; // to the end
							}
							if (mStartPathIdx > mEndPathIdx)
								mStartPathIdx = mEndPathIdx;
						}
					}
				}
			}
			// Reached only without reverse detection.
			mInvDirection = false;
			return true;
		}
	}

	public boolean isPointNearLineSegment(int x, int y, TrackPoint t1,
			TrackPoint t2) {
		// Integer division: mScale above 100 gives a zero buffer.
		return isPointNearLineSegment(x, y, 100/mScale, t1, t2);
	}

	public boolean isPointNearLineSegment(int x, int y, int buffer,
			TrackPoint t1, TrackPoint t2) {
		int x1 = t1.mPixelPosX;
		int y1 = t1.mPixelPosY;
		int x2 = t2.mPixelPosX;
		int y2 = t2.mPixelPosY;
		int q1 = calcDis(x, y, x1, y1);
		int q2 = calcDis(x, y, x2, y2);
		int q = calcDis(x1, y1, x2, y2);
		// && binds first. With q1 30, q2 40, q 60 and buffer 5, neither endpoint is within 5, both
		// are below 60 and 70 > 65, so the result is false.
		return q1 <= buffer
				|| q2 <= buffer
				|| q1 < q && q2 < q
				&& q1 + q2 <= q + buffer;
	}

	/**
	 * Steps forward, wrapping past the end to 0, then scans upward for a point with meta info
	 * without wrapping again. With 5 points at index 4 the scan covers 0..4. From index 2 with the
	 * only waypoint at 1, indices 3 and 4 fail and 2 is restored.
	 */
	public synchronized int nextInfo() {
		int cur = mCurIdx; // store last wp
		int i = incrementCurIdx(1);
		int c = mTrack.getTrackPointCount();
		while (i < c) {
			TrackPoint tp = mTrack.getTrackPoint(i);
			if (!tp.hasMetaInfo()) {
				i++;
				continue;
			}
			mCurIdx = i;
			mEditIdx = mCurIdx;
			mCurrentNaviPointIdx = mCurIdx;
			return mCurIdx;
		}
		mCurIdx = cur; // if no new wp found restore old curidx
		mEditIdx = mCurIdx;
		return cur;
	}

	public synchronized int previousInfo() {
		int cur = mCurIdx; // store last wp
		// Mirror of nextInfo: wraps below 0 to the last point, then scans downward to 0.
		int i = incrementCurIdx(-1);
		while (i >= 0) {
			TrackPoint tp = mTrack.getTrackPoint(i);
			if (!tp.hasMetaInfo()) {
				i--;
				continue;
			}
			mCurIdx = i;
			mEditIdx = mCurIdx;
			mCurrentNaviPointIdx = mCurIdx;
			return mCurIdx;
		}
		mCurIdx = cur; // if no new wp found restore old curidx
		mEditIdx = mCurIdx;
		return cur;
	}

	public synchronized int showNavigationPointInfo() {
		int result = 0;
		int idx = mCurrentNaviPointIdx;
		// The index set by nextInfo or previousInfo wins; a negative value falls back to mCurIdx.
		if( idx < 0 ){
			idx = mCurIdx;
		}
		if (idx >= 0) {
			try {
				VectorNS p = mTrack.getSmartTrackPoints();
				TrackPoint ctp = (TrackPoint)p.elementAt(idx);
				String doc_url = ctp.getMetaInfoDocumentUrl();
				if( doc_url != null ){
					String track_name = mTrack.getName();
					// The document path is relative to the track's directory; a name without '/'
					// makes substring throw, which is logged and yields 0.
					String track_directory = track_name.substring( 0, track_name.lastIndexOf('/') );
					String absolute_path = StringHelper.ensureSlashAtTheEnd( track_directory ) + doc_url;
					int ypos = ctp.mPixelPosY - mYAnchor;
					int size_mode = 1;
					// A point in the upper half of the pane gets size mode 2, otherwise 1.
					if( ypos < mHeight / 2 ){
						size_mode = 2;
					}
					Document.buildAndShowDocumentAsync( absolute_path, size_mode, TrackDB.getTypeIcon(mTrack.mTypeIdx), TrackDB.getTypeString(mTrack.mTypeIdx) );
					// -1 tells keyAction's caller the key was consumed.
					result = -1;
				}
			} catch (Exception ex) {
				Log.logErrorNoUi( "0150 Öffnen des Waypoint Dokuments fehlgeschlagen!", ex );
			}
		}
		return result;
	}
	
	private static boolean isBetween(int border1, int border2, int value) {
		if (border1 < border2) {
			// Inclusive range whichever border is larger.
			return border1 <= value && value <= border2;
		}
		return border2 <= value && value <= border1;
	}

	private TrackPoint getNextPoint() {
		return mTrack == null ? null : mTrack.getTrackPoint(nextMatch());
	}

	/**
	 * Wraps both ways: with 5 points, 4 + 1 gives 0 and 0 - 1 gives 4. mEditIdx is synced only on
	 * a wrap. Needs a non-null track.
	 */
	protected int incrementCurIdx(int offset) {
		mCurIdx += offset;
		if (offset > 0 && mCurIdx >= mTrack.getTrackPointCount()) {
			mCurIdx = 0;
			mEditIdx = mCurIdx;
		}
		if (offset < 0 && mCurIdx < 0) {
			mCurIdx = mTrack.getTrackPointCount() - 1;
			mEditIdx = mCurIdx;
		}
		return mCurIdx;
	}

	/**
	 * when arriving at last point, wrap around to first point, otherwise: + 1
	 */
	public synchronized int next() {
		if (mTrack == null) {
			// Without a track the index is returned unchanged, since incrementCurIdx reads the
			// point count.
			return mCurIdx;
		}
		return incrementCurIdx(1);
	}

	/**
	 * when arriving at the first point, wrap around to last point, otherwise: -
	 * 1
	 */
	public synchronized int previous() {
		if (mTrack == null) {
			return mCurIdx;
		}
		return incrementCurIdx(-1);
	}

	protected int current() {
		return mCurIdx;
	}

	// returns the next TrackPoint index
	protected int nextMatch() {
		return mNextIdx;
	}

	/**
	 * Applies one FIRE at map position x, y: deletes, inserts, moves or appends a point relative
	 * to mEditIdx and mNextIdx, keeping the indices on valid points.
	 */
	private synchronized void edit(int x, int y) {
		int count = mTrack.getTrackPointCount();
		int limit = count - 1;
		if (mEditIdx < count) {
			TrackPoint tp = mTrack.getTrackPoint(mEditIdx);
			int s = mMap.getScale();
			// Distances are multiplied by the squared scale before comparison with DIS.
			s *= s;
			if (mEditIdx > 0 && mEditIdx < limit && limit > 0 && !mExpandMode) {
				TrackPoint ntp = mTrack.getTrackPoint(mNextIdx);
				// d1 and d2 measure the anchor-relative projection to both segment ends; d3
				// measures the cursor to the point in map pixels.
				if (mPosXY[0] != -1) {
					int d1 = MathUtil.calcDis(mPosXY[0], mPosXY[1],
							tp.mPixelPosX - getXAnchor(), tp.mPixelPosY
									- getYAnchor())
							* s;
					int d2 = MathUtil.calcDis(mPosXY[0], mPosXY[1],
							ntp.mPixelPosX - getXAnchor(), ntp.mPixelPosY
									- getYAnchor())
							* s;
					int d3 = MathUtil.calcDis(x, y, tp.mPixelPosX, tp.mPixelPosY)
							* s;

					// Cursor on the point deletes it; the indices step back to stay on a
					// neighbour.
					if (limit > 0 && DIS > d3) { // Remove WayPoint
						// Set cur idx after deletion
						mTrack.delTrackPoint(tp);
						if (mNextIdx > 0)
							mNextIdx--;
						if (mCurIdx > 0)
							mCurIdx--;
						mEditIdx = mCurIdx;

					} else if (d1 >= DIS && d2 >= DIS) {
						tp = new TrackPoint(mMap.getLocation(), null, null, 0L);
						tp.setPixelXYPos(x, y);
						mTrack.insertTrackPoint(tp, mNextIdx);

					} else if (d2 > d1) {
						tp.setPixelXYPos(x, y); // Edit WayPoint

					} else {
						ntp.setPixelXYPos(x, y); // Edit
													// NextWayPoint
					}
				} else { // Remove WayPoint
					// Set cur idx after deletion
					mTrack.delTrackPoint(tp);
					if (mNextIdx > 0)
						mNextIdx--;
					if (mCurIdx > 0)
						mCurIdx--;
					mEditIdx = mCurIdx;
				}
			} else {
				// At an endpoint or in expand mode, the cursor on the point deletes it, but only
				// while at least two points exist.
				if (limit > 0
						&& DIS > MathUtil.calcDis(x, y, tp.mPixelPosX,
								tp.mPixelPosY)
								* s) { // Remove WayPoint
					// Set cur idx after deletion
					mTrack.delTrackPoint(tp);
					if (mNextIdx > 0)
						mNextIdx--;
					if (mCurIdx > 0)
						mCurIdx--;
					mEditIdx = mCurIdx;
				} else {
					// The old endpoint loses its meta info; the new point is created at the
					// cursor.
					tp.setMetaInfo(null);
					TrackPoint tp1 = new TrackPoint(mMap.getLocation(), null,
							null, 0L);
					tp1.setPixelXYPos(x, y);
					// Index 0 with two or more points prepends; otherwise the point is appended
					// and the indices move onto it. A single point (limit 0) always appends.
					if (mEditIdx == 0 && limit > 0) { // Insert
						mTrack.insertTrackPoint(tp1, 0);
					} else { // Append Point
						mTrack.addTrackPoint(tp1);
						if (mNextIdx <= limit)
							mNextIdx++;
						mCurIdx++;
						mEditIdx = mCurIdx;
					}
				}
				// The ends changed, so the direction marker is recomputed.
				setStartEndInfo();
			}
		}
	}

	public synchronized void clearPointer() {
		mPosXY[0] = -1;
		mPosXY[1] = -1;
	}

	@Override
	public boolean pointerPressed(int x, int y) {
		mPointerX = x;
		mPointerY = y;
		return false;
	}

	@Override
	public boolean pointerReleased(int x, int y) {
		if (mTrack != null && (!mSinglePoint || mEditable)) {
			int dx = mPointerX - x;
			int dy = mPointerY - y;
			int qx = dx * dx;
			int qy = dy * dy;
			// A tap needs each squared delta below 100: dx 9 gives 81 and counts, dx 10 gives 100
			// and doesn't.
			if (qx < DIS && qy < DIS) {
				keyAction(Canvas.FIRE, 0);
			} else if (qx > qy && !mEditable) {
				if (dx > 0) {
					keyAction(Canvas.RIGHT, 0);
				} else {
					keyAction(Canvas.LEFT, 0);
				}
			} else if (!mEditable) {
				if (dy > 0) {
					keyAction(Canvas.DOWN, 0);
				} else {
					keyAction(Canvas.UP, 0);
				}
			}
		}
		return false;
	}

	@Override
	public boolean pointerDragged(int x, int y) {
		// Viewing a multi-point track never pans the map by dragging.
		if (!mEditable && !mSinglePoint) {
			return false;
		}
		
		if (mTrack != null && mEditable) {
			int count = mTrack.getTrackPointCount();
			if (mEditIdx < count) {
				TrackPoint tp = mTrack.getTrackPoint(mEditIdx);
				mMap.setAirway(tp.mPixelPosX, tp.mPixelPosY, true);

				// Check for delete or append
				int px = mMap.getXLocation();
				int py = mMap.getYLocation();
				int s = mMap.getScale();
				s *= s;
				// In expand mode the hint says whether FIRE would delete the point under the
				// cursor.
				if (mExpandMode) {

					if (DIS > MathUtil.calcDis(px, py, tp.mPixelPosX,
							tp.mPixelPosY)
							* s) {
						setText("Punkt löschen");
					} else {
						setText("Nächsten Punkt zeichnen/löschen oder über MENU speichern");
					}

				} else {
					setText("Punkt editieren/löschen oder über MENU speichern");
				}
			}
		}
		// Every other drag pans the map.
		return mMap.pointerDragged(x, y);
	}

	@Override
	public int keyAction(int key, int key_code) {
		int result = 0;
		if (mTrack != null) {
			if (!mEditable && !mSinglePoint) {
				// Soft keys pass through with 0; every other key is consumed while viewing.
				if (key_code != ICanvasLayer.SOFT1 && key_code != ICanvasLayer.SOFT2) {
					switch (key) {
					case Canvas.UP:
					case Canvas.LEFT:
						// Skipped while run is still recentering.
						if (!mMapInProgress) {
							previousInfo();
							setCurrentLocation(true);
						}
						break;
					case Canvas.RIGHT:
					case Canvas.DOWN:
						if (!mMapInProgress) {
							nextInfo();
							setCurrentLocation(true);
						}
						break;
					case Canvas.FIRE: // Cursor on Track
						return showNavigationPointInfo();
					default:
						break;
					}
					result = -1;
				}
			} else if (key == Canvas.FIRE) {
				if (mEditable) {
					int px = mMap.getXLocation();
					int py = mMap.getYLocation();

					// The first FIRE adds the start point at the map location; later ones go
					// through edit.
					if (mEditState == EDIT_START_POINT) {
						mEditState = EDIT_NEXT_POINT;
						mTrack.addTrackPoint(mMap.getLocation());
					} else {
						edit(px, py);
					}
					if (mExpandMode) {
						setText("Nächsten Punkt zeichnen/löschen oder "
								+ "über MENU speichern");
					} else {
						setText("Punkt editieren/löschen oder über MENU speichern");
					}
					// Re-anchors with the map location as pointer so the projection, airway and
					// indices reflect the change.
					setAnchor(getXAnchor(), getYAnchor(), px, py);
					result = -1;
				}
			} else if (key == Canvas.LEFT || key == Canvas.RIGHT
					|| key == Canvas.DOWN || key == Canvas.UP) {
				// Arrows pan the map and re-anchor; FIRE on a single-point track that is not being
				// edited returns 0.
				mMap.keyAction(key, key_code);
				initAnchor();
				result = -1;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "TrackPane";
	}

}
