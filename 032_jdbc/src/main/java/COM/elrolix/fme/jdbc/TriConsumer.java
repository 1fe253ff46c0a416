/*
 * The three-argument counterpart of BiConsumer; its method declares no checked exceptions.
 */
package COM.elrolix.fme.jdbc;

/**
 * Takes three arguments and returns nothing.
 */
@FunctionalInterface
public interface TriConsumer<A, B, C>
{
	void accept(A a, B b, C c);
}
