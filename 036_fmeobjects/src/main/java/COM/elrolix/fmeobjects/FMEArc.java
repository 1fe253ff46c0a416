/*
 * Wraps one native arc object behind a long handle and exposes its geometry, measure, name and
 * attribute operations to Java. Each public operation takes the monitor of the shared session
 * object and then calls a private native method of the same name with a _jni_ prefix, so native
 * calls made through objects that lock the same session never overlap. The handle and the
 * ownership flag decide what dispose does: an owned object is deleted natively, a borrowed one is
 * only detached, and in both cases the handle becomes 0 and the session reference null. After
 * dispose, every wrapper that locks session_ throws NullPointerException, so dispose has to be the
 * last call on an instance. Beyond these wrappers, the Java code checks visitor versions, rejects
 * null strings and out-of-range unsigned values, converts 64-bit attribute values between signed
 * and unsigned form, and passes points given to a few setters to FMEUtil.setOwnsNative with false.
 */
package COM.elrolix.fmeobjects;

import java.math.BigInteger;

/**
 * Final and package-private, with no public constructor, so instances are made by code in this
 * package through the two-argument constructor and reach other code through IFMEArc.
 */
final class FMEArc implements IFMEArc {

    /**
     * Monitor for every native call in this class. It is null after the private no-argument
     * constructor or after dispose, and in that state each synchronized wrapper throws
     * NullPointerException before reaching native code.
     */
    private FMESession session_ = null;
    /**
     * Handle of the native arc, taken as given at construction; 0 means there is no native object,
     * and dispose treats that as already released.
     */
    private long nativeHandle_ = 0;
    /**
     * Starts true. When false, dispose skips native deletion and only clears the handle and
     * session, leaving the native object alive.
     */
    private boolean ownsNativeObject_ = true;

    /**
     * Keeps returning the construction value until dispose sets it to 0, so a caller can test for
     * 0 to see whether this wrapper has been released.
     */
    long getNativeHandle() {
        return nativeHandle_;
    }

    /**
     * Changes only what a later dispose does; nothing is sent to native code here.
     */
    void setOwnsNative(boolean ownsNative) {
        ownsNativeObject_ = ownsNative;
    }

    boolean getOwnsNative() {
        return ownsNativeObject_;
    }

    /**
     * The handle is stored without any check and ownership stays true. A wrapper built around a
     * handle it must not free therefore needs setOwnsNative(false) before dispose, or dispose will
     * delete the native object.
     */
    FMEArc(FMESession session, long nativeHandle) {
        session_ = session;
        nativeHandle_ = nativeHandle;
    }

    /**
     * Leaves session_ null and the handle 0, so dispose returns at once on such an instance and
     * any synchronized wrapper throws NullPointerException.
     */
    private FMEArc() {
    }

    /**
     * Called only from dispose, inside the session lock, and only while this wrapper owns the
     * native object.
     */
    private native void _jni_delete();

    @Override
    public void dispose() {
        // This guard makes dispose safe to repeat: a second call finds session_ null and returns
        // without deleting the native object twice.
        if (session_ == null || nativeHandle_ == 0) {
            return;
        }
        if (ownsNativeObject_) {
            // Deletion takes the same lock as every other native call, so it cannot overlap a call
            // that another thread is making through a wrapper on the same session.
            synchronized (session_) {
                _jni_delete();
            }
        }
        // The handle and session are cleared whether or not the object was owned. A borrowed
        // wrapper is therefore unusable after dispose too, even though its native object still
        // exists.
        nativeHandle_ = 0;
        session_ = null;
    }

    private native void _jni_getPropertiesAsCenteredWithEnds(IFMEPoint centre, FMEArcAttributes attributes, IFMEPoint start, IFMEPoint end);

    /**
     * Returns void, so any result reaches the caller only through the four objects passed in.
     * Unlike setCenterPoint, it leaves the ownership flags of those objects untouched.
     */
    public void getPropertiesAsCenteredWithEnds(IFMEPoint centre, FMEArcAttributes attributes, IFMEPoint start, IFMEPoint end) {
        synchronized (session_) {
            _jni_getPropertiesAsCenteredWithEnds(centre, attributes, start, end);
        }
    }

    private native void _jni_getPropertiesAsCentered(IFMEPoint centre, FMEArcAttributes attributes);

