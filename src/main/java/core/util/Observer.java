/*
 * Empty marker interface bounding the observer types Observable accepts.
 */
package core.util;

public interface Observer {
}
