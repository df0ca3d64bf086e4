// Stand-in for net.dean.jraw.NoSuchEnumConstantException: no constant of an enum has the given value.
package net.dean.jraw;

public class NoSuchEnumConstantException extends RuntimeException {
    public NoSuchEnumConstantException(Class<?> enumClass, String value) {
        super("No constant of " + enumClass.getName() + " has the value \"" + value + "\"");
    }
}
