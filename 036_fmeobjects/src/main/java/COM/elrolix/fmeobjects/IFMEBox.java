package COM.elrolix.fmeobjects;

/**
 * An <code>IFMEBox</code> represents a box. A box is defined by two corner points. 
 * The order of the points does not matter. The points define the far upper left
 * and lower right (both back) corners of the box. Thus the box {@code BOX3D(10, 10, 10, 5, 5, 5)}
 * has the same results as {@code BOX3D(5, 5, 5, 10, 10, 10)}. It is typically retrieved
 * from an <code>IFMEFeature</code>.
 *
 * @see IFMEFeature
 */
public interface IFMEBox extends IFMESimpleSolid {

	/**
	 * @see IFMEGeometry#getGeometryClass()
	 */
	public abstract int getGeometryClass();

	/**
	 * This function returns the length of this <code>IFMEBox</code> along its local
	 * X axis without scaling applied by the optional transformation matrix.
	 *
	 * @return the length of this <code>IFMEBox</code> along its local X axis.
	 * @see #getLocalWidth()
	 * @see #getLocalHeight()
	 * @see #getLocalSize(FMECoord3D)
	 */
	public abstract double getLocalLength();

	/**
	 * This function returns the width of this <code>IFMEBox</code> along its local
	 * Y axis without scaling applied by the optional transformation matrix. 
	 *
	 * @return the width of this <code>IFMEBox</code> along its local Y axis.
	 * @see #getLocalLength()
	 * @see #getLocalHeight()
	 * @see #getLocalSize(FMECoord3D)
	 */
	public abstract double getLocalWidth();

	/**
	 * This function returns the height of this <code>IFMEBox</code> along its local
	 * Z axis without scaling applied by the optional transformation matrix. 
	 *
	 * @return the height of this <code>IFMEBox</code> along its local Z axis.
	 * @see #getLocalLength()
	 * @see #getLocalWidth()
	 * @see #getLocalSize(FMECoord3D)
	 */
	public abstract double getLocalHeight();

	/**
	 * This function returns the length, width and height of this <code>IFMEBox</code>
	 * along its local X, Y and Z axes respectively without scaling applied by the
	 * optional transformation matrix. 
	 *
	 * @param[out] The <code>FMECoord3D</code> which will be populated with the
	 * value of the length, width and height. Note that the fx, fy and fz fields
	 * of the <code>FMECoord3D</code> will be set to the length, width and 
	 * height respectively (in that order).
	 * @see #getLocalLength()
	 * @see #getLocalWidth()
	 * @see #getLocalHeight()
	 */
	public abstract void getLocalSize(FMECoord3D size);

	/**
	 * This function returns the center point of the box in 3D. The
	 * optional transformation matrix, if applied, is not taken in account.
	 *
	 * @param[out] The <code>FMECoord3D</code> which will be populated with the
	 * values of the x, y, and z coordinates of the center point.
	 * @see #getLocalSize(FMECoord3D)
	 */
	public abstract void getCenterPointXYZ(FMECoord3D center);

	/**
	 * The minimum is taken axis by axis over both defining points, so the result may be a corner
	 * that neither point is. With first point (10, 2, 7) and second (5, 8, 3) it yields (5, 2, 3),
	 * and which point had the lower Z is lost. The transformation matrix is not applied.
	 */
	@Deprecated
	/**
	 * Using this function will return a point with the minimum values of X, Y and Z of the
	 * two defining points of the box. Using this function implicitly discards any Z orientation
	 * of the box if you start with a random 2nd point. 
	 * <p>
	 * @note This function is deprecated as it can work with 2D unrotated transform. Consider 
	 * calling {@link #getLocalMinPoint(IFMEPoint)} for a general solution or a specialized version 
	 * {@link #getLocalFirstPointXYZ(FMECoord3D)} or {@link #getLocalSecondPointXYZ(FMECoord3D)}
	 * </p>
	 *
	 * @param[in, out] The <code>FMECoord3D</code> which will be populated with the
	 * values of the minimum x, y, and z coordinates.
	 */
	public abstract void getLocalMinPointXYZ(FMECoord3D minPoint);

