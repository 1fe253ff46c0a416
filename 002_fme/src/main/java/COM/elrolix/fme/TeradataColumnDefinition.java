/*
 * Holds the metadata of one Teradata table column and turns it into what is needed to create and
 * fill that column over JDBC. The column's short Teradata type code drives the rest: setType
 * derives the java.sql.Types code and the DDL column type from it through the shared typeMap, and
 * the static helpers translate between DDL spellings and codes in both directions.
 * getColumnCreateType supplies the type for a CREATE TABLE, and prepare binds one feature
 * attribute or the feature geometry to a PreparedStatement parameter according to the same code.
 * Length and scale must be set before setType, because setType formats them into the column type
 * at that moment.
 */
package COM.elrolix.fme;

import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMEGeometryTools;
import COM.elrolix.fmeobjects.IFMELogFile;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.SimpleDateFormat;

final class TeradataColumnDefinition
{
	private String name_ = null;
	private String type_ = null;
	/**
	 * DDL spelling built by setType from typeMap, for example decimal(10,2); it stays null for
	 * ST_GEOMETRY, which has no typeMap entry.
	 */
	private String columnType_ = null;
	/**
	 * Serves as the character or byte count, or as the precision for D columns; setType reads it,
	 * so it must be set first.
	 */
	private int  length_ = 0;
	private int  scale_ = 0;
	private int srid_ = 0;
	private String authName_ = null;
	private int authSrid_ = 0;
	private String srsWKT_ = null;
    private boolean geometry_ = false;
    private boolean sqlKeyColumn_ = false;
    /**
     * java.sql.Types code used when binding nulls and objects; it stays -1 until setType succeeds.
     */
    private int sqlType_ = -1;
    private String keyType_ = null;

    /**
     * Copies all thirteen fields into a new instance; the String fields are immutable, so the two
     * copies can share them without one changing the other.
     */
    public TeradataColumnDefinition clone(){
    	TeradataColumnDefinition newCol = new TeradataColumnDefinition();
    	newCol.keyType_ = this.keyType_;
    	newCol.authName_ = this.authName_;
    	newCol.authSrid_ = this.authSrid_;
    	newCol.columnType_ = this.columnType_;
     	newCol.geometry_ = this.geometry_;
     	newCol.length_ = this.length_;
     	newCol.name_ = this.name_;
     	newCol.scale_ = this.scale_;
    	newCol.sqlType_ = this.sqlType_;
     	newCol.srid_ = this.srid_;
     	newCol.srsWKT_ = this.srsWKT_;
     	newCol.type_ = this.type_;
     	newCol.sqlKeyColumn_ = this.sqlKeyColumn_;
    	return newCol;
    }
	
	public String getKeyType()
	{
		return keyType_;
	}

	public void setKeyType(String keyType)
	{
		this.keyType_ = keyType;
	}

	public int getSqlType()
	{
	    return this.sqlType_;
	}
	
	public void setSqlType(int sqlType)
	{
	    this.sqlType_ = sqlType;
	}
	
	public boolean isSqlKeyColumn()
	{
	    return this.sqlKeyColumn_;
	}
	
	public void setSqlKeyColumn(boolean isSqlKeyColumn)
	{
	    this.sqlKeyColumn_ = isSqlKeyColumn;
	}
	
	public String getAuthName() { return authName_; }
	public void setAuthName(String authName) { authName_ = authName; }
	public int getAuthSrid() { return authSrid_; }
	public void setAuthSrid(int authSrid) { authSrid_ = authSrid; }
	public String getSrsWKT() { return srsWKT_; }
	public void setSrsWKT(String srsWKT) { srsWKT_ = srsWKT; }


	public String getColumnType()
	{
		return columnType_;
	}

