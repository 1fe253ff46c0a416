/*
 * Converts geometry bytes between the SAP HANA and PostGIS extended WKB forms by rewriting only
 * the four-byte type word and, when needed, inserting an SRID. Coordinates are copied unchanged.
 * convertSapHanaToPostGIS subtracts the dimension offset and sets the flag bits on a copy.
 * convertPostGISToSapHanaEWKB inserts the SRID if it is absent, clears the Z and M bits and adds
 * the offset. Every helper reads the byte order from byte 0 on each call.
 */
package COM.elrolix.fme.jdbc.saphana;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Rewrites the WKB type word (bytes 1-4, in the order given by byte 0) between SAP HANA form and
 * PostGIS form. SAP HANA adds 1000/2000/3000 to the type for Z/M/ZM; PostGIS sets high flag bits.
 * Both mark an SRID with 0x20000000.
 */
public class SapHanaConverter {
    /**
     * These constants are whole type words; the POSTGIS_ bytes below are the same flags as seen in
     * the word's most significant byte alone.
     */
    private static final int sridFlag = 0x20000000;
    private static final int zFlag = 0x80000000;
    private static final int mFlag = 0x40000000;
    private static final int zmFlag = 0xc0000000;
    /**
     * Each combined flag is a dimension flag ORed with the SRID flag, for example 0x80000000 |
     * 0x20000000 = 0xa0000000.
     */
    private static final int zSridFlag = 0xa0000000;
    private static final int mSridFlag = 0x60000000;
    private static final int zmSridFlag = 0xe0000000;

    /**
     * Tested from largest to smallest in convertSapHanaToPostGIS, because each larger offset also
     * passes the smaller thresholds.
     */
    private static final int zmDimensionTypeModifier = 3000;
    private static final int mDimensionTypeModifier = 2000;
    private static final int zDimensionTypeModifier = 1000;

    private static final byte bigEndianByte = 0;

    private static final byte POSTGIS_ZM_FLAG = (byte) 0xc0;
    private static final byte POSTGIS_Z_FLAG = (byte) 0x80;
    /**
     * 64 is 0x40, the M bit in the top byte.
     */
    private static final byte POSTGIS_M_FLAG = 64;

    /**
     * Input must hold at least 5 bytes. Only the SRID bit is tested.
     */
    public boolean bytesAreEWKB(byte[] wkb) {
        // Works for either byte order, because getGeometryTypeAsInt decodes with the order given
        // by byte 0.
        int maskedInt = getGeometryTypeAsInt(wkb);
        return (maskedInt & sridFlag) != 0;
    }

    public byte[] convertSapHanaToPostGIS(byte[] wkb) {
        int geometryTypeAsInt = getGeometryTypeAsInt(wkb);
        // clear the sridflag that the DB gives us.
        geometryTypeAsInt = maskSridBit(geometryTypeAsInt);
        // ZM is tested first, since 3000 also passes the lower thresholds. For example, a SAP HANA
        // point Z with SRID is 0x200003E9. Masking gives 1001, minus 1000 gives 1, and OR
        // 0xa0000000 gives 0xa0000001.
        if (geometryTypeAsInt >= zmDimensionTypeModifier) {
            // The flags passed always include the SRID bit, so Z, M and ZM results carry it; for
            // example, a line M of 2002 becomes 2, then 0x60000002.
            return convertAndSetFlags(wkb, geometryTypeAsInt, zmDimensionTypeModifier, zmSridFlag);
        } else if (geometryTypeAsInt >= mDimensionTypeModifier) {
            return convertAndSetFlags(wkb, geometryTypeAsInt, mDimensionTypeModifier, mSridFlag);
        } else if (geometryTypeAsInt >= zDimensionTypeModifier) {
            return convertAndSetFlags(wkb, geometryTypeAsInt, zDimensionTypeModifier, zSridFlag);
        } else {
            // Returns a copy so the result never aliases the input.
            return wkb.clone();
        }
    }

    public byte[] convertPostGISToSapHanaEWKB(byte[] wkb, int srid) {
        // srid is used only when the flag is absent; an SRID already present in the bytes is kept
        // as it is.
        boolean bigEndian = isBigEndian(wkb);

        // The flags byte is the most significant byte of the type word: index 1 big-endian, index
        // 4 little-endian.
        int flagsByteIndex = bigEndian ? 1 : 4;
        byte flagsByte = wkb[flagsByteIndex];

        // flagsByte was read before the insertion, but the switch masks away 0x20, so the older
        // value still selects the right case.
        if (!sridFlagIsSet(flagsByte)) {
            // Inserts the SRID, which makes the array 4 bytes longer. When the flag was already
            // set, the input array itself is modified and returned.
            wkb = getEWKB(wkb, flagsByteIndex, srid);
        }

        // Keeps only the Z (0x80) and M (0x40) bits, so the SRID bit does not affect the switch.
        byte postGISFlag = (byte) (flagsByte & (~0x3f));
        // For ZM, 0xc0 & ~0x3f stays 0xc0 and matches POSTGIS_ZM_FLAG; with no Z or M bit, the
        // default case leaves the type word as it is, so only the SRID insertion applies.
        switch(postGISFlag) {
            case POSTGIS_Z_FLAG:
                unsetPostGISFlagsAndConvertToSapHANA(wkb, postGISFlag, flagsByteIndex, zDimensionTypeModifier);
                break;
            case POSTGIS_M_FLAG:
                unsetPostGISFlagsAndConvertToSapHANA(wkb, postGISFlag, flagsByteIndex, mDimensionTypeModifier);
                break;
            case POSTGIS_ZM_FLAG:
                unsetPostGISFlagsAndConvertToSapHANA(wkb, postGISFlag, flagsByteIndex, zmDimensionTypeModifier);
                break;
            default:
        }

        return wkb;
    }