	/**
	 * Counterpart of getLocalMinPointXYZ with the same axis-by-axis rule: for (10, 2, 7) and (5,
	 * 8, 3) it yields (10, 8, 7). The FMECoord3D passed in is overwritten.
	 */
	@Deprecated
	/**
	 * Using this function will return a point with the maximum values of X, Y and Z of the
	 * two defining points of the box. Using this function implicitly discards any Z orientation
	 * of the box if you start with a random 2nd point. 
	 * <p>
	 * @note This function is deprecated as it can work with 2D unrotated transform. Consider 
	 * calling {@link #getLocalMaxPoint(IFMEPoint)} for a general solution or a specialized version 
	 * {@link #getLocalFirstPointXYZ(FMECoord3D)} or {@link #getLocalSecondPointXYZ(FMECoord3D)}
	 * </p>
	 *
	 * @param[in, out] The <code>FMECoord3D</code> which will be populated with the
	 * values of the maximum x, y, and z coordinates.
	 */
	public abstract void getLocalMaxPointXYZ(FMECoord3D maxPoint);

	/**
	 * Using this function will return the 1st defining point of the box. 
	 * The order of the points will conserve any Z orientation of the box if one
	 * of the input point's Z coordinate is different to the other point's Z coordinate.
	 *
	 * @param[in, out] The <code>FMECoord3D</code> which will be populated with the
	 * values of the 1st point x, y, and z coordinates.
	 */
	public abstract void getLocalFirstPointXYZ(FMECoord3D firstPoint);

	/**
	 * Using this function will return the 2nd defining point of the box. 
	 * The order of the points will conserve any Z orientation of the box if one
	 * of the input point's Z coordinate is different to the other point's Z coordinate.
	 *
	 * @param[in, out] The <code>FMECoord3D</code> which will be populated with the
	 * values of the 2nd point x, y, and z coordinates.
	 */
	public abstract void getLocalSecondPointXYZ(FMECoord3D secondPoint);

	/**
	 * Using this function will return a point with the minimum values of all
	 * pairs of opposite points (left, right, front, back, top, bottom)
	 * defining the box. This function is a more general solution than
	 * {@link #getLocalMinPointXYZ(FMECoord3D)} as this function will conserve
	 * any X/Y/Z orientation (ex: 2 points of different Z coordinates - a rectangle)
	 * given a box of dimension 2 or 3. 
	 *
	 * @note This function does not apply the effect of the optional transformation matrix.
	 * You need to apply the transformation matrix yourself after calling this function.
	 * Getting the transformation matrix can be done through {@link #getTransformationMatrix(double[][])}.
	 *
	 * @param[in] A point to get the minimum values into. 
	 * That point is modified during this function.
	 * 
	 * @see #getLocalMaxPoint(IFMEPoint)
	 */
	public abstract void getLocalMinPoint(IFMEPoint minPoint);

	/**
	 * Using this function will return a point with the maximum values of all
	 * pairs of opposite points (left, right, front, back, top, bottom)
	 * defining the box. This function is a more general solution than
	 * {@link #getLocalMaxPointXYZ(FMECoord3D)} as this function will conserve
	 * any X/Y/Z orientation (ex: 2 points of different Z coordinates - a rectangle)
	 * given a box of dimension 2 or 3.  
	 *
	 * @note This function does not apply the effect of the optional transformation matrix.
	 * You need to apply the transformation matrix yourself after calling this function.
	 * Getting the transformation matrix can be done through {@link #getTransformationMatrix(double[][])}.
	 *
	 * @param[in] A point to get the maximum values into. 
	 * That point is modified during this function.
	 * 
	 * @see #getLocalMinPoint(IFMEPoint)
	 */
	public abstract void getLocalMaxPoint(IFMEPoint maxPoint);