    /**
     * Same pattern as the four-argument form, without the start and end points; both objects are
     * passed to native code exactly as received, including null.
     */
    public void getPropertiesAsCentered(IFMEPoint centre, FMEArcAttributes attributes) {
        synchronized (session_) {
            _jni_getPropertiesAsCentered(centre, attributes);
        }
    }

    private native void _jni_getPropertiesAs3Points(IFMEPoint start, IFMEPoint mid, IFMEPoint end);

    /**
     * Declares FMEException although the native method declares none. Java does not check
     * exceptions raised from native code, so the clause is what lets callers catch such an
     * exception as a checked one.
     */
    public void getPropertiesAs3Points(IFMEPoint start, IFMEPoint mid, IFMEPoint end) throws FMEException {
        synchronized (session_) {
            _jni_getPropertiesAs3Points(start, mid, end);
        }
    }

    private native double _jni_getPropertiesAsBulge(IFMEPoint start, IFMEPoint end);

    /**
     * The double comes straight from the native return value; the start and end points go in or
     * come back only through the argument objects.
     */
    public double getPropertiesAsBulge(IFMEPoint start, IFMEPoint end) throws FMEException {
        synchronized (session_) {
            return _jni_getPropertiesAsBulge(start, end);
        }
    }

    private native double _jni_getRotation();

    /**
     * This getter and the radius, angle and bulge getters below hold no cached copy: each call
     * crosses into native code under the lock and returns the value unchanged.
     */
    public double getRotation() {
        synchronized (session_) {
            return _jni_getRotation();
        }
    }

    private native double _jni_getPrimaryRadius();

    public double getPrimaryRadius() {
        synchronized (session_) {
            return _jni_getPrimaryRadius();
        }
    }

    private native double _jni_getSecondaryRadius();

    public double getSecondaryRadius() {
        synchronized (session_) {
            return _jni_getSecondaryRadius();
        }
    }

    private native double _jni_getStartAngle();

    public double getStartAngle() {
        synchronized (session_) {
            return _jni_getStartAngle();
        }
    }

    private native double _jni_getSweepAngle();

    public double getSweepAngle() {
        synchronized (session_) {
            return _jni_getSweepAngle();
        }
    }

    private native double _jni_getBulge();

    public double getBulge() throws FMEException {
        synchronized (session_) {
            return _jni_getBulge();
        }
    }

    private native void _jni_getCenterPoint(IFMEPoint centre);

    /**
     * Any centre value reaches the caller through the point object it passes in. This is the point
     * form; getCenterPointXY and getCenterPointXYZ fill plain coordinate objects instead.
     */
    public void getCenterPoint(IFMEPoint centre) throws FMEException {
        synchronized (session_) {
            _jni_getCenterPoint(centre);
        }
    }

    private native void _jni_setNamedMeasure(String measureName, double start, double end);

    /**
     * The name and both values pass through unchecked. A null name or a NaN value reaches native
     * code as it is, and the Java side adds no validation.
     */
    public void setNamedMeasure(String measureName, double start, double end) {
        synchronized (session_) {
            _jni_setNamedMeasure(measureName, start, end);
        }
    }

    private native void _jni_setNamedMeasureAs3Points(String measureName, double start, double mid, double end);

    /**
     * Takes a third value between start and end, matching the three-point form of the arc;
     * otherwise it follows setNamedMeasure.
     */
    public void setNamedMeasureAs3Points(String measureName, double start, double mid, double end) {
        synchronized (session_) {
            _jni_setNamedMeasureAs3Points(measureName, start, mid, end);
        }
    }

    private native void _jni_setDefaultMeasure(double start, double end);

    /**
     * Same as setNamedMeasure, but it targets the measure that has no name.
     */
    public void setDefaultMeasure(double start, double end) {
        synchronized (session_) {
            _jni_setDefaultMeasure(start, end);
        }
    }

    private native void _jni_setDefaultMeasureAs3Points(double start, double mid, double end);

    public void setDefaultMeasureAs3Points(double start, double mid, double end) {
        synchronized (session_) {
            _jni_setDefaultMeasureAs3Points(start, mid, end);
        }
    }

    private native double[] _jni_getNamedMeasureValues(String measureName);

    /**
     * The array built by native code is returned without copying, and its length is not checked
     * here.
     */
    public double[] getNamedMeasureValues(String measureName) throws FMEException {
        synchronized (session_) {
            return _jni_getNamedMeasureValues(measureName);
        }
    }

    private native double[] _jni_getNamedMeasureValuesAs3Points(String measureName);

