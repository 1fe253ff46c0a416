/*
 * Stand-in for the host's IFMECurveVisitor interface (the host program cannot be had here).
 */
package COM.elrolix.fmeobjects;

public interface IFMECurveVisitor
{
   public int getVersion();

   public void visitArc(IFMEArc arc) throws FMEException;
}