	// for use in create table
	public String getColumnCreateType() throws Exception
	{
	    // Geometry is tested first because a column typed ST_GEOMETRY has no typeMap entry, so its
	    // columnType_ is still null and cannot be matched against the substrings below.
	    if (isGeometry()) 
        {
            return "ST_GEOMETRY";
        } 
        else if (columnType_.contains("char") || columnType_.contains("clob"))
        {
            // character columns are created with the Unicode character set
            return columnType_ + " Character Set Unicode";
        }
	    
	    // Other types pass through unchanged, such as int or blob(100); the Unicode branch above
	    // matches case-sensitively against the lowercase typeMap spellings, so varchar(20) becomes
	    // varchar(20) Character Set Unicode.
	    return columnType_;
	}
	
	public void setColumnType(String columnType)
	{
		this.columnType_ = columnType;
	}

	public String getName()
	{
		return name_;
	}
	
	public String escapeName()
	{
	    // Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b",
	    // which lets names with spaces or reserved words be used as identifiers.
	    return "\"" + name_.replace("\"", "\"\"") + "\"";
	}

	public void setName(String name)
	{
		this.name_ = name;
	}

	public String getType()
	{
		return type_;
	}

	// this is the main function to set all metadata based on Teradata datatypes
	public void setType(String type) throws Exception
	{
		// type_ is stored before the code is checked, so an unknown code is kept here even though
		// the method then throws.
		type_ = type;
        // Each recognized code picks the JDBC type that prepare uses later; ST_GEOMETRY is carried
        // as a BLOB because prepare binds geometry as well-known binary bytes.
        if (type.equals("CF"))
        {
            setSqlType(Types.CHAR);
        }
        else if (type.equals("CV"))
        {
            setSqlType(Types.VARCHAR);
        }
        else if (type.equals("BF"))
        {
            setSqlType(Types.BINARY);
        }
        else if (type.equals("BV"))
        {
            setSqlType(Types.VARBINARY);
        }
        else if (type.equals("I2"))
        {
            setSqlType(Types.SMALLINT);
        }
        else if (type.equals("I"))
        {
            setSqlType(Types.INTEGER);
        }
        else if (type.equals("I8"))
        {
            setSqlType(Types.BIGINT);
        }
        else if (type.equals("I1"))
        {
            setSqlType(Types.TINYINT);
        }
        else if (type.equals("F"))
        {
            setSqlType(Types.FLOAT);
        }
        else if (type.equals("D"))
        {
            setSqlType(Types.DECIMAL);
        }
        else if (type.equals("DA"))
        {
            setSqlType(Types.DATE);
        }
        else if (type.equals("BO"))
        {
            setSqlType(Types.BLOB);
        }
        else if (type.equals("CO"))
        {
            setSqlType(Types.CLOB);
        }
        else if (type.equals("ST_GEOMETRY"))
        {
            setSqlType(Types.BLOB);
        }
        else 
        {
            // Any other code aborts here, before a column type is derived.
            throw new Exception("Teradata (JDBC): Unexpected type '%0'".replace("%0", type));
        }
	    
		// A code without a typeMap entry, which here is only ST_GEOMETRY, returns null and leaves
		// columnType_ untouched.
		String colType =  teradataToColumnType(type);
		if (colType != null)
		{
 		    // Only templates with %d placeholders take sizes: for D with length 10 and scale 2,
 		    // decimal(%d,%d) becomes decimal(10,2); for CV with length 50, varchar(%d) becomes
 		    // varchar(50); date or int are used as they are.
 		    if (colType.contains("%d"))
 		    {
 		        if (type_.equals("D"))
 		        {
 		            colType = String.format(colType, getLength(), getScale());
 		        }
 		        else
 		        {
 		            colType = String.format(colType, getLength());
 		        }
 		    }
			setColumnType(colType);
		}
	}

	public int getLength()
	{
		return length_;
	}

	public void setLength(int length)
	{
		this.length_ = length;
	}

	public int getScale()
	{
		return scale_;
	}

	public void setScale(int scale)
	{
		this.scale_ = scale;
	}

	public int getSrid()
	{
		return srid_;
	}

	public void setSrid(int srid)
	{
		this.srid_ = srid;
	}

    public boolean isGeometry()
    {
        return this.geometry_;
    }

    public void setGeometry(boolean isGeometry)
    {
        this.geometry_ = isGeometry;
    }
    
