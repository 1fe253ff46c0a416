package COM.elrolix.fmeobjects;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.ByteOrder;

/**
 * Class to handle UInt64 integers. The value is held in a BigInteger, and the class can
 * convert it to and from byte representations of an unsigned integer.
 */
public class FMEUInt64 implements Serializable
{

    /**
     * Fixed so serialized instances stay readable. Changing it makes existing streams fail to
     * deserialize, and Java reports that as InvalidClassException. The only state written is
     * bigInt_.
     */
    static final long serialVersionUID = 1L;

    /**
     * Maximum UInt64 value as a BigInt.
     */
    public static final BigInteger MAX_VALUE = new BigInteger( "18446744073709551615" );

    /**
     * Minimum UInt64 value as a BigInt.
     */
    public static final BigInteger MIN_VALUE = new BigInteger( "0" );

    /*
     * BigInteger containing actual uint64 value
     */
    private BigInteger bigInt_;

    // Constructors
    /**
     * Creates a UInt64 from a String representing an integer. For example:
     * String t = "892585"; FMEUInt64 x = new FMEUInt64( t );
     * 
     * @param s String value.
     * @exception java.lang.NumberFormatException if the value is less than 0 or is
     *      greater than 18446744073709551615
     */
    public FMEUInt64( String s ) throws java.lang.NumberFormatException
    {
        // BigInteger parsing already throws NumberFormatException for non-numeric text. The range
        // check below then rejects negatives and values above MAX_VALUE, e.g.
        // "18446744073709551616".
        bigInt_ = new BigInteger( s );

        if( bigInt_.compareTo( MIN_VALUE ) < 0 || ( bigInt_.compareTo( MAX_VALUE ) > 0 ) )
        {
            throw new java.lang.NumberFormatException();
        }
    }

    /**
     * Store an array of bytes as a UInt64.
     * 
     * <br>
     * This constructor assumes the byte order matches the system from which it is run,
     * for a constructor that makes no assumptions please use
     * {@link #FMEUInt64(byte[], boolean)}
     * 
     * @param bytes Array of bytes in the native byte order.
     * @exception java.lang.NumberFormatException if the value is less than 0 or is
     *      greater than 18446744073709551615
     */
    public FMEUInt64( byte[] bytes ) throws java.lang.NumberFormatException
    {

        // The byte order is read from the running platform, so the same array can give different
        // values on different machines.
        if( isBigEndian() )
        {
            createUint64FromBigEndian( bytes );
        }
        else
        {
            createUint64FromLittleEndian( bytes );
        }
    }

    /**
     * Store an array of bytes as a UInt64, in the byte order given by the bigEndian
     * parameter.
     * 
     * @param bytes byte array.
     * @param bigEndian true if the byte array is big endian ordered, false otherwise.
     * @see #FMEUInt64(byte[])
     * @exception NumberFormatException if the value is less than 0 or is greater than
     *      18446744073709551615
     */
    public FMEUInt64( byte[] bytes, boolean bigEndian ) throws java.lang.NumberFormatException
    {

        if( bigEndian )
        {
            createUint64FromBigEndian( bytes );
        }
        else
        {
            createUint64FromLittleEndian( bytes );
        }
    }

    /*
     * Creates a UInt64 from a BigInteger.
     */
    public FMEUInt64( BigInteger value ) throws java.lang.NumberFormatException
    {
        // Rebuilt from the decimal string, giving a value numerically equal to the argument before
        // the range check.
        bigInt_ = new BigInteger( value.toString() );
        if( bigInt_.compareTo( MIN_VALUE ) < 0 || ( bigInt_.compareTo( MAX_VALUE ) > 0 ) )
        {
            throw new java.lang.NumberFormatException();
        }
    }

    // helper function to help with loading byte arrays
    private void createUint64FromBigEndian( byte[] array ) throws java.lang.NumberFormatException
    {
        // BigInteger(byte[]) reads two's complement. The leading zero byte keeps a high first byte
        // from turning negative: {0xFF} alone is -1, but {0x00,0xFF} is 255. An empty array yields
        // 0. Arrays longer than 8 bytes pass only if the extra high bytes are zero.
        byte[] bigArray = new byte[ array.length + 1 ];
        bigArray[ 0 ] = 0;
        for( int i = 1; i <= array.length; i++ )
        {
            bigArray[ i ] = array[ i - 1 ];
        }

        bigInt_ = new BigInteger( bigArray );
        if( bigInt_.compareTo( MIN_VALUE ) < 0 || ( bigInt_.compareTo( MAX_VALUE ) > 0 ) )
        {
            throw new java.lang.NumberFormatException();
        }
    }
    