    /**
     * Same as getNamedMeasureValues, but it reads the three-point form of the named measure.
     */
    public double[] getNamedMeasureValuesAs3Points(String measureName) throws FMEException {
        synchronized (session_) {
            return _jni_getNamedMeasureValuesAs3Points(measureName);
        }
    }

    private native double[] _jni_getDefaultMeasureValues();

    /**
     * Same as the named getter, but it reads the measure that has no name;
     * getDefaultMeasureValuesAs3Points below is its three-point counterpart.
     */
    public double[] getDefaultMeasureValues() throws FMEException {
        synchronized (session_) {
            return _jni_getDefaultMeasureValues();
        }
    }

    private native double[] _jni_getDefaultMeasureValuesAs3Points();

    public double[] getDefaultMeasureValuesAs3Points() throws FMEException {
        synchronized (session_) {
            return _jni_getDefaultMeasureValuesAs3Points();
        }
    }

    private native boolean _jni_isCW();

    /**
     * This boolean query and the two that follow return the native answer directly, with no state
     * kept on the Java side.
     */
    public boolean isCW() {
        synchronized (session_) {
            return _jni_isCW();
        }
    }

    private native boolean _jni_isCircular();

    public boolean isCircular() {
        synchronized (session_) {
            return _jni_isCircular();
        }
    }

    private native boolean _jni_hasExplicitEndpoints();

    public boolean hasExplicitEndpoints() {
        synchronized (session_) {
            return _jni_hasExplicitEndpoints();
        }
    }

    private native void _jni_setCenterPoint(IFMEPoint center);

    /**
     * The passed point's flag is changed only after the native call returns, and outside the lock.
     * If the native call throws, the flag line is skipped and the caller's point keeps its old
     * flag.
     */
    public void setCenterPoint(IFMEPoint center) {
        synchronized (session_) {
            _jni_setCenterPoint(center);
        }
        // Handing the point to FMEUtil.setOwnsNative with false after a successful set; the flag
        // it changes is one that, in this class, stops dispose from deleting the native object.
        FMEUtil.setOwnsNative(center, false);
    }

    private native void _jni_setMidPoint(IFMEPoint mid);

    public void setMidPoint(IFMEPoint mid) {
        synchronized (session_) {
            _jni_setMidPoint(mid);
        }
        // Same ordering as setCenterPoint: the mid point is handed over only once _jni_setMidPoint
        // has completed without throwing.
        FMEUtil.setOwnsNative(mid, false);
    }

    private native void _jni_getMidPoint(IFMEPoint midpoint);

    public void getMidPoint(IFMEPoint midpoint) throws FMEException {
        synchronized (session_) {
            _jni_getMidPoint(midpoint);
        }
    }

    private native IFMEPath _jni_bisectArc();

    /**
     * Returns the path object made by native code. This wrapper does not touch that object's
     * ownership flag.
     */
    public IFMEPath bisectArc() {
        synchronized (session_) {
            return _jni_bisectArc();
        }
    }

    private native void _jni_getCenterPointXY(FMECoord2D center);

    /**
     * Fills a 2D coordinate holder rather than a point object; getCenterPointXYZ below does the
     * same with a 3D holder.
     */
    public void getCenterPointXY(FMECoord2D center) throws FMEException {
        synchronized (session_) {
            _jni_getCenterPointXY(center);
        }
    }

    private native void _jni_getCenterPointXYZ(FMECoord3D center);

    public void getCenterPointXYZ(FMECoord3D center) throws FMEException {
        synchronized (session_) {
            _jni_getCenterPointXYZ(center);
        }
    }

    private native void _jni_setStartAngle(double start);

    /**
     * This setter and setSweepAngle pass the angle unchanged, with no range check or normalisation
     * in Java.
     */
    public void setStartAngle(double start) {
        synchronized (session_) {
            _jni_setStartAngle(start);
        }
    }

    private native void _jni_setSweepAngle(double sweep);

    public void setSweepAngle(double sweep) {
        synchronized (session_) {
            _jni_setSweepAngle(sweep);
        }
    }

    private native void _jni_convertToArcByCenterPoint();

    /**
     * This method and the two conversions below change the arc's internal form in native code and
     * return nothing, so the new form is visible only through later getter calls.
     */
    public void convertToArcByCenterPoint() throws FMEException {
        synchronized (session_) {
            _jni_convertToArcByCenterPoint();
        }
    }

    private native void _jni_convertToArcBy3Points();

    public void convertToArcBy3Points() throws FMEException {
        synchronized (session_) {
            _jni_convertToArcBy3Points();
        }
    }