    public TeradataColumnDefinition()
    {
        
    }
	
	public static String typeMap[][] = {
	    {"char(%d)", "CF"}, 
	    {"varchar(%d)", "CV"}, 
	    {"byte(%d)", "BF"}, 
	    {"varbyte(%d)", "BV"}, 
	    {"byteint", "I1"},
        {"smallint", "I2"},
        {"int", "I"},
        {"integer", "I"},
	    {"bigint", "I8"}, 
	    {"float", "F"}, 
	    {"decimal(%d,%d)", "D"}, 
	    {"date", "DA"}, 
	    {"clob(%d)", "CO"}, 
	    {"blob(%d)", "BO"}
	};

    public static String columnToTeradataType(String type) throws Exception
    {
        // Strips a trailing parenthesized size and anything after a comma, so decimal(10,2)
        // becomes decimal and varchar(50) becomes varchar. The result is then compared with each
        // template's text before its opening parenthesis, so decimal matches decimal(%d,%d) and
        // yields D.
        String baseType = type.replaceAll("(\\(.*\\))?(,.*)?$", "");
        for (int i = 0; i < typeMap.length; i++)
        {
            String realType = typeMap[i][0].split("\\(")[0];
            if (baseType.equals(realType))
            {
                return typeMap[i][1];
            }
        }
        // A spelling absent from the table, such as timestamp, raises an exception that names the
        // full type passed in.
        throw new Exception("Teradata (JDBC): Unknown column type '%0'".replaceAll("%0", type));
    }

    public static String teradataToColumnType(String type)
    {
        // Linear search by code that returns the first template found, or null when the code has
        // no entry.
        for (int i = 0; i < typeMap.length; i++)
        {
            if (typeMap[i][1].equals(type))
            {
                return typeMap[i][0];
            }
        }
        return null;
    }