    // helper function to help with loading byte arrays
    private void createUint64FromLittleEndian( byte[] array ) throws java.lang.NumberFormatException
    {
        byte[] bigArray = new byte[ array.length + 1 ];
        bigArray[ 0 ] = 0;
        for( int i = 1; i <= array.length; i++ )
        {
            // Reversed so that index 0, the least significant byte, lands last. For example,
            // {0x01,0x02} becomes 0x0201, which is 513.
            bigArray[ i ] = array[ array.length - i ];
        }

        bigInt_ = new BigInteger( bigArray );
        if( bigInt_.compareTo( MIN_VALUE ) < 0 || ( bigInt_.compareTo( MAX_VALUE ) > 0 ) )
        {
            throw new java.lang.NumberFormatException();
        }
    }

    /**
     * return true if this UInt64 is equal to a UInt64 obj.
     * 
     * @return true is equal
     */
    @Override
    public boolean equals( Object obj )
    {
        // Equality is by numeric value, which matches hashCode. Any object that is not an
        // FMEUInt64 falls into the ClassCastException branch and returns false.
        if( obj == null )
        {
            return false;
        }
        try
        {
            FMEUInt64 u1 = (FMEUInt64) obj;

            if( u1.bigInt_.equals( this.bigInt_ ) )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch ( java.lang.ClassCastException ex )
        {
            return false;
        }
    }

    // Functions for getting values back from class

    /**
     * Return the stored uint64 as a BigInteger - use this option if the value of the
     * uint64 may be larger than Long.MAX_VALUE
     * 
     * @return BigInteger
     */
    public BigInteger bigIntValue()
    {
        return bigInt_;
    }

    /**
     * @see java.math.BigInteger#intValue
     * @return an <code>int</code>.
     */
    public int intValue()
    {
        // Keeps only the low 32 bits, so 4294967295 comes back as -1.
        return bigInt_.intValue();
    }

    /**
     * see java.math.BigInteger.longValue() - use this option if the value of the uint64
     * is not larger than Long.MAX_VALUE
     * 
     * @return long value of UInt64
     */
    public long longValue()
    {
        // Keeps only the low 64 bits, so values of 2^63 and above come back negative, and
        // MAX_VALUE comes back as -1.
        return bigInt_.longValue();
    }

    /**
     * see java.math.BigInteger#doubleValue
     * 
     * @return double value of UInt64
     */
    public double doubleValue()
    {
        // A double holds integers exactly only up to 2^53; larger values are rounded.
        return bigInt_.doubleValue();
    }

    /**
     * see java.math.BigInteger#floatValue
     * 
     * @return float value of UInt64
     */
    public float floatValue()
    {
        return bigInt_.floatValue();
    }

    /**
     * @see java.math.BigInteger#toByteArray
     * @return An array of bytes with the values of this BigInteger.
     */
    public byte[] toByteArray()
    {
        return bigInt_.toByteArray();
    }

    /**
     * Returns <code>true</code> if the underlying platform is <code>Big Endian</code>.
     * 
     * @return <code>true</code> if the underlying platform is <code>Big Endian</code>
     */
    public boolean isBigEndian()
    {
        return ( ByteOrder.nativeOrder().equals( ByteOrder.BIG_ENDIAN ) );
    }

    /**
     * Returns <code>true</code> if the underlying platform is
     * <code>Little Endian</code>.
     * 
     * @return <code>true</code> if the underlying platform is
     *         <code>Little Endian</code>
     */
    public boolean isLittleEndian()
    {
        return ( ByteOrder.nativeOrder().equals( ByteOrder.LITTLE_ENDIAN ) );
    }

    /**
     * Returns an array of 8 bytes in the byte order of the running platform.
     * 
     * @return array of bytes in native byte order.
     */
    public byte[] toByteArrayAutomaticEndian()
    {
        if( isBigEndian() )
        {
            return toByteArrayBigEndian();
        }
        else
        {
            return toByteArrayLittleEndian();
        }
    }

    // Functions for getting the uint64 as a fixed 8-byte array

    /**
     * @see java.math.BigInteger#toByteArray
     * @return Big-Endian Array of bytes with the values of this BigInteger.
     */
    public byte[] toByteArrayBigEndian()
    {
        // toByteArray is minimal two's complement. It is 9 bytes for values at or above 2^63
        // (leading 0x00) and fewer than 8 bytes for small values. An offset of 1 skips that sign
        // byte, and a negative offset zero-pads the high bytes: for 258, b is {0x01,0x02} and the
        // result is {0,0,0,0,0,0,0x01,0x02}.
        byte[] b = bigInt_.toByteArray();
        int b_len = b.length;

        byte[] output = new byte[ 8 ];

        int offset = b_len - 8;

        for( int i = 7; i >= 0; i--)
        {
            if( i + offset >= 0 )
            {
                output[ i ] = b[ i + offset ];
            }
            else
            {
                output[ i ] = 0;
            }
        }
        return output;
    }

    /**
     * @see java.math.BigInteger#toByteArray
     * 
     * @return Little-Endian Array of bytes with the values of this BigInteger.
     */
    public byte[] toByteArrayLittleEndian()
    {
        byte[] b = bigInt_.toByteArray();
        int b_len = b.length;

        byte[] output = new byte[ 8 ];

        // Reads b from its end, so capping at 8 drops only the 9th, leading sign byte. For 256 the
        // result is {0x00,0x01,0,0,0,0,0,0}.
        int length = ( b_len > 8 ) ? 8 : b_len;

        for( int i = 0; i < 8; i++)
        {
            if( i < length )
            {
                output[ i ] = b[ b_len - i - 1 ];
            }
            else
            {
                output[ i ] = 0;
            }
        }
        return output;
    }

    /**
     * see java.math.BigInteger#compareTo
     * 
     * @param obj
     */
    public int compareTo( Object obj )
    {
        // Throws ClassCastException for any other type and NullPointerException for null.
        FMEUInt64 u = (FMEUInt64) obj;
        return bigInt_.compareTo( u.bigInt_ );
    }

    /**
     * see java.math.BigInteger#toString
     * 
     * @return string value of UInt64
     */
    @Override
    public String toString()
    {
        return bigInt_.toString();
    }

    /**
     * @return string of the big-endian byte values of UInt64, each preceded by a dot
     */
    public String toHex()
    {
        byte t[] = this.toByteArrayBigEndian();
        // The output starts with a space, then each byte as a signed decimal after a dot. For 255
        // it is " .0.0.0.0.0.0.0.-1".
        String s = " ";
        for( int i = 0; i < t.length; i++)
        {
            s += "." + t[ i ];
        }

        return s;
    }

    /**
     * @see java.math.BigInteger#hashCode
     * @return hash code for this UInt64
     */
    @Override
    public int hashCode()
    {
        return bigInt_.hashCode();
    }

    /**
     * see java.math.BigInteger#add
     * 
     * @param augend
     * @param addend
     * @return a new <code>UInt64</code>
     * @exception java.lang.NumberFormatException new UInt64 must not be less than zero or
     *            greater than max UInt64
     */
    public FMEUInt64 add( FMEUInt64 augend, FMEUInt64 addend )
    {
        // Returns a new object whose value depends only on the arguments. A sum above MAX_VALUE
        // throws NumberFormatException.
        return ( new FMEUInt64( ( augend.bigInt_ ).add( addend.bigInt_ ) ) );
    }

    /**
     * Adds an int to a UInt64.
     * 
     * @see java.math.BigInteger#add
     * @param augend
     * @param addend
     * @return a new <code>UInt64</code>
     */
    public FMEUInt64 add( FMEUInt64 augend, int addend )
    {
        // A negative addend subtracts; a result below zero throws NumberFormatException.
        return ( new FMEUInt64( ( augend.bigInt_ ).add( BigInteger.valueOf( addend ) ) ) );
    }
}
