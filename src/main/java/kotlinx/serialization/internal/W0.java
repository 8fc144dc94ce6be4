/*
 * NULL is a private-identity Object, distinct from every other value, including a real null.
 */
package kotlinx.serialization.internal;

public abstract class W0 {

    private static final String deprecationMessage = "This class is used only by the plugin in generated code and should not be used directly. Use corresponding factory functions instead";

    static final Object NULL = new Object();
}