    /**
     * Binds parameter index of pstmt for this column from the feature, using either the geometry
     * or the named attribute converted according to the type code. Conversion errors do not
     * propagate: the parameter is bound as SQL NULL and the problem is logged, so one bad value
     * does not abort the row. doRefine decides whether a geometry is written at all.
     */
    public void prepare(IFMEFeature feature, PreparedStatement pstmt, int index, boolean doRefine, 
            IFMEGeometryTools geometryTools, IFMELogFile log) throws Exception
    {
        try {
            if (isGeometry())
    	    {
            	// A geometry is written only when refinement is requested and the feature carries
            	// a defined geometry; in every other case the parameter gets a BLOB null.
            	if (doRefine && (feature.getGeometryType() != IFMEFeature.FME_GEOM_UNDEFINED))
        		{
                    // refine option flags
                    int options = 0;
                    // The three flags are summed into one bitmask and passed unchanged to
                    // refineGeometry.
                    options += 16;
                    options += 128;
                    options += 2048;

                    // The geometry is taken off the feature, refined, and the refined result put
                    // back, so the export below reads the refined shape; each intermediate object
                    // is disposed once it has been handed over.
                    IFMEGeometry geom = feature.removeGeometry();
                    if (geom != null)
                    {
                        IFMEGeometry refined = geometryTools.refineGeometry(geom, options);
                        geom.dispose();
                        feature.setGeometry(refined);
                        refined.dispose();
                    }
                    // Exports the feature geometry as OGC well-known binary and streams those
                    // bytes with their exact length.
                    byte[] bytes = feature.exportGeometryToOGCWKB();					
        			pstmt.setBinaryStream(index, new ByteArrayInputStream(bytes), bytes.length);
        		}
        		else
        		{
        			pstmt.setNull(index, Types.BLOB);
        		}
    	    }
            else if (feature.getAttributeNullMissingAndType(getName()).isMissingOrNull())
        	{
        	    // Missing and null attributes are tested before any typed read, so every
        	    // non-geometry type binds SQL NULL under its own JDBC type.
        	    pstmt.setNull(index, getSqlType());
        	}
            else if (getType().equals("I8"))
        	{
                // BIGINT values are read as text and parsed to a long, so a value out of range or
                // containing non-digits throws NumberFormatException and ends in the catch below.
                pstmt.setObject(index, Long.parseLong(feature.getStringAttribute(getName())), getSqlType());
        	}
        	else if (getType().equals("I") || getType().equals("I1") || getType().equals("I2"))
        	{
        	    pstmt.setObject(index, feature.getIntAttribute(getName()), getSqlType());
        	}
        	else if (getType().equals("F"))
        	{
        	    pstmt.setObject(index, feature.getDoubleAttribute(getName()), getSqlType());
        	}
        	else if (getType().equals("D"))
        	{
        	    // Surrounding whitespace is trimmed before the BigDecimal is built, so " 12.50 "
        	    // binds as 12.50 with its scale of two kept.
        	    pstmt.setObject(index, new java.math.BigDecimal(feature.getStringAttribute(getName()).trim()), getSqlType());
        	}
        	else if (getType().equals("CO"))
        	{
        	    String val = feature.getStringAttribute(getName());
        	    // CLOB text is streamed through a character reader whose length is the string's
        	    // char count.
        	    pstmt.setCharacterStream(index, new StringReader(val), val.length());
        	}
        	else if (getType().equals("CF") || getType().equals("CV"))
        	{
        	    pstmt.setObject(index, feature.getStringAttribute(getName()), getSqlType());
        	}
        	else if (getType().equals("BO"))
        	{
        	    // BLOB bytes are streamed, while the fixed and variable byte columns below are
        	    // bound directly as arrays.
        	    byte[] bytes = feature.getByteArrayAttribute(getName());
                pstmt.setBinaryStream(index, new ByteArrayInputStream(bytes), bytes.length);
        	}
        	else if (getType().equals("BF") || getType().equals("BV"))
        	{
        	    pstmt.setObject(index, feature.getByteArrayAttribute(getName()), getSqlType());
        	}
        	else if (getType().equals("DA")) 
        	{
        	    String dateTimeString = null;
                java.util.Date date = null;

        	    dateTimeString = feature.getStringAttribute(getName());
                // Two patterns are tried: a full date-time first, then a date-only fallback.
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");                
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");                

                try {
                    // Fractional seconds such as .123 and a trailing offset such as +05:30 or
                    // -0800 are removed before parsing, so a 14-digit value carrying both parses
                    // with the first pattern. An 8-digit value fails the first pattern and goes to
                    // the date-only one, and a ParseException from that second parse reaches the
                    // outer catch.
                    date = dateTimeFormat.parse(dateTimeString.replaceAll("\\.\\d+", "").replaceAll("[-+]\\d\\d(:?\\d\\d)?$", ""));
                }
                catch (java.text.ParseException ee) {
                    date = dateFormat.parse(dateTimeString);
                }

                pstmt.setDate(index, new java.sql.Date(date.getTime()));
        	}
        	else 
        	{
        	    // Reached only for a code that passed setType but has no branch here, such as
        	    // ST_GEOMETRY on a column not flagged as geometry; the code is logged and the
        	    // parameter bound as null.
        	    log.logMessageString("Teradata (JDBC): unsupported type " + getType(), 1);
        	    pstmt.setNull(index, getSqlType());
        	}
        }
        catch (Exception e)
        {
            // Any failure above, including a parse or attribute read error, leaves the parameter
            // null so the statement can still run.
            pstmt.setNull(index, getSqlType());

            // The message embeds the attribute name, its raw string value and the target DDL type.
            String message = "Teradata (JDBC): Unable to convert attribute '%0' value '%1' to '%2' representation"
                    .replace("%0", getName())
                    .replace("%1", feature.getStringAttribute(getName()))
                    .replace("%2", getColumnType()); 

            log.logMessageString(message, 1);
            // Failures from the feature API or from number parsing get only the one-line message;
            // any other exception also has its stack trace logged.
            if (!(e instanceof FMEException) && !(e instanceof NumberFormatException)) 
            {
                StringWriter out = new StringWriter();
                e.printStackTrace(new PrintWriter(out));
                log.logMessageString(out.toString(), 1);
            }
        }
    }

}