    private native void _jni_convertToArcByBulge();

    public void convertToArcByBulge() throws FMEException {
        synchronized (session_) {
            _jni_convertToArcByBulge();
        }
    }

    private native void _jni_setPrimaryRadius(double primaryRadius);

    /**
     * This setter and the secondary radius and rotation setters that follow pass their value
     * straight through. Zero or negative values are not rejected here.
     */
    public void setPrimaryRadius(double primaryRadius) {
        synchronized (session_) {
            _jni_setPrimaryRadius(primaryRadius);
        }
    }

    private native void _jni_setSecondaryRadius(double secondaryRadius);

    public void setSecondaryRadius(double secondaryRadius) {
        synchronized (session_) {
            _jni_setSecondaryRadius(secondaryRadius);
        }
    }

    private native void _jni_setRotation(double rotation);

    public void setRotation(double rotation) {
        synchronized (session_) {
            _jni_setRotation(rotation);
        }
    }

    /**
     * The visitor must be non-null: getVersion is called on it before anything else, so null gives
     * NullPointerException. This method never takes the session lock, so the check itself works
     * even after dispose.
     */
    public void acceptSegmentVisitor(IFMESegmentVisitor visitor) throws FMEException {
        // The only visitor version accepted by this method.
        final int CURRENT_FREADER_SEGMENT_VERSION = 1;
        // getVersion is called here and again when building the message, so a visitor whose
        // version changes between calls can report a different number in the text.
        if (visitor.getVersion() != CURRENT_FREADER_SEGMENT_VERSION) {
            // A visitor reporting version 2 produces a message ending in "Version 1 expected.
            // Version 2 received", with code 1 and an empty third argument.
            throw new FMEException("Incorrect visitor version for " + visitor.getClass().getName() + ". Version " + CURRENT_FREADER_SEGMENT_VERSION + " expected. " + "Version " + visitor.getVersion() + " received", 1, "");
        }
        // Control goes back to the visitor with this arc; anything the visitor calls on the arc
        // takes the session lock separately.
        visitor.visitArc(this);
    }

    private native void _jni_getStartPoint(IFMEPoint start);

    /**
     * The start point reaches the caller through the object passed in; getEndPoint below works the
     * same way.
     */
    public void getStartPoint(IFMEPoint start) throws FMEException {
        synchronized (session_) {
            _jni_getStartPoint(start);
        }
    }

    private native void _jni_getEndPoint(IFMEPoint end);

    public void getEndPoint(IFMEPoint end) throws FMEException {
        synchronized (session_) {
            _jni_getEndPoint(end);
        }
    }

    private native void _jni_reverse();

    /**
     * Reverses the arc in native code and returns nothing; the result shows only in later reads.
     */
    public void reverse() {
        synchronized (session_) {
            _jni_reverse();
        }
    }

    private native void _jni_scale(double xScale, double yScale, double zScale);

    /**
     * All three scale factors go through unchecked, so a zero or negative factor reaches native
     * code.
     */
    public void scale(double xScale, double yScale, double zScale) throws FMEException {
        synchronized (session_) {
            _jni_scale(xScale, yScale, zScale);
        }
    }

    private native void _jni_rotate2D(IFMEPoint pnt, double radians);

    /**
     * The rotation centre is passed as a point and the angle in radians, exactly as received.
     */
    public void rotate2D(IFMEPoint pnt, double radians) throws FMEException {
        synchronized (session_) {
            _jni_rotate2D(pnt, radians);
        }
    }

    private native void _jni_offset(IFMEPoint shift);

    /**
     * The shift point is only read by the call as far as this code shows; unlike setCenterPoint,
     * its ownership flag stays unchanged.
     */
    public void offset(IFMEPoint shift) throws FMEException {
        synchronized (session_) {
            _jni_offset(shift);
        }
    }

    private native IFMELine _jni_getAsLine();

    /**
     * Returns a new line object from native code; this method does no sampling of its own.
     */
    public IFMELine getAsLine() {
        synchronized (session_) {
            return _jni_getAsLine();
        }
    }

    private native boolean _jni_isClosed2D();

    public boolean isClosed2D() {
        synchronized (session_) {
            return _jni_isClosed2D();
        }
    }

