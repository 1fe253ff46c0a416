/*
 * Connects Java geometry wrappers to native geometry objects that are referred to by long handles.
 * Two overloaded dispatchers test a geometry against a fixed chain of concrete wrapper classes.
 * They forward either an ownership flag or a handle request to the class that matches, and
 * anything unmatched is ignored or yields 0. In the other direction,
 * createGeometryWrapperForHandle asks native code for an integer, uses it as an ordinal into
 * GeometryClass, and calls the constructor cached there with the session and the handle. The order
 * of the enum constants must therefore match the numbering the native side returns.
 */
package COM.elrolix.fmeobjects;

import java.lang.reflect.Constructor;

/**
 * This is a utility class that provides some utility functions 
 * for use by implementations of the FMEObjects API interfaces.
 *
 */
@SuppressWarnings("deprecation")
final class FMEUtil
{

	/**
	 * Tells the concrete wrapper behind an interface reference whether it owns its native object.
	 * Null returns at once, and an object whose class is not named in the chain is left unchanged
	 * with no error.
	 */
	static void setOwnsNative(IFMEGeometry geometry, boolean owner)
	{
		if(geometry == null)
			return;

		// The first instanceof that matches wins, so if one listed class extends another, the
		// branch order decides which setOwnsNative runs.
		if (geometry instanceof FMENull)
		{
			((FMENull)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEPoint)
		{
			((FMEPoint)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEPath)
		{
			((FMEPath)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMELine)
		{
			((FMELine)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEArc)
		{
			((FMEArc)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEDonut)
		{
			((FMEDonut)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEEllipse)
		{
			((FMEEllipse)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEPolygon)
		{
			((FMEPolygon)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEText)
		{
			((FMEText)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEMultiPoint)
		{
			((FMEMultiPoint)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEMultiCurve)
		{
			((FMEMultiCurve)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEMultiArea)
		{
			((FMEMultiArea)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEMultiText)
		{
			((FMEMultiText)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEAggregate)
		{
			((FMEAggregate)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMETriangleFan)
		{
			((FMETriangleFan)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMETriangleStrip)
		{
			((FMETriangleStrip)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEFace)
		{
			((FMEFace)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMERectangleFace)
		{
			((FMERectangleFace)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMECompositeSurface)
		{
			((FMECompositeSurface)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEMultiSurface)
		{
			((FMEMultiSurface)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEExtrusion)
		{
			((FMEExtrusion)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEBox)
		{
			((FMEBox)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEBRepSolid)
		{
			((FMEBRepSolid)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMECSGSolid)
		{
			((FMECSGSolid)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEMultiSolid)
		{
			((FMEMultiSolid)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMECompositeSolid)
		{
			((FMECompositeSolid)geometry).setOwnsNative(owner);
		}
		else if (geometry instanceof FMEMesh)
		{
			((FMEMesh)geometry).setOwnsNative(owner);
		}
	}

	/**
	 * Unlike the geometry overload, this has no null check or type test. Null throws
	 * NullPointerException on the call, and any implementation other than FMEAppearance throws
	 * ClassCastException.
	 */
	static void setOwnsNative(IFMEAppearance appearance, boolean owner)
	{
		((FMEAppearance)appearance).setOwnsNative(owner);
	}

	/**
	 * Uses the same direct cast as the appearance overload, so it fails the same way on null or on
	 * a different IFMETexture implementation.
	 */
	static void setOwnsNative(IFMETexture texture, boolean owner)
	{
		((FMETexture)texture).setOwnsNative(owner);
	}

	/**
	 * Finds the handle through the same instanceof chain as setOwnsNative. The result is 0 both
	 * for null and for an unlisted class, so a caller cannot tell those cases apart.
	 */
	static long getNativeHandle(IFMEGeometry geometry)
	{
		if(geometry == null)
			return 0L;

		if (geometry instanceof FMENull)
		{
			return ((FMENull)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEPoint)
		{
			return ((FMEPoint)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEPath)
		{
			return ((FMEPath)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMELine)
		{
			return ((FMELine)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEArc)
		{
			return ((FMEArc)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEDonut)
		{
			return ((FMEDonut)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEEllipse)
		{
			return ((FMEEllipse)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEPolygon)
		{
			return ((FMEPolygon)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEText)
		{
			return ((FMEText)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEMultiPoint)
		{
			return ((FMEMultiPoint)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEMultiCurve)
		{
			return ((FMEMultiCurve)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEMultiArea)
		{
			return ((FMEMultiArea)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEMultiText)
		{
			return ((FMEMultiText)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEAggregate)
		{
			return ((FMEAggregate)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMETriangleFan)
		{
			return ((FMETriangleFan)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMETriangleStrip)
		{
			return ((FMETriangleStrip)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEFace)
		{
			return ((FMEFace)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMERectangleFace)
		{
			return ((FMERectangleFace)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMECompositeSurface)
		{
			return ((FMECompositeSurface)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEMultiSurface)
		{
			return ((FMEMultiSurface)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEExtrusion)
		{
			return ((FMEExtrusion)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEBox)
		{
			return ((FMEBox)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEBRepSolid)
		{
			return ((FMEBRepSolid)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMECSGSolid)
		{
			return ((FMECSGSolid)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEMultiSolid)
		{
			return ((FMEMultiSolid)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMECompositeSolid)
		{
			return ((FMECompositeSolid)geometry).getNativeHandle();
		}
		else if (geometry instanceof FMEMesh)
		{
			return ((FMEMesh)geometry).getNativeHandle();
		}
		return 0L;
	}

	/**
	 * Maps the integer from the native type query to a wrapper class by ordinal, so 0 selects
	 * IFMENULL and 3 selects IFMEDONUT. Inserting, removing or reordering constants shifts every
	 * later ordinal.
	 */
	private static enum GeometryClass
	{
		IFMENULL(FMENull.class),
		/**
		 * A null class marks a type that has no wrapper here. Its constructor stays null, and
		 * createGeometryWrapperForHandle returns null for it.
		 */
		IFMEAREA(null),
		IFMESIMPLEAREA(null),
		IFMEDONUT(FMEDonut.class),
		IFMEELLIPSE(FMEEllipse.class),
		IFMEPOLYGON(FMEPolygon.class),
		IFMECURVE(null),
		IFMEPATH(FMEPath.class),
		IFMESEGMENT(null),
		IFMEARC(FMEArc.class),
		IFMELINE(FMELine.class),
		IFMEPOINT(FMEPoint.class),
		IFMERASTER(null),
		IFMETEXT(FMEText.class),
		IFMEAGGREGATE(FMEAggregate.class),
		IFMEMULTIAREA(FMEMultiArea.class),
		IFMEMULTICURVE(FMEMultiCurve.class),
		IFMEMULTIPOINT(FMEMultiPoint.class),
		IFMEMULTITEXT(FMEMultiText.class),
		IFMEFACE(FMEFace.class),
		IFMESURFACE(null),
		IFMETRIANGLESTRIP(FMETriangleStrip.class),
		IFMETRIANGLEFAN(FMETriangleFan.class),
		IFMECOMPOSITESURFACE(FMECompositeSurface.class),
		IFMESOLID(null),
		IFMEBOX(FMEBox.class),
		IFMEEXTRUSION(FMEExtrusion.class),
		IFMEBREPSOLID(FMEBRepSolid.class),
		IFMESIMPLESURFACE(null),
		IFMERECTANGLEFACE(FMERectangleFace.class),
		IFMEMULTISURFACE(FMEMultiSurface.class),
		IFMEMULTISOLID(FMEMultiSolid.class),
		IFMESIMPLESOLID(null),
		IFMECOMPOSITESOLID(FMECompositeSolid.class),
		IFMECSGSOLID(FMECSGSolid.class),
		IFMEMESH(FMEMesh.class),
		IFMEPOINTCLOUD(null),
		IFMEFEATURETABLE(null),
		IFMEORIENTEDARC(FMEOrientedArc.class),
		IFMECLOTHOID(null);

		/**
		 * Looks up the (FMESession, long) constructor once, during enum initialization, so later
		 * wrapper creation needs no reflective search. If a listed class lacks that constructor,
		 * GeometryClass fails to initialize, and its first use throws ExceptionInInitializerError
		 * wrapping the IllegalArgumentException.
		 */
		private GeometryClass(Class<?> javaClass)
		{
			clazz = javaClass;

			Constructor<?> c = null;
			if(clazz != null)
			{
				try
				{
					// Long.TYPE is the primitive long, so a constructor taking a boxed Long would
					// not match.
					c = clazz.getDeclaredConstructor(FMESession.class, Long.TYPE);
				}
				catch (NoSuchMethodException e)
				{
					String s_msg = clazz.getCanonicalName() +
			                " does not have a constructor that takes an IFMESession and a long. " +
			                "This is required for all concrete types that derive from " + IFMEGeometry.class.getCanonicalName();
					throw new IllegalArgumentException(s_msg, e);
				}
			}
			ctor = c;
		}

		Class<?> getJavaClass()
		{
			return clazz;
		}

		Constructor<?> getConstructor()
		{
			return ctor;
		}

		/**
		 * Both fields are set only in the constructor and are null for constants built with a null
		 * class.
		 */
		Class<?> clazz;
		Constructor<?> ctor;
	}

	private static native int _jni_getJavaGeometryTypeFromNativeHandle(long nativeHandle);

	/**
	 * The ordinal returned by native code picks a GeometryClass constant, whose cached constructor
	 * receives the session and the handle. An ordinal outside the enum raises
	 * ArrayIndexOutOfBoundsException, which the catch below does not intercept.
	 */
	static IFMEGeometry createGeometryWrapperForHandle(FMESession session, long nativeHandle)
	{
		try
		{
			// Determine what type of IFMEGeometry this is
			int index = _jni_getJavaGeometryTypeFromNativeHandle(nativeHandle);

			// Get appropriate constructor
			GeometryClass geomClass = GeometryClass.values()[index];
			Constructor<?> ctor = geomClass.getConstructor();
			if (ctor == null)
			{
				return null;
			}

			// Call constructor
			return (IFMEGeometry)ctor.newInstance(session, nativeHandle);
		}
		catch (ReflectiveOperationException e)
		{
			// Reflective failures become an unchecked RuntimeException, including an exception
			// thrown inside the wrapper constructor, which arrives wrapped in
			// InvocationTargetException. The handle prints in hex: 255 gives 0xff, and -1 gives
			// 0x-1 because Long.toString keeps the sign.
			String s_msg = "A geometry wrapper could not be created for native handle 0x" + Long.toString(nativeHandle, 16);
			throw new RuntimeException(s_msg, e);
		}
	}
}