	/**
	 * Setting a minimum assumes the box is described by its lowest corner. setLocalFirstPointXYZ
	 * and setLocalSecondPointXYZ take the two corners in either order.
	 */
	@Deprecated
	/**
	 * @note This function is deprecated as it can work with 2D unrotated transform. Consider 
	 * calling {@link #setLocalFirstPointXYZ(double, double, double)} 
	 * or {@link #setLocalSecondPointXYZ(double, double, double)}
	 */
	public abstract void setLocalMinPointXYZ(double x, double y, double z);

	/**
	 * Deprecated for the same reason as setLocalMinPointXYZ; use the first and second point
	 * setters instead.
	 */
	@Deprecated
	/**
	 * @note This function is deprecated as it can work with 2D unrotated transform. Consider 
	 * calling {@link #setLocalFirstPointXYZ(double, double, double)} 
	 * or {@link #setLocalSecondPointXYZ(double, double, double)}
	 */
	public abstract void setLocalMaxPointXYZ(double x, double y, double z);

	/**
	 * Sets the 1st defining corner point of the box. The
	 * ordering of the points does not matter. The points define the far upper left
	 * and lower right (both back) corners of the box. 
	 * 
	 * @param[in] 3D extents
	 * @see #getLocalFirstPointXYZ(FMECoord3D)
	 * @see #setLocalSecondPointXYZ(double, double, double)
	 */
	public abstract void setLocalFirstPointXYZ(double x, double y, double z);

	/**
	 * Sets the 2nd defining corner point of the box. The
	 * ordering of the points does not matter. The points define the far upper left
	 * and lower right (both back) corners of the box. 
	 * 
	 * @param[in] 3D extents
	 * @see #getLocalSecondPointXYZ(FMECoord3D)
	 * @see #setLocalFirstPointXYZ(double, double, double)
	 */
	public abstract void setLocalSecondPointXYZ(double x, double y, double z);

	/**
	 * This function sets the transformation matrix for the <code>IFMEBox</code>. 
	 *
	 * @param[in] matrix The transformation matrix.
	 */
	public abstract void setTransformationMatrix(double[][] matrix);

	/**
	 * This function checks if the transformation matrix for the <code>IFMEBox</code> 
	 * object has been set.
	 *
	 * @return true if the transformation matrix exists, false otherwise.
	 * @see #getTransformationMatrix(double[][])
	 */
	public abstract boolean hasTransformationMatrix();

	/**
	 * This function returns a copy of this <code>IFMEBox</code> object in a more 
	 * general dynamic memory format. The copy is returned as an instance of class 
	 * <code>IFMEBRepSolid</code>.
	 *
	 * @return the copy of <code>IFMEBox</code> object in <code>IFMEBRepSolid</code>
	 * format.
	 * @see #getAsExtrusion()
	 * @see #getAsBRepSolid()
	 */
	public abstract IFMEBRepSolid getAsBRepSolidCopy();

	/**
	 * This function returns the transformation matrix for the <code>IFMEBox</code> 
	 * object.
	 *
	 * @param[out] matrix transformation matrix.
	 * @see #hasTransformationMatrix()
	 */
	public abstract void getTransformationMatrix(double[][] matrix);

	/**
	 * This function removes the transformation matrix for the <code>IFMEBox</code> 
	 * object.
	 */
	public abstract void removeTransformationMatrix();

	/**
	 * No copy is promised here, unlike getAsBRepSolidCopy, so do not assume the returned extrusion
	 * is independent of this box.
	 */
	public abstract IFMEExtrusion getAsExtrusion();

	/**
	 * Also not documented as a copy. getAsBRepSolidCopy is the method whose contract says the
	 * result is a copy.
	 */
	public abstract IFMEBRepSolid getAsBRepSolid();

}