    @Override
    public void acceptCurveVisitor(IFMECurveVisitor visitor) throws FMEException {
        final int CURRENT_FREADER_CURVE_VERSION = 1;
        if (visitor.getVersion() != CURRENT_FREADER_CURVE_VERSION) {
            throw new FMEException("Incorrect visitor version for " + visitor.getClass().getName() + ". " + "Version " + CURRENT_FREADER_CURVE_VERSION + " expected. " + "Version " + visitor.getVersion() + " received", 1, "");
        }
        visitor.visitArc(this);
    }

    private native void _jni_getMeasureNames(IFMEStringArray names);

    /**
     * Names are written into the caller's string array, and the wrapper itself returns nothing.
     */
    public void getMeasureNames(IFMEStringArray names) {
        synchronized (session_) {
            _jni_getMeasureNames(names);
        }
    }

    private native void _jni_clearMeasures();

    public void clearMeasures() {
        synchronized (session_) {
            _jni_clearMeasures();
        }
    }

    private native void _jni_snip(int segment, boolean isAngle, double start, double end);

    /**
     * The segment index, mode flag and range go through without checks. The flag picks between
     * angle and non-angle meaning in native code.
     */
    public void snip(int segment, boolean isAngle, double start, double end) throws FMEException {
        synchronized (session_) {
            _jni_snip(segment, isAngle, start, end);
        }
    }

    private native void _jni_snipByPoints(IFMEPoint start, IFMEPoint end);

    /**
     * Both end points are handed to FMEUtil.setOwnsNative with false, but only if the native snip
     * returns without throwing. If it throws, neither point's flag changes.
     */
    public void snipByPoints(IFMEPoint start, IFMEPoint end) throws FMEException {
        synchronized (session_) {
            _jni_snipByPoints(start, end);
        }
        FMEUtil.setOwnsNative(start, false);
        FMEUtil.setOwnsNative(end, false);
    }

    @Override
    public int classicType() {
        // Constant answer that needs no native call and no lock, so it is the one interface method
        // here that still works after dispose.
        return 1;
    }

    private native int _jni_optimalArcTypeRetrieval();

    /**
     * The int comes straight from native code; its meaning is not interpreted on the Java side.
     */
    public int optimalArcTypeRetrieval() {
        synchronized (session_) {
            return _jni_optimalArcTypeRetrieval();
        }
    }

    private native void _jni_setStartPoint(IFMEPoint start);

    public void setStartPoint(IFMEPoint start) throws FMEException {
        synchronized (session_) {
            _jni_setStartPoint(start);
        }
    }

    private native void _jni_setEndPoint(IFMEPoint end);

    public void setEndPoint(IFMEPoint end) throws FMEException {
        synchronized (session_) {
            _jni_setEndPoint(end);
        }
    }

    private native double _jni_getLength(boolean densify);

    /**
     * The densify flag is passed through as it is, so the choice of length calculation is made
     * entirely in native code.
     */
    public double getLength(boolean densify) {
        synchronized (session_) {
            return _jni_getLength(densify);
        }
    }

    private native IFMELine _jni_getAsLineFixedArcSamples(int densifyNumSamples);

    /**
     * The sample count is not checked, so zero or negative counts are passed to native code as
     * they are.
     */
    @Override
    public IFMELine getAsLineFixedArcSamples(int samplePoints) {
        synchronized (session_) {
            return _jni_getAsLineFixedArcSamples(samplePoints);
        }
    }

    private native boolean _jni_isClosed3D();

    @Override
    public boolean isClosed3D() {
        synchronized (session_) {
            return _jni_isClosed3D();
        }
    }

    private native void _jni_getStartPointXY(FMECoord2D start);

    @Override
    public void getStartPointXY(FMECoord2D start) throws FMEException {
        synchronized (session_) {
            _jni_getStartPointXY(start);
        }
    }

    private native void _jni_getStartPointXYZ(FMECoord3D start);

    @Override
    public void getStartPointXYZ(FMECoord3D start) throws FMEException {
        synchronized (session_) {
            _jni_getStartPointXYZ(start);
        }
    }

    private native void _jni_getEndPointXY(FMECoord2D end);

    @Override
    public void getEndPointXY(FMECoord2D end) throws FMEException {
        synchronized (session_) {
            _jni_getEndPointXY(end);
        }
    }

    private native void _jni_getEndPointXYZ(FMECoord3D end);

    @Override
    public void getEndPointXYZ(FMECoord3D end) throws FMEException {
        synchronized (session_) {
            _jni_getEndPointXYZ(end);
        }
    }

    private native boolean _jni_isLinear();

    @Override
    public boolean isLinear() {
        synchronized (session_) {
            return _jni_isLinear();
        }
    }

