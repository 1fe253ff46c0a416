/*
 * Wraps a native box geometry, held through a long handle, so Java code can query and change it.
 * Every geometry, transformation, orientation, measure, attribute and name operation hands off to
 * a private native method while holding the monitor of the shared session object, so calls made
 * through one session run one at a time. The ownership flag decides whether dispose frees the
 * native object or only forgets the handle. The three visitor entry points check the visitor's
 * version and then call its visitBox, without taking the lock. Unsigned 64-bit attribute values
 * are moved between BigInteger and a signed long in Java before or after the native call.
 */
package COM.elrolix.fmeobjects;

import java.math.BigInteger;

final class FMEBox
  implements IFMEBox
{
  /**
   * Serves as the lock for every native call. It is null after dispose or when the private
   * constructor was used, and any locked method then throws NullPointerException, because
   * synchronizing on a null reference does.
   */
  private FMESession session_ = null;
  /**
   * Zero means this wrapper holds no native object; dispose uses it to tell that the handle was
   * already released.
   */
  private long nativeHandle_ = 0L;
  /**
   * When true, dispose deletes the native object; when false, dispose only drops the handle and
   * leaves the object for whoever owns it.
   */
  private boolean ownsNativeObject_ = true;

  /**
   * Package-private and unlocked; after dispose it returns 0.
   */
  long getNativeHandle()
  {
    return this.nativeHandle_;
  }

  /**
   * Every call resets ownership to true, so wrapping a borrowed handle needs setOwnsNative(false)
   * after this call, not before it, or the flag is overwritten.
   */
  void setNativeHandle(long handle) {
    this.nativeHandle_ = handle;
    setOwnsNative(true);
  }

  void setOwnsNative(boolean owns) {
    this.ownsNativeObject_ = owns;
  }

  boolean getOwnsNative() {
    return this.ownsNativeObject_;
  }

  /**
   * Wraps an existing handle and takes ownership of it through setNativeHandle.
   */
  FMEBox(FMESession session, long nativehandle)
  {
    this.session_ = session;
    setNativeHandle(nativehandle);
  }

  /**
   * session_ has to be assigned before the synchronized block, because it is the lock that the
   * native initialization runs under; the new wrapper then marks itself as the owner.
   */
  FMEBox(FMESession session, IFMEBox box)
  {
    this.session_ = session;
    synchronized (this.session_)
    {
      _jni_initialize(box);
    }

    this.ownsNativeObject_ = true;
  }

  private native void _jni_initialize(IFMEBox box);

  private native void _jni_delete();

  /**
   * Leaves session_ null, so only dispose (a no-op here) and getGeometryClass can run on such an
   * instance without throwing.
   */
  private FMEBox()
  {
  }

  /**
   * Each getter holds the lock only for its single native call, so a sequence such as length, then
   * width, then height is not atomic as a whole.
   */
  public double getLocalLength()
  {
    synchronized (this.session_)
    {
      return _jni_getLocalLength();
    }
  }

  public double getLocalWidth() {
    synchronized (this.session_)
    {
      return _jni_getLocalWidth();
    }
  }

  public double getLocalHeight() {
    synchronized (this.session_)
    {
      return _jni_getLocalHeight();
    }
  }

  /**
   * Fills the coordinate object the caller supplies instead of returning a new one; the caller
   * must allocate it.
   */
  public void getLocalSize(FMECoord3D size) {
    synchronized (this.session_)
    {
      _jni_getLocalSize(size);
    }
  }

  public void getCenterPointXYZ(FMECoord3D point) {
    synchronized (this.session_)
    {
      _jni_getCenterPointXYZ(point);
    }
  }

  /**
   * Calls the same native method as getLocalFirstPointXYZ below, so the deprecated and current
   * names read the same corner.
   */
  @Deprecated
  public void getLocalMinPointXYZ(FMECoord3D point) {
    synchronized (this.session_)
    {
      _jni_getLocalMinPointXYZ(point);
    }
  }

  @Deprecated
  public void getLocalMaxPointXYZ(FMECoord3D point) {
    synchronized (this.session_)
    {
      _jni_getLocalMaxPointXYZ(point);
    }
  }

  /**
   * Maps to the native min-point call; "first" and "min" return the same values.
   */
  public void getLocalFirstPointXYZ(FMECoord3D point) {
    synchronized (this.session_)
    {
      _jni_getLocalMinPointXYZ(point);
    }
  }

  /**
   * Maps to the native max-point call, the same one the deprecated getLocalMaxPointXYZ uses.
   */
  public void getLocalSecondPointXYZ(FMECoord3D point) {
    synchronized (this.session_)
    {
      _jni_getLocalMaxPointXYZ(point);
    }
  }

  /**
   * Point-object variant with its own native call; the result is written into the supplied point.
   */
  public void getLocalMinPoint(IFMEPoint point) {
    synchronized (this.session_)
    {
      _jni_getLocalMinPoint(point);
    }
  }

  public void getLocalMaxPoint(IFMEPoint point) {
    synchronized (this.session_)
    {
      _jni_getLocalMaxPoint(point);
    }
  }

  /**
   * Shares its native setter with setLocalFirstPointXYZ, so either name changes the same corner.
   */
  @Deprecated
  public void setLocalMinPointXYZ(double x, double y, double z) {
    synchronized (this.session_)
    {
      _jni_setLocalMinPointXYZ(x, y, z);
    }
  }

  @Deprecated
  public void setLocalMaxPointXYZ(double x, double y, double z) {
    synchronized (this.session_)
    {
      _jni_setLocalMaxPointXYZ(x, y, z);
    }
  }

  /**
   * Writes through the native min-point setter.
   */
  public void setLocalFirstPointXYZ(double x, double y, double z) {
    synchronized (this.session_)
    {
      _jni_setLocalMinPointXYZ(x, y, z);
    }
  }

  /**
   * Writes through the native max-point setter.
   */
  public void setLocalSecondPointXYZ(double x, double y, double z) {
    synchronized (this.session_)
    {
      _jni_setLocalMaxPointXYZ(x, y, z);
    }
  }

  /**
   * The matrix travels to native code as a Java two-dimensional array; getTransformationMatrix
   * likewise fills an array that the caller provides.
   */
  public void setTransformationMatrix(double[][] matrix)
  {
    synchronized (this.session_)
    {
      _jni_setTransformationMatrix(matrix);
    }
  }

  public boolean hasTransformationMatrix() {
    synchronized (this.session_)
    {
      return _jni_hasTransformationMatrix();
    }
  }

  /**
   * Returns whatever the native copy call produces, with its ownership flag left as set there,
   * unlike getAsBRepSolid.
   */
  public IFMEBRepSolid getAsBRepSolidCopy() {
    synchronized (this.session_)
    {
      return _jni_getAsBRepSolidCopy();
    }
  }

  public void getTransformationMatrix(double[][] matrix) {
    synchronized (this.session_)
    {
      _jni_getTransformationMatrix(matrix);
    }
  }

  public void removeTransformationMatrix() {
    synchronized (this.session_)
    {
      _jni_removeTransformationMatrix();
    }
  }

  public IFMEExtrusion getAsExtrusion() {
    synchronized (this.session_)
    {
      return _jni_getAsExtrusion();
    }
  }

  /**
   * The result is marked as not owning its native object before the lock is released, so disposing
   * the returned solid does not delete it; its lifetime stays tied to this box.
   */
  public IFMEBRepSolid getAsBRepSolid() {
    synchronized (this.session_)
    {
      IFMEBRepSolid result = _jni_getAsBRepSolid();
      FMEUtil.setOwnsNative(result, false);
      return result;
    }
  }

  public void acceptSimpleSolidVisitor(IFMESimpleSolidVisitor visitor)
    throws FMEException
  {
    // Only visitor version kSimpleSolidVistor (2) is accepted, and the exception carries code 1. The check and the
    // visit run without the session lock, so the visitor's own calls back into this box take the
    // lock per call.
    if (visitor.getVersion() != IFMESimpleSolidVisitor.kSimpleSolidVistor) {
      throw new FMEException(
        "Incorrect visitor version for " + visitor.getClass().getName() + ". Version " + IFMESimpleSolidVisitor.kSimpleSolidVistor + " expected. Version " + 
        visitor.getVersion() + " received", 1, 
        "");
    }

    // Passes this box itself, so the visitor works on the live object, not on a copy.
    visitor.visitBox(this);
  }

  /**
   * Appearance calls may throw FMEException from native code; the lock is still released because
   * the synchronized block exits.
   */
  public void setAppearanceReference(int index, boolean recurse) throws FMEException {
    synchronized (this.session_)
    {
      _jni_setAppearanceReference(index, recurse);
    }
  }

  public int getAppearanceReference(boolean recurse) throws FMEException {
    synchronized (this.session_)
    {
      return _jni_getAppearanceReference(recurse);
    }
  }

  private native double _jni_getLocalLength();

  private native double _jni_getLocalWidth();

  private native double _jni_getLocalHeight();

  private native void _jni_getLocalSize(FMECoord3D size);

  private native void _jni_getCenterPointXYZ(FMECoord3D point);

  private native void _jni_getLocalMinPointXYZ(FMECoord3D point);

  private native void _jni_getLocalMaxPointXYZ(FMECoord3D point);

  private native void _jni_getLocalMinPoint(IFMEPoint point);

  private native void _jni_getLocalMaxPoint(IFMEPoint point);

  private native void _jni_setLocalMinPointXYZ(double x, double y, double z);

  private native void _jni_setLocalMaxPointXYZ(double x, double y, double z);

  private native void _jni_setTransformationMatrix(double[][] matrix);

  private native boolean _jni_hasTransformationMatrix();

  private native IFMEBRepSolid _jni_getAsBRepSolidCopy();

  private native void _jni_getTransformationMatrix(double[][] matrix);

  private native void _jni_removeTransformationMatrix();

  private native IFMEExtrusion _jni_getAsExtrusion();

  private native IFMEBRepSolid _jni_getAsBRepSolid();

  private native int _jni_getAppearanceReference(boolean recurse)
    throws FMEException;

  private native void _jni_setAppearanceReference(int index, boolean recurse)
    throws FMEException;

  /**
   * scale, rotate2D and offset change the box in place through native calls under the lock.
   */
  public void scale(double x, double y, double z) throws FMEException
  {
    synchronized (this.session_)
    {
      _jni_scale(x, y, z);
    }
  }

  public void rotate2D(IFMEPoint origin, double radians) throws FMEException {
    synchronized (this.session_)
    {
      _jni_rotate2D(origin, radians);
    }
  }

  public void offset(IFMEPoint delta) throws FMEException {
    synchronized (this.session_)
    {
      _jni_offset(delta);
    }
  }

  public IFMEMultiCurve getAsWireframe() {
    synchronized (this.session_)
    {
      return _jni_getAsWireframe();
    }
  }

  private native void _jni_scale(double x, double y, double z);

  private native void _jni_rotate2D(IFMEPoint origin, double radians);

  private native void _jni_offset(IFMEPoint delta);

  private native IFMEMultiCurve _jni_getAsWireframe();

  /**
   * Same pattern as the simple-solid visitor, checked against the solid visitor's own version
   * constant and also run without the lock.
   */
  public void acceptSolidVisitor(IFMESolidVisitor visitor) throws FMEException
  {
    if (visitor.getVersion() != IFMESolidVisitor.kSolidVisitorVersion) {
      throw new FMEException(
        "Incorrect visitor version for " + visitor.getClass().getName() + ". Version " + IFMESolidVisitor.kSolidVisitorVersion + " expected. Version " + 
        visitor.getVersion() + " received", 1, 
        "");
    }

    visitor.visitBox(this);
  }

  /**
   * Orientation calls forward the int orientation code to native code unchanged.
   */
  public void reorient() {
    synchronized (this.session_)
    {
      _jni_reorient();
    }
  }

  public void orient(int orientation) {
    synchronized (this.session_)
    {
      _jni_orient(orientation);
    }
  }

  public boolean isOriented(int orientation) {
    synchronized (this.session_)
    {
      return _jni_isOriented(orientation);
    }
  }

  public void reverse() {
    synchronized (this.session_)
    {
      _jni_reverse();
    }
  }

  private native void _jni_reorient();

  private native void _jni_orient(int orientation);

  private native boolean _jni_isOriented(int orientation);

  private native void _jni_reverse();

  public int classicType()
  {
    synchronized (this.session_)
    {
      return _jni_classicType();
    }
  }

  /**
   * Fills the two caller-supplied points with the lower and upper bounds.
   */
  public void bounds(IFMEPoint minimumBound, IFMEPoint maximumBound) {
    synchronized (this.session_)
    {
      _jni_bounds(minimumBound, maximumBound);
    }
  }

  public boolean is3D() {
    synchronized (this.session_)
    {
      return _jni_is3D();
    }
  }

  /**
   * force2D and force3D change dimensionality in place; force3D passes newZ on to native code.
   */
  public void force2D() {
    synchronized (this.session_)
    {
      _jni_force2D();
    }
  }

  public void force3D(double newZ) {
    synchronized (this.session_)
    {
      _jni_force3D(newZ);
    }
  }

  public void acceptGeometryVisitor(IFMEGeometryVisitor visitor)
    throws FMEException
  {
    // The geometry visitor version is the literal 1 rather than a named constant; a mismatch
    // throws FMEException with code 1 before visitBox is reached.
    if (visitor.getVersion() != 1) {
      throw new FMEException(
        "Incorrect visitor version for " + visitor.getClass().getName() + ". Version " + 1 + " expected. Version " + 
        visitor.getVersion() + " received", 1, 
        "");
    }

    visitor.visitBox(this);
  }

  /**
   * Returns a constant without locking or touching native code, so it keeps working after dispose.
   */
  public int getGeometryClass()
  {
    return FMETypes.IFMEBOX;
  }

  /**
   * The array is created on the native side and returned as is; boundingCube follows the same
   * pattern.
   */
  public double[] boundingBox()
    throws FMEException
  {
    synchronized (this.session_)
    {
      return _jni_boundingBox();
    }
  }

  private native int _jni_classicType();

  private native void _jni_bounds(IFMEPoint minimumBound, IFMEPoint maximumBound);

  private native boolean _jni_is3D();

  private native void _jni_force2D();

  private native void _jni_force3D(double newZ);

  private native double[] _jni_boundingBox()
    throws FMEException;

  public double[] boundingCube()
    throws FMEException
  {
    synchronized (this.session_)
    {
      return _jni_boundingCube();
    }
  }

  private native double[] _jni_boundingCube()
    throws FMEException;

  public double getArea()
  {
    synchronized (this.session_)
    {
      return _jni_getArea();
    }
  }

  private native double _jni_getArea();

  /**
   * Safe to call repeatedly: once the handle or session is cleared, later calls skip every branch.
   */
  public void dispose()
  {
    if (this.session_ != null) {
      if (this.nativeHandle_ != 0L)
      {
        // Only an owning wrapper deletes the native object; a borrowed one just lets go of the
        // handle.
        if (this.ownsNativeObject_)
        {
          synchronized (this.session_)
          {
            _jni_delete();
          }
        }
        // Handle and session are cleared whether or not the object was deleted, so any later
        // locked call fails on the null session rather than reaching a stale handle.
        this.nativeHandle_ = 0L;
        this.session_ = null;
      }
    }
  }

  public boolean isCollection() {
    synchronized (this.session_)
    {
      return _jni_isCollection();
    }
  }

  /**
   * Fills the caller's string array with the measure names rather than returning a new array.
   */
  public void getMeasureNames(IFMEStringArray names) {
    synchronized (this.session_)
    {
      _jni_getMeasureNames(names);
    }
  }

  public void clearMeasures() {
    synchronized (this.session_)
    {
      _jni_clearMeasures();
    }
  }

  public void removeDefaultMeasure() {
    synchronized (this.session_)
    {
      _jni_removeDefaultMeasure();
    }
  }

  public void removeMeasure(String name) {
    synchronized (this.session_)
    {
      _jni_removeMeasure(name);
    }
  }

  public void renameMeasure(String oldName, String newName) {
    synchronized (this.session_)
    {
      _jni_renameMeasure(oldName, newName);
    }
  }

  public boolean hasMeasures() {
    synchronized (this.session_)
    {
      return _jni_hasMeasures();
    }
  }

  public boolean hasName() {
    synchronized (this.session_)
    {
      return _jni_hasName();
    }
  }

  public boolean measureExists(String name) {
    synchronized (this.session_)
    {
      return _jni_measureExists(name);
    }
  }

  public boolean defaultMeasureExists() {
    synchronized (this.session_)
    {
      return _jni_defaultMeasureExists();
    }
  }

  private native boolean _jni_isCollection();

  private native void _jni_getMeasureNames(IFMEStringArray names);

  private native void _jni_clearMeasures();

  private native void _jni_removeDefaultMeasure();

  private native void _jni_removeMeasure(String name);

  private native void _jni_renameMeasure(String oldName, String newName);

  private native boolean _jni_hasMeasures();

  private native boolean _jni_hasName();

  private native boolean _jni_measureExists(String name);

  private native boolean _jni_defaultMeasureExists();

  /**
   * Attribute names also go into a caller-supplied string array.
   */
  public void getAttributeNames(IFMEStringArray names)
  {
    synchronized (this.session_)
    {
      _jni_getAttributeNames(names);
    }
  }

  public void removeAttributes(String matchString) {
    synchronized (this.session_)
    {
      _jni_removeAttributes(matchString);
    }
  }

  /**
   * Passes the prefix and case-sensitivity flags on to native code unchanged.
   */
  public void removeAttributes2(String matchString, boolean matchPrefix, boolean caseSensitive)
  {
    synchronized (this.session_)
    {
      _jni_removeAttributes2(matchString, matchPrefix, caseSensitive);
    }
  }

  /**
   * The copy methods forward every argument, including the boolean and the two prefixes, to native
   * code without checking them in Java.
   */
  public void copyAttributesFromGeometry(IFMEGeometry geometry, boolean bGeomWins, String geomPrefix, String localPrefix)
  {
    synchronized (this.session_)
    {
      _jni_copyAttributesFromGeometry(geometry, bGeomWins, geomPrefix, localPrefix);
    }
  }

  public void copyAttributesFromFeature(IFMEFeature feature, boolean bFeatWins, String featPrefix, String localPrefix)
  {
    synchronized (this.session_)
    {
      _jni_copyAttributesFromFeature(feature, bFeatWins, featPrefix, localPrefix);
    }
  }

  public void copyAttributesToFeature(IFMEFeature feature, boolean bFeatWins, String featPrefix, String localPrefix)
  {
    synchronized (this.session_)
    {
      _jni_copyAttributesToFeature(feature, bFeatWins, featPrefix, localPrefix);
    }
  }

  public void copyAttributeListFromFeature(IFMEFeature feature, boolean bFeatWins, IFMEStringArray localFeatAttrNames, String featPrefix)
  {
    synchronized (this.session_)
    {
      _jni_copyAttributeListFromFeature(feature, bFeatWins, localFeatAttrNames, featPrefix);
    }
  }

  private native void _jni_getAttributeNames(IFMEStringArray names);

  private native void _jni_removeAttributes(String matchString);

  private native void _jni_removeAttributes2(String matchString, boolean matchPrefix, boolean caseSensitive);

  private native void _jni_copyAttributesFromGeometry(IFMEGeometry geometry, boolean bGeomWins, String geomPrefix, String localPrefix);

  private native void _jni_copyAttributesFromFeature(IFMEFeature feature, boolean bFeatWins, String featPrefix, String localPrefix);

  private native void _jni_copyAttributesToFeature(IFMEFeature feature, boolean bFeatWins, String featPrefix, String localPrefix);

  private native void _jni_copyAttributeListFromFeature(IFMEFeature feature, boolean bFeatWins, IFMEStringArray localFeatAttrNames, String featPrefix);

  /**
   * Forwards the name and returns the native boolean; FMEException can come from native code.
   */
  public boolean getAttribute(String name) throws FMEException
  {
    synchronized (this.session_)
    {
      return _jni_getAttribute(name);
    }
  }

  public boolean getAttributeBoolean(String name) throws FMEException {
    synchronized (this.session_)
    {
      return _jni_getAttributeBoolean(name);
    }
  }

  public String getAttributeString(String name) throws FMEException {
    synchronized (this.session_)
    {
      return _jni_getAttributeString(name);
    }
  }

  /**
   * An unsigned 64-bit value that native code returns in a signed long is widened to a
   * non-negative BigInteger.
   */
  public BigInteger getAttributeULongAsBigInt(String name) throws FMEException {
    synchronized (this.session_)
    {
      // The native side hands back an unsigned 64-bit value in a signed long.
      BigInteger attrAsBigInt = BigInteger.valueOf(_jni_getAttributeULongAsBigInt(name));
      // Negative longs stand for values of 2^63 and above: for example -1 becomes -1 + 2^64 =
      // 18446744073709551615, and Long.MIN_VALUE becomes 2^63. Non-negative values pass through
      // unchanged.
      if (attrAsBigInt.compareTo(BigInteger.ZERO) < 0) {
        attrAsBigInt = attrAsBigInt.add(BigInteger.ONE.shiftLeft(64));
      }
      return attrAsBigInt;
    }
  }

  public long getAttributeLong(String name) throws FMEException {
    synchronized (this.session_)
    {
      return _jni_getAttributeLong(name);
    }
  }

  public int getAttributeInt(String name) throws FMEException {
    synchronized (this.session_)
    {
      return _jni_getAttributeInt(name);
    }
  }

  public short getAttributeShort(String name) throws FMEException {
    synchronized (this.session_)
    {
      return _jni_getAttributeShort(name);
    }
  }

  public double getAttributeDouble(String name) throws FMEException {
    synchronized (this.session_)
    {
      return _jni_getAttributeDouble(name);
    }
  }

  public float getAttributeFloat(String name) throws FMEException {
    synchronized (this.session_)
    {
      return _jni_getAttributeFloat(name);
    }
  }

  public void setAttributeBoolean(String name, boolean value) {
    synchronized (this.session_)
    {
      _jni_setAttributeBoolean(name, value);
    }
  }

  /**
   * The null check runs before taking the lock, so a null value throws this message even on a
   * disposed box; a null name is not checked here.
   */
  public void setAttributeString(String name, String value) throws NullPointerException {
    if (value == null) {
      throw new NullPointerException("Attribute Value is null");
    }
    synchronized (this.session_)
    {
      _jni_setAttributeString(name, value);
    }
  }

  public void setAttributeBigIntAsULong(String name, BigInteger value) throws FMEException
  {
    // 2 × (2^63 − 1) + 1 = 2^64 − 1, the largest unsigned 64-bit value.
    final BigInteger uint64_max = (BigInteger.valueOf(9223372036854775807L).add(
      BigInteger.valueOf(9223372036854775807L))).add(
      BigInteger.ONE);
    // BigInteger.compareTo returns exactly -1, 0 or 1, so these tests reject values above 2^64 − 1
    // or below zero with code 0, before any lock is taken. A null value throws
    // NullPointerException here.
    if ((value.compareTo(uint64_max) == 1) || 
      (value.compareTo(BigInteger.ZERO) == -1)) {
      throw new FMEException("Overflow error for setBigIntAsULongAttribute()", 0, 
        "");
    }
    // longValue keeps the low 64 bits, which turns the unsigned value into its signed bit pattern:
    // 2^64 − 1 becomes -1 and 2^63 becomes Long.MIN_VALUE. This is the reverse of
    // getAttributeULongAsBigInt.
    long attribValue = value.longValue();
    synchronized (this.session_)
    {
      _jni_setAttributeBigIntAsULong(name, attribValue);
    }
  }

  /**
   * The remaining typed setters pass the value straight to native code with no range or null
   * checks.
   */
  public void setAttributeLong(String name, long value) {
    synchronized (this.session_)
    {
      _jni_setAttributeLong(name, value);
    }
  }

  public void setAttributeInt(String name, int value) {
    synchronized (this.session_)
    {
      _jni_setAttributeInt(name, value);
    }
  }

  public void setAttributeShort(String name, short value) {
    synchronized (this.session_)
    {
      _jni_setAttributeShort(name, value);
    }
  }

  public void setAttributeDouble(String name, double value) {
    synchronized (this.session_)
    {
      _jni_setAttributeDouble(name, value);
    }
  }

  public void setAttributeFloat(String name, float value) {
    synchronized (this.session_)
    {
      _jni_setAttributeFloat(name, value);
    }
  }

  /**
   * Returns the native int type code as is.
   */
  public int getAttributeType(String name) {
    synchronized (this.session_)
    {
      return _jni_getAttributeType(name);
    }
  }

  private native boolean _jni_getAttribute(String name);

  private native boolean _jni_getAttributeBoolean(String name);

  private native String _jni_getAttributeString(String name);

  private native long _jni_getAttributeULongAsBigInt(String name);

  private native long _jni_getAttributeLong(String name);

  private native int _jni_getAttributeInt(String name);

  private native short _jni_getAttributeShort(String name);

  private native double _jni_getAttributeDouble(String name);

  private native float _jni_getAttributeFloat(String name);

  private native void _jni_setAttributeBoolean(String name, boolean value);

  private native void _jni_setAttributeString(String name, String value);

  private native void _jni_setAttributeBigIntAsULong(String name, long value);

  private native void _jni_setAttributeLong(String name, long value);

  private native void _jni_setAttributeInt(String name, int value);

  private native void _jni_setAttributeShort(String name, short value);

  private native void _jni_setAttributeDouble(String name, double value);

  private native void _jni_setAttributeFloat(String name, float value);

  private native int _jni_getAttributeType(String name);

  /**
   * getName and deleteName can throw FMEException from native code, while setName and
   * copyNameFromGeometry declare no checked exception.
   */
  public String getName() throws FMEException
  {
    synchronized (this.session_)
    {
      return _jni_getName();
    }
  }

  public void setName(String name) {
    synchronized (this.session_)
    {
      _jni_setName(name);
    }
  }

  public void deleteName() throws FMEException {
    synchronized (this.session_)
    {
      _jni_deleteName();
    }
  }

  public void copyNameFromGeometry(IFMEGeometry geom) {
    synchronized (this.session_)
    {
      _jni_copyNameFromGeometry(geom);
    }
  }

  private native String _jni_getName();

  private native void _jni_setName(String name);

  private native void _jni_deleteName();

  private native void _jni_copyNameFromGeometry(IFMEGeometry geom);

  /**
   * Returns a properties object built by native code in a single locked call, so the null, missing
   * and type results come from one native query.
   */
  public FMEAttributeProperties getAttributeNullMissingAndType(String name)
  {
    synchronized (this.session_)
    {
      return _jni_getAttributeNullMissingAndType(name);
    }
  }

  /**
   * Forwards the int type code unchanged to mark the attribute as null.
   */
  public void setAttributeNullWithType(String name, int type) {
    synchronized (this.session_)
    {
      _jni_setAttributeNullWithType(name, type);
    }
  }

  private native FMEAttributeProperties _jni_getAttributeNullMissingAndType(String name);

  private native void _jni_setAttributeNullWithType(String name, int type);
}
