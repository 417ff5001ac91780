/*
 * Declares an empty public class with no fields or methods.
 */
package android.app;

public class Application {

}