    private native void _jni_removeDuplicates(boolean beSmart);

    @Override
    public void removeDuplicates(boolean beSmart) {
        synchronized (session_) {
            _jni_removeDuplicates(beSmart);
        }
    }

    private native void _jni_removeNamedMeasure(String measureName);

    @Override
    public void removeNamedMeasure(String measureName) {
        synchronized (session_) {
            _jni_removeNamedMeasure(measureName);
        }
    }

    private native void _jni_deleteDefaultMeasure();

    @Override
    public void deleteDefaultMeasure() {
        synchronized (session_) {
            _jni_deleteDefaultMeasure();
        }
    }

    private native void _jni_bounds(IFMEPoint min, IFMEPoint max);

    @Override
    public void bounds(IFMEPoint min, IFMEPoint max) {
        synchronized (session_) {
            _jni_bounds(min, max);
        }
    }

    private native boolean _jni_is3D();

    @Override
    public boolean is3D() {
        synchronized (session_) {
            return _jni_is3D();
        }
    }

    private native void _jni_force2D();

    @Override
    public void force2D() {
        // This method and force3D change the arc's dimension in place; force3D passes the new Z
        // value unchecked.
        synchronized (session_) {
            _jni_force2D();
        }
    }

    private native void _jni_force3D(double newZ);

    @Override
    public void force3D(double newZ) {
        synchronized (session_) {
            _jni_force3D(newZ);
        }
    }

    private native void _jni_removeDefaultMeasure();

    @Override
    public void removeDefaultMeasure() {
        synchronized (session_) {
            _jni_removeDefaultMeasure();
        }
    }

    private native void _jni_removeMeasure(String named);

    @Override
    public void removeMeasure(String named) {
        synchronized (session_) {
            _jni_removeMeasure(named);
        }
    }

    private native void _jni_renameMeasure(String existingNamed, String newNamed);

    @Override
    public void renameMeasure(String existingNamed, String newNamed) {
        synchronized (session_) {
            _jni_renameMeasure(existingNamed, newNamed);
        }
    }

    @Override
    public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException {
        final int CURRENT_FREADER_GEOMETRY_VERSION = 1;
        if (visitor.getVersion() != CURRENT_FREADER_GEOMETRY_VERSION) {
            throw new FMEException("Incorrect visitor version for "
                    + visitor.getClass().getName() + ". " + "Version "
                    + CURRENT_FREADER_GEOMETRY_VERSION + " expected. " + "Version "
                    + visitor.getVersion() + " received",
                    1,
                    "");
        }
        visitor.visitArc(this);
    }

    private native double _jni_getArea();

    @Override
    public double getArea() {
        synchronized (session_) {
            return _jni_getArea();
        }
    }

    private native boolean _jni_isCollection();

    @Override
    public boolean isCollection() {
        synchronized (session_) {
            return _jni_isCollection();
        }
    }

    private native boolean _jni_hasMeasures();

    @Override
    public boolean hasMeasures() {
        synchronized (session_) {
            return _jni_hasMeasures();
        }
    }

    private native boolean _jni_hasName();

    @Override
    public boolean hasName() {
        synchronized (session_) {
            return _jni_hasName();
        }
    }

    private native boolean _jni_measureExists(String name);

    @Override
    public boolean measureExists(String name) {
        synchronized (session_) {
            return _jni_measureExists(name);
        }
    }

    private native boolean _jni_defaultMeasureExists();

    @Override
    public boolean defaultMeasureExists() {
        synchronized (session_) {
            return _jni_defaultMeasureExists();
        }
    }

    private native void _jni_getAttributeNames(IFMEStringArray names);

    @Override
    public void getAttributeNames(IFMEStringArray names) {
        synchronized (session_) {
            _jni_getAttributeNames(names);
        }
    }

    private native void _jni_removeAttributes(String filter);

    @Override
    public void removeAttributes(String filter) {
        synchronized (session_) {
            _jni_removeAttributes(filter);
        }
    }

    private native void _jni_removeAttributes2(String filter, boolean systemAttributes, boolean readOnlyAttributes);

    @Override
    public void removeAttributes2(String filter, boolean systemAttributes, boolean readOnlyAttributes) {
        synchronized (session_) {
            _jni_removeAttributes2(filter, systemAttributes, readOnlyAttributes);
        }
    }

    private native void _jni_copyAttributesFromGeometry(IFMEGeometry geometry, boolean systemAttributes, String attributeFilter, String renameFilter);