    /**
     * Layout is byte order and type (5 bytes), then the SRID in the same byte order, then the
     * original remainder. For example, a 21-byte 2D point becomes 25 bytes.
     */
    private static byte[] getEWKB(byte[] wkb, int flagsByteIndex, int srid) {
        byte[] result = new byte[wkb.length+4];
        System.arraycopy(wkb, 0, result, 0, 5);
        // The SRID is written in the geometry's own byte order, so it is decoded by the same rule
        // as the type word.
        byte[] sridByteArray = getByteArrayFromInteger(srid, getByteOrder(wkb));
        System.arraycopy(sridByteArray, 0, result, 5, 4);
        System.arraycopy(wkb, 5, result, 9, result.length-9);
        // Sets the SRID bit in the copy; 0x20 in the top byte is 0x20000000 in the word.
        result[flagsByteIndex] |= 0x20;
        return result;
    }

    private static boolean sridFlagIsSet(byte flagsByte) {
        // flagsByte must be the top byte of the type word, as chosen by the caller's index.
        return (flagsByte & 0x20) == 0x20;
    }

    private static void unsetPostGISFlagsAndConvertToSapHANA(byte[] wkb, byte postGISFlag, int flagsByteIndex, int dimensionTypeModifier) {
        // Clear the PostGIS dimension flag and encode the dimension in the geometry type
        // number instead, which is the form SAP HANA works with.
        // Note that Z, M and ZM are encoded differently in the two systems.
        wkb[flagsByteIndex] &= (~postGISFlag);

        // The SRID bit is kept. For example, 0xa0000001 becomes 0x20000001 once Z is cleared, then
        // 0x200003E9 after adding 1000.
        int geometryIntegerValue = getGeometryTypeAsInt(wkb);
        updateGeometryBytes(wkb, geometryIntegerValue + dimensionTypeModifier);
    }

    private static void updateGeometryBytes(byte[] wkb, int geometryTypeAsInt) {
        // Overwrites bytes 1 to 4 in place in the input's byte order; for example, 0x200003E9
        // written little-endian is E9 03 00 20.
        System.arraycopy(getByteArrayFromInteger(geometryTypeAsInt, getByteOrder(wkb)), 0, wkb, 1, 4);
    }

    private static byte[] convertAndSetFlags(byte[] wkb, int geometryTypeAsInt, int dimensionOffset, int flags) {
        geometryTypeAsInt -= dimensionOffset;
        geometryTypeAsInt = setPostGISFlags(geometryTypeAsInt, flags);
        return getBytesWithUpdatedGeometryType(wkb, geometryTypeAsInt);
    }

    private static int setPostGISFlags(int geometryTypeAsInt, int flags) {
        return geometryTypeAsInt | flags;
    }

    /**
     * Works on a copy, so the caller's array is left unchanged; only bytes 1 to 4 differ.
     */
    private static byte[] getBytesWithUpdatedGeometryType(byte[] wkb, int geometryTypeAsInt) {
        ByteOrder byteOrder = getByteOrder(wkb);
        byte[] newBytes = getByteArrayFromInteger(geometryTypeAsInt, byteOrder);
        byte[] copy = wkb.clone();
        for (int i = 1; i < 5; i++) {
            copy[i] = newBytes[i-1];
        }
        return copy;
    }

    private static byte[] getByteArrayFromInteger(int value, ByteOrder byteOrder) {
        // allocate gives a backing array of exactly four bytes at offset 0, so array() is the
        // encoded int.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(byteOrder);
        bb.putInt(value);
        return bb.array();
    }

    /**
     * 0xdfffffff has every bit except 0x20000000; for example, 0x200007D2 becomes 0x7D2, which is
     * 2002.
     */
    private static int maskSridBit(int geometryTypeAsInt) {
        // Clears only the SRID bit and leaves the dimension bits.
        return geometryTypeAsInt & 0xdfffffff;
    }

    private static int getGeometryTypeAsInt(byte[] wkb) {
        // copyOfRange pads with zeros when the array is shorter than five bytes, while an empty
        // array already fails on byte 0 in getByteOrder.
        ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(wkb, 1, 5));
        bb.order(getByteOrder(wkb));
        return bb.getInt();
    }

    private static ByteOrder getByteOrder(byte[] wkb) {
        return isBigEndian(wkb) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }

    private static boolean isBigEndian(byte[] wkb) {
        // 0 means big-endian; any other value is read as little-endian.
        return wkb[0] == bigEndianByte;
    }
}
