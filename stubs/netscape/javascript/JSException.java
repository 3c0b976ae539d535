/*
 * Stand-in for the browser Java plug-in's JSException, thrown when the page's JavaScript
 * cannot be reached.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
}