    @Override
    public void copyAttributesFromGeometry(IFMEGeometry geometry, boolean systemAttributes, String attributeFilter, String renameFilter) {
        synchronized (session_) {
            _jni_copyAttributesFromGeometry(geometry, systemAttributes, attributeFilter, renameFilter);
        }
    }

    private native void _jni_copyAttributesFromFeature(IFMEFeature feature, boolean systemAttributes, String attributeFilter, String renameFilter);

    @Override
    public void copyAttributesFromFeature(IFMEFeature feature, boolean systemAttributes, String attributeFilter, String renameFilter) {
        synchronized (session_) {
            _jni_copyAttributesFromFeature(feature, systemAttributes, attributeFilter, renameFilter);
        }
    }

    private native void _jni_copyAttributesToFeature(IFMEFeature feature, boolean systemAttributes, String attributeFilter, String renameFilter);

    @Override
    public void copyAttributesToFeature(IFMEFeature feature, boolean systemAttributes, String attributeFilter, String renameFilter) {
        synchronized (session_) {
            _jni_copyAttributesToFeature(feature, systemAttributes, attributeFilter, renameFilter);
        }
    }

    private native void _jni_copyAttributeListFromFeature(IFMEFeature feature, boolean systemAttributes, IFMEStringArray attributeList, String renameFilter);

    @Override
    public void copyAttributeListFromFeature(IFMEFeature feature, boolean systemAttributes, IFMEStringArray attributeList, String renameFilter) {
        synchronized (session_) {
            _jni_copyAttributeListFromFeature(feature, systemAttributes, attributeList, renameFilter);
        }
    }

    private native boolean _jni_getAttribute(String name);

    @Override
    public boolean getAttribute(String name) throws FMEException {
        synchronized (session_) {
            return _jni_getAttribute(name);
        }
    }

    private native boolean _jni_getAttributeBoolean(String name);

    @Override
    public boolean getAttributeBoolean(String name) throws FMEException {
        synchronized (session_) {
            return _jni_getAttributeBoolean(name);
        }
    }

    private native String _jni_getAttributeString(String name);

    @Override
    public String getAttributeString(String name) throws FMEException {
        synchronized (session_) {
            return _jni_getAttributeString(name);
        }
    }

    private native long _jni_getAttributeULongAsBigInt(String name);

    @Override
    public BigInteger getAttributeULongAsBigInt(String name) throws FMEException {
        synchronized (session_) {
            // Native code returns the unsigned 64-bit value in a signed long, so values of 2^63
            // and above arrive negative.
            BigInteger bigInt = BigInteger.valueOf(_jni_getAttributeULongAsBigInt(name));
            // A negative long is shifted up by 2^64 to recover the unsigned value: -1 becomes
            // 18446744073709551615, and Long.MIN_VALUE becomes 9223372036854775808.
            if (bigInt.compareTo(BigInteger.ZERO) < 0) {
                bigInt = bigInt.add(BigInteger.ONE.shiftLeft(64));
            }
            return bigInt;
        }
    }

    private native long _jni_getAttributeLong(String name);

    @Override
    public long getAttributeLong(String name) throws FMEException {
        synchronized (session_) {
            return _jni_getAttributeLong(name);
        }
    }

    private native int _jni_getAttributeInt(String name);

    @Override
    public int getAttributeInt(String name) throws FMEException {
        synchronized (session_) {
            return _jni_getAttributeInt(name);
        }
    }

    private native short _jni_getAttributeShort(String name);

    @Override
    public short getAttributeShort(String name) throws FMEException {
        synchronized (session_) {
            return _jni_getAttributeShort(name);
        }
    }

    private native double _jni_getAttributeDouble(String name);

    @Override
    public double getAttributeDouble(String name) throws FMEException {
        synchronized (session_) {
            return _jni_getAttributeDouble(name);
        }
    }

    private native float _jni_getAttributeFloat(String name);

    @Override
    public float getAttributeFloat(String name) throws FMEException {
        synchronized (session_) {
            return _jni_getAttributeFloat(name);
        }
    }

    private native void _jni_setAttributeBoolean(String name, boolean value);

    @Override
    public void setAttributeBoolean(String name, boolean value) {
        synchronized (session_) {
            _jni_setAttributeBoolean(name, value);
        }
    }

    private native void _jni_setAttributeString(String name, String value);

    @Override
    public void setAttributeString(String name, String value) throws NullPointerException {
        if (value == null) {
            throw new NullPointerException("Attribute Value is null");
        }
        synchronized (session_) {
            _jni_setAttributeString(name, value);
        }
    }

    private native void _jni_setAttributeBigIntAsULong(String name, long value);

    @Override
    public void setAttributeBigIntAsULong(String name, BigInteger value) throws FMEException {

        // Long.MAX_VALUE is 2^63 - 1, so uInt64 + uInt64 + 1 below is 2^64 - 1, the largest
        // accepted value.
        BigInteger uInt64 = BigInteger.valueOf(Long.MAX_VALUE);

        // Only values in the unsigned 64-bit range are accepted.
        if ((value.compareTo(uInt64.add(uInt64).add(BigInteger.ONE)) == 1) || (value.compareTo(BigInteger.ZERO) == -1)) {
            // Out-of-range values fail with code 0 and no native call, for example -1 or 2^64.
            throw new FMEException("Overflow error for setBigIntAsULongAttribute()", 0, "");
        }

        // longValue keeps the low 64 bits, so 2^64 - 1 is sent as -1 and 2^63 as Long.MIN_VALUE.
        // The getter's +2^64 step turns both back.
        long setValue = value.longValue();
        synchronized (session_) {
            _jni_setAttributeBigIntAsULong(name, setValue);
        }
    }

    private native void _jni_setAttributeLong(String name, long value);

    @Override
    public void setAttributeLong(String name, long value) {
        synchronized (session_) {
            _jni_setAttributeLong(name, value);
        }
    }

    private native void _jni_setAttributeInt(String name, int value);

    @Override
    public void setAttributeInt(String name, int value) {
        synchronized (session_) {
            _jni_setAttributeInt(name, value);
        }
    }

    private native void _jni_setAttributeShort(String name, short value);

    @Override
    public void setAttributeShort(String name, short value) {
        synchronized (session_) {
            _jni_setAttributeShort(name, value);
        }
    }

    private native void _jni_setAttributeDouble(String name, double value);

    @Override
    public void setAttributeDouble(String name, double value) {
        synchronized (session_) {
            _jni_setAttributeDouble(name, value);
        }
    }

    private native void _jni_setAttributeFloat(String name, float value);

    @Override
    public void setAttributeFloat(String name, float value) {
        synchronized (session_) {
            _jni_setAttributeFloat(name, value);
        }
    }

    private native int _jni_getAttributeType(String pAttrName);

    @Override
    public int getAttributeType(String pAttrName) {
        synchronized (session_) {
            return _jni_getAttributeType(pAttrName);
        }
    }

    private native String _jni_getName();

    @Override
    public String getName() throws FMEException {
        synchronized (session_) {
            return _jni_getName();
        }
    }

    private native void _jni_setName(String string);

    @Override
    public void setName(String string) {
        synchronized (session_) {
            _jni_setName(string);
        }
    }

    private native void _jni_deleteName();

    @Override
    public void deleteName() throws FMEException {
        synchronized (session_) {
            _jni_deleteName();
        }
    }

    private native void _jni_copyNameFromGeometry(IFMEGeometry geometry);

    @Override
    public void copyNameFromGeometry(IFMEGeometry geometry) {
        synchronized (session_) {
            _jni_copyNameFromGeometry(geometry);
        }
    }

    /**
     * Unlike most native methods here, this one declares FMEException itself; boundingCube below
     * does too.
     */
    private native double[] _jni_boundingBox() throws FMEException;

    @Override
    public double[] boundingBox() throws FMEException {
        synchronized (session_) {
            return _jni_boundingBox();
        }
    }

    private native double[] _jni_boundingCube() throws FMEException;

    @Override
    public double[] boundingCube() throws FMEException {
        synchronized (session_) {
            return _jni_boundingCube();
        }
    }

    private native FMEAttributeProperties _jni_getAttributeNullMissingAndType(String name);

    /**
     * Returns the native result object directly. It has no throws clause, so a native failure can
     * only surface as an unchecked exception.
     */
    public FMEAttributeProperties getAttributeNullMissingAndType(String name) {
        synchronized (session_) {
            return _jni_getAttributeNullMissingAndType(name);
        }
    }

    private native void _jni_setAttributeNullWithType(String name, int attrtype);

    /**
     * The type code goes to native code without a range check.
     */
    public void setAttributeNullWithType(String name, int attrType) {
        synchronized (session_) {
            _jni_setAttributeNullWithType(name, attrType);
        }
    }

}
